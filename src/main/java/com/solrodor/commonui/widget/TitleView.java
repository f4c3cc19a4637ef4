package com.solrodor.commonui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A title bar: a left item (back), the title in the middle and a right item, each item a text with an optional
 * background image. The setters return this so calls can be chained.
 */
public class TitleView extends RelativeLayout {

    /**
     * A side item of the bar: one text, whose background holds the item's icon.
     */
    public static class ItemView extends FrameLayout {

        private final TextView mTextView;

        public ItemView(Context context) {
            super(context);
            mTextView = new TextView(context);
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            mTextView.setTextColor(0xFF333333);
            addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }

        public TextView getmTextView() {
            return mTextView;
        }

        public void setText(CharSequence text) {
            mTextView.setText(text);
        }

        public void setTextColor(int color) {
            mTextView.setTextColor(color);
        }

        public void setTextBg(int resId) {
            mTextView.setBackgroundResource(resId);
        }
    }

    public final ItemView mLeftView;
    public final TextView mMidView;
    public final ItemView mRightView;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLeftView = new ItemView(context);
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        leftParams.addRule(CENTER_VERTICAL);
        addView(mLeftView, leftParams);

        mMidView = new TextView(context);
        mMidView.setGravity(Gravity.CENTER);
        mMidView.setSingleLine(true);
        mMidView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mMidView.setTextColor(0xFF333333);
        LayoutParams midParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        midParams.addRule(CENTER_IN_PARENT);
        addView(mMidView, midParams);

        mRightView = new ItemView(context);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        addView(mRightView, rightParams);
    }

    public ItemView getmLeftView() {
        return mLeftView;
    }

    public TextView getmMidView() {
        return mMidView;
    }

    public ItemView getmRightView() {
        return mRightView;
    }

    public TitleView setTitle(CharSequence title) {
        mMidView.setText(title);
        return this;
    }

    public TitleView setTitleText(CharSequence title) {
        return setTitle(title);
    }

    public TitleView setMidText(int resId) {
        return setTitle(getContext().getString(resId));
    }

    public TitleView setTitleColor(int color) {
        mMidView.setTextColor(color);
        return this;
    }

    public TitleView setTitleTextSize(float sizeSp) {
        mMidView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return this;
    }

    public TitleView setTitleSize(float sizeSp) {
        return setTitleTextSize(sizeSp);
    }

    public TitleView setLeftTextBg(int resId) {
        mLeftView.setTextBg(resId);
        return this;
    }

    public TitleView setRightText(CharSequence text) {
        mRightView.setText(text);
        return this;
    }

    public TitleView setRightTextBg(int resId) {
        mRightView.setTextBg(resId);
        return this;
    }

    public TitleView setLeftClickListener(View.OnClickListener listener) {
        mLeftView.setOnClickListener(listener);
        return this;
    }

    public TitleView setRightClickListener(View.OnClickListener listener) {
        mRightView.setOnClickListener(listener);
        return this;
    }
}
