package com.solrodor.image.loader;

import android.content.Context;

import com.solrodor.image.ImageLoader;
import com.solrodor.image.ImageLoaderProvider;

public class ImageLoaderFactory {

    public static ImageLoader get(Context context) {
        return ImageLoaderProvider.with(context);
    }
}
