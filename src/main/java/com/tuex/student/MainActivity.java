/*
 * Launcher activity that hosts the React root component and routes what opened it: the extras of
 * the launching intent go to a static on MainApplication for JS to read later, and a data URI goes
 * to the deep-link module, both on first start and on each later intent.
 */
package com.tuex.student;

import android.content.Intent;
import android.os.Bundle;

import com.bo.boframework.react.deeplink.RNDeepLinkModule;
import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        // Must equal the name under which the JS bundle registers its root component.
        return "student";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tap on a push notification starts the app with the push's data as extras.
        if (getIntent().getExtras() != null) {
            MainApplication.pushBundle = getIntent().getExtras();
        }
        // Runs after the push extras are stored, so a launch carrying both extras and a link keeps
        // both.
        openLink(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openLink(intent);
    }

    private void openLink(Intent intent) {
        if (intent.getData() != null) {
            RNDeepLinkModule.openLink(intent.getDataString());
        }
    }
}
