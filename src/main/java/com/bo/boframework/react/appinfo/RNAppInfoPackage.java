/*
 * Registers the AppInfo bridge with React Native. createNativeModules returns a one-element list
 * holding a new RNAppInfoModule for the given context. createViewManagers returns an empty list,
 * since the package contributes no views.
 */
package com.bo.boframework.react.appinfo;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNAppInfoPackage implements ReactPackage {

    public RNAppInfoPackage(){}

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        return Arrays.<NativeModule>asList(
                new RNAppInfoModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
