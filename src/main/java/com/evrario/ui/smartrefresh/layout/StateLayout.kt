/*
 * A FrameLayout that swaps between its content child and loading, empty and error views, which are
 * inflated from layout resources on first use and cached by layout id. Styled attributes set the
 * texts, images, colors, sizes, retry button background and the three layout ids. When inflation
 * from XML finishes, the first child is registered as content and the loading view is shown. Each
 * switch hides every cached view, the content included, and then makes just the requested one
 * visible.
 */
package com.evrario.ui.smartrefresh.layout

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evrario.ui.smartrefresh.layout.util.ConvertUtils

class StateLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    private val inflater = LayoutInflater.from(context)

    /**
     * Defaults to 0, but becomes -1 when the attribute is absent; inflateView only sets an image
     * when the value is above 0, so both leave the layout's own image in place.
     */
    var mEmptyImage: Int = 0

    var mEmptyText: CharSequence = ""

    var mErrorImage: Int = 0

    var mErrorText: CharSequence = ""

    var mRetryText: CharSequence = ""

    var mTextColor: Int = 0

    var mTextSize: Int = 0

    var mButtonTextColor: Int = 0

    var mButtonTextSize: Int = 0

    var mButtonBackground: Drawable? = null

    var mEmptyResId = R.layout._state_layout_empty

    var mLoadingResId = R.layout._state_layout_loading

    var mErrorResId = R.layout._state_layout_error

    /**
     * Key of the content view in the cache; a content child without an id is stored under
     * View.NO_ID, which is -1.
     */
    var mContentId = -1

    var mRetryListener: View.OnClickListener? = null

    var mOnEmptyInflateListener: OnInflateListener? = null

    var mOnErrorInflateListener: OnInflateListener? = null

    /**
     * Cache of every state view, keyed by layout resource id, plus the content view keyed by its
     * view id; switchToView hides every entry.
     */
    private val views = HashMap<Int, View>()

    /**
     * Reads mRetryListener at click time, so the retry listener can be set or replaced after the
     * error view has already been inflated.
     */
    private val retryClickListener = View.OnClickListener {
        mRetryListener?.onClick(it)
    }

    init {
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(
                    attrs,
                    R.styleable.StateLayout,
                    defStyleAttr,
                    R.style.StateLayout_Style
                )
            mEmptyImage = typedArray.getResourceId(R.styleable.StateLayout_slEmptyImage, -1)
            mEmptyText = typedArray.getString(R.styleable.StateLayout_slEmptyText) ?: ""
            mErrorImage = typedArray.getResourceId(R.styleable.StateLayout_slErrorImage, -1)
            mErrorText = typedArray.getString(R.styleable.StateLayout_slErrorText) ?: ""
            mRetryText = typedArray.getString(R.styleable.StateLayout_slRetryText) ?: ""
            mTextColor = typedArray.getColor(R.styleable.StateLayout_slTextColor, 0xFF999999.toInt())
            // The 16dp default is converted to pixels here, and inflateView applies it with
            // COMPLEX_UNIT_PX so it is not scaled a second time.
            mTextSize = typedArray.getDimensionPixelSize(R.styleable.StateLayout_slTextSize, ConvertUtils.dpToPx(16f))
            mButtonTextColor =
                typedArray.getColor(R.styleable.StateLayout_slButtonTextColor, 0xFF999999.toInt())
            mButtonTextSize = typedArray.getDimensionPixelSize(
                R.styleable.StateLayout_slButtonTextSize,
                ConvertUtils.dpToPx(16f)
            )
            mButtonBackground = typedArray.getDrawable(R.styleable.StateLayout_slButtonBackground)
            // These layout ids are also the cache keys and decide in inflateView whether the empty
            // or the error setup runs.
            mEmptyResId = typedArray.getResourceId(R.styleable.StateLayout_slEmptyResId, R.layout._state_layout_empty)
            mLoadingResId = typedArray.getResourceId(R.styleable.StateLayout_slLoadingResId, R.layout._state_layout_loading)
            mErrorResId = typedArray.getResourceId(R.styleable.StateLayout_slErrorResId, R.layout._state_layout_error)
            typedArray.recycle()
        }
    }

    /**
     * Hides before showing, so the content view disappears too whenever any state view is shown.
     */
    private fun switchToView(layoutId: Int) {
        for (view in views.values) {
            view.visibility = View.GONE
        }
        val view = inflateView(layoutId)
        if (view != null) {
            view.visibility = View.VISIBLE
        }
    }

    /**
     * A cache hit returns the stored view untouched, so changes to texts, colors or listeners made
     * after first inflation do not reach it.
     */
    private fun inflateView(layoutId: Int): View? {
        if (views.containsKey(layoutId)) {
            return views[layoutId]
        } else {
            // Inflating with this parent but without attaching keeps the parent's layout params;
            // the view is added hidden so it does not appear before switchToView shows it.
            val layoutView = inflater.inflate(layoutId, this, false)
            layoutView.visibility = View.GONE
            this.addView(layoutView)
            views[layoutId] = layoutView
            if (layoutId == mEmptyResId) {
                // Custom empty and error layouts must contain these ids with these view types,
                // since a missing view makes the cast throw.
                val emptyImageView = layoutView.findViewById<View>(R.id.empty_image) as ImageView
                if (mEmptyImage > 0) {
                    emptyImageView.setImageResource(mEmptyImage)
                }
                val emptyTextView = layoutView.findViewById<View>(R.id.empty_text) as TextView
                emptyTextView.text = mEmptyText
                emptyTextView.setTextColor(mTextColor)
                emptyTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize.toFloat())

            } else if (layoutId == mErrorResId) {
                val errorImageView = layoutView.findViewById<View>(R.id.error_image) as ImageView
                if (mErrorImage > 0) {
                    errorImageView.setImageResource(mErrorImage)
                }
                val errorTextView = layoutView.findViewById<View>(R.id.error_text) as TextView
                errorTextView.text = mErrorText
                errorTextView.setTextColor(mTextColor)
                errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize.toFloat())

                val retryButtonView = layoutView.findViewById<View>(R.id.retry_button) as TextView
                retryButtonView.text = mRetryText
                retryButtonView.setTextColor(mButtonTextColor)
                retryButtonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mButtonTextSize.toFloat())
                // The background property setter needs API 16; older versions use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= 16) {
                    retryButtonView.background = mButtonBackground
                } else {
                    retryButtonView.setBackgroundDrawable(mButtonBackground)
                }
                retryButtonView.setOnClickListener(retryClickListener)
            }
            // Runs after the defaults are applied, so a listener can override them; it is called
            // only once per layout, on first inflation.
            if (layoutId == mEmptyResId) {
                mOnEmptyInflateListener?.onInflate(layoutView)
            } else if (layoutId == mErrorResId) {
                mOnErrorInflateListener?.onInflate(layoutView)
            }
            return layoutView
        }
    }

    interface OnInflateListener{
        fun onInflate(view: View?)
    }

    private fun setContentView(view: View) {
        mContentId = view.id
        views[mContentId] = view
    }

    fun showLoading() {
        switchToView(mLoadingResId)
    }

    /**
     * Extra children are removed before anything is cached, and the content is registered before
     * showLoading so that the switch hides it.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        if (childCount == 0) {
            return
        }
        // 当子View大于1个的时候，移除其余的View，只保留第一个子View为content
        if (childCount > 1) removeViews(1, childCount - 1)
        // 得到子视为content
        val contentView = getChildAt(0)
        setContentView(contentView)
        showLoading()
    }
}
