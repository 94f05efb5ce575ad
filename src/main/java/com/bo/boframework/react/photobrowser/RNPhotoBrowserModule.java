/*
 * Exposes "RNPhotoBrowser" to JavaScript. show copies the URL array into a String[] and starts
 * PhotoActivity with the currentPage, maxScale and images extras under the keys that activity
 * reads, then applies the enter animation.
 */
package com.bo.boframework.react.photobrowser;

import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.tuex.student.R;

public class RNPhotoBrowserModule extends ReactContextBaseJavaModule {

    public RNPhotoBrowserModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNPhotoBrowser";
    }

    @ReactMethod
    public void show(ReadableArray imageURLs, int currentPage, float maxScale){
        // The array is copied because an Intent cannot carry a ReadableArray; each element is read
        // with getString.
        String[] imgs = new String[imageURLs.size()];
        for (int i = 0; i < imageURLs.size(); i++) {
            imgs[i] = imageURLs.getString(i);
        }

        Intent intent = new Intent(getCurrentActivity(), PhotoActivity.class);
        intent.putExtra("currentPage", currentPage);
        intent.putExtra("maxScale", maxScale);
        intent.putExtra("images", imgs);

        getCurrentActivity().startActivity(intent);
        // Called right after startActivity so this transition applies to this launch.
        getCurrentActivity().overridePendingTransition(R.anim.in, R.anim.in_back);
    }
}
