/*
 * Drives the QR scanner with generated camera frames and checks what each decoded text leads to. A
 * frame builder draws a QR code into the luma plane of an NV21 buffer, and a helper hands it to
 * the activity's preview callback and lets the decode finish. Three paths are covered: a web
 * address opens the web view, other text is shown on the scanner, and a scan requested by a web
 * page returns its text to that page as a script call.
 */
package com.melvovel.ih5tobapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.ui.web.WebPageTest;
import com.melvovel.ih5tobapp.ui.web.WebViewActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class QRCodeActivityTest extends WebPageTest {

    /** A 640x480 NV21 preview frame (the camera's preview size) showing the text as a QR code. */
    private static byte[] frame(String text) throws WriterException {
        // The frame must match the 640x480 preview size the activity expects.
        int width = 640;
        int height = 480;
        // The UTF-8 hint is needed so text such as Chinese characters encodes and decodes
        // unchanged.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the pixels
        // each: 640*480 = 307200 plus 153600 gives 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // 128 is the neutral chroma value; the luma part is overwritten below, so only the chroma
        // keeps it.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The offsets centre the 300x300 code: (640-300)/2 = 170 and (480-300)/2 = 90.
                // Pixels outside the code stay white (255), which gives the decoder a quiet zone.
                int qx = x - 170;
                int qy = y - 90;
                boolean dark = qx >= 0 && qy >= 0 && qx < 300 && qy < 300 && qr.get(qx, qy);
                nv21[y * width + x] = dark ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /** The camera delivers the frame; decoding runs on the computation scheduler. */
    private void show(QRCodeActivity scanner, String text) throws WriterException {
        scanner.onPreviewFrame(frame(text), null);
        // advance(0) is relied on to let the scheduled decode and its result handling finish
        // before the caller checks anything.
        advance(0);
    }

    private QRCodeActivity scannerFromPersonalTab() {
        signIn(MEMBER);
        MainActivity main = launch(MainActivity.class);
        // The personal tab's layout is built after launch, so the scan icon may not exist yet.
        waitFor(() -> main.findViewById(R.id.qrcode_iv) != null);
        click(main, R.id.qrcode_iv);
        return follow(main, QRCodeActivity.class);
    }

    /** A scanned web address opens in the web view. */
    @Test
    public void scannedUrlOpensWebView() throws WriterException {
        QRCodeActivity scanner = scannerFromPersonalTab();
        String url = mServer.url() + "home/wapp/w201";
        show(scanner, url);
        Intent next = started(scanner);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        // Handing a URL on also closes the scanner.
        assertTrue(scanner.isFinishing());
    }

    /** Other text is shown on the scanner, which stays open. */
    @Test
    public void scannedTextIsShown() throws WriterException {
        QRCodeActivity scanner = scannerFromPersonalTab();
        show(scanner, "会议室 A-301");
        assertEquals("会议室 A-301", ((TextView) scanner.findViewById(R.id.qrcode_result_tv)).getText().toString());
        assertFalse(scanner.isFinishing());
    }

    /** The page asks for a scan with result; the text goes back to it. */
    @Test
    public void pageScanGetsResult() throws WriterException {
        // The web page's bridge asks for a scan with needResult set to 1, which must start the
        // scanner for a result with request code 1.
        open(mServer.url() + "home/wapp/w201");
        mBridge.nativeScanQRCode("{\"needResult\":1}");
        ShadowActivity.IntentForResult request = shadowOf(mWeb).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // The scanner is launched with the same intent so it knows a result is wanted.
        QRCodeActivity scanner = launch(QRCodeActivity.class, request.intent);
        show(scanner, "http://example.com/order/42");
        assertTrue(scanner.isFinishing());
        // Robolectric does not pass results between activities; the scanner's result code and
        // intent are handed to the web activity by hand.
        shadowOf(mWeb).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("ih5kit.scanQRCodeSuccess({\"resultStr\":\"http://example.com/order/42\"});", lastJs());
    }
}
