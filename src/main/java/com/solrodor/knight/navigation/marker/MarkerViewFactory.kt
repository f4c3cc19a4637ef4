/*
 * Caches inflated marker views and their MapNodeBeans by position, so repeated builds reuse the
 * same objects. A caller gets a holder with getMarkerHolder, fills it with bindHolder, then calls
 * getBean to render the bitmap and compute the anchor. getBean renders the view before reading any
 * measured sizes, since computeAnchor reads the sizes that the rendering step measures. maxWidth
 * records the widest view measured so far, and clearCache leaves it unchanged.
 */
package com.solrodor.knight.navigation.marker

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.solrodor.knight.R
import com.solrodor.knight.navigation.MarkerHolder
import com.solrodor.map.compass.MapNodeBean
import com.solrodor.map.compass.SFAnchor as MapAnchor

class MarkerViewFactory(private val context: Context) {


    private val viewCache = HashMap<Int,View>()
    private val beanCache = HashMap<Int,MapNodeBean>()
    /**
     * Only grows; it is updated on each computeAnchor call.
     */
    var maxWidth : Int = 0
        private set

    private fun toBitmap(view: View) : Bitmap {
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
     * x centres on the node part: info 100, node 40 and item 140 give (100 + 20) / 140 ≈ 0.857;
     * nodeWidth/2 uses integer division. y: nodeHeight 100 and itemHeight 100 give about 0.735.
     */
    private fun computeAnchor(holder: MarkerHolder) : MapAnchor{
        val itemWidth = holder.itemView.measuredWidth
        val itemHeight = holder.itemView.measuredHeight
        val infoWidth = holder.infoLayout.measuredWidth
        val nodeWidth = holder.nodeLayout.measuredWidth
        val nodeHeight = holder.nodeLayout.measuredHeight

        maxWidth = maxOf(maxWidth, itemWidth)

        // anchor relative to the node layout, as fractions of the whole view's size
        return MapAnchor((infoWidth + nodeWidth/2)*1f/itemWidth,
                (nodeHeight - 0.26530612f*nodeHeight)/itemHeight
        )

    }

    /**
     * A cached bean keeps its identity for the position, but every field is overwritten; a new
     * bean is rendered and anchored twice.
     */
    fun getBean(position: Int,holder: MarkerHolder,lat : Double,lng: Double,specialVisible : Boolean) : MapNodeBean{
        val bean = if(beanCache.containsKey(position) && beanCache[position] != null){
            beanCache[position]!!
        } else{
            MapNodeBean(lat, lng, toBitmap(holder.itemView), computeAnchor(holder),specialVisible)
        }
        bean.lat = lat
        bean.lng = lng
        bean.nodeIcon = toBitmap(holder.itemView)
        bean.SFAnchor = computeAnchor(holder)
        bean.isSpecialVisible = specialVisible
        beanCache[position] = bean
        return bean
    }


    /**
     * Reuses the cached view for the position, or inflates a new one, then refreshes all child
     * references on each call.
     */
    fun getMarkerHolder(position: Int) : MarkerHolder{


        val view = if(viewCache.containsKey(position) && viewCache[position] != null){
            viewCache[position]!!
        } else{
            View.inflate(context, R.layout.map_icon_layout,null)
        }

        // The holder travels on the view's tag, so a cached view keeps its holder.
        val holder = view.tag as? MarkerHolder ?: MarkerHolder()

        holder.apply {
            this.itemView = view
            this.shopIcon = view.findViewById(R.id.mapShopIcon)
            this.infoLayout = view.findViewById(R.id.mInfoLayout)
            this.infoNameText = view.findViewById(R.id.infoNameText)
            this.infoDescTextView = view.findViewById(R.id.infoDescText)
            this.nodeLayout = view.findViewById(R.id.mNodeLayout)
            this.nodeIcon = view.findViewById(R.id.mNodeIcon)
            this.nodeNameText = view.findViewById(R.id.mNodeName)
            view.tag = this
            viewCache[position] = view
        }

        return holder
    }


    /**
     * A null name, desc or nodeName keeps whatever text the reused view already had; shopIconRes 0
     * hides the shop icon.
     */
    fun bindHolder(visible : Boolean,shopIconRes : Int, name: CharSequence?, desc: CharSequence?, nodeIconRes: Int, nodeName: String?,holder : MarkerHolder){
        holder.apply {
            infoLayout.visibility = if(visible) View.VISIBLE else View.GONE
            if(shopIconRes == 0){
                shopIcon.visibility = View.GONE
            } else{
                shopIcon.visibility = View.VISIBLE
                shopIcon.setImageResource(shopIconRes)
            }

            name?.apply {
                infoNameText.text = this
            }

            desc?.apply {
                infoDescTextView.text = this
            }

            nodeName?.apply {
                holder.nodeNameText.text = this
            }
            nodeIcon.setImageResource(nodeIconRes)
            itemView.invalidate()
        }
    }

    /**
     * Drops the views and beans so later calls inflate and render from scratch.
     */
    fun clearCache(){
        viewCache.clear()
        beanCache.clear()
    }

}
