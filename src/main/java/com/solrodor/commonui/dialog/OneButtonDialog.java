/*
 * A single-button text dialog built the same way as MessageDialog, from the same dialog_common
 * layout. create() hides the cancel button and divider and gives the ok button a bottom-button
 * background, so it spans the footer alone. Title, content and ok handling follow the same rules:
 * HTML text, hidden when empty, and button setup only when okText is non-empty. As with
 * MessageDialog, the builder's context is cleared by create(), so each builder makes only one
 * dialog.
 */
package com.solrodor.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrodor.commonui.R;

/**
 * 只有确定键的通用弹框
 */
public class OneButtonDialog extends Dialog {
    private Context context;
    private TextView okButton;
    private String okText;
    private int okColor;

    /**
     * Private, so instances come only from OneButtonDialogBuilder.create().
     */
    private OneButtonDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public static class OneButtonDialogBuilder {

        private Context context;
        private DialogInterface.OnClickListener okListener;
        private String title;
        private String content;
        private String okText;
        private int okColor;
        private TextView okButton;
        private TextView cancelButton;
        private Dialog dialog;
        private int layoutRes = R.layout.dialog_common;
        private TextView titleView, contentView;
        private Activity activity;
        private double widthRatio = 0.76;
        private View dividerLine;

        public OneButtonDialogBuilder(Context context) {
            this.context = context;
            // Fails here for any Context that is not an Activity.
            this.activity = (Activity) context;
        }

        public OneButtonDialogBuilder setOkColor(int okColor) {
            this.okColor = okColor;
            return this;
        }

        /**
         * Set the positive button's listener
         */
        public OneButtonDialogBuilder setOkListener(DialogInterface.OnClickListener listener) {
            this.okListener = listener;
            return this;
        }

        public OneButtonDialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public OneButtonDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final OneButtonDialog dialog = new OneButtonDialog(context, R.style.Dialog);
            View layout = inflater.inflate(layoutRes, null);
            dialog.setContentView(layout);
            // set the dialog width
            Window dialogWindow = dialog.getWindow();
            Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // With widthRatio 0.76, a 720px-wide display gives 547px.
            lp.width = (int) (d.getWidth() * widthRatio);

            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(false);
            //initView
            titleView = (TextView) dialog.findViewById(R.id.title);
            okButton = (TextView) dialog.findViewById(R.id.ok);
            cancelButton = (TextView) dialog.findViewById(R.id.cancel);
            contentView = (TextView) dialog.findViewById(R.id.content);
            dividerLine = dialog.findViewById(R.id.dialog_line);
            // The layout is shared with the two-button dialog, so the unused cancel button and its
            // divider are hidden and the ok button gets a background suited to a lone bottom
            // button.
            cancelButton.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
            okButton.setBackgroundResource(R.drawable.common_dialog_bottom_btn);

            if (titleView != null && !TextUtils.isEmpty(title)) {
                titleView.setText(Html.fromHtml(title));
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            if (contentView != null && !TextUtils.isEmpty(content)) {
                contentView.setText(Html.fromHtml(content));
                contentView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.GONE);
            }

            // Without okText the button keeps its layout text and has no click handler.
            if (okButton != null && !TextUtils.isEmpty(okText)) {
                if (null != okListener) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the builder's dialog and 0 for which. The dialog stays open
                            // unless the listener dismisses it.
                            okListener.onClick(OneButtonDialogBuilder.this.dialog, 0);
                        }
                    });
                }
                okButton.setText(okText);
                // Zero means unset; the fallback is a color resource id, resolved through getColor
                // below.
                if (okColor == 0) {
                    okColor = R.color.color_333333;
                }
                okButton.setTextColor(context.getResources().getColor(okColor));
            }

            dialog.okButton = this.okButton;
            dialog.okText = this.okText;
            dialog.context = this.context;
            dialog.okColor = this.okColor;
            // Stored before any click can happen, so the handler above gets this dialog.
            this.dialog = dialog;
            // Releases the Activity references; calling create() again would fail on the null
            // context.
            context = null;
            activity = null;
            return dialog;
        }

        public OneButtonDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public OneButtonDialogBuilder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

    }
}
