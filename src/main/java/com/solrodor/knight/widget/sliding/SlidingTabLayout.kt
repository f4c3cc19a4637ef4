/*
 * A horizontally scrolling tab strip that follows a ViewPager. Tab views come from a TabAdapter
 * and sit in one LinearLayout, and the strip paints dividers, an underline and a line, triangle or
 * block indicator around them. setAdapter must come before setViewPager. Adapter changes reach
 * populateTabs through TabDataSetObserver, which either rebuilds the tabs or only restyles them.
 * While the pager scrolls, onPageScrolled stores the page and fraction, scrolls the strip so the
 * moving tab stays centred, and invalidates; onDraw then places the indicator between the current
 * and next tab.
 */
package com.solrodor.knight.widget.sliding

import android.content.Context
import android.database.Observable
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.solrodor.knight.R
import com.solrodor.knight.widget.sliding.listener.OnTabSelectListener

/**
 * TabLayout滑动组件
 */
class SlidingTabLayout @JvmOverloads constructor(private val mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : HorizontalScrollView(mContext, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

    /**
     * Set only by setViewPager; setCurrentTab and tab clicks dereference it with !!, so they throw
     * until it is set.
     */
    private var mViewPager: ViewPager? = null
    /**
     * During a swipe this holds the left page reported by onPageScrolled, not necessarily the
     * selected page; positionOffset (0..1) is the fraction toward mCurrentTab + 1.
     */
    private var mCurrentTab: Int = 0
    /**
     * Kept equal to the tab count after populateTabs; scrolling and drawing return early while it
     * is zero.
     */
    private var mTabCount: Int = 0
    /**
     * 当前位置偏移，与mCurrentTab组合确定view位置
     */
    private var positionOffset: Float = 0f
    /**
     * 布局中设置的layout_height
     */
    private var layoutHeight: Int = 0
    /**
     * 所有tab的容器
     */
    private val tabsContainer: LinearLayout
    /**
     * 指示器的范围（滑动中按偏移插值）
     */
    private val indicatorRect = Rect()
    /**
     * 当前tab的范围（滑动中按偏移插值）
     */
    private val tabRect = Rect()

    /**
     * The same instance is passed to register and unregister in setAdapter, so switching adapters
     * detaches this layout from the old one.
     */
    var dataSetObserver = TabDataSetObserver()
    /**
     * 适配器
     */
    var mAdapter: TabAdapter<*>? = null
    /**
     * 指示器的背景，当[indicatorStyle]为[LINE]或[BLOCK]时使用
     */
    private val indicatorDrawable = GradientDrawable()
    /**
     * Paints and the path below are reused on every draw instead of being allocated in onDraw.
     */
    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()
    /**
     * 对应attr中 indicatorStyle
     * 0:底部的直线
     * 1:三角
     * 2：背景
     */
    private var indicatorStyle: Int = 0
    /**
     * 对应attr中 indicatorColor
     */
    private var indicatorColor: Int = 0
    /**
     * 指示器高度
     */
    private var indicatorHeight: Float = 0f
    /**
     * 指示器宽度
     */
    private var indicatorWidth: Float = 0f
    /**
     * 指示器相对tab左右边界的水平缩进（指示器与文字等宽时使用）
     */
    private var indicatorOffset: Float = 0f
    /**
     * 指示器圆角
     */
    private var indicatorCornerRadius: Float = 0f
    /**
     * 指示器左边界距离tab左边界距离
     */
    var indicatorMarginLeft: Float = 0f
        /**
         * The setter is private, so the margins come only from layout attributes.
         */
        private set
    /**
     * 指示器上边界距离tab上边界距离
     */
    var indicatorMarginTop: Float = 0f
        private set
    /**
     * 指示器右边界距离tab右边界距离
     */
    var indicatorMarginRight: Float = 0f
        private set
    /**
     * 指示器下边界距离tab下边界距离
     */
    var indicatorMarginBottom: Float = 0f
        private set
    /**
     * 对应attr中 indicatorGravity
     */
    private var indicatorGravity: Int = 0
    /**
     * indicatorWidthEqualTitle，只在[indicatorStyle]为0时生效 ,指示器宽度控制
     * 1. false: 未设置[indicatorWidth],指示器与当前tab等宽;设置[indicatorWidth]则指定宽度显示
     * 2. true: 指示器宽度与文字等宽
     */
    private var indicatorWidthEqualTitle: Boolean = false
    /**
     * 底部线条颜色
     */
    private var underlineColor: Int = 0
    /**
     * 底部线条高度
     */
    private var underlineHeight: Float = 0f
    /**
     * 底部线条位置，Gravity.BOTTOM或Gravity.TOP
     */
    private var underlineGravity: Int = 0
    /**
     * 分割线颜色
     */
    private var dividerColor: Int = 0
    /**
     * 分割线宽度
     */
    private var dividerWidth: Float = 0f
    /**
     * 分割线上下边距
     */
    private var dividerPadding: Float = 0f
    /**
     * 平均分布tab宽度
     */
    private var equalTabWidth: Boolean = false
    /**
     * 固定tab宽度
     */
    private var fixedTabWidth: Float = 0f

    /**
     * 最后一次滑动的x的位置
     */
    private var lastScrollX: Int = 0
    /**
     * 是否在点击tab时直接切换，而不会平滑滑动
     */
    private var snapOnTabClick: Boolean = false

    /**
     * Called only from tab clicks; swipes on the pager do not reach it.
     */
    private var onTabSelectListener: OnTabSelectListener? = null

    fun setSnapOnTabClick(snapOnTabClick: Boolean) {
        this.snapOnTabClick = snapOnTabClick
    }

    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        onTabSelectListener = listener
    }

    fun getCurrentTab() = mCurrentTab

    /**
     * The pager scrolls smoothly to the page, and its callbacks then move the indicator and
     * restyle tabs.
     */
    fun setCurrentTab(currentTab: Int) {
        mCurrentTab = currentTab
        mViewPager!!.setCurrentItem(currentTab)
    }

    fun getDividerColor() = dividerColor

    /**
     * 设置分割线颜色
     */
    fun setDividerColor(dividerColor: Int) {
        this.dividerColor = dividerColor
        invalidate()
    }

    fun getDividerWidth() = dividerWidth

    /**
     * 设置分割线的宽度
     *
     * @param dividerWidth dp
     */
    fun setDividerWidth(dividerWidth: Float) {
        // Setters take dp and store px, so getters return px; for example, 1dp at density 3 is
        // stored and returned as 3.
        this.dividerWidth = dpToPx(dividerWidth).toFloat()
        invalidate()
    }

    fun getDividerPadding() = dividerPadding

    /**
     * @param dividerPadding dp
     */
    fun setDividerPadding(dividerPadding: Float) {
        this.dividerPadding = dpToPx(dividerPadding).toFloat()
        invalidate()
    }

    fun getIndicatorColor() = indicatorColor

    /**
     * 设置指示器颜色
     *
     * @param indicatorColor 颜色int值
     */
    fun setIndicatorColor(indicatorColor: Int) {
        this.indicatorColor = indicatorColor
        invalidate()
    }

    fun getIndicatorWidth() = indicatorWidth

    /**
     * 设置指示器固定宽度值
     *
     * @param indicatorWidth dp
     */
    fun setIndicatorWidth(indicatorWidth: Float) {
        // A negative value, such as the default -1dp, turns off fixed width because
        // updateIndicatorRect checks indicatorWidth >= 0.
        this.indicatorWidth = dpToPx(indicatorWidth).toFloat()
        invalidate()
    }

    fun setIndicatorWidthEqualTitle(indicatorWidthEqualTitle: Boolean) {
        this.indicatorWidthEqualTitle = indicatorWidthEqualTitle
        invalidate()
    }

    fun getIndicatorCornerRadius() = indicatorCornerRadius

    /**
     * 设置指示器圆角
     *
     * @param indicatorCornerRadius dp
     */
    fun setIndicatorCornerRadius(indicatorCornerRadius: Float) {
        this.indicatorCornerRadius = dpToPx(indicatorCornerRadius).toFloat()
        invalidate()
    }

    fun getIndicatorHeight() = indicatorHeight

    /**
     * 设置指示器高度
     *
     * @param indicatorHeight dp
     */
    fun setIndicatorHeight(indicatorHeight: Float) {
        this.indicatorHeight = dpToPx(indicatorHeight).toFloat()
        invalidate()
    }

    /**
     * 设置指示器位置
     *
     * @param indicatorGravity Gravity.BOTTOM:居下，其他值:居上
     */
    fun setIndicatorGravity(indicatorGravity: Int) {
        // Only the LINE style reads this; TRIANGLE always sits on the bottom edge and BLOCK is
        // placed by its top margin.
        this.indicatorGravity = indicatorGravity
        invalidate()
    }

    fun getIndicatorStyle() = indicatorStyle

    /**
     * 设置指示器样式
     *
     * @param indicatorStyle 0,1,2
     */
    fun setIndicatorStyle(indicatorStyle: Int) {
        // 0 is LINE, 1 TRIANGLE and 2 BLOCK; any other value falls into the LINE branch of onDraw.
        // Style-dependent defaults were chosen once in readAttributes, so changing the style later
        // keeps the existing sizes.
        this.indicatorStyle = indicatorStyle
        invalidate()
    }

    fun getUnderlineColor() = underlineColor

    /**
     * 设置下划线颜色
     *
     * @param underlineColor 颜色int值
     */
    fun setUnderlineColor(underlineColor: Int) {
        this.underlineColor = underlineColor
        invalidate()
    }

    fun getUnderlineHeight() = underlineHeight

    /**
     * 设置下划线高度
     *
     * @param underlineHeight dp
     */
    fun setUnderlineHeight(underlineHeight: Float) {
        this.underlineHeight = dpToPx(underlineHeight).toFloat()
        invalidate()
    }

    /**
     * 设置下划线相对viewpager的位置
     *
     * @param underlineGravity Gravity.TOP
     */
    fun setUnderlineGravity(underlineGravity: Int) {
        // Only an exact Gravity.BOTTOM draws the line at the bottom; any other value draws it at
        // the top.
        this.underlineGravity = underlineGravity
        invalidate()
    }

    fun getTabCount() = mTabCount

    init {

        /*isFillViewport=true,HorizontalScrollView才肯去拉伸tab的宽度*/
        isFillViewport = true
        // A ViewGroup skips onDraw by default, and the indicator and dividers are drawn there.
        setWillNotDraw(false)

        clipChildren = false
        clipToPadding = false

        // The container is the scroll view's only child; every tab is added to it.
        tabsContainer = LinearLayout(mContext)
        addView(tabsContainer)

        // Style-dependent defaults are read here, before any tab exists.
        readAttributes(mContext, attrs)

        //get layout_height
        val height = attrs!!.getAttributeValue("http://schemas.android.com/apk/res/android", "layout_height")
        // -1 and -2 are the raw values of match_parent and wrap_content; only an explicit
        // dimension is resolved to pixels.
        if (height != "-1" && height != "-2") {
            val systemAttrs = intArrayOf(android.R.attr.layout_height)
            val typedArray = mContext.obtainStyledAttributes(attrs, systemAttrs)
            layoutHeight = typedArray.getDimensionPixelSize(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            typedArray.recycle()
        }
    }

    /**
     * dp转px转换
     *
     * @return 对应的px值
     */
    private fun dpToPx(dpValue: Float): Int {
        val scale = mContext.resources.displayMetrics.density
        // Rounds to the nearest pixel for positive input, e.g. 2dp at density 2.75 gives 5.5 + 0.5
        // = 6px. A -1dp sentinel at density 3 gives -3.5, truncated to -3, so it stays negative
        // for the `< 0`, `>= 0` and `> 0` checks that treat it as "not set".
        return (dpValue * scale + if (dpValue < 0) -0.5f else 0.5f).toInt()
    }

    /**
     * 创建或刷新tab
     */
    private fun populateTabs() {
        // With no adapter, nothing is created or updated.
        val adapter = mAdapter ?: return

        // If the count is the same and non-zero, existing views are reused and only restyled. A
        // different count, including zero, removes all tabs and creates new ones.
        if (mTabCount == adapter.count && mTabCount > 0) {
            for (i in 0 until mTabCount) {
                var tabView = tabsContainer.getChildAt(i)
                adapter.updateTabView(tabView = tabView, position = i, isSelect = i == mCurrentTab)
            }
        } else {
            // Tabs are recreated from index 0, and each view is added at its own index.
            tabsContainer.removeAllViews()
            mTabCount = adapter.count
            mTabCount.let { it ->
                var tabView: View
                for (i in 0 until it) {
                    tabView = adapter.createTabView(tabsContainer, i)
                    addTab(i, tabView)
                }
            }
        }
    }

    /**
     * 添加并设置好点击事件
     */
    private fun addTab(position: Int, tabView: View) {
        // The index is looked up when the click happens, so it is -1 once the view has been
        // removed from the container.
        tabView.setOnClickListener({
            val position = tabsContainer.indexOfChild(it)
            if (position != -1) {
                if (mViewPager!!.currentItem != position) {
                    if (snapOnTabClick) {
                        mViewPager!!.setCurrentItem(position, false)
                    } else {
                        mViewPager!!.setCurrentItem(position)
                    }

                    // A click on a different page reports onTabSelect; a click on the current page
                    // reports onTabReselect.
                    onTabSelectListener?.onTabSelect(position)
                } else {
                    onTabSelectListener?.onTabReselect(position)
                }
            }
        })

        // 每一个Tab的布局参数
        var lp_tab = if (equalTabWidth) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f) else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // A positive fixed width overrides equalTabWidth; the default of -1dp is negative, so tabs
        // then either share the width by weight or wrap their content.
        if (fixedTabWidth > 0) {
            lp_tab = LinearLayout.LayoutParams(fixedTabWidth.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
        }

        tabsContainer.addView(tabView, position, lp_tab)
    }

    /**
     * 解析布局中设置的参数
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {

        // The numeric indices below must follow the order of entries in this styleable array.
        val styleable = R.styleable.SlidingTabLayout

        val mTypedArray = context.obtainStyledAttributes(attrs, styleable)

        // Read first because several defaults below depend on the style.
        indicatorStyle = mTypedArray.getInt(11, 0)

        indicatorColor = mTypedArray.getColor(3, Color.parseColor(if (indicatorStyle == BLOCK) "#4B6A87" else "#ffffff"))
        // BLOCK defaults to -1dp, a negative height that onDraw replaces with the view height
        // minus the top and bottom margins; TRIANGLE defaults to 4dp and LINE to 2dp.
        indicatorHeight = mTypedArray.getDimension(6, dpToPx((if (indicatorStyle == TRIANGLE) 4 else if (indicatorStyle == BLOCK) -1 else 2).toFloat()).toFloat())
        // Only TRIANGLE gets a fixed default width of 10dp; -1 leaves the other styles sized from
        // the tab.
        indicatorWidth = mTypedArray.getDimension(12, dpToPx((if (indicatorStyle == TRIANGLE) 10 else -1).toFloat()).toFloat())
        // BLOCK defaults to -1dp, which onDraw clamps to half the indicator height and so draws a
        // pill shape.
        indicatorCornerRadius = mTypedArray.getDimension(4, dpToPx((if (indicatorStyle == BLOCK) -1 else 0).toFloat()).toFloat())
        indicatorMarginLeft = mTypedArray.getDimension(8, dpToPx(0f).toFloat())
        indicatorMarginTop = mTypedArray.getDimension(10, dpToPx((if (indicatorStyle == BLOCK) 7 else 0).toFloat()).toFloat())
        indicatorMarginRight = mTypedArray.getDimension(9, dpToPx(0f).toFloat())
        indicatorMarginBottom = mTypedArray.getDimension(7, dpToPx((if (indicatorStyle == BLOCK) 7 else 0).toFloat()).toFloat())
        indicatorGravity = mTypedArray.getInt(5, Gravity.BOTTOM)
        indicatorWidthEqualTitle = mTypedArray.getBoolean(13, false)

        underlineColor = mTypedArray.getColor(16, Color.parseColor("#ffffff"))
        underlineHeight = mTypedArray.getDimension(18, dpToPx(0f).toFloat())
        underlineGravity = mTypedArray.getInt(17, Gravity.BOTTOM)

        dividerColor = mTypedArray.getColor(0, Color.parseColor("#ffffff"))
        dividerWidth = mTypedArray.getDimension(2, dpToPx(0f).toFloat())
        dividerPadding = mTypedArray.getDimension(1, dpToPx(12f).toFloat())

        equalTabWidth = mTypedArray.getBoolean(14, false)
        fixedTabWidth = mTypedArray.getDimension(15, dpToPx(-1f).toFloat())

        // The typed array must be recycled after reading.
        mTypedArray.recycle()
    }

    /**
     * 设置适配器，此方法必须保证在setViewPager的前面
     */
    fun setAdapter(adapter: TabAdapter<*>): SlidingTabLayout {
        // The previous adapter is unregistered first; android.database.Observable throws
        // IllegalStateException if the same observer is registered twice.
        mAdapter?.unregisterObserver(dataSetObserver)
        mAdapter = adapter
        adapter.registerObserver(dataSetObserver)
        // Tabs are created at once, so they exist before a pager is attached.
        populateTabs()
        return this
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * ViewPager passes the left page and a fraction; halfway from tab 1 to tab 2 gives position 1
     * and offset 0.5.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //根据viewpager的偏移，去处理指示器的偏移
        mCurrentTab = position
        this.positionOffset = positionOffset
        // The strip scrolls first, then invalidate makes onDraw recompute the indicator for the
        // new offset.
        scrollToCurrentTab()

        invalidate()
    }

    /**
     * 切换到指定的tab

     * @param currentTabNo 当前tab的位置
     */
    fun setCurrentTabSmooth(currentTabNo: Int, smoothScroll: Boolean) {
        // populateTabs restyles with isSelect equal to mCurrentTab while the count is unchanged;
        // without a pager, only the restyle happens.
        mCurrentTab = currentTabNo
        mViewPager?.setCurrentItem(currentTabNo, smoothScroll)
        //刷新tab
        populateTabs()
    }

    /**
     * Only styles change here; mCurrentTab is updated by onPageScrolled.
     */
    override fun onPageSelected(position: Int) {
        updateTabStyles(position)
    }

    /**
     * 将当前tab滚动到可见位置
     */
    private fun scrollToCurrentTab() {
        // With no tabs, getChildAt would return null.
        if (mTabCount <= 0) {
            return
        }

        // The part of the current tab's width already travelled, in pixels.
        val offset = (positionOffset * tabsContainer.getChildAt(mCurrentTab).width).toInt()
        //新的滚动x坐标
        var newScrollX = tabsContainer.getChildAt(mCurrentTab).left + offset
        // Except at rest on the first tab, the tab centre is aligned with the viewport centre.
        // Example: width 1080, paddingLeft 0, tab left 600, width 200, offset 0 gives 600 - 540 +
        // 100 = 160, which puts the tab centre, 700, at scrollX + 540.
        // HorizontalScrollView.scrollTo clamps the result to the scrollable range.
        if (mCurrentTab > 0 || offset > 0) {
            //当前的tab位移
            newScrollX -= (width / 2 - paddingLeft)
            //更新指示器范围
            updateIndicatorRect()
            newScrollX += (tabRect.right - tabRect.left) / 2
        }

        // scrollTo is skipped when the target is unchanged.
        if (newScrollX != lastScrollX) {
            lastScrollX = newScrollX
            scrollTo(newScrollX, 0)
        }
    }

    /**
     * 更新指示器的范围
     */
    private fun updateIndicatorRect() {
        // Computes x bounds only, in container coordinates; onDraw adds paddingLeft. indicatorRect
        // is what gets drawn, and tabRect is the plain interpolated tab used for centring.
        val currentTabView = tabsContainer.getChildAt(mCurrentTab)
        var leftInCurrent: Float = currentTabView.left.toFloat()
        var rightInCurrent: Float = currentTabView.right.toFloat()

        //如果设置了动态指示器长度，需要计算当前tab中文字的偏移量
        if (indicatorStyle == LINE && indicatorWidthEqualTitle && currentTabView is ViewGroup) {
            //获取tab中第一个和最后一个child view的位置
            val tabChildCount = currentTabView.getChildCount()
            val childLeft = currentTabView.getChildAt(0).left.toFloat()
            val childRight = currentTabView.getChildAt(tabChildCount - 1).right.toFloat()
            // Half the free space around the tab's children, measured from the first child's left
            // edge to the last child's right edge; for example, a 200px tab whose children span
            // 120px gives 40. The tab must have at least one child.
            indicatorOffset = ((rightInCurrent - leftInCurrent - (childRight - childLeft)) / 2)
        }

        //如果正在滑动
        if (mCurrentTab < mTabCount - 1) {
            //获取下一个tab
            val nextTabView = tabsContainer.getChildAt(mCurrentTab + 1)
            // The last tab has no next tab, so its own bounds are used. Example: current 0..200,
            // next 200..300, offset 0.5 gives 100..250.
            val leftInNext = nextTabView.left.toFloat()
            val rightInNext = nextTabView.right.toFloat()

            //通过屏幕滑动百分比，计算滑动位置
            leftInCurrent += positionOffset * (leftInNext - leftInCurrent)
            rightInCurrent += positionOffset * (rightInNext - rightInCurrent)

            //如果设置了动态指示器长度，需要计算下一个tab中文字的偏移量
            if (indicatorStyle == LINE && indicatorWidthEqualTitle && nextTabView is ViewGroup) {
                val tabChildCount = nextTabView.getChildCount()
                val childLeft = nextTabView.getChildAt(0).left.toFloat()
                val childRight = nextTabView.getChildAt(tabChildCount - 1).right.toFloat()
                val childWidth = rightInNext - leftInNext - (childRight - childLeft)
                // The inset blends toward half of the next tab's free space; an inset of 40, a
                // next half of 20 and an offset of 0.5 give 30.
                indicatorOffset = indicatorOffset + positionOffset * (childWidth / 2 - indicatorOffset)
            }
        }

        indicatorRect.left = leftInCurrent.toInt()
        indicatorRect.right = rightInCurrent.toInt()

        // Both edges are inset by indicatorOffset and shifted 1px left.
        if (indicatorStyle == LINE && indicatorWidthEqualTitle) {
            //文字宽度+设定的偏移量，需要减一像素
            indicatorRect.left = (leftInCurrent + indicatorOffset - 1).toInt()
            indicatorRect.right = (rightInCurrent - indicatorOffset - 1).toInt()
        }

        // Kept free of the title or fixed-width narrowing so scrollToCurrentTab centres the whole
        // tab.
        tabRect.left = leftInCurrent.toInt()
        tabRect.right = rightInCurrent.toInt()

        //如果有设置了固定指示器宽度，则需要重新计算占位区域
        if (indicatorWidth >= 0) {
            //指示器左边界
            var center = (currentTabView.left + (currentTabView.width - indicatorWidth) / 2).toFloat()
            // A fixed width overrides title width. The indicator is centred in the current tab and
            // then moves by the distance between the two tab centres. Example: tab at 0 with width
            // 200 and indicatorWidth 40 gives left 80; a next tab 100 wide at offset 0.5 adds 0.5
            // * (100 + 50) = 75, giving 155..195. Note that width / 2 is integer division.
            if (mCurrentTab < mTabCount - 1) {
                //获取下一个tab
                val nextTabView = tabsContainer.getChildAt(mCurrentTab + 1)
                val offset = positionOffset * (currentTabView.width / 2 + nextTabView.width / 2)
                center += offset
            }
            indicatorRect.left = center.toInt()
            indicatorRect.right = (indicatorRect.left + indicatorWidth).toInt()
        }
    }

    /**
     * 更新tab的样式
     */
    private fun updateTabStyles(currentTabNo: Int) {
        // Every tab is restyled through the adapter; with no adapter, nothing happens.
        for (i in 0 until mTabCount) {
            val tabView = tabsContainer.getChildAt(i)
            mAdapter?.updateTabView(tabView, i, i == currentTabNo)
        }
    }


    /**
     * onDraw runs before the children are drawn, so tabs paint over the dividers, the underline
     * and the indicator. The canvas already follows the scroll, so container x plus paddingLeft
     * gives view x.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Layout preview and an empty strip draw only the background.
        if (this.isInEditMode || mTabCount <= 0) {
            return
        }

        val height = height
        val tabPadding = paddingLeft


        //绘制分割线
        if (dividerWidth > 0) {
            dividerPaint.setStrokeWidth(dividerWidth)
            dividerPaint.setColor(dividerColor)
            // Draws one divider per gap, at each tab's right edge except the last, inset
            // vertically by dividerPadding.
            for (i in 0 until mTabCount - 1) {
                val tab = tabsContainer.getChildAt(i)
                canvas.drawLine(tab.right.toFloat() + tabPadding, dividerPadding, tab.right.toFloat() + tabPadding, height - dividerPadding, dividerPaint)
            }
        }

        //底部线条
        if (underlineHeight > 0) {
            underlinePaint.setColor(underlineColor)
            val y1 = if (underlineGravity == Gravity.BOTTOM) height - underlineHeight else 0f
            val y2 = if (underlineGravity == Gravity.BOTTOM) height.toFloat() else underlineHeight
            // The underline spans the full width of the container, not only the viewport.
            canvas.drawRect(tabPadding.toFloat(), y1, (tabsContainer.width + tabPadding).toFloat(), y2, underlinePaint)
        }

        //绘制指示器
        updateIndicatorRect()
        // The base lies on the bottom edge under indicatorRect and the apex sits at its centre,
        // raised by indicatorHeight; margins and gravity are ignored. left / 2 and right / 2 each
        // truncate.
        if (indicatorStyle == TRIANGLE) {
            if (indicatorHeight > 0) {
                trianglePaint.setColor(indicatorColor)
                path.reset()
                //绘制三角形，底边的y值是固定的
                path.moveTo((indicatorRect.left + tabPadding).toFloat(), height.toFloat())
                path.lineTo((indicatorRect.left / 2 + tabPadding + indicatorRect.right / 2).toFloat(), height - indicatorHeight)
                path.lineTo((indicatorRect.right + tabPadding).toFloat(), height.toFloat())
                path.close()
                canvas.drawPath(path, trianglePaint)
            }
        } else if (indicatorStyle == BLOCK) {
            //blocks样式
            if (indicatorHeight < 0) {
                //未设置高度
                indicatorHeight = (height - indicatorMarginTop - indicatorMarginBottom)
            }
            // A negative height is replaced once and stored; for example, a 144px view with 21px
            // top and bottom margins gives 102. A negative radius, or one larger than half the
            // height, becomes half the height, 51 here; both values are kept for later draws.
            if (indicatorHeight > 0) {
                if (indicatorCornerRadius < 0 || indicatorCornerRadius > indicatorHeight / 2) {
                    //圆角大小限制
                    indicatorCornerRadius = indicatorHeight / 2
                }
                indicatorDrawable.setColor(indicatorColor)
                // The top edge is the top margin, regardless of indicatorGravity.
                indicatorDrawable.setBounds(tabPadding + indicatorMarginLeft.toInt() + indicatorRect.left,
                        indicatorMarginTop.toInt(),
                        (tabPadding + indicatorRect.right - indicatorMarginRight).toInt(),
                        (indicatorMarginTop + indicatorHeight).toInt()
                )
                indicatorDrawable.setCornerRadius(indicatorCornerRadius)
                indicatorDrawable.draw(canvas)
            }
        } else {
            //默认，矩形指示器
            if (indicatorHeight > 0) {
                indicatorDrawable.setColor(indicatorColor)
                // BOTTOM anchors the bar above the bottom margin; any other gravity places it
                // below the top margin.
                if (indicatorGravity == Gravity.BOTTOM) {
                    indicatorDrawable.setBounds(tabPadding + indicatorMarginLeft.toInt() + indicatorRect.left,
                            height - indicatorHeight.toInt() - indicatorMarginBottom.toInt(),
                            tabPadding + indicatorRect.right - indicatorMarginRight.toInt(),
                            height - indicatorMarginBottom.toInt())
                } else {
                    indicatorDrawable.setBounds(indicatorMarginLeft.toInt() + tabPadding + indicatorRect.left,
                            indicatorMarginTop.toInt(),
                            tabPadding + indicatorRect.right - indicatorMarginRight.toInt(),
                            indicatorHeight.toInt() + indicatorMarginTop.toInt())
                }
                indicatorDrawable.setCornerRadius(indicatorCornerRadius)
                indicatorDrawable.draw(canvas)
            }
        }
    }

    /**
     * Reads the Bundle written by onSaveInstanceState and passes the inner parcelable to super.
     * Tabs are restyled and scrolled only for a non-zero tab once tabs exist.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        var state = state
        if (state is Bundle) {
            mCurrentTab = state.getInt("mCurrentTab")
            state = state.getParcelable("instanceState")
            if (mCurrentTab != 0 && tabsContainer.childCount > 0) {
                updateTabStyles(mCurrentTab)
                scrollToCurrentTab()
            }
        }
        super.onRestoreInstanceState(state)
    }

    /**
     * The superclass state is wrapped together with the current tab index.
     */
    override fun onSaveInstanceState(): Parcelable? {
        val bundle = Bundle()
        bundle.putParcelable("instanceState", super.onSaveInstanceState())
        bundle.putInt("mCurrentTab", mCurrentTab)
        return bundle
    }

    /**
     * 配置viewPager和控制容器，必须在[setAdapter]后执行，否则抛出IllegalStateException

     * @param vp             ViewPager
     */
    fun setViewPager(vp: ViewPager) {
        // Enforces calling setAdapter before this method.
        if (mAdapter == null) {
            throw IllegalStateException("please Priority calls setAdapter !")
        }
        mViewPager = vp
        // Removing before adding keeps repeated calls with the same pager from registering twice.
        mViewPager?.removeOnPageChangeListener(this)
        mViewPager?.addOnPageChangeListener(this)
    }

    /**
     * tab数据改变监听
     */
    inner class TabDataSetObserver {

        /**
         * Called for each observer when the adapter's items change.
         */
        fun onChanged() {
            populateTabs()
        }
    }

    /**
     * 数据被观察者
     */
    class TabDataObservable : Observable<TabDataSetObserver>() {
        /**
         * Calls observers in reverse order of registration, using the list held by
         * android.database.Observable.
         */
        fun notifyChanged() {
            val iterator = mObservers.listIterator(mObservers.size)
            while (iterator.hasPrevious()) {
                iterator.previous().onChanged()
            }
        }
    }

    /**
     * These values match the indicatorStyle attribute values 0, 1 and 2.
     */
    companion object {
        private const val LINE = 0
        private const val TRIANGLE = 1
        private const val BLOCK = 2
    }
}
