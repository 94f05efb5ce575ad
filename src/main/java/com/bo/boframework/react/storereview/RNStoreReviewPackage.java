/*
 * Registers the store-review bridge module with React Native. Each call creates a fresh
 * RNStoreReviewModule for the given context and supplies no view managers.
 */
package com.bo.boframework.react.storereview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class RNStoreReviewPackage implements ReactPackage {
  @Nonnull
  @Override
  public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
    // Single-element list, so the only native module this package contributes is the store-review
    // module.
    return Arrays.<NativeModule>asList(new RNStoreReviewModule(reactContext));
  }

  @Nonnull
  @Override
  public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
