/*
 * Hosts the camera preview in a TextureView inflated into the given parent and feeds the texture's
 * size into the CameraPreview base through setSize whenever the texture appears or resizes, then
 * reapplies the rotation transform and calls dispatchSurfaceChanged. The rotation stored by
 * setRotation is read by updateTransform, which remaps the view's corners so a quarter or half
 * turn is shown without resizing the view. isReady, getOutput and getSurfaceTexture all read the
 * live SurfaceTexture, which is null until the texture becomes available, so createSurface and
 * setBufferSize should be called only once isReady returns true.
 */
package com.solrodor.multishootcamera.cameraview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.solrodor.multishootcamera.R;

/**
 * A simple wrapper around a {@link TextureView}.
 */
@TargetApi(14)
class TextureViewPreview extends CameraPreview {

    private final TextureView textureView;

    private int rotation;

    TextureViewPreview(Context context, ViewGroup parent) {
        // Inflating with a non-null parent attaches the layout to the parent and returns the
        // parent, so the TextureView has to be looked up by id.
        final View view = View.inflate(context, R.layout.texture_view, parent);
        this.textureView = (TextureView) view.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The size must be stored before updateTransform, because the transform reads
                // getWidth and getHeight from the base class.
                setSize(width, height);
                updateTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                setSize(width, height);
                updateTransform();
                dispatchSurfaceChanged();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // A zero size marks that no surface exists; returning true lets the TextureView
                // release the SurfaceTexture itself.
                setSize(0, 0);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @Override
    Surface createSurface() {

        return new Surface(textureView.getSurfaceTexture());
    }

    @Override
    void setRotation(int rotation) {
        this.rotation = rotation;
        updateTransform();
    }

    /**
     * SurfaceTexture.setDefaultBufferSize is only available from API 15, above the class-level
     * target of 14.
     */
    @TargetApi(15)
    @Override
    void setBufferSize(int width, int height) {
        textureView.getSurfaceTexture().setDefaultBufferSize(width, height);
    }

    @Override
    View getView() {
        return textureView;
    }

    @Override
    Class getOutputClass() {
        return SurfaceTexture.class;
    }

    @Override
    boolean isReady() {
        return textureView.getSurfaceTexture() != null;
    }

    @Override
    Object getOutput() {
        return getSurfaceTexture();
    }

    SurfaceTexture getSurfaceTexture() {
        return textureView.getSurfaceTexture();
    }

    void updateTransform() {
        Matrix matrix = new Matrix();
        // Picks the quarter turns 90 and 270. For example, with width 100, height 50 and rotation
        // 90, the source corner (0,0) maps to (0,50) and (100,0) maps to (0,0), turning the image
        // clockwise inside the same box.
        if (rotation % 180 == 90) {
            final int width = getWidth();
            final int height = getHeight();
            // Rotate the camera preview by a quarter turn.
            matrix.setPolyToPoly(
                    new float[]{
                            0.f, 0.f, // top left
                            width, 0.f, // top right
                            0.f, height, // bottom left
                            width, height, // bottom right
                    }, 0,
                    rotation == 90 ?
                            // Clockwise
                            new float[]{
                                    0.f, height, // top left
                                    0.f, 0.f, // top right
                                    width, height, // bottom left
                                    width, 0.f, // bottom right
                            } : // Counter-clockwise
                            new float[]{
                                    width, 0.f, // top left
                                    width, height, // top right
                                    0.f, 0.f, // bottom left
                                    0.f, height, // bottom right
                            }, 0,
                    4);
        } else if (rotation == 180) {
            // Half turn about the view's centre. Any other rotation, such as 0, leaves the
            // identity matrix, which clears a transform set earlier.
            matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
        }
        textureView.setTransform(matrix);
    }

}
