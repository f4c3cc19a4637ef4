/*
 * Shows a list of labels as a row of styled TextView children. setLabels first makes the child
 * count equal the label count, adding or removing views at the end. It then restyles every child
 * from its label's text, text color, fill color and stroke color. Existing children and their
 * GradientDrawable backgrounds are reused across calls, so only the difference in count is created
 * or removed. A null or empty list empties the layout and hides it.
 */
package com.solrodor.knight.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.knight.models.LabelModel;
import com.solrodor.util.DensityUtils;

import java.util.List;

public class LabelLayout extends LinearLayout {

    public LabelLayout(Context context) {
        this(context, null);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.NO_GRAVITY);
    }

    public void setLabels(List<LabelModel> labels) {
        if (labels != null && labels.size() > 0) {
            setVisibility(VISIBLE);

            int childrenCount = getChildCount();
            int labelsCount = labels.size();
            // This is the gap between the two counts. With 2 children and 5 labels, 3 views are
            // added; with 5 children and 2 labels, removeViews(2, 3) drops the last three.
            int adjustCount = Math.abs(labelsCount - childrenCount);

            // 创建Label
            if (labelsCount > childrenCount) {
                for (int i = 0; i < adjustCount; i++) {
                    addView(new TextView(getContext()));
                }

            }
            // 删除Label
            else if (labelsCount < childrenCount) {
                removeViews(labelsCount, adjustCount);
            }
            // After the adjustment the child count equals labels.size(), so labels.get(i) stays in
            // range.
            childrenCount = getChildCount();
            int padding = DensityUtils.dpToPx(getContext(), 6);

            for (int i = 0; i < childrenCount; i++) {
                LabelModel labelModel = labels.get(i);
                TextView labelView = (TextView) getChildAt(i);
                if (labelView != null) {
                    // Children added through addView(View) get LinearLayout's default params,
                    // which makes this cast valid.
                    LinearLayout.LayoutParams params = (LayoutParams) labelView.getLayoutParams();
                    params.rightMargin = DensityUtils.dpToPx(getContext(), 5);
                    // 设置高
                    params.height = DensityUtils.dpToPx(getContext(), 20);

                    labelView.setPadding(padding, 0, padding, 0);
                    labelView.setLayoutParams(params);
                    // A size of 10 is in scaled pixels, the default unit of TextView.setTextSize.
                    labelView.setTextSize(10);
                    labelView.setGravity(Gravity.CENTER);

                    labelView.setText(labelModel.getText());
                    // 设置字体颜色
                    if (!TextUtils.isEmpty(labelModel.getText_color())) {
                        // Colors must be strings Color.parseColor accepts, such as #RRGGBB or
                        // #AARRGGBB; otherwise it throws IllegalArgumentException.
                        labelView.setTextColor(Color.parseColor(labelModel.getText_color()));
                    } else {
                        // A fresh TextView supplies the theme's default text colors, undoing any
                        // color an earlier call set on this reused view.
                        labelView.setTextColor(new TextView(getContext()).getTextColors());
                    }
                    // 设置背景
                    Drawable drawable = labelView.getBackground();
                    GradientDrawable bgdrawable;
                    // Reusing the existing drawable avoids a new allocation each time the same
                    // view is rebound.
                    if (drawable == null || !(drawable instanceof GradientDrawable)) {
                        bgdrawable = new GradientDrawable();
                    } else {
                        bgdrawable = (GradientDrawable) drawable;
                    }
                    // 设置颜色
                    bgdrawable.setCornerRadius(DensityUtils.dpToPx(getContext(), 2));
                    if (!TextUtils.isEmpty(labelModel.getBg_color())) {
                        bgdrawable.setColor(Color.parseColor(labelModel.getBg_color()));
                    } else {
                        bgdrawable.setColor(Color.TRANSPARENT);
                    }
                    if (!TextUtils.isEmpty(labelModel.getStroke_color())) {
                        bgdrawable.setStroke(DensityUtils.dpToPx(getContext(), 0.5f),
                            Color.parseColor(labelModel.getStroke_color()));
                    } else {
                        // Labels without a stroke color still get a thin gray border of the same
                        // width.
                        bgdrawable.setStroke(DensityUtils.dpToPx(getContext(), 0.5f),
                            Color.parseColor("#BBBBBB"));
                    }
                    labelView.setBackgroundDrawable(bgdrawable);
                }

            }
        } else {
            removeAllViews();
            setVisibility(GONE);
        }
    }

}
