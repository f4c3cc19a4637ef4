/*
 * Mutable per-request settings read by GlideImageLoader; fields are set directly, and
 * setCircleCrop returns this for chaining.
 */
package com.solrodor.image;

public class ImageOptions {

    public static ImageOptions instance;

    public int placeholderResId;
    public int errorResId;

    /**
     *  size multiplier used when loading; only values between 0 and 1 take effect
     **/
    public float scaleFactor = 1.0f;

    public boolean fitXY = true;

    public boolean skipMemoryCache = false;

    public boolean centerCrop = false;

    /**
     * When true, the loader ignores radius.
     */
    public boolean circleCrop = false;

    public int radius = 0;

    public int overrideWidth = Integer.MIN_VALUE;
    public int overrideHeight = Integer.MIN_VALUE;

    /**
     * Each call builds a new object with both resource ids set to 0 and also overwrites the static
     * instance with it.
     */
    public static ImageOptions getDefault() {
        instance = new ImageOptions();

        instance.errorResId = 0;
        instance.placeholderResId = 0;

        return instance;
    }

    public ImageOptions setCircleCrop(boolean circleCrop) {
        this.circleCrop = circleCrop;
        return this;
    }
}
