/*
 * Robolectric tests that call the AppInfo, DeepLink and StoreReview native modules the way JS
 * would, through a ReactHost built from the app's package list, and read results off its promise
 * and event queues. Most tests start MainActivity first, because the modules read what it leaves
 * behind: the push extras, the opening link and the current activity. DeepLink's statics outlive a
 * single test, so the link tests reset them by reflection before the activity starts.
 */
package com.tuex.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.bo.boframework.react.appinfo.RNAppInfoModule;
import com.bo.boframework.react.deeplink.RNDeepLinkModule;
import com.bo.boframework.react.storereview.RNStoreReviewModule;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

/** AppInfo, DeepLink and StoreReview, called as JS calls them once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class AppModulesTest {
    private final ReactHost host = new ReactHost();
    /**
     * Looked up by its JS name; field initializers run in order, so host has already made the
     * modules.
     */
    private final RNAppInfoModule appInfo = host.module("AppInfo");

    @Test
    public void versionIsTheManifestsNameAndCodeAsAString() throws Exception {
        host.start(new Intent());
        appInfo.version(host.promise());
        ReadableMap version = (ReadableMap) host.answer();
        assertEquals("1.0", version.getString("name"));
        // num is the version code turned into a string, so a manifest code of 1 reads as "1".
        assertEquals("1", version.getString("num"));
    }

    @Test
    public void idfvIsTheZeroPaddedMd5OfAndroidIdAndSerial() throws Exception {
        MainActivity main = host.start(new Intent());
        // Written after the activity has started, so the module has to read ANDROID_ID when idfv
        // is called, not when it is made.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "id5");
        appInfo.idfv(host.promise());
        // The expected value: "id5" plus the serial, hashed with MD5, read as an unsigned
        // BigInteger and printed with %032x, so a digest starting with a zero byte still gives 32
        // hex digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("id5" + Build.SERIAL).getBytes());
        assertEquals(String.format("%032x", new BigInteger(1, md5)), host.answer());
    }

    @Test
    public void nameIsTheBluetoothNameOrEmptyWithoutBluetooth() throws Exception {
        BluetoothAdapter.getDefaultAdapter().setName("Desk phone");
        appInfo.name(host.promise());
        assertEquals("Desk phone", host.answer());
        // Without Bluetooth support the default adapter is null, and the module has to answer an
        // empty string instead of failing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        appInfo.name(host.promise());
        assertEquals("", host.answer());
    }

    @Test
    public void deviceModelIsBrandAndModel() throws Exception {
        ShadowBuild.setBrand("acme");
        ShadowBuild.setModel("A1");
        appInfo.deviceModel(host.promise());
        assertEquals("acme A1", host.answer());
    }

    @Test
    public void deviceTokenIsEmptyWhileFirebaseHasNone() throws Exception {
        // No activity is started and Firebase holds no token here, so the promise resolves with an
        // empty string.
        appInfo.deviceToken(host.promise());
        assertEquals("", host.answer());
    }

    @Test
    public void pushDataThatOpenedTheAppIsHandedOutOnce() throws Exception {
        // These extras play the part of a tapped notification's data; MainActivity copies them
        // into MainApplication.pushBundle.
        host.start(new Intent().putExtra("type", "lesson").putExtra("id", "7"));
        appInfo.getInitPushData(host.promise());
        ReadableMap push = (ReadableMap) host.answer();
        assertEquals("lesson", push.getString("type"));
        assertEquals("7", push.getString("id"));
        assertTrue(MainApplication.hasGetPush);
        appInfo.getInitPushData(host.promise());
        // The second read resolves false rather than the same map, so JS gets the push data only
        // once per process.
        assertEquals(false, host.answer());
    }

    @Test
    public void openSettingShowsTheSystemSettings() {
        MainActivity main = host.start(new Intent());
        appInfo.openSetting();
        // The settings screen is started from the current activity, and Robolectric records the
        // intent instead of opening it.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void linkThatOpenedTheAppIsHeldForJsAndLaterOnesAreEmitted() throws Exception {
        // Reset first, because initUrl and hasInitialized are static and may still hold a link
        // from an earlier test.
        forgetLinks();
        MainActivity main = host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("com.tuex.student://a")));
        RNDeepLinkModule deepLink = host.module("DeepLink");
        // The link was stored when the activity started, before JS asked, so getInitUrl resolves
        // with it.
        deepLink.getInitUrl(host.promise());
        assertEquals("com.tuex.student://a", host.answer());
        // A link that arrives while the app is running is emitted as an event instead of being
        // stored.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.tuex.student://b")));
        assertEquals("com.tuex.student://b", host.event("deeplink_openlink_event"));
    }

    @Test
    public void initUrlIsNullWhenNoLinkOpenedTheApp() throws Exception {
        forgetLinks();
        host.start(new Intent());
        RNDeepLinkModule deepLink = host.module("DeepLink");
        deepLink.getInitUrl(host.promise());
        // With no data on the launching intent, the stored link stays null.
        assertNull(host.answer());
    }

    @Test
    public void storeReviewOpensTheAppsStorePage() {
        MainActivity main = host.start(new Intent());
        RNStoreReviewModule storeReview = host.module("StoreReview");
        storeReview.show();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.tuex.student"), store.getData());
        // The flag is tested bitwise because other flags may be set as well.
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** DeepLink keeps its links in statics, which live as long as the app's process. */
    private static void forgetLinks() throws ReflectiveOperationException {
        for (String name : new String[]{"initUrl", "hasInitialized"}) {
            Field field = RNDeepLinkModule.class.getDeclaredField(name);
            field.setAccessible(true);
            // initUrl goes back to null and hasInitialized to false.
            field.set(null, name.equals("initUrl") ? null : false);
        }
    }
}
