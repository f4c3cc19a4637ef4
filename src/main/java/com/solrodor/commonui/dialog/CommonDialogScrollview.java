/*
 * A ScrollView whose measured height is capped at 130dp. It measures its first child with the
 * specs it was given and reports the smaller of the child's height and 130dp, so short content
 * fits tightly and longer content scrolls. The context kept at construction is used to turn dp
 * into pixels.
 */
package com.solrodor.commonui.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 高度最多为130dp的ScrollView
 */
public class CommonDialogScrollview extends ScrollView {
	public CommonDialogScrollview(Context context) {
		super(context);
		setContext(context);
	}

    public CommonDialogScrollview(Context context, AttributeSet attrs) {
        super(context, attrs);
        setContext(context);
    }
    private Context context;

    private void setContext(Context context) {
		this.context = context;
    }
	public CommonDialogScrollview(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setContext(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Requires a child at index 0; the cap applies to that child's measured height.
		View c = getChildAt(0);
		c.measure(widthMeasureSpec, heightMeasureSpec);
		float density = context.getResources().getDisplayMetrics().density;
		// Rounds 130dp to whole pixels: density 2.0 gives 260.5, which truncates to 260; density
		// 1.5 gives 195.5, which becomes 195.
		int height = (int) (130 * density + 0.5f);
		setMeasuredDimension(widthMeasureSpec, Math.min(c.getMeasuredHeight(), height));
	}
}
