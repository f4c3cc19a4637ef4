/*
 * Builds a screen frame for subclasses. The final onCreate runs onBeforeCreate, the base onCreate,
 * the wrapper layout, initLayout and then initData, in that order. initLayout inflates the
 * getLayoutId content full size into a RelativeLayout root. When hasTitle is true, it adds a title
 * bar above the content; an opaque bar pushes the content below it, while a transparent one
 * overlays it. showError and hideError add or remove one reusable error view over the content,
 * keeping the title bar on top.
 */
package com.solrodor.knight.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodor.base.ui.LifecycleCallback;
import com.solrodor.commonui.widget.TitleView;
import com.solrodor.image.ImageOptions;
import com.solrodor.image.ImageLoaderProvider;
import com.solrodor.knight.R;
import com.solrodor.knight.util.StatUtils;
import com.solrodor.knight.util.StatusBarUtils;
import com.solrodor.util.DensityUtils;

/**
 * 带有标题栏的Activity
 */
public abstract class BaseTitleActivity<P extends LifecycleCallback> extends BaseActivity<P> {

    protected TitleView titleView;
    protected RelativeLayout rootLayout;
    protected View titleBar;
    /**
     * Inflated from getLayoutId. showError later adds a BELOW rule to its layout params.
     */
    private View contentView;
    /**
     * Inflated on the first showError and reused afterwards, including after hideError detaches
     * it.
     */
    private View errorView;

    /**
     * Hook that runs before the base class's onCreate; it does nothing by default.
     */
    protected void onBeforeCreate(@Nullable Bundle savedInstanceState) {

    }

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        // initData runs last, so subclasses can already use their content views and titleView
        // inside it.
        onBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_wrapper_activity_layout);
        initLayout();
        initData();
    }

    private void initLayout() {

        /**
         * root layout
         */
        rootLayout = (RelativeLayout) findViewById(R.id.base_parent_layout);

        /**
         * content view layout
         */
        contentView = View.inflate(this, getLayoutId(), null);
        // These params are kept so the opaque-title branch can add a BELOW rule to them later.
        RelativeLayout.LayoutParams contentParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(contentView, contentParam);

        /**
         * title layout
         */
        if (hasTitle()) {
            titleBar = View.inflate(this, R.layout.base_title_layout, null);
            titleView = (TitleView) titleBar.findViewById(R.id.titleView);
            // The id gives the BELOW rules in initLayout and showError something to point to.
            titleBar.setId(R.id.base_wrapper_title_view);
            int titleViewHeight = DensityUtils.dp2px(this, 45.0f);
            RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // From KitKat on, the bar's height is the status bar height plus 45dp, and it is
            // padded by the status bar height so its contents sit under the status bar. A 72px
            // status bar at 3x density gives 72 + 135 = 207px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                titleParam.height = StatusBarUtils.getStatusBarHeight(this) + titleViewHeight;
                titleBar.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
            } else {
                titleBar.setPadding(0, 0, 0, 0);
                titleParam.height = titleViewHeight;
            }

            // The title is added after the content, so it is drawn above it.
            rootLayout.addView(titleBar, titleParam);
            int padding = DensityUtils.dp2px(this, 10.0f);
            titleView.getmLeftView().setPadding(padding, padding, padding, padding);
            titleView.getmRightView().setPadding(padding, padding, padding, padding);
            // initTitleView, called at the end of this block, sets this back to false.
            titleView.getmMidView().getPaint().setFakeBoldText(true);
            //设置左侧控件宽高
            RelativeLayout.LayoutParams leftViewParams = (RelativeLayout.LayoutParams) titleView.getmLeftView().getLayoutParams();
            leftViewParams.width = DensityUtils.dp2px(this, 45.0f);
            leftViewParams.height = DensityUtils.dp2px(this, 45.0f);
            titleView.getmLeftView().setLayoutParams(leftViewParams);
            //设置右侧控件宽高
            RelativeLayout.LayoutParams rightViewParams = (RelativeLayout.LayoutParams) titleView.getmRightView().getLayoutParams();
            rightViewParams.height = DensityUtils.dp2px(this, 45.0f);
            titleView.getmRightView().setLayoutParams(rightViewParams);


            /**
             * 不透明的titleView
             */
            if (!isTitleTransparent()) {
                titleBar.setBackgroundColor(Color.WHITE);
                titleView.setBackgroundColor(Color.TRANSPARENT);
                contentParam.addRule(RelativeLayout.BELOW, R.id.base_wrapper_title_view);
                contentView.setLayoutParams(contentParam);
            } else {
                /**
                 * 透明的titleView
                 */
                titleBar.setBackgroundColor(Color.TRANSPARENT);
                titleView.setBackgroundColor(Color.TRANSPARENT);
            }

            initTitleView();
        }
    }


    /**
     * Activity加载失败的提示
     */
    public void showError(int resId, String errorMsg, final View.OnClickListener confirmListener) {

        if (errorView == null) {
            errorView = View.inflate(this, R.layout.base_error_view_layout, null);
        }

        TextView errorTV = (TextView) errorView.findViewById(R.id.base_error_text);
        ImageView errorIV = (ImageView) errorView.findViewById(R.id.base_error_img);
        // Skips loading while finishing. Any exception from the image load is ignored, so the text
        // and button are still set.
        if (!isFinishing()) {
            try {
                ImageLoaderProvider.with(this).display(errorIV, "drawable://" + resId, ImageOptions.getDefault());
            } catch (Exception e) {

            }
        }
        errorTV.setText(errorMsg);
        TextView errorBtn = (TextView) errorView.findViewById(R.id.base_error_btn_text);

        // With a null listener, the button keeps any listener set by an earlier call on the same
        // error view.
        if (confirmListener != null) {
            errorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatUtils.recordEvent(v.getContext(), "nonet.refesh click");
                    confirmListener.onClick(v);
                }
            });
        }
        // The view is added only when detached, so repeat calls just refresh the image, text and
        // visibility.
        if (errorView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout.LayoutParams CPparams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
            rootLayout.addView(errorView, params);

            //显示Error View时让titleView显示在Error View之上
            if (hasTitle()) {
                // Removing and re-adding the title bar makes it the last child, drawn above the
                // error view.
                rootLayout.removeView(titleBar);
                rootLayout.addView(titleBar);
                if (!isTitleTransparent()) {
                    // With an opaque title, both the content and the error view are placed below
                    // the bar.
                    CPparams.addRule(RelativeLayout.BELOW, R.id.base_wrapper_title_view);
                    contentView.setLayoutParams(CPparams);
                    params.addRule(RelativeLayout.BELOW, R.id.base_wrapper_title_view);
                    errorView.setLayoutParams(params);
                }
            }
        }
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Wires the back button to finish() and applies the title's colors, its 18 text size and a
     * non-bold middle label.
     */
    private void initTitleView() {
        if (titleView != null) {
            titleView.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            titleView.getmMidView().setTextColor(getResources().getColor(R.color.color_333333));
            titleView.getmRightView().setTextColor(getResources().getColor(R.color.color_333333));
            titleView.setTitleTextSize(18.0f);
            titleView.getmMidView().getPaint().setFakeBoldText(false);
            titleView.setLeftTextBg(R.drawable.icon_back);
        }
    }

    /**
     * 控制标题栏是否透明，以此达到切换显示样式的效果
     */
    protected boolean isTitleTransparent() {
        return false;
    }

    /**
     * Layout inflated as the content; it is read once, during onCreate.
     */
    public abstract int getLayoutId();

    protected abstract void initData();


    /**
     * Returning false skips the title bar entirely, leaving titleView null, so getTitleView
     * returns null.
     */
    protected boolean hasTitle() {
        return true;
    }

    public TitleView getTitleView() {
        return titleView;
    }

    /**
     * Only detaches the view and keeps the instance, so the next showError re-adds it and
     * reapplies its layout rules.
     */
    public void hideError() {
        if (errorView != null) {
            rootLayout.removeView(errorView);
        }
    }
}
