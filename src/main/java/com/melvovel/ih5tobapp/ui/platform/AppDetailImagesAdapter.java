/*
 * Binds a list of image id strings to rows that each load one image with Glide into a single
 * ImageView, using the shared ImageLoader options.
 */
package com.melvovel.ih5tobapp.ui.platform;

import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ImageLoader;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;

public class AppDetailImagesAdapter extends BaseRecyclerViewAdapter<String> {
    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_app_detail_imgs_sdv;
    }

    @Override
    protected BaseHolder<String> createHolder(View view, int viewType) {
        return new Holder(view);
    }

    /**
     * The holder looks up its one ImageView in findView and reuses it on each bindHolder call.
     */
    private class Holder extends BaseHolder<String> {

        private ImageView mIv;

        public Holder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findView() {
            mIv = findViewById(R.id.app_detail_imgs_iv);
        }

        @Override
        public void bindHolder(String bean, int index) {
            // The id is turned into a URL with the "100px" argument, while the full-screen viewer
            // builds its URL without that argument.
            String imageUrl = ImgApi.getImageUrl(bean, "100px");
            Glide.with(itemView)
                    .load(imageUrl)
                    .apply(ImageLoader.getInstance().getOptions())
                    .into(mIv);
        }
    }
}
