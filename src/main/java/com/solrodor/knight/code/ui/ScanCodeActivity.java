/*
 * Runs a camera scanning screen for QR codes and barcodes and returns the decoded text to the
 * caller. A ScanOptions.Builder handed to start() through a static field configures the
 * ScannerView; if none was passed, onCreate builds defaults. Results from the camera, and from
 * album images decoded by Decoder, all arrive in onScanResult. There the options' result handler
 * decides what happens next: finish with the text, finish without it, scan again, or show a dialog
 * or toast.
 */
package com.solrodor.knight.code.ui;

import android.view.Gravity;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.solrodor.base.ui.LifecycleCallback;
import com.solrodor.commonui.dialog.DialogHelper;
import com.solrodor.commonui.toast.ToastManager;
import com.solrodor.knight.R;
import com.solrodor.knight.base.BaseActivity;
import com.solrodor.knight.code.DialogButton;
import com.solrodor.knight.code.ScanAction;
import com.solrodor.knight.code.ScanOptions;
import com.solrodor.knight.code.ScannerView;
import com.solrodor.knight.code.DialogInfo;
import com.solrodor.knight.code.QrScanResultHandler;
import com.solrodor.knight.code.ResultCallback;
import com.solrodor.knight.code.ScanListener;
import com.solrodor.knight.code.decode.Decoder;
import com.solrodor.knight.util.FilePathUtils;
import com.solrodor.knight.util.StatUtils;
import com.solrodor.knight.util.StatusBarUtils;
import com.solrodor.knight.widget.LoadingDialogs;
import com.solrodor.util.DensityUtils;
import com.solrodor.util.DisplayUtils;

/**
 * Description: 二维码&条形码扫描类
 */
public class ScanCodeActivity extends BaseActivity implements ScanListener {

    private ScannerView scannerView;
    /**
     * Pending result. It is non-null from onScanResult until restartScanning or onResume clears
     * it, and while it is set the back key scans again instead of closing the screen.
     */
    private Result scanResult;

    private ScanOptions scanOptions;
    private RelativeLayout titleLayout;
    private ImageView backImage;
    private TextView titleText;
    private TextView flashlightText;
    private LinearLayout inputLayout;
    private TextView inputText;
    private TextView albumText;
    /**
     * Created on the first album decode and reused after that. It is dismissed in onScanResult or
     * onStop.
     */
    private Dialog loadingDialog;

    /**
     * Static so that start() can pass the builder to the new instance without putting it in the
     * Intent.
     */
    private static ScanOptions.Builder scanOptionsBuilder;

    /**
     * Restarts the camera preview after delayMS milliseconds and drops the pending result, so the
     * back key closes the screen again.
     */
    private void restartScanning(long delayMS) {
        scannerView.restartPreviewAfterDelay(delayMS);
        clearResult();
    }

    /**
     * Request code 188 comes back to the caller's onActivityResult. On success, the data Intent
     * holds the scanned text under "extra".
     */
    public static void start(Activity from, ScanOptions.Builder builder) {
        scanOptionsBuilder = builder;
        Intent intent = new Intent(from, ScanCodeActivity.class);
        from.startActivityForResult(intent, 188);
    }

    private void finishWithResult(Result result) {
        // The launch Intent is reused as the reply, so any extras it came with are returned along
        // with "extra".
        Intent intent = getIntent();
        intent.putExtra("extra", result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Decodes an image picked from the album. Nothing happens when data is null or the path
     * resolves to an empty string. Otherwise a cancelable loading dialog is shown (unless the
     * activity is finishing), and Decoder reports back to onScanResult through this listener,
     * given the path and the screen size.
     */
    private void decodeImage(Intent data) {
        String picPath = "";
        if (data != null) {
            picPath = FilePathUtils.INSTANCE.getPath(this, data.getData());
        }
        if (!TextUtils.isEmpty(picPath)) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialogs.INSTANCE.createLoadingDialog(this, getString(R.string.scan_to_identify));
            }
            if (!isFinishing() && loadingDialog != null) {
                loadingDialog.setCancelable(true);
                loadingDialog.show();
            }
            Decoder.decode(picPath, DisplayUtils.getScreenWidth(this), DisplayUtils.getScreenHeight(this), this);
        }
    }

    private void clearResult() {
        scanResult = null;
    }

    /**
     * Shared end point for camera scans and album decodes, so it first closes any loading dialog
     * left open by decodeImage.
     */
    @Override
    public void onScanResult(final Result result, ParsedResult barcodeFormat, Bitmap bitmap) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        // Kept so the back key can scan again while the handler's callback or dialog is pending.
        scanResult = result;
        if (scanOptions != null) {
            QrScanResultHandler resultHandle = scanOptions.getResultHandler();
            if (resultHandle != null) {
                resultHandle.handleResult(result, barcodeFormat, new ResultCallback<Object>() {
                    @Override
                    public void onResult(Object obj) {
                        // Any object that is neither a DialogInfo nor a ScanAction finishes with
                        // the text, and so does ScanAction.COMPLETE. RETRY scans again at once.
                        // Any other ScanAction closes the screen without calling setResult.
                        if (!(obj instanceof DialogInfo)) {
                            if (!(obj instanceof ScanAction)) {
                                finishWithResult(result);
                            } else if (obj == ScanAction.RETRY) {
                                restartScanning(0);
                            } else if (obj != ScanAction.COMPLETE) {
                                finish();
                            } else {
                                finishWithResult(result);
                            }
                        } else {
                            final DialogInfo dialogInfo = (DialogInfo) obj;
                            // With a dialog, scanning stays stopped and scanResult stays set, so
                            // the handler's buttonListener decides what follows. The first
                            // listener passed reports RIGHT and the second reports LEFT.
                            if (dialogInfo.showDialog) {
                                DialogHelper.showTitledDualButtonDialog(ScanCodeActivity.this, dialogInfo.title, dialogInfo.message, dialogInfo.firstButtonText, dialogInfo.secondButtonText, dialogInfo.cancelable, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (dialogInfo.buttonListener != null) {
                                            dialogInfo.buttonListener.onButtonClick(DialogButton.RIGHT);
                                        }
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        if (dialogInfo.buttonListener != null) {
                                            dialogInfo.buttonListener.onButtonClick(DialogButton.LEFT);
                                        }
                                    }
                                }).show();
                                return;
                            }
                            // Without a dialog, the message is shown as a toast and scanning
                            // restarts after 300 ms.
                            ToastManager.getInstance().show(((DialogInfo) obj).message, Gravity.CENTER);
                            restartScanning(300);
                        }
                    }
                });
            } else {
                // With no handler, the scanned text is returned directly.
                finishWithResult(result);
            }
        }
    }

    @Override
    protected LifecycleCallback createPresenter() {
        return null;
    }

    /**
     * Request 1000 is the manual input screen and 1001 is the album picker; both are handled
     * whatever resultCode is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1000) {
            if (requestCode == 1001) {
                decodeImage(data);
            }
        } else if (data == null || data.hasExtra("extra")) {
            if (data != null) {
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code_layout);
        StatusBarUtils.resetStatusBarMode(this);
        // The frame side is 490/750 of the screen width, used for both width and height. For
        // example, a 1080 px wide screen gives round(1080 / 750 * 490) = round(705.6) = 706 px.
        int width = Math.round(DisplayUtils.getScreenWidth(this) / 750.0f * 490.0f);
        int statusHeight = 105;
        // From API 19, the frame's top margin is the base 105 plus the status bar height converted
        // by px2dp.
        if (Build.VERSION.SDK_INT >= 19) {
            statusHeight = 105 + DensityUtils.px2dp(this, StatusBarUtils.getStatusBarHeight(this));
        }
        // Defaults used when no builder came through start().
        if (scanOptionsBuilder == null) {
            scanOptionsBuilder = new ScanOptions.Builder();
            scanOptionsBuilder.setMediaResId(R.raw.beep).setTitle("扫码").setTipText("扫描二维码").setTipTextSize(14).setTipTextToFrameTop(25).setCreateQrThumbnail(false).setTipTextColor(getResources().getColor(R.color.color_BBBBBB)).setFrameOutsideDimmed(false).setFrameHidden(false).setFrameTopMargin(statusHeight).setFrameSize(width, width).setMediaResId(0).setFrameStrokeWidth(2).setLaserStyle(ScanOptions.LineStyle.RES_LINE, R.drawable.icon_plan_scan_line).setLaserMoveFullScreen(true).setLaserLineColor(getResources().getColor(R.color.color_E7091D));
        }
        scanOptions = scanOptionsBuilder.build();
        titleLayout = (RelativeLayout) findViewById(R.id.scan_title_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
        // From API 19, the title bar is offset by the status bar height in pixels.
        if (Build.VERSION.SDK_INT >= 19) {
            params.topMargin = StatusBarUtils.getStatusBarHeight(this);
        } else {
            params.topMargin = 0;
        }
        titleLayout.setLayoutParams(params);
        backImage = (ImageView) findViewById(R.id.scan_code_back_img);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.scan_title_text);
        inputLayout = (LinearLayout) findViewById(R.id.inputLayout);
        inputText = (TextView) findViewById(R.id.inputText);
        flashlightText = (TextView) findViewById(R.id.flashlightStateText);
        titleText.setText(scanOptions.getTitle());
        albumText = (TextView) findViewById(R.id.albumText);
        albumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatUtils.recordEvent(ScanCodeActivity.this, "qr.image.picker.album click");
                // The picked image comes back under request code 1001 and is decoded in
                // decodeImage.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 1001);
            }
        });
        // The manual input entry is shown only when the options supply its label.
        if (!TextUtils.isEmpty(scanOptions.getInputText())) {
            inputLayout.setVisibility(View.VISIBLE);
            inputText.setText(scanOptions.getInputText());
            inputText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An inputActivity class takes precedence over inputIntent. Either is started
                    // for request 1000, and an exception while starting the intent is swallowed,
                    // leaving the scanner open.
                    if (scanOptions.getInputActivity() != null) {
                        Intent intent = new Intent(ScanCodeActivity.this, scanOptions.getInputActivity());
                        startActivityForResult(intent, 1000);
                        return;
                    }
                    if (scanOptions.getInputIntent() != null) {
                        try {
                            startActivityForResult(scanOptions.getInputIntent(), 1000);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        } else {
            inputLayout.setVisibility(View.GONE);
        }
        scannerView = (ScannerView) findViewById(R.id.scanner_view);
        scannerView.setScanListener(this);
        scannerView.setScannerOptions(scanOptions);
        flashlightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The light is set to the opposite of the text's selected state and then the state
                // flips, so selected means the light is on. The label then names the next action:
                // close while on, open while off.
                scannerView.toggleLight(!flashlightText.isSelected());
                flashlightText.setSelected(!flashlightText.isSelected());
                TextView textView = flashlightText;
                int i = R.string.close_flash_light;
                if (!flashlightText.isSelected()) {
                    i = R.string.open_flash_light;
                }
                textView.setText(i);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static builder so a later launch not made through start() falls back to the
        // defaults.
        scanOptionsBuilder = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is the back key. With a pending result it restarts scanning and consumes the
        // event; any other key, or back with no pending result, gets the default handling.
        if (keyCode != 4 || scanResult == null) {
            return super.onKeyDown(keyCode, event);
        }
        restartScanning(0);
        return true;
    }

    @Override
    protected void onPause() {
        scannerView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        scannerView.onResume();
        // Returning from the album, the input screen or the background discards any pending
        // result.
        clearResult();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keeps the loading dialog from staying up after the screen stops mid-decode.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
