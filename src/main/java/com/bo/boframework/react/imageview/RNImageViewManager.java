/*
 * The manager keeps the last themed context it was given and uses it in setSource to start a Glide
 * download-only request. That request's listener writes the result straight into the view.
 * resizeMode maps React Native names onto ImageView scale types.
 */
package com.bo.boframework.react.imageview;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;

import javax.annotation.Nullable;

/**
 * Exposes an ImageView as "RNImageView". The source prop downloads the file through Glide and
 * shows it; when the download fails, the view shows defaultSource.
 */
public class RNImageViewManager extends SimpleViewManager<ImageView> {
    /**
     * Set in createViewInstance and shared by every view of this manager, so setSource does
     * nothing until a view has been created.
     */
    private ThemedReactContext mReactContext;

    /**
     * Drawable resource id shown when a download fails.
     */
    private int defaultSource;
    public RNImageViewManager(int defaultSource) {
        super();
        this.defaultSource = defaultSource;
    }

    @Override
    protected ImageView createViewInstance(ThemedReactContext reactContext) {
        mReactContext = reactContext;
        ImageView imageView = new ImageView(reactContext);
        // CENTER_CROP here matches what resizeMode falls back to, including "cover".
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


        return imageView;
    }

    @ReactProp(name = "source")
    public void setSource(ImageView imageView, @Nullable ReadableMap source) {
        // When there is no current activity, or it is destroyed, the prop is ignored and the view
        // keeps its current image.
        if(mReactContext != null && mReactContext.getCurrentActivity() != null && !mReactContext.getCurrentActivity().isDestroyed()) {
            // downloadOnly yields the downloaded File rather than a decoded image, so the listener
            // has to decode it and set the view itself.
            RequestBuilder<File> rb = Glide.with(mReactContext).downloadOnly();
            // Reads the "uri" string of the source map; a cleared source loads nothing and so
            // shows defaultSource.
            rb.load(source == null ? null : source.getString("uri"));
            rb.listener(new RequestListener<File>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                    // Returning false lets Glide continue its own failure handling after the
                    // fallback is set.
                    imageView.setImageResource(defaultSource);
                    return false;
                }

                @Override
                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                    // Decodes the file at full size; if decoding fails, decodeFile returns null
                    // and the view is cleared.
                    imageView.setImageBitmap(BitmapFactory.decodeFile(resource.getPath()));
                    return false;

                }
            });

            // preload runs the request with no view target, so only the listener above changes the
            // view.
            rb.preload();
        }
    }
    @ReactProp(name = "resizeMode")
    public void setResizeMode(ImageView imageView, @Nullable String value) {
        // Null or unknown values fall back to CENTER_CROP; "repeat", for example, gives
        // CENTER_CROP.
        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
        if ("contain".equals(value)){
            scaleType = ImageView.ScaleType.CENTER_INSIDE;
        }
        if ("cover".equals(value)){
            scaleType = ImageView.ScaleType.CENTER_CROP;
        }
        if ("stretch".equals(value)){
            scaleType = ImageView.ScaleType.FIT_XY;
        }
        if ("center".equals(value)){
            scaleType = ImageView.ScaleType.CENTER;
        }
        // Skips setting the scale type when it is unchanged.
        if (imageView.getScaleType() != scaleType) {
            imageView.setScaleType(scaleType);
        }
    }


    @Override
    public String getName() {
        // Name JavaScript components use to refer to this native view.
        return "RNImageView";
    }

}
