/*
 * Builds a verification-code entry: a hidden EditText takes the keystrokes, and a row of
 * TextViews, one per expected character, shows them. TextChangeWatcher moves each typed character
 * into the first empty box through setText and then clears the EditText. The DEL key listener
 * empties the last filled box through deleteLastInput. Both paths move the highlighted background
 * to the box that takes the next input, and both notify InputCompleteListener. initViews reads
 * styled attributes and builds and binds the boxes through setupViews; setEtNumber rebuilds them
 * and throws away anything already typed.
 */
package com.solrodor.knight.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.util.KeyboardUtils

/**
 * Description : 验证码EditText
 */
class VerificationEditView : RelativeLayout {
    private lateinit var containerEt: LinearLayout
    private lateinit var et: EditText
    /**
     * Number of boxes. With the one-argument constructor no attributes are read, so it stays 0 and
     * no boxes exist until setEtNumber is called.
     */
    private var etNumber = 0
    /**
     * Box width in pixels. It applies to boxes added later and, through setEtItemWidth, to boxes
     * that already exist.
     */
    private var etItemWidth = 0
    private var dividerDrawable: Drawable? = null
    private var textColor = 0
    private var textSize = 0f
    private var highlightedDrawable: Drawable? = null
    private var regularDrawable: Drawable? = null
    private var pwdMode = false //是否是密码框
    private var dividerSpacing = 0f
    /**
     * Holds one box per character, so its length equals etNumber once setupPwdViews has run. The
     * index of each box is its position in the code.
     */
    private lateinit var mPwdTextViews: Array<TextView?>
    /**
     * Kept as a single instance so that setEtNumber can unregister it before setupViews registers
     * it again.
     */
    private val textWatcher: TextWatcher = TextChangeWatcher()
    private  var attrs: AttributeSet? = null
    private  var defStyleAttr: Int = 0

    /**
     * onComplete fires when the last box is filled. onDelete fires each time the DEL key clears a
     * box; clearAll does not call it.
     */
    interface InputCompleteListener {
        /**
         * 输入完成回调方法
         */
        fun onComplete()
        fun onDelete()
    }

    private fun setupPwdViews(context: Context?, count: Int, itemWidthPx: Int, dividerDrawable: Drawable?, textSizePx: Float, textColor: Int) {
        et.isCursorVisible = false
        // Limits the hidden field to count characters. It is normally emptied after every change
        // anyway.
        et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(count))
        if (dividerDrawable != null) {
            dividerDrawable.setBounds(0, 0, dividerDrawable.minimumWidth,
                    dividerDrawable.minimumHeight)
            containerEt.dividerDrawable = dividerDrawable
        }
        mPwdTextViews = arrayOfNulls(count)
        for (i in mPwdTextViews.indices) {
            val pwdTextView = TextView(context)
            pwdTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
            pwdTextView.setTextColor(textColor)
            // Only the first box starts highlighted, because the first input always lands there.
            pwdTextView.setBackgroundDrawable(if (i == 0) highlightedDrawable else regularDrawable)
            pwdTextView.gravity = Gravity.CENTER
            pwdTextView.isFocusable = false
            mPwdTextViews[i] = pwdTextView
        }
    }

    private fun addPwdViews(pwdTextViews: Array<TextView?>) {
        for (pwdTextView in pwdTextViews) {
            if (pwdTextView != null) {
                val layoutParams = LinearLayout.LayoutParams(etItemWidth, LinearLayout.LayoutParams.MATCH_PARENT)
                containerEt.addView(pwdTextView, layoutParams)
            }
        }
    }

    private var inputCompleteListener: InputCompleteListener? = null
    /**
     * Fills the first blank box with the given text. For example, with 4 boxes where boxes 0 and 1
     * are filled, typing "7" writes into box 2 and highlights box 3. The next character fills box
     * 3, which calls onComplete. A multi-character string, such as a paste, goes whole into one
     * box.
     */
    private fun setText(inputContent: String) {
        for (i in mPwdTextViews.indices) {
            if (mPwdTextViews[i] != null) {
                val str = mPwdTextViews[i]!!.text.toString()
                if (str.trim { it <= ' ' } == "") {
                    mPwdTextViews[i]!!.text = inputContent
                    mPwdTextViews[i]!!.setBackgroundDrawable(regularDrawable)
                    // Skipped for the last box, since there is no next box to highlight.
                    if (i < etNumber - 1) {
                        mPwdTextViews[i + 1]?.setBackgroundDrawable(highlightedDrawable)
                    }
                    if (i == etNumber - 1 && inputCompleteListener != null) {
                        inputCompleteListener!!.onComplete()
                    }
                    break
                }
            }
        }
    }

    /**
     * Walks the boxes from the end, clears the last non-blank one and calls onDelete. If every box
     * is blank, nothing changes and onDelete is not called.
     */
    private fun deleteLastInput() {
        for (i in mPwdTextViews.indices.reversed()) {
            if (mPwdTextViews[i] != null) {
                val str = mPwdTextViews[i]!!.text.toString()
                if (str.trim { it <= ' ' } != "") {
                    mPwdTextViews[i]!!.text = ""
                    if(inputCompleteListener != null){
                        inputCompleteListener!!.onDelete()
                    }


                    // The cleared box becomes the next input position, so it takes the highlight
                    // back from the box after it.
                    mPwdTextViews[i]!!.setBackgroundDrawable(highlightedDrawable)
                    if (i < etNumber - 1) {
                        mPwdTextViews[i + 1]?.setBackgroundDrawable(regularDrawable)
                    }
                    break
                }
            }
        }
    }

    private fun setupViews() {
        // The order is required: the boxes must exist before they are added to containerEt, and
        // both must happen before the listeners can change them.
        setupPwdViews(context, etNumber, etItemWidth, dividerDrawable, textSize, textColor)
        addPwdViews(mPwdTextViews)
        bindListeners()
    }

    private fun bindListeners() {
        et.addTextChangedListener(textWatcher)
        // The hidden field is always empty between keystrokes, so DEL is caught here instead of
        // through the text watcher. Only ACTION_DOWN is consumed; the key-up event still returns
        // false.
        et.setOnKeyListener { _, i, keyEvent ->
            if (i == KeyEvent.KEYCODE_DEL) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    deleteLastInput()
                    return@setOnKeyListener true
                }
            }
            false
        }
    }


    constructor(context: Context) : super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Stored before initViews, because initViews reads attrs to decide whether to load styled
        // attributes.
        this.attrs = attrs
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.attrs = attrs
        this.defStyleAttr = defStyleAttr
        initViews()
    }

    private fun initViews() {
        // Inflates the layout into this view. The later lookups of container_et and et depend on
        // that layout.
        LayoutInflater.from(context).inflate(R.layout.layout_identifying_code, this)
        containerEt = findViewById<View>(R.id.container_et) as LinearLayout
        et = findViewById<View>(R.id.et) as EditText
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.VerificationEditView,
                    defStyleAttr, 0)
            // Defaults to a single box when the attribute is absent. The width default of 42 is in
            // pixels, not dp.
            etNumber = typedArray.getInteger(3, 1)
            etItemWidth = typedArray.getDimensionPixelSize(8, 42)
            dividerDrawable = typedArray.getDrawable(2)
            textSize = typedArray.getDimensionPixelSize(7,
                    spToPx(16f, context).toInt()).toFloat()
            textColor = typedArray.getColor(6, Color.BLACK)
            highlightedDrawable = typedArray.getDrawable(0)
            regularDrawable = typedArray.getDrawable(1)
            pwdMode = typedArray.getBoolean(4, false)
            dividerSpacing = typedArray.getDimensionPixelSize(5, 0).toFloat()
            typedArray.recycle()
        }
        // Drawables not given by attributes fall back to the bundled resources, so the box
        // backgrounds and divider are non-null before setupViews runs.
        if (dividerDrawable == null) {
            dividerDrawable = context.resources.getDrawable(R.drawable.shape_verification_edit_divider)
        }
        if (highlightedDrawable == null) {
            highlightedDrawable = context.resources.getDrawable(R.drawable.icon_number_input_highlighted)
        }
        if (regularDrawable == null) {
            regularDrawable = context.resources.getDrawable(R.drawable.icon_number_input_regular)
        }
        setupViews()
    }

    fun dpToPx(dpValue: Float, context: Context): Float {
        val resources = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                resources.displayMetrics)
    }

    fun spToPx(spValue: Float, context: Context): Float {
        val resources = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                resources.displayMetrics)
    }

    /**
     * 清除所有输入
     */
    fun clearAll() {
        // Restores the starting state: box 0 highlighted and every box blank. The hidden EditText
        // and the listener are left untouched.
        for (i in mPwdTextViews.indices) {
            if (mPwdTextViews[i] != null) {
                mPwdTextViews[i]!!.setBackgroundDrawable(if (i == 0) highlightedDrawable else regularDrawable)
            }
            mPwdTextViews[i]?.text = ""
        }
    }

    /**
     * 激活 输入框
     */
    fun showKeyboard() {
        et.requestFocus()
        et.isFocusable = true
        KeyboardUtils.showKeyboard(et)
    }

    /**
     * 隐藏 软引盘
     */
    fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(et)
    }

    /**
     * 获取 隐藏的edittext
     */
    fun getEditText(): EditText? {
        return et
    }

    fun getEtNumber(): Int {
        return etNumber
    }

    fun setEtNumber(etNumber: Int) { //重新设置 输入框数量 时，必须重新设置分割View
        this.etNumber = etNumber
        // Removed first so the rebuild's addTextChangedListener does not register the same watcher
        // twice. setOnKeyListener simply replaces the earlier key listener.
        et.removeTextChangedListener(textWatcher)
        // Drops the old boxes and their text. setupViews then builds etNumber new ones.
        containerEt.removeAllViews()
        setupViews()
    }

    /**
     * Concatenates the trimmed text of every box in order. For example, boxes "1", "2", "", ""
     * give "12", so the length shows how many boxes are filled.
     */
    val inputContent: String
        get() {
            val sb = StringBuffer()
            for (textView in mPwdTextViews) {
                val str = textView?.text.toString()
                sb.append(str.trim { it <= ' ' })
            }
            return sb.toString()
        }

    /**
     * [inputContent] under the name other callers use.
     */
    @JvmName("readInputContent")
    fun getInputContent(): String = inputContent

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        // A wrap_content-style AT_MOST height is replaced with an exact 50dp; EXACTLY and
        // UNSPECIFIED specs pass through unchanged.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dpToPx(50f, context).toInt(), MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private inner class TextChangeWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            val string = editable.toString()
            // Clearing the field below re-enters this method with an empty string. This check
            // stops that second pass from filling another box.
            if (!TextUtils.isEmpty(string)) {
                setText(string)
                et.setText("")
            }
        }
    }

    fun setDividerDrawable(divider: Drawable) {
        // Bounds are set to the drawable's minimum size, as setupPwdViews does for the divider
        // taken from attributes.
        divider.setBounds(0, 0, divider.minimumWidth,
                divider.minimumHeight)
        this.dividerDrawable = divider
        containerEt.dividerDrawable = this.dividerDrawable
    }

    fun setEtItemWidth(etItemWidth: Int) {
        this.etItemWidth = etItemWidth
        // Resizes the boxes already added, reusing each child's own LinearLayout params so that
        // the height setting is kept.
        for (i in 0 until containerEt.childCount) {
            val child = containerEt.getChildAt(i)
            val layoutParams = child.layoutParams
            layoutParams.width = this.etItemWidth
            child.layoutParams = layoutParams
        }
    }

    fun setInputCompleteListener(inputCompleteListener: InputCompleteListener) {
        this.inputCompleteListener = inputCompleteListener
    }

    fun setPwdMode(pwdMode: Boolean) {
        this.pwdMode = pwdMode
    }


}
