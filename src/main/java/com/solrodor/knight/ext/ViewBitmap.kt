/*
 * Measures the view with no size limit, lays it out at that measured size and returns its drawing
 * cache, so the bitmap matches the view's own content size.
 */
package com.solrodor.knight.ext

import android.graphics.Bitmap
import android.view.View

fun View.viewToBitmap(): Bitmap {
    this.isDrawingCacheEnabled = true;
    //获取View宽度、高度进行测量
    this.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

    //按测量得到的宽高布局视图。
    this.layout(0, 0, this.measuredWidth, this.measuredHeight);

    //管理视图的缓存
    buildDrawingCache();

    //获取位图从视图的绘制缓存。
    return drawingCache
}
