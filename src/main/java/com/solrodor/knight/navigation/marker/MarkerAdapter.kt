/*
 * Turns a list of points into MapNodeBeans with rendered marker bitmaps. setItems replaces the
 * stored points, and buildBeans then walks them in order. For each point it has the subclass
 * create an item from its list position and getIndex value, bind the point into it, and choose an
 * anchor. The item view is rendered to a bitmap through the drawing cache and paired with the
 * point's coordinates and zIndex. Subclasses supply only the four abstract hooks; measuring,
 * rendering and list handling stay here.
 */
package com.solrodor.knight.navigation.marker

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.solrodor.knight.navigation.LatLngPoint
import com.solrodor.knight.navigation.MarkerItem
import com.solrodor.map.compass.MapNodeBean
import com.solrodor.map.compass.SFAnchor as MapAnchor

abstract class MarkerAdapter<T : LatLngPoint>(private val context : Context) {


    private val markers = ArrayList<T>()

    /**
     * Measures with UNSPECIFIED on both axes so the view takes its natural size before being laid
     * out and cached.
     */
    private fun toBitmap(view: View) : Bitmap{
        //启用DrawingCache并创建位图
        view.isDrawingCacheEnabled = true
        //这个方法是根据给定的宽度一value和高度value计算view应该达到的大小
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED))
        //这个方法是设置view并且尺寸大小一定要和上面的一致，不然显示就会不正确
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        view.buildDrawingCache()
        //返回DrawingCache
        return view.drawingCache
    }

    /**
     * position is the point's place in the list; index is whatever getIndex returned for that
     * point.
     */
    abstract fun createItem(position: Int, index: Int) : MarkerItem

    abstract fun getIndex(point: T) : Int

    abstract fun bindItem(point: T, item : MarkerItem)

    abstract fun createAnchor(item: MarkerItem) : MapAnchor

    /**
     * Rebuilds every item on each call and returns beans in list order, always with special
     * visibility off; an empty list gives an empty result.
     */
    fun buildBeans() : List<MapNodeBean>{
        val res = ArrayList<MapNodeBean>()
        for(index in markers.indices){
            val current = markers[index]
            val currentItem = createItem(index,getIndex(current))
            bindItem(current,currentItem)
            currentItem.itemView.invalidate()
            res.add(MapNodeBean(current.lat,
                    current.lng,
                    toBitmap(currentItem.itemView),
                    createAnchor(
                            currentItem
                    ),false,current.zIndex))
        }
        return res
    }

    fun setItems(list: List<T>){
        markers.clear()
        markers.addAll(list)
    }

}
