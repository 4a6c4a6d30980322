/*
 * Each item is bound from an AppDetailBean: the icon is loaded by id through Glide with the shared
 * options, and the unread count drives a badge that QBadge keeps on the icon view. The bean's
 * delete flag shows the delete button and, together with the animation flag, starts the shake. The
 * click changes no data itself; it only posts the index.
 */
package com.melvovel.ih5tobapp.ui.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ImageLoader;
import com.melvovel.ih5tobapp.api.ImgApi;
import com.melvovel.ih5tobapp.base.BaseRecyclerViewAdapter;
import com.melvovel.ih5tobapp.bean.api.AppDetailBean;
import com.melvovel.ih5tobapp.event.RxBus;
import com.melvovel.ih5tobapp.event.bean.DeleteEvent;
import com.melvovel.ih5tobapp.view.QBadge;

import q.rorbin.badgeview.Badge;

/**
 * Grid of web apps: icon, name and unread badge. In delete mode each item shows a delete button,
 * which posts a DeleteEvent with the item's index on RxBus, and shakes while animation is set.
 */
public class AppAdapter extends BaseRecyclerViewAdapter<AppDetailBean> {

    @Override
    protected int getLayoutId(int viewType) {
        return R.layout.item_app;
    }

    @Override
    protected BaseHolder<AppDetailBean> createHolder(View view, int viewType) {
        return new Holder(view);
    }

    private static class Holder extends BaseHolder<AppDetailBean> {

        private ImageView mIconIv;
        private TextView mNameTv;
        private View mDeleteBtn;

        Holder(View itemView) {
            super(itemView);
        }

        @Override
        protected void findView() {
            mIconIv = findViewById(R.id.item_app_icon_iv);
            mNameTv = findViewById(R.id.item_app_name_tv);
            mDeleteBtn = findViewById(R.id.item_app_delete_btn);
            mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time; NO_POSITION, returned while the item is
                    // being removed or not yet laid out, posts nothing.
                    int index = getAdapterPosition();
                    if (index != RecyclerView.NO_POSITION) {
                        RxBus.getInstance().post(new DeleteEvent(index));
                    }
                }
            });
        }

        @Override
        public void bindHolder(AppDetailBean bean, int index) {
            mNameTv.setText(bean.getName());
            Glide.with(itemView)
                    .load(ImgApi.getImageUrl(bean.getIcon_img_id()))
                    .apply(ImageLoader.getInstance().getOptions())
                    .into(mIconIv);

            int msgNum = bean.getPush_msg_num();
            if (msgNum > 0) {
                // A badge already on the icon is updated in place, otherwise one is added; a count
                // of 0 or less hides it.
                Badge badge = QBadge.getInstance().getBadge(mIconIv);
                if (badge != null) {
                    badge.setBadgeNumber(msgNum);
                } else {
                    QBadge.getInstance().addWebAppBadge(itemView.getContext(), mIconIv, msgNum);
                }
            } else {
                QBadge.getInstance().hideBadge(mIconIv);
            }

            // Delete mode and animation are read from the bean on every bind, so changing the
            // flags and rebinding switches them.
            mDeleteBtn.setVisibility(bean.isDelete() ? View.VISIBLE : View.GONE);
            if (bean.isDelete() && bean.isAnimation()) {
                shake();
            } else {
                // Holders are recycled, so the animation must be cleared or a reused view would
                // keep shaking.
                itemView.clearAnimation();
            }
        }

        private void shake() {
            // Rotates between -2 and 2 degrees around the view's centre; each 100 ms swing
            // reverses and repeats until clearAnimation.
            RotateAnimation shake = new RotateAnimation(-2f, 2f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            shake.setDuration(100);
            shake.setRepeatMode(Animation.REVERSE);
            shake.setRepeatCount(Animation.INFINITE);
            itemView.startAnimation(shake);
        }
    }
}
