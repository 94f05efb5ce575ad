/*
 * Robolectric tests for the RNImageView manager and PhotoActivity's save button, with real HTTP
 * downloads served by LocalServer. Views are created the way the UI manager creates them, with
 * props in a ReactStylesDiffMap, and the tests wait for loads with runUntil, which runs the main
 * looper between checks. The PNG helper gives a picture 7 pixels wide, so a width of 7 marks a
 * downloaded image and any other width marks the fallback.
 */
package com.tuex.student;

import static com.tuex.student.ReactHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import com.bo.boframework.react.imageview.RNImageViewManager;
import com.bo.boframework.react.photobrowser.PhotoActivity;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** RNImageView, and the photo browser's save button. */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private final ReactHost host = new ReactHost();

    /** A 7x5 PNG, as a server would send it. */
    static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect; only the 7x5 size matters
        // to the tests.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private ThemedReactContext themed;

    private ImageView imageView(Object... props) {
        // Made lazily and reused, so all views within one test share one started activity.
        if (themed == null) themed = new ThemedReactContext(host.context, host.start(new Intent()));
        RNImageViewManager manager = host.viewManager("RNImageView");
        // The props map is built from alternating key and value arguments; the two nulls are the
        // state wrapper and the JS responder handler, which a plain image view doesn't need.
        return manager.createView(1, themed, new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
    }

    @Test
    public void resizeModeSetsTheScaleType() {
        String[] modes = {"contain", "cover", "stretch", "center", "repeat"};
        // repeat has no tiling here: it maps to CENTER_CROP, the same as cover.
        ImageView.ScaleType[] types = {ImageView.ScaleType.CENTER_INSIDE, ImageView.ScaleType.CENTER_CROP,
                ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER, ImageView.ScaleType.CENTER_CROP};
        for (int i = 0; i < modes.length; i++) {
            // The mode is passed as the failure message, so a wrong mapping names the mode that
            // failed.
            assertEquals(modes[i], types[i], imageView("resizeMode", modes[i]).getScaleType());
        }
    }

    @Test
    public void sourceShowsTheDownloadedImageOrTheDefaultOne() throws Exception {
        try (LocalServer server = new LocalServer(png())) {
            ImageView shown = imageView("source", JavaOnlyMap.of("uri", server.url("/photo.png")));
            // The drawable is set only after the download completes, so the test runs the looper
            // until it appears.
            runUntil(() -> shown.getDrawable() != null);
            assertEquals(7, shown.getDrawable().getIntrinsicWidth());
        }
        // Nothing listens on port 1, so the load fails and the fallback image is shown.
        ImageView failed = imageView("source", JavaOnlyMap.of("uri", LocalServer.UNREACHABLE + "photo.png"));
        runUntil(() -> failed.getDrawable() != null);
        // 64 is the fallback's intrinsic width in this test environment, which tells it apart from
        // the 7-pixel download.
        assertEquals(64, failed.getDrawable().getIntrinsicWidth());
        // A null source also ends in the fallback image rather than an empty view.
        ImageView cleared = imageView("source", null);
        runUntil(() -> cleared.getDrawable() != null);
        assertEquals(64, cleared.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void saveAsksForStorageThenWritesTheCurrentPhoto() throws Exception {
        try (LocalServer server = new LocalServer(png())) {
            // The current page is index 1, the reachable image; index 0 points at the closed port,
            // so only the current photo can be the one saved.
            Intent intent = new Intent(host.context, PhotoActivity.class)
                    .putExtra("images", new String[]{LocalServer.UNREACHABLE, server.url("/2.png")})
                    .putExtra("currentPage", 1);
            PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
            // Without the storage permission the first click only requests it and saves nothing,
            // so no toast appears.
            photos.findViewById(R.id.ib_save).performClick();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    shadowOf(photos).getLastRequestedPermission().requestedPermissions[0]);
            assertNull(ShadowToast.getLatestToast());

            // Granting the permission directly takes the place of a user answering the dialog; the
            // second click then saves.
            shadowOf(photos.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            photos.findViewById(R.id.ib_save).performClick();
            // The toast comes only once the save has run, so the test keeps running the looper
            // until it shows.
            runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Saved", ShadowToast.getTextOfLatestToast());
            List<Intent> broadcasts = shadowOf(photos.getApplication()).getBroadcastIntents();
            // The last broadcast asks the media scanner to index the new file, and its URI gives
            // the saved path.
            Intent scan = broadcasts.get(broadcasts.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            File saved = new File(scan.getData().getPath());
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            assertTrue(saved.getPath().startsWith(pictures.getPath()));
            byte[] jpeg = Files.readAllBytes(saved.toPath());
            // FF D8 opens every JPEG file, so the downloaded PNG was re-encoded as JPEG when
            // saved.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            // A width of 7 shows that the saved picture is the downloaded page, not the fallback.
            assertEquals(7, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        }
    }
}
