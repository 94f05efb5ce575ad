/*
 * Exposes one JavaScript-callable method, under the bridge name StoreReview, that opens a fixed
 * app-store details page through a VIEW intent started from the current activity.
 */
package com.bo.boframework.react.storereview;

import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

public class RNStoreReviewModule extends ReactContextBaseJavaModule {
  public RNStoreReviewModule(@Nonnull ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void show() {
    Uri uri = Uri.parse("market://details?id=com.tuex.student");
    Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
    // NEW_TASK lets the store screen start as its own task instead of joining this app's back
    // stack.
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    getCurrentActivity().startActivity(goToMarket);
  }

  @Nonnull
  @Override
  public String getName() {
    return "StoreReview";
  }
}
