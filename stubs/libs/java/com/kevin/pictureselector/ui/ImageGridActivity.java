// Stand-in for the image picker library (not served by any registry here): the screen that lists
// the device's images, lets the user pick some or take a photo, and returns them.
package com.kevin.pictureselector.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kevin.pictureselector.ImagePicker;
import com.kevin.pictureselector.bean.ImageItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A 4-column grid of MediaStore images (newest first), with a "拍照" cell first when
 * ImagePicker.isShowCamera(). Taps select up to ImagePicker.getSelectLimit() images; "完成"
 * returns them as ImagePicker.RESULT_CODE_ITEMS with an ArrayList of ImageItem under
 * ImagePicker.EXTRA_RESULT_ITEMS. A photo taken here is returned at once as the only item. With
 * the boolean extra "TAKE" the camera starts at once and cancelling it closes this screen.
 */
public class ImageGridActivity extends Activity {

    private static final String EXTRA_TAKE = "TAKE";
    private static final int REQUEST_CAMERA = 1001;
    private static final int COLUMNS = 4;
    private static final int MAX_COMPRESSED_SIDE = 1280;
    private static final int COMPRESS_QUALITY = 70;

    private ImagePicker mImagePicker;
    private final List<ImageItem> mImages = new ArrayList<>();
    private final ArrayList<ImageItem> mSelectedImages = new ArrayList<>();
    private File mPhotoFile;
    private boolean mIsTakeOnly;
    private int mCellSize;

    private TextView mDoneTv;
    private ImageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImagePicker = ImagePicker.getInstance();
        mIsTakeOnly = getIntent().getBooleanExtra(EXTRA_TAKE, false);
        setContentView(buildContentView());
        loadImages();
        updateDoneButton();
        if (savedInstanceState == null && mIsTakeOnly) {
            takePhoto();
        }
    }

    @Override
    protected void onDestroy() {
        mImagePicker.getImageLoader().clearMemoryCache();
        super.onDestroy();
    }

    private View buildContentView() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setBackgroundColor(0xFF303135);
        root.addView(topBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(48)));

        TextView backTv = createBarText("返回");
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topBar.addView(backTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        topBar.addView(createBarText("图片"), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        mDoneTv = createBarText("完成");
        mDoneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithItems(new ArrayList<>(mSelectedImages));
            }
        });
        topBar.addView(mDoneTv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        int spacing = dp2px(2);
        mCellSize = (getResources().getDisplayMetrics().widthPixels - spacing * (COLUMNS - 1)) / COLUMNS;
        GridView gridView = new GridView(this);
        gridView.setNumColumns(COLUMNS);
        gridView.setHorizontalSpacing(spacing);
        gridView.setVerticalSpacing(spacing);
        gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        mAdapter = new ImageAdapter();
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = mAdapter.getItem(position);
                if (item == null) {
                    takePhoto();
                } else {
                    toggleSelected(item);
                }
            }
        });
        root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private TextView createBarText(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(dp2px(16), 0, dp2px(16), 0);
        return textView;
    }

    /** Images the app may not read (no permission) or cannot find are left out. */
    private void loadImages() {
        mImages.clear();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            if (cursor != null) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(dataIndex);
                    if (path != null && !path.isEmpty()) {
                        ImageItem item = new ImageItem();
                        item.path = path;
                        mImages.add(item);
                    }
                }
            }
        } catch (SecurityException e) {
            Toast.makeText(this, "没有读取图片的权限", Toast.LENGTH_SHORT).show();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void toggleSelected(ImageItem item) {
        int limit = mImagePicker.getSelectLimit();
        if (mSelectedImages.contains(item)) {
            mSelectedImages.remove(item);
        } else if (limit == 1) {
            mSelectedImages.clear();
            mSelectedImages.add(item);
        } else if (mSelectedImages.size() >= limit) {
            Toast.makeText(this, "最多选择" + limit + "张图片", Toast.LENGTH_SHORT).show();
            return;
        } else {
            mSelectedImages.add(item);
        }
        updateDoneButton();
        mAdapter.notifyDataSetChanged();
    }

    /** "完成" is disabled while nothing is selected. */
    private void updateDoneButton() {
        mDoneTv.setEnabled(!mSelectedImages.isEmpty());
        mDoneTv.setAlpha(mSelectedImages.isEmpty() ? 0.5f : 1f);
    }

    private void takePhoto() {
        mPhotoFile = new File(getCacheFolder(), "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的相机", Toast.LENGTH_SHORT).show();
            if (mIsTakeOnly) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && mPhotoFile != null) {
            ImageItem item = new ImageItem();
            item.path = mPhotoFile.getAbsolutePath();
            ArrayList<ImageItem> items = new ArrayList<>();
            items.add(item);
            finishWithItems(items);
        } else if (mIsTakeOnly) {
            finish();
        }
    }

    private void finishWithItems(ArrayList<ImageItem> items) {
        if (mImagePicker.isCompressedOnly()) {
            for (ImageItem item : items) {
                compress(item);
            }
        }
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, items);
        setResult(ImagePicker.RESULT_CODE_ITEMS, data);
        finish();
    }

    /** Writes a JPEG copy at most MAX_COMPRESSED_SIDE (halved steps) on its longer side. */
    private void compress(ImageItem item) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_COMPRESSED_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(item.path, options);
        if (bitmap == null) {
            return;
        }
        File file = new File(getCacheFolder(), "compressed_" + System.nanoTime() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESS_QUALITY, out)) {
                item.compressedPath = file.getAbsolutePath();
            }
        } catch (IOException e) {
            item.compressedPath = null;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File getCacheFolder() {
        File folder = getExternalCacheDir();
        if (folder == null) {
            folder = getCacheDir();
        }
        folder.mkdirs();
        return folder;
    }

    private int dp2px(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private class ImageAdapter extends BaseAdapter {

        private static final int TYPE_CAMERA = 0;
        private static final int TYPE_IMAGE = 1;

        private int cameraCells() {
            return mImagePicker.isShowCamera() ? 1 : 0;
        }

        @Override
        public int getCount() {
            return mImages.size() + cameraCells();
        }

        /** Null for the camera cell. */
        @Override
        public ImageItem getItem(int position) {
            int index = position - cameraCells();
            return index < 0 ? null : mImages.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) == null ? TYPE_CAMERA : TYPE_IMAGE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageItem item = getItem(position);
            if (item == null) {
                TextView cameraTv = (TextView) convertView;
                if (cameraTv == null) {
                    cameraTv = new TextView(ImageGridActivity.this);
                    cameraTv.setText("拍照");
                    cameraTv.setTextColor(Color.WHITE);
                    cameraTv.setGravity(Gravity.CENTER);
                    cameraTv.setBackgroundColor(0xFF3C3C3C);
                    cameraTv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellSize));
                }
                return cameraTv;
            }

            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(ImageGridActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mCellSize));
                ImageView imageView = new ImageView(ImageGridActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setBackgroundColor(0xFF222222);
                cell.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                View checkView = new View(ImageGridActivity.this);
                FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(dp2px(22), dp2px(22), Gravity.TOP | Gravity.END);
                checkParams.setMargins(0, dp2px(4), dp2px(4), 0);
                cell.addView(checkView, checkParams);
            }
            ImageView imageView = (ImageView) cell.getChildAt(0);
            View checkView = cell.getChildAt(1);

            mImagePicker.getImageLoader().displayImage(ImageGridActivity.this, item.path, imageView, mCellSize, mCellSize);

            boolean selected = mSelectedImages.contains(item);
            GradientDrawable mark = new GradientDrawable();
            mark.setShape(GradientDrawable.OVAL);
            mark.setStroke(dp2px(1.5f), Color.WHITE);
            mark.setColor(selected ? 0xFF1AAD19 : 0x33000000);
            checkView.setBackground(mark);
            imageView.setAlpha(selected ? 0.6f : 1f);
            return cell;
        }
    }
}
