/*
 * No-op ImageLoadingListener; every callback ignores its arguments, so it can be passed or
 * extended when only some events matter.
 */
package com.solrodor.image;

import android.graphics.Bitmap;
import android.view.View;

public class EmptyImageLoadingListener implements ImageLoadingListener {

    @Override
    public void onLoadingStarted(String imageUri, View view) {

    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

    }

    @Override
    public void onLoadingFailed(String imageUri, View view) {

    }
}
