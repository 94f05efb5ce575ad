/*
 * Answers JavaScript queries about the app and device under the module name AppInfo, each
 * resolving a promise. It reports the version name and number, a hashed device identifier, the
 * Bluetooth adapter name, the brand and model, and the Firebase token. It also hands over the push
 * bundle stored in MainApplication once, then clears it. It can open the system settings screen.
 * idfv and openSetting call getCurrentActivity, so they need an activity to be attached.
 */
package com.bo.boframework.react.appinfo;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.iid.FirebaseInstanceId;
import com.tuex.student.MainApplication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RNAppInfoModule extends ReactContextBaseJavaModule {

    /**
     * Kept so version can reach the package manager for this app's own package.
     */
    private Context context;

    public static String DEVICE_TOKEN = null;

    public RNAppInfoModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    @ReactMethod
    public void version(Promise p) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String appVer = info.versionName; // 版本名
            // On API 28 and later the long version code is read; older releases only offer the int
            // versionCode, widened to long.
            long verCode = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode; // 版本号
            WritableMap res = Arguments.createMap();
            res.putString("name", appVer);
            // Sent as a decimal string, for example a code of 42 becomes "42".
            res.putString("num", verCode + "");
            p.resolve(res);
        } catch (PackageManager.NameNotFoundException e) {
            p.reject("1", "not found");
        }
    }

    @ReactMethod
    public void idfv(Promise p) {
        // ANDROID_ID and Build.SERIAL are joined and hashed. If MD5 is unavailable, the raw
        // ANDROID_ID is resolved instead.
        String ANDROID_ID = Settings.Secure.getString(getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            String SERIAL = android.os.Build.SERIAL;
            p.resolve(toMD5(ANDROID_ID + SERIAL));
        } catch (NoSuchAlgorithmException e) {
            p.resolve(ANDROID_ID);
        }
    }

    @ReactMethod
    public void name(Promise p) {
        // Null on a device without Bluetooth, in which case an empty string is resolved.
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        if (myDevice != null) {
            p.resolve(myDevice.getName());
        } else {
            p.resolve("");
        }
    }

    @ReactMethod
    public void deviceModel(Promise p) {
        p.resolve(Build.BRAND + " " + Build.MODEL);
    }

    @Override
    public String getName() {
        return "AppInfo";
    }

    /**
     * Produces lowercase hex with two characters per byte, so a 16-byte MD5 digest gives 32
     * characters. The input is encoded with the platform default charset.
     */
    private static String toMD5(String plainText) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] digest = md.digest(plainText.getBytes());
        StringBuilder md5 = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            // Masking with 0xFF stops sign extension: byte -1 becomes 255 and "ff", not
            // "ffffffff".
            String temp_str = Integer.toHexString(digest[i] & 0xFF);
            // Single-digit values are left-padded, so byte 10 gives "a" and is written as "0a".
            if (temp_str.length() < 2)
                md5.append(0);
            md5.append(temp_str);
        }
        return md5.toString();
    }

    @ReactMethod
    public void deviceToken(Promise p){
        // A null token resolves an empty string rather than null.
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            p.resolve(FirebaseInstanceId.getInstance().getToken());
        } else {
            p.resolve("");
        }
    }

    @ReactMethod
    public void getInitPushData(Promise p){
        // One-shot handoff: the first call after a push bundle is stored returns it as a map.
        // Later calls resolve false until MainApplication stores a new bundle.
        if(MainApplication.pushBundle!=null){
            MainApplication.hasGetPush=true;
            WritableMap res=Arguments.createMap();
            for(String key: MainApplication.pushBundle.keySet()) {
                Log.d("-------83",key+"----"+MainApplication.pushBundle.getString(key));
                // Bundle.getString yields null for values that are not strings, so such keys
                // arrive as null.
                res.putString(key,MainApplication.pushBundle.getString(key));
            }
            MainApplication.pushBundle=null;
            p.resolve(res);
        }else{
            p.resolve(false);
        }
    }

    @ReactMethod
    public void openSetting() {
        // Opens the general system settings screen, not this app's details page.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        getCurrentActivity().startActivity(intent);
    }
}
