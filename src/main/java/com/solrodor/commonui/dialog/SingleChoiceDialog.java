/*
 * A list-selection dialog built by SingleChoiceDialogBuilder. create() inflates a layout with a
 * title, a RecyclerView using the given adapter, an ok button and an optional cancel button, and
 * sets the width to 76% of the display. The ok button starts disabled unless setOkEnabled(true)
 * was called. The builder keeps the created ok view, so calling setOkEnabled after create(), for
 * example when the user selects an item, enables the live button.
 */
package com.solrodor.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solrodor.commonui.R;
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter;

public class SingleChoiceDialog extends Dialog {
    public SingleChoiceDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * SingleChoiceDialogBuilder under the name other callers use.
     */
    public static class Builder extends SingleChoiceDialogBuilder {
        /**
         * Adds no behavior; it only provides a shorter name for SingleChoiceDialogBuilder.
         */
        public Builder(Activity act) {
            super(act);
        }
    }

    public static class SingleChoiceDialogBuilder {
        private Activity activity;
        private BaseListAdapter adapter;
        private String title, okText, cancelText;
        private DialogInterface.OnClickListener okListener;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean showCancel, okEnabled;
        private int height;
        /**
         * Ok view from the latest create(); null until then, which is why setOkEnabled checks it.
         */
        TextView okView;

        public SingleChoiceDialogBuilder(Activity act) {
            activity = act;
        }

        public SingleChoiceDialogBuilder setAdapter(BaseListAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public SingleChoiceDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SingleChoiceDialogBuilder setOkButton(String ok, DialogInterface.OnClickListener okListener) {
            this.okText = ok;
            this.okListener = okListener;
            return this;
        }

        public SingleChoiceDialogBuilder setShowCancel(boolean showCancel) {
            this.showCancel = showCancel;
            return this;
        }

        public SingleChoiceDialog create() {
            View layout = View.inflate(activity, R.layout.common_dialog_single_choice_layout, null);
            SingleChoiceDialog dialog = new SingleChoiceDialog(activity, R.style.Dialog);
            dialog.setContentView(layout);
            // set the dialog width
            Window dialogWindow = dialog.getWindow();
            Display d = activity.getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // A height of 0 or less keeps the window's own height; only a positive pixel value
            // overrides it.
            if (height > 0) {
                lp.height = height;
            }
            // A 1080px-wide display gives 820px.
            lp.width = (int) (d.getWidth() * 0.76F); // 宽度设置为屏幕宽度的0.76
            dialogWindow.setAttributes(lp);
            dialog.setCanceledOnTouchOutside(false);

            //initView
            TextView titleView = (TextView) layout.findViewById(R.id.common_dialog_single_choice_title_text);
            TextView cancleView = (TextView) layout.findViewById(R.id.common_dialog_single_choice_cancle_text);
            okView = (TextView) layout.findViewById(R.id.common_dialog_single_choice_ok_text);
            View centerView = layout.findViewById(R.id.common_dialog_single_choice_center_view);
            RecyclerView mainListView = (RecyclerView) layout.findViewById(R.id.common_dialog_single_recycler_view);
            mainListView.setLayoutManager(new LinearLayoutManager(activity));
            // With no adapter the list simply stays empty.
            if (adapter != null) {
                mainListView.setAdapter(adapter);
            }
            // okEnabled defaults to false, so the ok button is disabled until setOkEnabled(true)
            // is called.
            okView.setEnabled(okEnabled);

            if (!TextUtils.isEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(okText)) {
                okView.setText(okText);
            }
            // The center view and the cancel button appear or hide together, so the footer keeps a
            // single ok button when cancel is off.
            if (showCancel) {
                centerView.setVisibility(View.VISIBLE);
                cancleView.setVisibility(View.VISIBLE);
            } else {
                centerView.setVisibility(View.GONE);
                cancleView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(cancelText)) {
                cancleView.setText(cancelText);
            }
            if (!TextUtils.isEmpty(okText)) {
                okView.setText(okText);
            }

            cancleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses first, then reports the cancel, so the listener sees a dialog that
                    // is already closed.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    if (cancelListener != null) {
                        cancelListener.onCancel(dialog);
                    }
                }
            });

            okView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (okListener != null) {
                        // Passes 1 as which and does not dismiss; the listener decides whether to
                        // close the dialog.
                        okListener.onClick(dialog, 1);
                    }
                }
            });

            return dialog;
        }


        /**
         * Before create() this only records the flag. After create() it also updates the ok view
         * from the most recent create().
         */
        public SingleChoiceDialogBuilder setOkEnabled(boolean okEnabled) {
            this.okEnabled = okEnabled;
            if (okView != null) {
                okView.setEnabled(okEnabled);
            }
            return this;
        }
    }

}
