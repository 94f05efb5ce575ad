/*
 * Exposes Alipay payment and authorization to JavaScript under the module name AliPay. Each call
 * runs the blocking SDK task on a new thread of its own, so the bridge call returns without
 * waiting for the SDK. Payment resolves its promise at once and reports the outcome later as an
 * alipay_resp event. Login resolves its promise with the whole authorization result once the SDK
 * returns.
 */
package com.bo.boframework.react.alipay;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tuex.student.MainApplication;

import java.util.Map;

public class RNAliPayModule extends ReactContextBaseJavaModule {

    private static final int SDK_AUTH_FLAG = 1;

    public RNAliPayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void pay(final ReadableMap info, Promise promise) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(getCurrentActivity());
                // The order string comes from the payParams key of the JS map, and true asks the
                // SDK to show its loading indicator.
                Map<String, String> result = alipay.payV2(info.getString("payParams"), true);
                WritableMap map = Arguments.createMap();
                // Only resultStatus is forwarded. Any other keys in the SDK result are dropped.
                map.putString("resultStatus", result.get("resultStatus"));
                // The event is sent through the application's current React context rather than
                // this module's own context.
                MainApplication.getInstance().getReactNativeHost().getReactInstanceManager().getCurrentReactContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("alipay_resp", map);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        // Resolved before payment finishes, so JS must listen for alipay_resp to learn the
        // outcome.
        promise.resolve("");
    }

    @ReactMethod
    public void login(final String info, final Promise promise) {
        Runnable authRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造AuthTask 对象
                AuthTask authTask = new AuthTask(getCurrentActivity());
                // 调用授权接口，获取授权结果
                Map<String, String> result = authTask.authV2(info, true);
                WritableMap map = Arguments.createMap();
                // Every result entry is copied as a string, so JS receives the same keys the SDK
                // returned.
                for (String key : result.keySet()) {
                    map.putString(key, result.get(key));
                }
                // Resolved from the worker thread after authV2 returns.
                promise.resolve(map);
            }
        };
        Thread authThread = new Thread(authRunnable);
        authThread.start();
    }

    @Override
    public String getName() {
        return "AliPay";
    }
}
