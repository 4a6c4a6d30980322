/*
 * Bridges image requests from the web page to native pickers, viewers and the media upload and
 * download API, and answers by calling ih5kit callbacks through WebInterface.evaluateJavascript.
 * Each public entry point takes a JSON string that Gson parses into JsImgBean. chooseImage opens
 * ImageGridActivity, and chooseImageSuccess records the picked paths in mLocalIds;
 * downloadImageSuccess records saved files the same way. getLocalData and uploadImage only act on
 * paths already in that set. nativeSetMediaInfo must run before uploadImage or downloadImage,
 * which stop with a toast while accesskey or nid is empty.
 */
package com.melvovel.ih5tobapp.module.jsutil;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.kevin.pictureselector.ImagePicker;
import com.kevin.pictureselector.bean.ImageItem;
import com.kevin.pictureselector.ui.ImageGridActivity;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.MediaBean;
import com.melvovel.ih5tobapp.bean.js.JsImgBean;
import com.melvovel.ih5tobapp.module.app_update.FileDownloadCallBack;
import com.melvovel.ih5tobapp.ui.platform.ImageDetailActivity;
import com.melvovel.ih5tobapp.ui.web.WebInterface;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.socks.library.KLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class JsImageManager {

    private final WebInterface mWebInterface;

    /**
     * Set only by nativeSetMediaInfo and checked by checkUploadInfo; uploads send both in the
     * query string, while downloads send only the accesskey.
     */
    private String mAccesskey, mNid;

    // local paths that have been handed to the page as localIds
    private final Set<String> mLocalIds = new HashSet<>();

    public JsImageManager(WebInterface webInterface) {
        mWebInterface = webInterface;
    }

    public void onDestroy() {

    }

    // data holds: count, sizeType ("original"/"compressed"), sourceType ("album"/"camera")
    public void chooseImage(String data) {
        // Malformed JSON makes Gson throw here, before any picker setting is changed.
        JsImgBean jsImgBean = new Gson().fromJson(data, JsImgBean.class);
        int count = jsImgBean.getCount();

        // Limits outside 1..9 fall back to 9, e.g. a count of 0 or 12 gives 9, while 3 stays 3.
        if (count >= 1 && count <= 9){
            ImagePicker.getInstance().setSelectLimit(count);
        }else {
            ImagePicker.getInstance().setSelectLimit(9);
        }

        String[] sizeTypeArr = jsImgBean.getSizeType();
        // Both helpers write to the shared ImagePicker instance, so these settings remain for
        // later picks until the next call changes them.
        handleSizeType(sizeTypeArr);
        String[] sourceTypeArr = jsImgBean.getSourceType();
        boolean isTakePhotoDirectly = handleSourceType(sourceTypeArr);

        // "TAKE" asks the grid to go straight to the camera when only camera was requested; the
        // result returns to the WebView activity under request code CHOOSE_IMG.
        Intent intent = new Intent(mWebInterface.mWebViewActivity, ImageGridActivity.class);
        intent.putExtra("TAKE", isTakePhotoDirectly);
        mWebInterface.mWebViewActivity.startActivityForResult(intent, WebInterface.CHOOSE_IMG);
    }

    /**
     * Distinct weights let one sum tell the cases apart: ["original","compressed"] gives 1+2=3 and
     * clears both flags. A repeated entry such as ["original","original"] also sums to 2 and is
     * read as compressed only, and a sum above 3 matches no case and leaves the picker as it was.
     */
    private void handleSizeType(String[] sizeTypeArr) {
        // "original" adds 1, "compressed" adds 2
        int sizeTypeId = 0;
        for (String sizeType : sizeTypeArr){
            if (WebInterface.ORIGINAL.equals(sizeType)){
                sizeTypeId ++;
            }else if (WebInterface.COMPRESSED.equals(sizeType)){
                sizeTypeId = sizeTypeId + 2;
            }
        }

        switch (sizeTypeId){
            case 1:  // original only
                ImagePicker.getInstance().setCompressedOnly(false);
                ImagePicker.getInstance().setOriginalOnly(true);
                break;
            case 2:  // compressed only
                ImagePicker.getInstance().setCompressedOnly(true);
                ImagePicker.getInstance().setOriginalOnly(false);
                break;
            case 0:  // none given
            case 3:  // both
                ImagePicker.getInstance().setCompressedOnly(false);
                ImagePicker.getInstance().setOriginalOnly(false);
                break;
        }

    }

    /**
     * Uses the same weighted sum as handleSizeType: ["camera"] gives 2, which hides the camera
     * tile and returns true so the grid opens the camera directly. ["album"] gives 1 and hides the
     * camera tile, while 0 or 3 shows it.
     */
    private boolean handleSourceType(String[] sourceTypeArr) {
        boolean isTakePhotoDirectly = false;

        // "album" adds 1, "camera" adds 2
        int sourceTypeId = 0;
        for (String sourceType : sourceTypeArr){
            if (WebInterface.ALBUM.equals(sourceType)){
                sourceTypeId ++;
            }else if (WebInterface.CAMERA.equals(sourceType)){
                sourceTypeId = sourceTypeId + 2;
            }
        }

        switch (sourceTypeId){
            case 1:  // album only
                ImagePicker.getInstance().setShowCamera(false);
                break;
            case 2:  // camera only
                isTakePhotoDirectly = true;
                ImagePicker.getInstance().setShowCamera(false);
                break;
            case 0:  // none given
            case 3:  // both
                ImagePicker.getInstance().setShowCamera(true);
                break;
        }

        return isTakePhotoDirectly;
    }

    public void chooseImageSuccess(ArrayList<ImageItem> imageItemList) {
        ArrayList<String> imgPathArr = new ArrayList<>();
        // The compressed file is preferred whenever the picker produced one; otherwise the
        // original path is reported.
        for(ImageItem imageItem : imageItemList){
            if (imageItem.compressedPath != null){
                imgPathArr.add(imageItem.compressedPath);
            }else {
                imgPathArr.add(imageItem.path);
            }
        }

        // Registering the paths is what lets getLocalData and uploadImage accept them later.
        mLocalIds.addAll(imgPathArr);

        JsImgBean jsImgBean = new JsImgBean();
        jsImgBean.setLocalIds(imgPathArr);
        KLog.i(imgPathArr.toString());
        String data = new Gson().toJson(jsImgBean);

        // The Gson output is placed directly into the script as the object literal argument of the
        // callback.
        mWebInterface.evaluateJavascript("ih5kit.getPictureSuccess(" + data + ");");
    }

    // data holds: current, urls
    public void previewImage(String data) {
        KLog.i("params:  " + data);

        JsImgBean jsImgBean = new Gson().fromJson(data, JsImgBean.class);
        ArrayList<String> urls = jsImgBean.getUrls();
        String current = jsImgBean.getCurrent();

        // When current is not among urls, the viewer opens at the first image.
        int index = 0;
        if (urls.contains(current)){
            index = urls.indexOf(current);
        }

        Intent intent = new Intent(mWebInterface.mWebViewActivity, ImageDetailActivity.class);
        intent.putStringArrayListExtra("img_urls", urls);
        intent.putExtra("img_index", index);
        mWebInterface.mWebViewActivity.startActivity(intent);
    }

    // data holds: localId
    public void getLocalData(String data) {
        JsImgBean jsImgBeanRequest = new Gson().fromJson(data, JsImgBean.class);
        String localId = jsImgBeanRequest.getLocalId();
        KLog.i("jsImgBeanRequest: " + jsImgBeanRequest.toString());

        // Only paths this manager has already handed to the page are read; anything else ends with
        // an alert and no callback.
        if (!isKnownLocalId(localId)){
            mWebInterface.evaluateJavascript("alert('\u9519\u8bef\u7684\u56fe\u7247\u8def\u5f84');");
            return;
        }

        // The data URL type comes from the path ending: "a.jpg" or "a.jpeg" gives image/jpeg, and
        // "a.png" gives image/png. Any other ending is rejected with the same alert.
        String dataUrlPrefix = "";
        if (localId.endsWith("jpeg") || localId.endsWith("jpg")){
            dataUrlPrefix = "data:image/jpeg;base64,";
        }else if (localId.endsWith("png")){
            dataUrlPrefix = "data:image/png;base64,";
        }else if (localId.endsWith("gif")){
            dataUrlPrefix = "data:image/gif;base64,";
        }else {
            mWebInterface.evaluateJavascript("alert('\u9519\u8bef\u7684\u56fe\u7247\u8def\u5f84');");
            return;
        }

        // The encoded text is appended to the prefix to form the data URL returned as localData.
        String imgBase64String = MyUtils.bitmapToString(localId);

        JsImgBean jsImgBeanResponse = new JsImgBean();
        jsImgBeanResponse.setLocalData(dataUrlPrefix + imgBase64String);
        String responseData = new Gson().toJson(jsImgBeanResponse);

        mWebInterface.evaluateJavascript("ih5kit.getLocalImgDataSuccess(" + responseData + ");");
    }

    // data holds: accesskey, nid
    public void nativeSetMediaInfo(String data) {
        JsImgBean jsImgBean = new Gson().fromJson(data, JsImgBean.class);
        mAccesskey = jsImgBean.getAccesskey();
        mNid = jsImgBean.getNid();
    }

    // data holds: localId, showProgressTips
    public void uploadImage(String data) {
        // checkUploadInfo returns true when information is missing, so a true result ends the
        // call.
        if (checkUploadInfo()) return;

        JsImgBean jsImgBeanReq = new Gson().fromJson(data, JsImgBean.class);
        String localId = jsImgBeanReq.getLocalId();

        // The flag arrives as an int; only 1 turns the progress dialog on.
        boolean showProgressTips = jsImgBeanReq.isShowProgressTips() == 1;

        if (TextUtils.isEmpty(localId)){
            ToastUtils.showShortToast("localId \u4e3a\u7a7a");
            return;
        }

        if (!isKnownLocalId(localId)){
            mWebInterface.evaluateJavascript("alert('\u9519\u8bef\u7684\u56fe\u7247\u8def\u5f84');");
            return;
        }

        // When tips are off the dialog stays null, and that null is what the progress, success and
        // error consumers receive.
        ProgressDialog progressDialog = null;
        if (showProgressTips){
            progressDialog = new ProgressDialog(mWebInterface.mWebViewActivity);
            progressDialog.setMessage(mWebInterface.mWebViewActivity.getString(R.string.please_wait));
        }

        File file = new File(localId);
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        // The server receives the file as multipart field "media", under the file's own name.
        MultipartBody.Part body = MultipartBody.Part.createFormData("media", file.getName(), requestFile);

        String url = ApiManager.getInstance().getDomain() + "api/media/upload-image?accesskey=" + mAccesskey + "&nid=" + mNid;
        // The request runs on the io scheduler and results arrive on the main thread, so
        // evaluateJavascript runs on the UI thread.
        ApiManager.getInstance().getApi().uploadImg(url, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(progressDialog))
                .subscribe(new NetConsumer<MediaBean>(progressDialog) {
                    @Override
                    protected void onSucceed(ApiResponse<MediaBean> response, MediaBean mediaBean) {
                        KLog.i(response);
                        // A response without a media bean gives the page no callback at all.
                        if (mediaBean != null){
                            uploadImageSuccess(mediaBean.getMedia_key());
                        }
                    }
                }, new ErrorConsumer(progressDialog));

    }

    /**
     * The returned media_key becomes the page's serverId, which downloadImage later sends back as
     * media_id.
     */
    private void uploadImageSuccess(String media_key) {
        JsImgBean jsImgBean = new JsImgBean();
        jsImgBean.setServerId(media_key);
        String data = new Gson().toJson(jsImgBean);

        mWebInterface.evaluateJavascript("ih5kit.uploadImageSuccess(" + data + ")");
    }

    // data holds: serverId, showProgressTips
    public void downloadImage(String data) {
        if (checkUploadInfo()) return;

        JsImgBean jsImgBean = new Gson().fromJson(data, JsImgBean.class);
        boolean showProgressTips = jsImgBean.isShowProgressTips() == 1;
        // The dialog is always built but only shown with tips on; both the success and failure
        // callbacks dismiss it.
        MaterialDialog progressDialog = new MaterialDialog.Builder(mWebInterface.mWebViewActivity)
                .progress(true, 0).content("\u8bf7\u7a0d\u5019").build();
        if (showProgressTips) progressDialog.show();

        Map<String, String> params = new HashMap<>();
        String serverId = jsImgBean.getServerId();
        params.put("media_id", serverId);
        params.put("accesskey", mAccesskey);
        String destFileDir = MyUtils.getInstance().getAppDir().getAbsolutePath();
        // getName keeps the file in the app folder whatever path segments the id holds
        String destFileName = new File(serverId.substring(serverId.indexOf(":") + 1)).getName() + ".jpg";
        Request request = new Request.Builder()
                .url(ImgApi.getOkHttpUrl(params))
                .build();
        // The call is enqueued asynchronously, and the callback is built with the target directory
        // and file name.
        ApiManager.getInstance().getOkHttpClient().newCall(request)
                .enqueue(new FileDownloadCallBack(destFileDir, destFileName){
                    @Override
                    public void onSuccess(File file, Call call, Response response) {
                        if (progressDialog != null) progressDialog.dismiss();
                        // let the media scanner pick up the saved file
                        mWebInterface.mWebViewActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                                , Uri.fromFile(file)));
                        // Reports the saved path and registers it, so the page can pass it to
                        // getLocalData or uploadImage.
                        downloadImageSuccess(file.getAbsolutePath());
                    }

                    @Override
                    public void onDownloading(int progress) {
                        if (progressDialog != null && showProgressTips){
                        }
                    }

                    @Override
                    public void onDownloadFailed() {
                        progressDialog.dismiss();
                        ToastUtils.showShortToast("\u4fdd\u5b58\u56fe\u7247\u5931\u8d25");
                    }
                });
    }

    /**
     * Adding the path to mLocalIds makes the downloaded file acceptable to the localId checks.
     */
    private void downloadImageSuccess(String filePath) {
        mLocalIds.add(filePath);

        JsImgBean jsImgBean = new JsImgBean();
        jsImgBean.setLocalId(filePath);
        String data = new Gson().toJson(jsImgBean);

        mWebInterface.evaluateJavascript("ih5kit.downloadImageSuccess(" + data + ")");
    }

    // returns true when the path was handed to the page as a localId
    private boolean isKnownLocalId(String localId) {
        return localId != null && mLocalIds.contains(localId);
    }

    // returns true when accesskey or nid has not been set
    private boolean checkUploadInfo() {
        // Returns true, after showing a toast, when either value is null or empty.
        boolean hasError = false;
        if (TextUtils.isEmpty(mAccesskey) || TextUtils.isEmpty(mNid)){
            ToastUtils.showShortToast("\u6ca1\u6709\u8bbe\u7f6e\u53c2\u6570\uff0c\u8bf7\u5148\u8bbe\u7f6e\u56fe\u7247\u53c2\u6570");
            hasError = true;
        }
        return hasError;
    }

}
