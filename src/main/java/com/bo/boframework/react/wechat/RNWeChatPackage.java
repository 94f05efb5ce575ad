/*
 * Hands React Native a single native module, built on the React application context passed in, and
 * contributes no views.
 */
package com.bo.boframework.react.wechat;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the WeChat module with React Native. It supplies no view managers.
 */
public class RNWeChatPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a new module on the context it is given, so a second host or context
        // gets its own module instance.
        return Arrays.<NativeModule>asList(new RNWeChatModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
