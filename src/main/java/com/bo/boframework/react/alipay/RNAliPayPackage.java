/*
 * Registers the Alipay bridge with React Native. createNativeModules returns a one-element list
 * holding a new RNAliPayModule for the given context. createViewManagers returns an empty list,
 * since the package contributes no views.
 */
package com.bo.boframework.react.alipay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RNAliPayPackage implements ReactPackage {

    public RNAliPayPackage(){}

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        return Arrays.<NativeModule>asList(
                new RNAliPayModule(reactContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
