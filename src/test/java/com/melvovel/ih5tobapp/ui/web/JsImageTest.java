/*
 * Tests the image bridge calls a web page makes through mBridge. It covers choosing images with
 * the picker, previewing, uploading and downloading with media info set, reading a file as a data
 * URL, and the refusals. choose sends the page's JSON and returns the picker request, and picked
 * feeds the chosen items back as the activity result. Results reach the page as script callbacks
 * read by awaitJs and lastJs. Upload and local reads accept only paths that the picker earlier
 * returned, and media info must be set before upload or download.
 */
package com.melvovel.ih5tobapp.ui.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.kevin.pictureselector.ImagePicker;
import com.kevin.pictureselector.bean.ImageItem;
import com.kevin.pictureselector.ui.ImageGridActivity;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.platform.ImageDetailActivity;
import com.melvovel.ih5tobapp.util.MyUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class JsImageTest extends WebPageTest {

    /**
     * These bytes are written as the test photo and must come back byte for byte after the upload
     * and download round trip, and as the same bytes in base64.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /** The page asks for images; returns the picker screen the app started for its result. */
    private ShadowActivity.IntentForResult choose(String params) {
        // The bridge starts the picker for a result with request code 100; the result must later
        // be sent back with that same intent.
        mBridge.nativeChooseImage(params);
        ShadowActivity.IntentForResult request = shadowOf(mWeb).getNextStartedActivityForResult();
        assertEquals(ImageGridActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(100, request.requestCode);
        return request;
    }

    /** The picker returns these items to the web screen. */
    private void picked(ShadowActivity.IntentForResult request, ImageItem... items) {
        ArrayList<ImageItem> list = new ArrayList<>();
        java.util.Collections.addAll(list, items);
        // The picker returns its items as a list extra with ImagePicker's own result code.
        Intent data = new Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, list);
        shadowOf(mWeb).receiveResult(request.intent, ImagePicker.RESULT_CODE_ITEMS, data);
    }

    /**
     * compressedPath is null when the picker made no smaller copy.
     */
    private static ImageItem item(String path, String compressedPath) {
        ImageItem item = new ImageItem();
        item.path = path;
        item.compressedPath = compressedPath;
        return item;
    }

    /** Count, sizes and sources set up the picker; the picked images reach the page as localIds. */
    @Test
    public void chooseImagesFromAlbum() {
        open(mServer.url() + "home/wapp/w201");
        ShadowActivity.IntentForResult request = choose("{\"count\":2,\"sizeType\":[\"compressed\"],\"sourceType\":[\"album\"]}");
        // Album only: "TAKE" is false, so the picker opens the album grid and does not start the
        // camera.
        assertFalse(request.intent.getBooleanExtra("TAKE", true));
        assertEquals(2, ImagePicker.getInstance().getSelectLimit());
        assertTrue(ImagePicker.getInstance().isCompressedOnly());
        assertFalse(ImagePicker.getInstance().isShowCamera());
        picked(request, item("/sdcard/a.jpg", "/cache/a_small.jpg"), item("/sdcard/b.png", null));
        // Each localId is the compressed path when there is one, else the original: a gives
        // /cache/a_small.jpg and b, with no compressed copy, gives /sdcard/b.png.
        assertEquals("[\"/cache/a_small.jpg\",\"/sdcard/b.png\"]",
                new JsonParser().parse(awaitJs("getPictureSuccess")).getAsJsonObject().get("localIds").toString());
    }

    /**
     * Camera only takes a photo at once; a count out of 1..9 allows 9. Both sizes and both
     * sources lift the limits the call before set.
     */
    @Test
    public void chooseFromCameraWithBadCountThenBothKinds() {
        open(mServer.url() + "home/wapp/w201");
        // Count 0 lies outside 1..9, so the select limit falls back to 9, and the camera-only
        // source sets "TAKE" true.
        ShadowActivity.IntentForResult request = choose("{\"count\":0,\"sizeType\":[\"compressed\"],\"sourceType\":[\"camera\"]}");
        assertTrue(request.intent.getBooleanExtra("TAKE", false));
        assertEquals(9, ImagePicker.getInstance().getSelectLimit());
        assertTrue(ImagePicker.getInstance().isCompressedOnly());
        assertFalse(ImagePicker.getInstance().isShowCamera());
        // The second call sets every option again: the limit becomes 1, both sizes clear
        // compressed-only, and both sources show the camera, so nothing carries over from the call
        // before on the shared ImagePicker instance.
        request = choose("{\"count\":1,\"sizeType\":[\"original\",\"compressed\"],\"sourceType\":[\"album\",\"camera\"]}");
        assertFalse(request.intent.getBooleanExtra("TAKE", true));
        assertEquals(1, ImagePicker.getInstance().getSelectLimit());
        assertFalse(ImagePicker.getInstance().isCompressedOnly());
        assertTrue(ImagePicker.getInstance().isShowCamera());
    }

    /** Preview opens the image viewer at the current image. */
    @Test
    public void previewImages() {
        open(mServer.url() + "home/wapp/w201");
        String first = mServer.url() + "api/image/10";
        String second = mServer.url() + "api/image/11";
        // current names the second of two urls, so the viewer opens at index 1 and shows "2/2".
        mBridge.nativePreviewImage("{\"current\":\"" + second + "\",\"urls\":[\"" + first + "\",\"" + second + "\"]}");
        ImageDetailActivity viewer = follow(mWeb, ImageDetailActivity.class);
        assertEquals("2/2", ((TextView) viewer.findViewById(R.id.img_detail_indicator_tv)).getText().toString());
    }

    /** A picked image is uploaded (serverId), downloaded again (localId) and read as base64. */
    @Test
    public void uploadDownloadAndReadImage() throws IOException {
        File photo = new File(mApp.getCacheDir(), "photo.jpg");
        // The photo is written to the app's cache dir so that the upload below has a real file to
        // send.
        Files.write(photo.toPath(), JPEG);
        open(mServer.url() + "home/wapp/w201");
        // The photo must first come back from the picker; otherwise its path would be refused as
        // one the page was never given.
        picked(choose("{\"count\":1,\"sizeType\":[\"original\"],\"sourceType\":[\"album\"]}"), item(photo.getPath(), null));
        // Upload and download need this media info; without it the bridge only shows a toast.
        mBridge.nativeSetMediaInfo("{\"accesskey\":\"key1\",\"nid\":\"w201\"}");

        mBridge.nativeUploadImage("{\"localId\":\"" + photo.getPath() + "\",\"isShowProgressTips\":1}");
        String serverId = new JsonParser().parse(awaitJs("uploadImageSuccess")).getAsJsonObject().get("serverId").getAsString();
        // The test server answers the first upload with the id "media:1".
        assertEquals("media:1", serverId);

        mBridge.nativeDownloadImage("{\"serverId\":\"" + serverId + "\"}");
        String localId = new JsonParser().parse(awaitJs("downloadImageSuccess")).getAsJsonObject().get("localId").getAsString();
        // Download writes a new local file whose bytes equal the uploaded photo.
        assertArrayEquals(JPEG, Files.readAllBytes(new File(localId).toPath()));

        mBridge.nativeGetLocalImgData("{\"localId\":\"" + localId + "\"}");
        String data = new JsonParser().parse(awaitJs("getLocalImgDataSuccess")).getAsJsonObject().get("localData").getAsString();
        // The local data is a JPEG data URL with base64 encoded without line breaks.
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(JPEG, Base64.NO_WRAP), data);
    }

    /** A media the server does not have saves nothing: toast, progress closed, no localId. */
    @Test
    public void failedDownloadSavesNothing() {
        open(mServer.url() + "home/wapp/w201");
        mBridge.nativeSetMediaInfo("{\"accesskey\":\"key1\",\"nid\":\"w201\"}");
        // mServer has no media 9, so the download fails.
        mBridge.nativeDownloadImage("{\"serverId\":\"media:9\",\"isShowProgressTips\":1}");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        // The failure shows a toast after the progress dialog closes.
        assertEquals("\u4fdd\u5b58\u56fe\u7247\u5931\u8d25", ShadowToast.getTextOfLatestToast());
        // No success callback reached the page, and no file named after the id was left in the app
        // dir.
        assertFalse(lastJs().startsWith("ih5kit.downloadImageSuccess"));
        assertFalse(new File(MyUtils.getInstance().getAppDir(), "9.jpg").exists());
    }

    /** No media info -> toast; a path the page was never given, or not an image type -> alert. */
    @Test
    public void refusesWithoutMediaInfoOrUnknownLocalId() {
        open(mServer.url() + "home/wapp/w201");
        // Without media info the upload is refused with a toast before the path is even checked.
        mBridge.nativeUploadImage("{\"localId\":\"/etc/passwd\"}");
        assertEquals("\u6ca1\u6709\u8bbe\u7f6e\u53c2\u6570\uff0c\u8bf7\u5148\u8bbe\u7f6e\u56fe\u7247\u53c2\u6570", ShadowToast.getTextOfLatestToast());
        mBridge.nativeSetMediaInfo("{\"accesskey\":\"key1\",\"nid\":\"w201\"}");
        // Once media info is set, a path the picker never returned is refused with an alert on the
        // page.
        mBridge.nativeUploadImage("{\"localId\":\"/etc/passwd\"}");
        assertEquals("alert('\u9519\u8bef\u7684\u56fe\u7247\u8def\u5f84');", lastJs());
        // Running an empty script resets lastJs, so the identical alert below must come from the
        // next call.
        mWebView.evaluateJavascript("", null);
        mBridge.nativeGetLocalImgData("{\"localId\":\"/etc/passwd\"}");
        assertEquals("alert('\u9519\u8bef\u7684\u56fe\u7247\u8def\u5f84');", lastJs());
        // Even a picked path is refused by the local read when it is not an image type the bridge
        // accepts, such as .bmp.
        picked(choose("{\"count\":1,\"sizeType\":[\"original\"],\"sourceType\":[\"album\"]}"), item("/sdcard/scan.bmp", null));
        mBridge.nativeGetLocalImgData("{\"localId\":\"/sdcard/scan.bmp\"}");
        assertEquals("alert('\u9519\u8bef\u7684\u56fe\u7247\u8def\u5f84');", lastJs());
    }
}
