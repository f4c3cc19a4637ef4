package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrodor.commonui.widget.TitleView;
import com.solrodor.knight.arrange.ui.ArrangeActivity;
import com.solrodor.knight.arrange.ui.MyArrangeActivity;
import com.solrodor.knight.code.ScannerView;
import com.solrodor.knight.code.ui.ScanCodeActivity;
import com.solrodor.standin.PassState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class ScanTest extends AppTestBase {
    private static final int SIZE = 300;

    private static BitMatrix qr(String text) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE,
                java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    /** A camera preview frame (NV21: the luma plane, then neutral chroma) showing a QR code of the text. */
    private static byte[] frame(String text) throws Exception {
        BitMatrix m = qr(text);
        byte[] nv21 = new byte[SIZE * SIZE * 3 / 2];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) nv21[y * SIZE + x] = (byte) (m.get(x, y) ? 0 : 255);
        }
        Arrays.fill(nv21, SIZE * SIZE, nv21.length, (byte) 128);
        return nv21;
    }

    private MyArrangeActivity myArrangements() {
        signIn();
        MyArrangeActivity mine = Robolectric.buildActivity(MyArrangeActivity.class).setup().get();
        idleUntil("work list", () -> server.lastFields("/rider/getworklist") != null);
        return mine;
    }

    /** Taps the title's scan button and opens the scanner the app asked for. */
    private static ScanCodeActivity openScanner(MyArrangeActivity mine) {
        ((TitleView) mine.findViewById(R.id.titleView)).mRightView.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ScanCodeActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScanCodeActivity.class, intent).setup().get();
    }

    private static void show(ScanCodeActivity scanner, String text) throws Exception {
        ((ScannerView) scanner.findViewById(R.id.scanner_view)).decodeFrame(frame(text), SIZE, SIZE);
    }

    @Test
    public void scanningAScheduleCodeAddsAShiftToMyArrangements() throws Exception {
        MyArrangeActivity mine = myArrangements();
        ScanCodeActivity scanner = openScanner(mine);
        show(scanner, "sfickn://arrange?shopid=S101&shopname=望京店");
        idleUntil("scanned", scanner::isFinishing);
        shadowOf(mine).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ArrangeActivity arrange = Robolectric.buildActivity(ArrangeActivity.class, add).setup().get();
        assertEquals("望京店", ((TextView) arrange.findViewById(R.id.arrangeShopNameTv)).getText().toString());
        arrange.findViewById(R.id.arrangeSubmitTv).performClick();
        idleUntil("shift added", arrange::isFinishing);
        assertTrue(ShadowToast.showedToast("排班成功"));
        List<Map<String, Object>> work = server.rider.rider(PassState.SEED_UID).work;
        assertEquals("S101", work.get(0).get("shop_id"));

        shadowOf(mine).receiveResult(add, shadowOf(arrange).getResultCode(), shadowOf(arrange).getResultIntent());
        idleUntil("list shows the shift", () -> mine.findViewById(R.id.item_my_arrange_shop_name_text) != null);
        assertTrue(ExceptionTest.texts(mine.getWindow().getDecorView()).contains("门店S101"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAlbumPhotoOfAScheduleCodeIsRead() throws Exception {
        String code = "sfickn://arrange?shopid=S101&shopname=望京店";
        BitMatrix m = qr(code);
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        }
        File photo = File.createTempFile("album", ".png");
        ImageIO.write(image, "png", photo);

        ScanCodeActivity scanner = openScanner(myArrangements());
        scanner.findViewById(R.id.albumText).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idleUntil("read", scanner::isFinishing);
        assertEquals(code, shadowOf(scanner).getResultIntent().getStringExtra("extra"));
    }

    @Test
    public void wrongCodesAreRefused() throws Exception {
        MyArrangeActivity mine = myArrangements();
        ScanCodeActivity scanner = openScanner(mine);
        show(scanner, "https://example.com/not-a-schedule");
        idleUntil("refused", () -> ShadowToast.showedToast("二维码不正确"));
        assertFalse(scanner.isFinishing());

        // A schedule code without a shop name passes the scanner but not the schedule opener.
        shadowOf(mine).receiveResult(scanner.getIntent(), Activity.RESULT_OK,
                new Intent().putExtra("extra", "sfickn://arrange?shopid=S101"));
        assertEquals("二维码错误！", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(null, server.lastFields("/rider/addworklist"));
    }
}
