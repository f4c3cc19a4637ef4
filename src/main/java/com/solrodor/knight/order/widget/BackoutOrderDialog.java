/*
 * Shows a dialog with three choices and cancel and confirm buttons, reporting each action to a
 * BackoutOrderListener. Tapping a row stores that row's type code, highlights the row and enables
 * confirm. Confirm starts disabled, so it cannot report a null type. Cancel dismisses the dialog
 * itself, but confirm does not, which leaves dismissal to the listener. The static show and create
 * only build the dialog and set its listener; the instance's show() must still be called to
 * display it.
 */
package com.solrodor.knight.order.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodor.knight.R;
import com.solrodor.util.DisplayUtils;

/**
 * 撤销接单的对话框
 */
public class BackoutOrderDialog extends Dialog {

    private TextView titleText;

    private RelativeLayout radioLayout0;
    private TextView radioText0;
    private ImageView checkMark0;

    private RelativeLayout radioLayout1;
    private TextView radioText1;
    private ImageView checkMark1;

    private RelativeLayout radioLayout2;
    private TextView radioText2;
    private ImageView checkMark2;

    private TextView cancelText;
    private TextView confirmText;

    /**
     * Null until a row is tapped, then "2", "1" or "3"; rows 0, 1 and 2 map to those codes in that
     * order.
     */
    private String selectedType;

    /**
     * May be null; every handler checks it before calling.
     */
    BackoutOrderListener listener;


    public BackoutOrderDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
    }

    public BackoutOrderDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        // Runs inside the constructor, so all views and click handlers exist as soon as the dialog
        // is built.
        initViews();
    }

    public static BackoutOrderDialog show(Activity context, BackoutOrderListener listener) {
        BackoutOrderDialog backoutOrderDialog = new BackoutOrderDialog(context);
        backoutOrderDialog.setListener(listener);
        return backoutOrderDialog;
    }

    /**
     * show() under the name other callers use.
     */
    public static BackoutOrderDialog create(Activity context, BackoutOrderListener listener) {
        return show(context, listener);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_backout_order_layout, null);
        setContentView(view);

        titleText = view.findViewById(R.id.dialog_backout_order_title);

        radioText0 = view.findViewById(R.id.radio_btn_0);
        radioText1 = view.findViewById(R.id.radio_btn_1);
        radioText2 = view.findViewById(R.id.radio_btn_2);

        radioLayout0 = view.findViewById(R.id.radio_layout_0);
        radioLayout1 = view.findViewById(R.id.radio_layout_1);
        radioLayout2 = view.findViewById(R.id.radio_layout_2);

        checkMark0 = view.findViewById(R.id.check_mark_0_img);
        checkMark1 = view.findViewById(R.id.check_mark_1_img);
        checkMark2 = view.findViewById(R.id.check_mark_2_img);


        cancelText = view.findViewById(R.id.dialog_backout_order_cancle_text);
        confirmText = view.findViewById(R.id.dialog_backout_order_confirm_text);
        // Kept disabled until updateSelection runs, so onConfirmClick never gets a null
        // selectedType.
        confirmText.setEnabled(false);




        //获取Dialog的Window
        Window dialogWindow = this.getWindow();

        //设置Dialog弹窗的大小
        int screenWidth = DisplayUtils.getScreenWidth(getContext());
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // The width is 70% of the screen, truncated to int; for example, a 1080 px screen gives
        // 756 px.
        lp.width = (int) (screenWidth * 0.7f);
        dialogWindow.setAttributes(lp);
        // This only ignores touches outside the dialog; nothing here changes whether the back key
        // cancels it.
        setCanceledOnTouchOutside(false);


        radioLayout0.setOnClickListener(v -> {
            // The first row's code is "2" while its row index is 0; the code and the index passed
            // to updateSelection are set separately and must stay paired if rows change.
            selectedType = "2";
            updateSelection(0);
            if (listener != null) {
                listener.onOptionSelected(v, selectedType);
            }
        });

        radioLayout1.setOnClickListener(v -> {
            selectedType = "1";
            updateSelection(1);
            if (listener != null) {
                listener.onOptionSelected(v, selectedType);
            }
        });

        radioLayout2.setOnClickListener(v -> {
            selectedType = "3";
            updateSelection(2);
            if (listener != null) {
                listener.onOptionSelected(v, selectedType);
            }
        });

        cancelText.setOnClickListener(v -> {
            // The dialog is dismissed before onCancelClick runs, so the listener sees it already
            // closing.
            dismiss();
            if (listener != null) {
                listener.onCancelClick(v);
            }
        });

        // The dialog is not dismissed here; the listener gets the chosen code and decides when to
        // close.
        confirmText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onConfirmClick(v, selectedType);
            }
        });

    }


    /**
     * flag is the row index 0 to 2, not the type code. The matching row gets color_333333 text and
     * a visible check mark, and the others get color_999999 and GONE. Any other value greys every
     * row yet still enables confirm.
     */
    private void  updateSelection(int flag) {
        confirmText.setEnabled(true);
        radioText0.setTextColor(getContext().getResources().getColor(flag == 0 ? R.color.color_333333 : R.color.color_999999));
        radioText1.setTextColor(getContext().getResources().getColor(flag == 1 ? R.color.color_333333 : R.color.color_999999));
        radioText2.setTextColor(getContext().getResources().getColor(flag == 2 ? R.color.color_333333 : R.color.color_999999));

        checkMark0.setVisibility(flag == 0? View.VISIBLE : View.GONE);
        checkMark1.setVisibility(flag == 1? View.VISIBLE : View.GONE);
        checkMark2.setVisibility(flag == 2? View.VISIBLE : View.GONE);
    }




    public void setListener(BackoutOrderListener listener) {
        this.listener = listener;
    }



    /**
     * onOptionSelected fires on every row tap, and onConfirmClick fires with the last code picked.
     */
    public interface BackoutOrderListener {
        void onOptionSelected(View view, String flag);

        void onCancelClick(View view);

        void onConfirmClick(View view, String flag);
    }
}
