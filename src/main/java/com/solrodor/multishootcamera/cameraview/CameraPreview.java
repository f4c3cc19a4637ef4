package com.solrodor.multishootcamera.cameraview;

import android.content.Context;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

/**
 * The view the camera preview is drawn into, with its size and a callback when its surface
 * becomes ready or changes.
 */
public abstract class CameraPreview {

    public interface Callback {
        void onSurfaceChanged();
    }

    private Callback callback;

    private int width;

    private int height;

    /**
     * A TextureView preview inflated into parent.
     */
    public static CameraPreview create(Context context, ViewGroup parent) {
        return new TextureViewPreview(context, parent);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    abstract Surface createSurface();

    abstract View getView();

    abstract Class getOutputClass();

    abstract void setRotation(int rotation);

    abstract boolean isReady();

    abstract Object getOutput();

    /**
     * True once the preview's surface exists.
     */
    public final boolean ready() {
        return isReady();
    }

    /**
     * What the camera draws into (a SurfaceTexture for the TextureView preview).
     */
    public final Object output() {
        return getOutput();
    }

    void setBufferSize(int width, int height) {
    }

    protected void dispatchSurfaceChanged() {
        if (callback != null) {
            callback.onSurfaceChanged();
        }
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
