/*
 * Full-screen, swipeable viewer for a list of image URLs. onCreate reads the currentPage, maxScale
 * and images extras and builds a ViewPager. Its adapter creates a zoomable PhotoView for each page
 * and loads the image through Glide. A page listener keeps the counter text and the index field in
 * step with the visible page. The save button reloads the image at index as a Bitmap, and saveImg
 * writes it as a JPEG to a folder under the public Pictures directory and asks the media scanner
 * to index it. Tapping a photo closes the activity with a custom exit animation.
 */
package com.bo.boframework.react.photobrowser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tuex.student.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PhotoActivity extends AppCompatActivity {
    /**
     * Passed to requestPermissions; the click only asks for permission, so after granting, the
     * user has to tap save again.
     */
    private static final int REQUEST_PERMISSION_CODE = 1;

    /**
     * Position of the page now shown; written by onPageSelected and read by the save button.
     */
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Bundle extras = getIntent().getExtras();
        // Defaults apply when the extras are absent: first page, and up to 3x zoom.
        final int currentPage = extras.getInt("currentPage", 0);
        final float maxScale = extras.getFloat("maxScale", 3.0F);
        // The images extra must be present, because the counter and the adapter both read its
        // length.
        final String[] imgs = extras.getStringArray("images");

        index = currentPage;

        final TextView tv = findViewById(R.id.tv);
        // Shows a one-based counter: currentPage 2 with 5 images reads "3/5".
        tv.setText((currentPage + 1) + "/" + imgs.length);

        ImageButton ibSave = findViewById(R.id.ib_save);
        ibSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing to the public Pictures directory needs WRITE_EXTERNAL_STORAGE, so saving
                // waits until it is granted.
                if (ActivityCompat.checkSelfPermission(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(PhotoActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    ActivityCompat.requestPermissions(PhotoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
                } else {
                    // index is read at click time, so the page visible at that moment is saved;
                    // the image is fetched through Glide again as a Bitmap.
                    Glide.with(PhotoActivity.this).asBitmap().load(imgs[index]).into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
                            saveImg(resource);
                        }
                    });
                }
            }
        });

        final RequestOptions requestOptions = new RequestOptions();
        // The same drawable serves as placeholder while loading and as the image shown on error.
        requestOptions.placeholder(R.mipmap.bg_default);
        requestOptions.error(R.mipmap.bg_default);

        ViewPager vp = findViewById(R.id.vp);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts 15dp to pixels; at density 2.0 pages are 30px apart.
        int pxMargin = (int) (15 * dm.density);
        vp.setPageMargin(pxMargin);

        vp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imgs.length;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page gets a new PhotoView; enable turns on gestures, and maxScale caps
                // zoom.
                PhotoView photoView = new PhotoView(PhotoActivity.this);
                photoView.enable();
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photoView.setMaxScale(maxScale);
                // The default options set above supply the placeholder and error image for every
                // page.
                Glide.with(PhotoActivity.this).setDefaultRequestOptions(requestOptions).load(imgs[position]).into(photoView);
                container.addView(photoView);

                photoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The returned view is the page's key: isViewFromObject compares by identity and
                // destroyItem removes the same view.
                return photoView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }
        });

        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the counter and index in step, so saving always follows the visible page.
                tv.setText((position + 1) + "/" + imgs.length);
                index = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Called after the adapter is set so the requested page opens first; index was already set
        // to match.
        vp.setCurrentItem(currentPage);
    }

    protected void saveImg(Bitmap bitmap) {
        //destfile指的是你存储图片的地址
        try {
            // The millisecond timestamp gives each save its own file name.
            String fileName = "JPEG_down" + System.currentTimeMillis() + ".jpg";
            File saveDir =new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Tuex");
            if(!saveDir.exists()){
                saveDir.mkdirs();
            }

            File destFile = new File(saveDir, fileName);

            OutputStream outputStream = new FileOutputStream(destFile);
            // Quality 100 keeps the most detail; JPEG drops any transparency in the bitmap.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);

            outputStream.close();

            //通知系统相册更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(destFile);
            intent.setData(uri);
            // The scan broadcast makes the new file show up in gallery apps.
            sendBroadcast(intent);
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition; the matching enter animation is applied by
        // RNPhotoBrowserModule when it launches this activity.
        overridePendingTransition(R.anim.out_back, R.anim.out);

    }
}
