/*
 * Loads images into ImageViews and bitmaps through Glide. init or initGlide must run first, since
 * every load goes through the RequestManager it stores. display checks the URL prefix, turns the
 * URL into a Glide model (resource id, File or URL string) and hands it to loadInto. loadInto
 * builds request options from ImageOptions, wraps the optional ImageLoadingListener as a Glide
 * listener and starts the load. loadBitmap skips the ImageView and delivers a sized Bitmap to the
 * listener.
 */
package com.solrodor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.solrodor.image.transform.RoundedTransformation;

import java.io.File;

public class GlideImageLoader implements ImageLoader {

    private RequestManager requestManager;
    private Glide glide;

    /**
     * Applies options in order: null options become ImageOptions.getDefault(), and circleCrop wins
     * over radius. scaleFactor is used only strictly between 0 and 1, so 0.5 loads at half the
     * target size while 1.0 or 0 leaves the size alone.
     */
    private <T> void loadInto(final ImageView imageView, final T target, final String imageUrl, final ImageOptions options, final ImageLoadingListener imageLoadingListener,
                              final ImageLoadingProgressListener imageLoadingProgressListener) {

        ImageOptions imageOptions = options;
        if (imageOptions == null) {
            imageOptions = ImageOptions.getDefault();
        }

        com.bumptech.glide.request.RequestOptions requestOptions = com.bumptech.glide.request.RequestOptions.placeholderOf(imageOptions.placeholderResId).error(imageOptions.errorResId);
        if (imageOptions.skipMemoryCache) {
            requestOptions.skipMemoryCache(true);
        }

        if (imageOptions.circleCrop) {
            RoundedTransformation circleCrop = new RoundedTransformation();
            requestOptions.transform(circleCrop);
        } else if(imageOptions.radius > 0) {
            RoundedTransformation roundedCorners = new RoundedTransformation(imageOptions.radius);
            requestOptions.transform(roundedCorners);
        }

        RequestBuilder<Drawable> requestBuilder = requestManager.load(target).apply(requestOptions);

        if(imageOptions.scaleFactor < 1.0f && imageOptions.scaleFactor > 0) {
            requestBuilder.sizeMultiplier(imageOptions.scaleFactor);
        }

        // fitXY defaults to true, so the view's scale type is changed unless a caller turns it
        // off.
        if (imageOptions.fitXY) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        // onLoadingStarted fires before into() starts the request, so it comes before complete or
        // failed.
        if (imageLoadingListener != null) {
            com.bumptech.glide.request.RequestListener<Drawable> progressListener = new com.bumptech.glide.request.RequestListener<Drawable>() {

                @Override
                public boolean onResourceReady(Drawable resource, Object resourceModel, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {

                    if (imageLoadingListener != null) {
                        Bitmap bitmap = null;
                        // The bitmap stays null when Glide returns a drawable that isn't a
                        // BitmapDrawable, such as an animated one.
                        if (resource instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) resource).getBitmap();
                        }
                        imageLoadingListener.onLoadingComplete(imageUrl, imageView, bitmap);
                    }

                    // Returning false lets Glide still put the resource, or the error image, into
                    // the view.
                    return false;
                }

                @Override
                public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {

                    if (imageLoadingListener != null) {
                        imageLoadingListener.onLoadingFailed(imageUrl, imageView);
                    }

                    return false;
                }
            };

            requestBuilder.listener(progressListener);
            imageLoadingListener.onLoadingStarted(imageUrl, imageView);
        }

        requestBuilder.into(imageView);
    }

    /**
     * Glide.with ties requests to the given context's lifecycle.
     */
    public GlideImageLoader initGlide(Context context) {
        glide = Glide.get(context);
        requestManager = Glide.with(context);
        return this;
    }

    /**
     * Loads url as a Bitmap at the given width and height with no ImageView involved, so the
     * listener always receives null as the view.
     */
    @Override
    public void loadBitmap(int overrideWidth, int overrideHeight, final String url, final ImageOptions options, final ImageLoadingListener imageLoadingListener,
                           final ImageLoadingProgressListener imageLoadingProgressListener) {
        requestManager.asBitmap()
                .load(url)
                .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(overrideWidth, overrideHeight) {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingComplete(url, null, resource);
                        }
                    }

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingStarted(url, null);
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingFailed(url, null);
                        }
                    }
                });
    }

    @Override
    public void display(ImageView imageView, String imageUrl, ImageOptions options) {
        display(imageView, imageUrl, options, null);
    }

    @Override
    public void display(final ImageView imageView, final String imageUrl, final ImageOptions options, final ImageLoadingListener imageLoadingListener) {
        display(imageView, imageUrl, options, imageLoadingListener, null);
    }

    /**
     * An empty URL shows the placeholder, or resource 0 when options is null, and stops. Otherwise
     * the prefix picks the Glide model; unrecognized schemes and missing files return without
     * touching the view or calling the listener.
     */
    public void display(final ImageView imageView, final String imageUrl, final ImageOptions options, final ImageLoadingListener imageLoadingListener,
                        final ImageLoadingProgressListener imageLoadingProgressListener) {
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageResource(options != null ? options.placeholderResId : 0);
            return;
        }

        Object target;
        if (imageUrl.startsWith("drawable://")) {
            target = Integer.valueOf(imageUrl.replace("drawable://", ""));
        } else if (imageUrl.startsWith("file://")) {
            String path = imageUrl.replace("file://", "");
            target = new File(path);
            if (!((File) target).exists()) {
                return;
            }
        } else if (imageUrl.startsWith("http")) {
            // Any text starting with http, including https URLs, goes to Glide as a string.
            target = imageUrl;
        } else {
            return;
        }

        loadInto(imageView, target, imageUrl, options, imageLoadingListener, imageLoadingProgressListener);

    }

    @Override
    public ImageLoader init(Context context) {
        return initGlide(context);
    }

}
