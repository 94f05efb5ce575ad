/*
 * Application that owns the single ReactNativeHost and the process-wide statics shared by the
 * activity and the native modules: the push extras, the flag marking them read, and the WeChat API
 * handle. onCreate stores the instance for getInstance before anything else, then prepares the
 * native library loader, Firebase and Stripe. The host's package list decides which modules and
 * view managers JS can reach, and the tests build their modules from this same list.
 */
package com.tuex.student;

import android.app.Application;
import android.os.Bundle;

import com.bo.boframework.react.alipay.RNAliPayPackage;
import com.bo.boframework.react.appinfo.RNAppInfoPackage;
import com.bo.boframework.react.deeplink.RNDeepLinkPackage;
import com.bo.boframework.react.google.RNGooglePackage;
import com.bo.boframework.react.imageview.RNImageViewPackage;
import com.bo.boframework.react.photobrowser.RNPhotoBrowserPackage;
import com.bo.boframework.react.storereview.RNStoreReviewPackage;
import com.bo.boframework.react.stripe.StripePayPackage;
import com.bo.boframework.react.wechat.RNWeChatPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.firebase.FirebaseApp;
import com.stripe.android.PaymentConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private static final String STRIPE_PUBLISHABLE_KEY = "pk_test_YOUR_STRIPE_PUBLISHABLE_KEY";

    /**
     * Set in onCreate; it stays null until then, so getInstance must not be called earlier.
     */
    private static MainApplication instance;

    /**
     * Extras of the push notification that opened the app, until JS reads them through
     * AppInfo.getInitPushData.
     */
    public static Bundle pushBundle;

    /** Set once JS has read the push data. */
    public static boolean hasGetPush = false;

    /** Made by the WeChat module on first use. */
    public static IWXAPI wxApi;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support is off, so React Native shows no developer menu and doesn't use
            // the development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each call builds new package objects; ReactHost in the tests reads this list from
            // the instance manager and skips any TurboReactPackage entry.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNAppInfoPackage(),
                    new RNDeepLinkPackage(),
                    new RNPhotoBrowserPackage(),
                    new RNImageViewPackage(),
                    new RNAliPayPackage(),
                    new RNWeChatPackage(),
                    new RNGooglePackage(),
                    new StripePayPackage(),
                    new RNStoreReviewPackage()
            );
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance already works for anything the following calls or the
        // first activity run.
        instance = this;
        // The second argument is false, so libraries are not loaded from an exopackage; SoLoader
        // must be set up before the React host loads its native code.
        SoLoader.init(this, false);
        FirebaseApp.initializeApp(this);
        // The Stripe SDK needs its publishable key configured before any of its screens or
        // requests are used.
        PaymentConfiguration.init(this, STRIPE_PUBLISHABLE_KEY);
    }
}
