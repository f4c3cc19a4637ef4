package com.solrodor.image;

import android.content.Context;
import android.widget.ImageView;

/**
 * Static entry to the Glide loader: with / get / getInstance all give a loader bound to the context.
 */
public class ImageLoaderProvider extends GlideImageLoader {

    public static ImageLoaderProvider with(Context context) {
        ImageLoaderProvider loader = new ImageLoaderProvider();
        loader.init(context);
        return loader;
    }

    public static ImageLoaderProvider get(Context context) {
        return with(context);
    }

    public static ImageLoaderProvider getInstance(Context context) {
        return with(context);
    }

    public void load(ImageView imageView, String imageUrl, ImageOptions options) {
        display(imageView, imageUrl, options);
    }

    public void displayImage(ImageView imageView, String imageUrl, ImageOptions options, ImageLoadingListener imageLoadingListener) {
        display(imageView, imageUrl, options, imageLoadingListener);
    }

    public void loadBitmap(int overrideWidth, int overrideHeight, String url, ImageOptions options, ImageLoadingListener imageLoadingListener) {
        loadBitmap(overrideWidth, overrideHeight, url, options, imageLoadingListener, null);
    }
}
