/*
 * Loads the native library on class load and declares one native method.
 */
package com.bo.boframework.jni;

import android.content.Context;

public class BONative {
    static {
        System.loadLibrary("native-lib");
    }
    public native String generateKey(byte[] sign, Context context);
}
