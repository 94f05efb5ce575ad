/*
 * Plugs one view manager, and no native modules, into the React Native host, giving it a drawable
 * resource id from the app's R class rather than a loaded drawable.
 */
package com.bo.boframework.react.imageview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.tuex.student.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the RNImageView view manager, whose failed downloads show the app's default image.
 */
public class RNImageViewPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Each call builds a new manager, so every host that asks for view managers, including
        // each ReactHost in the tests, gets its own instance.
        return Arrays.<ViewManager>asList(new RNImageViewManager(R.mipmap.bg_default));
    }
}
