/*
 * Delivers deep links to JavaScript under the module name DeepLink, keeping its state in static
 * fields shared by all instances. Links arriving before JS calls getInitUrl are held. Links
 * arriving after that call are emitted as deeplink_openlink_event.
 */
package com.bo.boframework.react.deeplink;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNDeepLinkModule extends ReactContextBaseJavaModule {

    /**
     * Overwritten by each constructor, so events go through the most recently created module's
     * context.
     */
    private static ReactApplicationContext reactApplicationContext = null;

    private static String initUrl = null;

    private static boolean hasInitialized = false;

    public RNDeepLinkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    public static void openLink(String link) {
        // Once initialized but with no context yet, the link is dropped. Before initialization,
        // each new link replaces the held one, so only the latest is kept.
        if (hasInitialized) {
            if (reactApplicationContext != null)
                reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("deeplink_openlink_event", link);
        } else {
            // Held until JS asks for it via getInitUrl
            initUrl = link;
        }
    }

    @ReactMethod
    public void getInitUrl(Promise p) {
        hasInitialized = true;
        // initUrl is never cleared, so repeated calls resolve the same stored link.
        if (initUrl != null) {
            p.resolve(initUrl);
        } else {
            p.resolve(null);
        }
    }

    @Override
    public String getName() {
        return "DeepLink";
    }
}
