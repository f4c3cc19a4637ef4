/*
 * A two-button text dialog assembled by its nested builder. The setters only record values.
 * create() inflates dialog_common, sets the window width to a fraction of the display width, and
 * fills in the title, content and buttons, then copies the ok settings onto the dialog. Title and
 * content are read as HTML and hidden when empty. A button gets its text, color and click handler
 * only when its text is non-empty. create() nulls the builder's context, so a second create() on
 * the same builder fails.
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
 * 通用弹框
 */
public class MessageDialog extends Dialog {
    private Context context;
    private TextView okButton;
    private String okText;
    private int okColor;

    /**
     * Private, so instances come only from MessageDialogBuilder.create().
     */
    private MessageDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    public static class MessageDialogBuilder {

        private Context context;
        private DialogInterface.OnClickListener okListener;
        private String title;
        private String content;
        private String okText;
        private String cancelText;
        private DialogInterface.OnClickListener cancelListener;
        private int okColor;
        private int cancelColor;
        private TextView okButton;
        private TextView cancelButton;
        private Dialog dialog;
        private int layoutRes = R.layout.dialog_common;
        private TextView titleView, contentView;
        private Activity activity;
        private double widthRatio = 0.76;

        /**
         * The context must be an Activity; any other Context fails the cast here.
         */
        public MessageDialogBuilder(Context context) {
            this.context = context;
            this.activity = (Activity)context;
        }

        public MessageDialogBuilder setOkColor(int okColor) {
            this.okColor = okColor;
            return this;
        }

        /**
         * Set the positive button's listener
         */
        public MessageDialogBuilder setOkListener(DialogInterface.OnClickListener listener) {
            this.okListener = listener;
            return this;
        }

        public MessageDialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public MessageDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final MessageDialog dialog = new MessageDialog(context, R.style.Dialog);
            View layout = inflater.inflate(layoutRes, null);
            dialog.setContentView(layout);
            // set the dialog width
            Window dialogWindow = dialog.getWindow();
            Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // With widthRatio 0.76, a 1080px-wide display gives 820px.
            lp.width = (int) (d.getWidth() * widthRatio);

            dialogWindow.setAttributes(lp);
            // Only outside touches are blocked; the back key still cancels unless the caller turns
            // cancelling off.
            dialog.setCanceledOnTouchOutside(false);
            //initView
            titleView = (TextView) dialog.findViewById(R.id.title);
            okButton = (TextView) dialog.findViewById(R.id.ok);
            cancelButton = (TextView) dialog.findViewById(R.id.cancel);
            contentView = (TextView) dialog.findViewById(R.id.content);

            // The title is used only when the view exists and the text is non-empty.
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

            if (okButton != null && !TextUtils.isEmpty(okText)) {
                if (null != okListener) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Calls back with the builder's dialog field and 0 for which, for both
                            // buttons, so a shared listener cannot tell them apart by which. The
                            // dialog is not dismissed here.
                            okListener.onClick(MessageDialogBuilder.this.dialog, 0);
                        }
                    });
                }
                okButton.setText(okText);
                // Zero means no color was set. The value is a color resource id, not an ARGB
                // value, because it goes through getColor.
                if (okColor == 0) {
                    okColor = R.color.color_333333;
                }
                okButton.setTextColor(context.getResources().getColor(okColor));
            }

            if (cancelButton != null && !TextUtils.isEmpty(cancelText)) {
                if (null != cancelListener) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            cancelListener.onClick(MessageDialogBuilder.this.dialog, 0);
                        }
                    });
                }
                cancelButton.setText(cancelText);
                // Same defaulting as the ok button: zero falls back to the shared color resource.
                if (cancelColor == 0) {
                    cancelColor = R.color.color_333333;
                }
                cancelButton.setTextColor(context.getResources().getColor(cancelColor));
            }
            dialog.okButton = this.okButton;
            dialog.context = this.context;
            dialog.okText = this.okText;
            dialog.okColor = this.okColor;
            // Set before returning, so the button handlers above hand the created dialog to their
            // listeners.
            this.dialog = dialog;
            // Drops the builder's Activity references once the dialog exists; the dialog keeps its
            // own copy.
            context = null;
            activity = null;
            return dialog;
        }

        public MessageDialogBuilder setCancelListener(DialogInterface.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public MessageDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MessageDialogBuilder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public MessageDialogBuilder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

    }
}
