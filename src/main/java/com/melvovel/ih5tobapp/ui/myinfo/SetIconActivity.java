/*
 * Shows the user's avatar as a screen-wide square and lets the user replace it from the camera or
 * gallery, or save the shown image to external storage. The settings button opens a bottom popup
 * whose buttons route back into onClick. Request codes tie startActivityForResult to
 * onActivityResult: 1 is the camera, 2 the gallery, 3 the crop; both camera and gallery lead to
 * startPhotoZoom. mIconFile and mIconUri are the shared target that the camera and the crop write
 * to and that uploadImg sends. An upload is two requests: a multipart upload returns a photo id,
 * then setUserInfo links it and the avatar is reloaded.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.PhotoResponseBean;
import com.melvovel.ih5tobapp.util.git.ScreenUtils;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.util.rx.ErrorConsumer;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;
import com.melvovel.ih5tobapp.util.rx.ProgressConsumer;
import com.melvovel.ih5tobapp.view.FullScreenPop;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class SetIconActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mIconSetIv;
    /**
     * Replaced on each showPop; popCancel dismisses whichever popup was shown last.
     */
    private FullScreenPop mPop;
    /**
     * Set by createIconUri; used as the camera output and as the crop input and output.
     */
    private Uri mIconUri;
    /**
     * The file behind mIconUri; uploadImg reads the cropped image from here.
     */
    private File mIconFile;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_icon;
    }

    @Override
    protected void findView() {
        mIconSetIv = findViewById(R.id.icon_set_iv);
        // Makes the view a square with the screen width as its side, e.g. 1080 × 1080 on a 1080 px
        // screen; startPhotoZoom reads this size back as the crop output size.
        ViewGroup.LayoutParams lp = mIconSetIv.getLayoutParams();
        lp.width = ScreenUtils.getScreenWidth();
        lp.height = ScreenUtils.getScreenWidth();
        mIconSetIv.setLayoutParams(lp);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        initListener();
        initUI();
    }

    private void initUI() {
        showIcon();
    }

    private void initListener() {
        findViewById(R.id.setting_btn).setOnClickListener(this);
    }

    private void showIcon() {
        // The URL comes from the user id and stays the same across avatar changes, so the icon_id
        // extra is the Glide signature that separates cached versions; a missing icon_id becomes
        // the key "null" through String.valueOf.
        String id = getIntent().getStringExtra("id");
        String photoUrl = ImgApi.getPhotoUrl(id);
        Glide.with(this)
                .load(photoUrl)
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.photo_img_place_holder)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .signature(new ObjectKey(String.valueOf(getIntent().getStringExtra("icon_id"))))
                )
                .into(mIconSetIv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_btn:
                showPop();
                break;
            case R.id.take_photo:
                // Every popup action dismisses the popup before doing its own work.
                popCancel();
                requestCameraPermission();
                break;
            case R.id.pick_from_album:
                popCancel();
                Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // Request code 2 routes the picked image to the gallery branch of
                // onActivityResult.
                startActivityForResult(pickIntent, 2);// 取得相册中的图片
                break;
            case R.id.save_icon_pic:
                popCancel();
                requestFilePermission();
                break;
            // Tapping the background, the content container or cancel only closes the popup.
            case R.id.cancel_quit_tv:
            case R.id.pop_bg:
            case R.id.pop_content_container:
                popCancel();
                break;
            default:
                break;
        }
    }

    private void requestCameraPermission() {
        RxPermissions rxPermissions = new RxPermissions(this);

        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        // granted is true only when the CAMERA permission was granted.
                        if (granted) {
                            Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Creates a fresh file before launching so the camera writes the full
                            // image where the code 1 branch expects it.
                            createIconUri();
                            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, mIconUri);
                            startActivityForResult(takeIntent, 1);// 启动照相
                        } else {
                            ToastUtils.showShortToast("权限拒绝，无法拍照");
                        }
                    }
                });

    }

    private void createIconUri() {
        // The name is "IMG_" plus yyyyMMdd_HHmmss in external cache, with second resolution.
        mIconFile = new File(getExternalCacheDir(), getPhotoFileName() + ".jpg");
        mIconUri = Uri.fromFile(mIconFile);
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return "IMG_" + dateFormat.format(date);
    }

    private void showPop() {
        mPop = new FullScreenPop();
        // All six listed ids send their clicks to this activity's onClick.
        mPop.showPop(R.layout.pop_set_icon, this)
                .popAnimBottomIn()
                .setOnClickListener(this, R.id.pop_bg, R.id.pop_content_container,
                        R.id.take_photo, R.id.pick_from_album, R.id.save_icon_pic,
                        R.id.cancel_quit_tv);
    }

    private void popCancel() {
        if ( mPop != null ) {
            mPop.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is ignored, so a cancelled capture, pick or crop uploads
        // nothing.
        if ( resultCode == RESULT_OK ) {
            switch (requestCode) {
                case 1:
                    // The camera wrote to mIconUri, so the crop reads from and writes back to that
                    // same URI.
                    startPhotoZoom(mIconUri);
                    break;
                case 2:
                    /**
                     * 读取相册缩放图片
                     */
                    try {
                        // A null data intent throws here; the catch logs it and nothing further
                        // happens.
                        Uri uri = data.getData();
                        startPhotoZoom(uri);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    /**
                     * 取得裁剪后的图片
                     */

                    if (data != null) {
                            // The crop wrote to mIconFile through EXTRA_OUTPUT, so the upload
                            // reads that file; data is only checked for null.
                            uploadImg();
                    }
                    break;
            }
        }
    }

    /**
     * 裁剪图片方法实现
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        // A 1:1 ratio matches the square view.
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", mIconSetIv.getWidth());
        // Uses the view's laid-out size, so on the 1080 px example the crop asks for 1080 × 1080.
        intent.putExtra("outputY", mIconSetIv.getHeight());
        // The result goes to the EXTRA_OUTPUT file instead of being returned in the intent.
        intent.putExtra("return-data", false);
        // On the gallery path no file exists unless one was made earlier, so one is created here;
        // once set, later crops reuse that same file.
        if (mIconUri == null) {
            createIconUri();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mIconUri);
        // JPEG matches the .jpg file name and the upload body.
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection

        // Request code 3 routes the crop result to the upload branch.
        startActivityForResult(intent, 3);
    }

    private void requestFilePermission() {
        RxPermissions rxPermissions = new RxPermissions(this);

        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            // Saves the image currently shown in the view, not mIconFile.
                            saveBitmap();
                        } else {
                            ToastUtils.showShortToast("权限拒绝，无法保存图片");
                        }
                    }
                });
    }

    private void saveBitmap() {
        BitmapDrawable bd = (BitmapDrawable) mIconSetIv.getDrawable();
        Bitmap bitmap = bd.getBitmap();

        // Uses an "iH5" folder at the root of external storage, created on first save.
        File appDir = new File(Environment.getExternalStorageDirectory(), "iH5");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        // A millisecond timestamp gives each save its own file name.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is the maximum JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.showShortToast("头像保存失败");
            return;
        }
        //保存图片后发送广播通知更新数据库
        Uri uri = Uri.fromFile(file);
        // The broadcast asks the media scanner to index the new file so gallery apps can list it.
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        ToastUtils.showLongToast("头像已保存至" + file.getAbsolutePath());
    }

    private void uploadImg() {
        // The whole cropped file becomes the request body.
        RequestBody imgRequestBody = RequestBody.create(MediaType.parse("image/*"), mIconFile);
        // Sent as the multipart form field "photo", keeping the file's own name.
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("photo", mIconFile.getName(), imgRequestBody);

        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.please_wait));
        ApiManager.getInstance().getApi()
                .uploadImg(imgPart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(new ProgressConsumer(dialog))
                .subscribe(new NetConsumer<PhotoResponseBean>(dialog) {
                    @Override
                    protected void onSucceed(ApiResponse<PhotoResponseBean> response, PhotoResponseBean data) {
                        // The server-assigned photo id is passed as the first argument of
                        // setUserInfo, with null for the nickname.
                        String photoId = String.valueOf(data.getId());
                        ApiManager.getInstance().getApi()
                                .setUserInfo(photoId, null)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new NetConsumer<String>() {
                                    @Override
                                    protected void onSucceed(ApiResponse<String> response, String data) {
                                        KLog.i(response.getMessage());
                                        ToastUtils.showShortToast("头像上传成功！");
                                        // Reloads the avatar from the same id-based URL, keyed
                                        // by the new photo id so Glide does not reuse the old
                                        // image. The activity stays open, and RESULT_OK is
                                        // returned whenever it later closes.
                                        getIntent().putExtra("icon_id", photoId);
                                        showIcon();
                                        setResult(RESULT_OK);
                                    }
                                }, new ErrorConsumer());
                    }
                }, new ErrorConsumer(dialog));

    }
}
