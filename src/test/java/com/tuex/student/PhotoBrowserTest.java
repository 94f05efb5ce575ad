/*
 * Robolectric test of the photo browser, from the JS call to the closing tap.
 * RNPhotoBrowserModule.show starts PhotoActivity from MainActivity with the URL list and the
 * starting page as extras and a custom transition; the activity pages through the URLs in a
 * ViewPager, shows a one-based page counter, hands the maximum zoom to each PhotoView, and
 * finishes with its own transition on a single tap.
 */
package com.tuex.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bm.library.PhotoView;
import com.bo.boframework.react.photobrowser.PhotoActivity;
import com.bo.boframework.react.photobrowser.RNPhotoBrowserModule;
import com.facebook.react.bridge.JavaOnlyArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoBrowserTest {
    /**
     * The images never have to load, since the test checks only the extras, paging, zoom limit and
     * taps.
     */
    private static final String[] URLS = {"http://127.0.0.1:9/1.jpg", "http://127.0.0.1:9/2.jpg", "http://127.0.0.1:9/3.jpg"};

    @Test
    public void showOpensThePhotosWhichCountPagesAndCloseOnATap() {
        ReactHost host = new ReactHost();
        MainActivity main = host.start(new Intent());
        RNPhotoBrowserModule browser = host.module("RNPhotoBrowser");
        // 1 is the zero-based index of the second URL, and 4f is the maximum zoom.
        browser.show(JavaOnlyArray.of((Object[]) URLS), 1, 4f);

        ShadowActivity shadowMain = shadowOf(main);
        Intent shown = shadowMain.getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), shown.getComponent().getClassName());
        assertArrayEquals(URLS, shown.getStringArrayExtra("images"));
        assertEquals(1, shown.getIntExtra("currentPage", 0));
        assertEquals(R.anim.in, shadowMain.getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.in_back, shadowMain.getPendingTransitionExitAnimationResourceId());

        // Robolectric only records the started intent, so the test builds the browser from that
        // same intent.
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, shown).setup().get();
        TextView counter = photos.findViewById(R.id.tv);
        // The counter shows index plus one over the count: index 1 of 3 URLs shows "2/3".
        assertEquals("2/3", counter.getText().toString());
        ViewPager pager = photos.findViewById(R.id.vp);
        pager.setCurrentItem(2);
        assertEquals("3/3", counter.getText().toString());

        // Any page view will do here, since each PhotoView gets the same maximum scale.
        PhotoView photo = (PhotoView) pager.getChildAt(0);
        assertEquals(4f, photo.getMaximumScale(), 0);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at one spot form a single tap; the looper then runs a
        // second of fake time, past the double-tap wait, so the tap is confirmed.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(photos.isFinishing());
        assertEquals(R.anim.out_back, shadowOf(photos).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.out, shadowOf(photos).getPendingTransitionExitAnimationResourceId());
    }
}
