/*
 * Registers the Google sign-in module with React Native. Each React context the host creates gets
 * its own RNGoogleModule, and the package contributes no view managers.
 */
package com.bo.boframework.react.google;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RNGooglePackage implements ReactPackage{
    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // The module receives the context so it can register itself for activity results.
        return Arrays.<NativeModule>asList(
                new RNGoogleModule(reactContext)
        );
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
