package com.solrodor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.b.b.o;
import com.bumptech.glide.c_2;
import com.bumptech.glide.f.a.h;
import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.solrodor.util.image.transform.RoundedTransformation;

import java.io.File;

public class GlideImageLoader implements ImageLoader {

    private j requestManager;
    private c_2 glide;

    private <T> void loadInto(final ImageView imageView, final T target, final String imageUrl, final ImageOptions options, final ImageLoadingListener imageLoadingListener,
                              final ImageLoadingProgressListener imageLoadingProgressListener) {

        ImageOptions imageOptions = options;
        if (imageOptions == null) {
            imageOptions = ImageOptions.getDefault();
        }

        com.bumptech.glide.f.d requestOptions = com.bumptech.glide.f.d.a(imageOptions.placeholderResId).c(imageOptions.errorResId);
        if (imageOptions.skipMemoryCache) {
            requestOptions.e();
        }

        if (imageOptions.circleCrop) {
            RoundedTransformation circleCrop = new RoundedTransformation();
            requestOptions.a(circleCrop);
        } else if(imageOptions.radius > 0) {
            RoundedTransformation roundedCorners = new RoundedTransformation(imageOptions.radius);
            requestOptions.a(roundedCorners);
        }

        requestManager.b(requestOptions);
        i<Drawable> requestBuilder = requestManager.a(target);

        if(imageOptions.scaleFactor < 1.0f && imageOptions.scaleFactor > 0) {
            requestBuilder.a(imageOptions.scaleFactor);
        }

        if (imageOptions.fitXY) {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        if (imageLoadingListener != null) {
            com.bumptech.glide.f.c<Drawable> progressListener = new com.bumptech.glide.f.c<Drawable>() {

                @Override
                public boolean a(Drawable resource, Object resourceModel, h<Drawable> target, com.bumptech.glide.b.a_2 dataSource, boolean isFirstResource) {

                    if (imageLoadingListener != null) {
                        Bitmap bitmap = null;
                        if (resource instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable) resource).getBitmap();
                        }
                        imageLoadingListener.onLoadingComplete(imageUrl, imageView, bitmap);
                    }

                    return false;
                }

                @Override
                public boolean a(@Nullable o exception, Object model, h<Drawable> target, boolean isFirstResource) {

                    if (imageLoadingListener != null) {
                        imageLoadingListener.onLoadingFailed(imageUrl, imageView);
                    }

                    return false;
                }
            };

            requestBuilder.a(progressListener);
            imageLoadingListener.onLoadingStarted(imageUrl, imageView);
        }

        requestBuilder.a(imageView);
    }

    public GlideImageLoader initGlide(Context context) {
        glide = c_2.a(context);
        requestManager = c_2.b(context);
        return this;
    }

    @Override
    public void loadBitmap(int overrideWidth, int overrideHeight, final String url, final ImageOptions options, final ImageLoadingListener imageLoadingListener,
                           final ImageLoadingProgressListener imageLoadingProgressListener) {
        requestManager.f()
                .a(url)
                .a(new com.bumptech.glide.f.a.f<Bitmap>(overrideWidth, overrideHeight) {
                    @Override
                    public void a(Bitmap resource, com.bumptech.glide.f.b.b<? super Bitmap> transition) {
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingComplete(url, null, resource);
                        }
                    }

                    @Override
                    public void b(@Nullable Drawable placeholder) {
                        super.b(placeholder);
                        if (imageLoadingListener != null) {
                            imageLoadingListener.onLoadingStarted(url, null);
                        }
                    }

                    @Override
                    public void c(@Nullable Drawable errorDrawable) {
                        super.c(errorDrawable);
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
