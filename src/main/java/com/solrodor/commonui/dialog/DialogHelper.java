/*
 * Static factories that build dialogs and return them without calling show(), so the caller shows
 * them. The loading and photo dialogs are built here directly. The text-and-button variants hand
 * their arguments to the MessageDialog and OneButtonDialog builders. The layout-based upgrade
 * dialog keeps its views in static fields so updateProgress can update the most recent one, and
 * those fields are cleared when that dialog is dismissed.
 */
package com.solrodor.commonui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrodor.util.DensityUtils;
import com.solrodor.commonui.R;
import com.solrodor.commonui.widget.LoadingProgressView;
import com.solrodor.commonui.widget.SFProgressBar;

// 公用dalog
public class DialogHelper {

    /**
     * Returns null for a null context. Otherwise it builds a dialog that neither the back key nor
     * an outside touch can close, with 140dp square content. Its show and dismiss callbacks switch
     * the progress view's animation on and off. On OutOfMemoryError it requests a collection and
     * calls itself again.
     */
    public static Dialog showLoadingDialog(Context context) {
        if (context == null) {
            return null;
        }
        try {
            View view = View.inflate(context, R.layout.dialog_loading_small, null);

            final LinearLayout dialogView = (LinearLayout) view
                    .findViewById(R.id.dialog_view);
            final LoadingProgressView loadingView = (LoadingProgressView) view
                    .findViewById(R.id.loading_view);
            final Dialog dialog = new Dialog(context,
                    R.style.LoadingDialog);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                    if (loadingView != null) {
                        loadingView.setShow(true);
                    }

                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (loadingView != null) {
                        loadingView.setShow(false);
                    }
                }
            });
            dialog.setContentView(dialogView, new LinearLayout.LayoutParams(
                    DensityUtils.dp2px(context, 140.0F),
                    DensityUtils.dp2px(context, 140.0F)));

            return dialog;
        } catch (OutOfMemoryError e) {
            System.gc();
            return showLoadingDialog(context);
        }
    }

    /**
     * The dialog fills the display's full pixel width and height. It closes on the back key or an
     * outside touch, and also when the image itself is tapped.
     */
    public static Dialog showPhotoDialog(Context context, Drawable drawable) {
        if (context == null) {
            return null;
        }
        View view = View.inflate(context, R.layout.common_dialog_photoview, null);

        final LinearLayout dialogView = (LinearLayout) view
                .findViewById(R.id.dialog_view);

        final ImageView photoView = (ImageView) view
                .findViewById(R.id.iv_photoview);
        photoView.setImageDrawable(drawable);

        final Dialog photoDialog = new Dialog(context,
                R.style.imageview_dialog);
        photoDialog.setCancelable(true);
        photoDialog.setCanceledOnTouchOutside(true);
        // Sizes come from the resource display metrics, so a 1080x1920 metric gives a 1080x1920
        // content area.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        photoDialog.setContentView(dialogView, new LinearLayout.LayoutParams(width,height));

        photoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoDialog.dismiss();

            }
        });

        return photoDialog;
    }


    /**
     * 单独一个ok按钮弹框
     */
    public static Dialog showSingleButtonDialog(Context context,
                                                String content, String okText, int okColor, DialogInterface.OnClickListener okListener) {
        // A color of 0 makes the builder fall back to its default text color; an empty okText
        // leaves the button without text or a handler.
        OneButtonDialog.OneButtonDialogBuilder builder = new OneButtonDialog.OneButtonDialogBuilder(context);
        return builder.setContent(content).setOkText(okText).setOkColor(okColor)
                .setOkListener(okListener).create();
    }

    /**
     * ok和cancel按钮弹框
     */
    public static Dialog showDualButtonDialog(Context context, String content,
                                              String okText, int okColor, String cancelText,
                                              DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Title stays unset, so the builder hides the title view.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(context);
        return builder.setContent(content).setOkText(okText)
                .setOkColor(okColor).setCancelText(cancelText)
                .setOkListener(okListener).setCancelListener(cancelListener)
                .create();
    }

    /**
     * ok和cancel按钮弹框, with a title (hidden when empty).
     */
    public static Dialog showDualButtonDialog(Context context, String title, String content,
                                              String okText, int okColor, String cancelText,
                                              DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Same as the titled variant; the builder hides the title view when the title is null or
        // empty.
        return showTitledDualButtonDialog(context, title, content, okText, okColor, cancelText, okListener, cancelListener);
    }

    /**
     * 带标题的单独一个ok按钮弹框
     */
    public static Dialog showTitledSingleButtonDialog(Context context, String title,
                                                      String content, String okText, int okColor, DialogInterface.OnClickListener okListener) {
        OneButtonDialog.OneButtonDialogBuilder builder = new OneButtonDialog.OneButtonDialogBuilder(context);
        return builder.setTitle(title).setContent(content).setOkText(okText).setOkColor(okColor)
                .setOkListener(okListener).create();
    }

    /**
     * 带标题的ok和cancel按钮弹框
     */
    public static Dialog showTitledDualButtonDialog(Context context, String title, String content,
                                                    String okText, int okColor, String cancelText,
                                                    DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(context);
        return builder.setTitle(title).setContent(content).setOkText(okText)
                .setOkColor(okColor).setCancelText(cancelText)
                .setOkListener(okListener).setCancelListener(cancelListener)
                .create();
    }


    /**
     * 带标题的ok和cancel按钮弹框, closed by the back key only when cancelable.
     */
    public static Dialog showTitledDualButtonDialog(Context context, String title, String content,
                                                    String okText, String cancelText, boolean cancelable,
                                                    DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Passes color 0 so the builder applies its default ok color.
        Dialog dialog = showTitledDualButtonDialog(context, title, content, okText, 0, cancelText, okListener, cancelListener);
        // The builders set only setCanceledOnTouchOutside(false), so this call decides whether the
        // back key can cancel the dialog.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    //升级dialog
    private static Dialog upgradeDialog;

    /**
     * The context must be an Activity, because it is cast to read the display. Each call replaces
     * the static dialog and view references, so updateProgress always targets the latest upgrade
     * dialog.
     */
    public static Dialog showUpgradeDialog(Context context, String title,
                                           String content, String totalSize, View.OnClickListener listener) {
        View view = View
                .inflate(context, R.layout.common_upgrade_dialog, null);
        upgradeDialog = new Dialog(context, R.style.Dialog);
        upgradeDialog.setContentView(view);
        upgradeDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // set the dialog width
        Window dialogWindow = upgradeDialog.getWindow();
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        // For example, a 1080px-wide display gives 820.8, which truncates to 820px.
        lp.width = (int) (d.getWidth() * 0.76F); // 宽度设置为屏幕宽度的0.76
        dialogWindow.setAttributes(lp);

        titleView = (TextView) view.findViewById(R.id.tv_title);
        contentView = (TextView) view.findViewById(R.id.tv_content);
        // Lets long release notes scroll inside the text view itself.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        progressBar = (SFProgressBar) view.findViewById(R.id.progress);
        totalView = (TextView) view.findViewById(R.id.tv_total);
        downloadedView = (TextView) view.findViewById(R.id.tv_downloaded);
        downloadedView.setText("0.0M");
        // Kept as a string in megabytes and parsed in updateProgress; "12.5" shows here as
        // "/12.5M".
        DialogHelper.totalSize = totalSize;
        totalView.setText("/" + totalSize + "M");
        titleView.setText(title);

        if (!TextUtils.isEmpty(content)) {
            // Content is treated as HTML; an empty content leaves the layout's text as it is.
            contentView.setText(Html.fromHtml(content));

        }
        final Button canelButton = (Button) view.findViewById(R.id.cancel_update);
        // Not cancelable, so the back key cannot cancel it; only code or the cancel button's
        // listener can close it.
        upgradeDialog.setCancelable(false);
        // Captures this particular dialog so its dismiss callback can tell whether it is still the
        // current one.
        final Dialog shownDialog = upgradeDialog;
        upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the shared fields only if no newer upgrade dialog has replaced this one;
                // otherwise dismissing an old dialog would cut off progress updates to the new
                // one.
                if (upgradeDialog == shownDialog) {
                    upgradeDialog = null;
                    progressBar = null;
                    titleView = contentView = totalView = downloadedView = null;
                }
            }
        });

        // With a listener, the cancel button is shown and forwards its clicks; the dialog is not
        // dismissed here, so the listener must do that.
        if (listener != null) {
            canelButton.setVisibility(View.VISIBLE);
            view.findViewById(R.id.cancel_update).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.onClick(v);

                        }
                    });
        } else {
            upgradeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                     KeyEvent event) {
                    // Consumes the first back key event so it goes no further; repeats and other
                    // keys return false and are handled normally.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            canelButton.setVisibility(View.GONE);
        }
        return upgradeDialog;

    }

    /**
     * ok和cancel按钮弹框 that, like the upgrade dialog, is never cancelable: only the listeners
     * close it.
     */
    public static Dialog showUpgradeDialog(Context context, String content,
                                           String okText, int okColor, String cancelText,
                                           DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Wraps the untitled two-button dialog and disables cancelling, so only the button
        // listeners close it.
        Dialog dialog = showDualButtonDialog(context, content, okText, okColor, cancelText, okListener, cancelListener);
        dialog.setCancelable(false);
        return dialog;
    }

    /*
    * 升级dalog view
    * */
    private static SFProgressBar progressBar;

    /**
     * Total download size in megabytes as text, used by updateProgress.
     */
    private static String totalSize;

    /**
     * Views of the current upgrade dialog; null when none is open or it has been dismissed.
     */
    private static TextView titleView, contentView, totalView, downloadedView;

    /**
     * Expects progress as a percentage from 0 to 100. For progress 40 and totalSize "12.5" it
     * shows "5.0M". With no upgrade dialog open, the NullPointerException is swallowed and nothing
     * changes. If totalSize does not parse, the bar still moves but the downloaded text does not.
     */
    public static void updateProgress(int progress) {
        try {
            progressBar.setProgress(progress);
            float total = Float.parseFloat(totalSize);
            downloadedView.setText(String.format("%.1f",
                    (progress / 100f * total)) + "M");
        } catch (NumberFormatException e) {
            return;

        } catch (NullPointerException e) {
            return;
        }

    }

    //无标题的弹框显示
    public static Dialog showDualButtonPrompt(Context ctx, String msg, String okText, int okColor, String cancelText, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // Identical to the untitled showDualButtonDialog.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(ctx);
        return builder.setContent(msg).setOkText(okText).setOkColor(okColor).setCancelText(cancelText).setOkListener(okListener).setCancelListener(cancelListener).create();
    }
}
