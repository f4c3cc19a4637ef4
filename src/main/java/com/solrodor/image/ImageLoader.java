/*
 * Abstraction over an image loading library that shows URLs in ImageViews or fetches bitmaps;
 * implementations need init before use.
 */
package com.solrodor.image;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {

    void loadBitmap(int overrideWidth, int overrideHeight, String url, ImageOptions options, ImageLoadingListener imageLoadingListener, final ImageLoadingProgressListener imageLoadingProgressListener);

    void display(ImageView imageView, String imageUrl, ImageOptions options);

    void display(ImageView imageView, String imageUrl, ImageOptions options, ImageLoadingListener imageLoadingListener);

    ImageLoader init(Context context);

    /**
     * Delegates to ImageLoaderProvider for the loader tied to this context.
     */
    static ImageLoader with(Context context) {
        return ImageLoaderProvider.with(context);
    }
}
