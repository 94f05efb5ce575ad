/*
 * Starts the app with a view intent that carries a custom-scheme link and two push extras. It then
 * asks the AppInfo and DeepLink modules what opened it and prints each answer.
 */
package com.tuex.student.example;

import android.content.Intent;
import android.net.Uri;

import com.bo.boframework.react.appinfo.RNAppInfoModule;
import com.bo.boframework.react.deeplink.RNDeepLinkModule;
import com.tuex.student.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example that the README's start command runs: Android starts the app from a push
 * notification's link, and JS asks the native modules what opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void run() throws InterruptedException {
        ReactHost host = new ReactHost();
        Intent opened = new Intent(Intent.ACTION_VIEW, Uri.parse("com.tuex.student://course/42"));
        opened.putExtra("type", "course");
        opened.putExtra("id", "42");
        // Passed as the launch intent, so the modules below can read its link and extras.
        host.start(opened);

        RNAppInfoModule appInfo = host.module("AppInfo");
        RNDeepLinkModule deepLink = host.module("DeepLink");
        appInfo.version(host.promise());
        System.out.println("AppInfo.version         -> " + host.answer());
        deepLink.getInitUrl(host.promise());
        System.out.println("DeepLink.getInitUrl     -> " + host.answer());
        appInfo.getInitPushData(host.promise());
        System.out.println("AppInfo.getInitPushData -> " + host.answer());
        // Asked a second time to show that the push data is handed out only once.
        appInfo.getInitPushData(host.promise());
        System.out.println("AppInfo.getInitPushData -> " + host.answer() + " (read once)");
    }
}
