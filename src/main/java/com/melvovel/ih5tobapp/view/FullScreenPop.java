/*
 * Builder-style wrapper around a PopupWindow that fills the screen over a dimmed backdrop. showPop
 * must run first: it inflates the layout, shows the window and stores the view and window. The
 * listener setters, dismiss and popAnimBottomIn then use those fields, each returning this for
 * chaining. Each showPop call replaces both fields, so later calls act on the newest popup.
 */
package com.melvovel.ih5tobapp.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.PopupWindow;

import com.melvovel.ih5tobapp.util.git.ScreenUtils;

public class FullScreenPop {

    private View mPopView;
    private PopupWindow mPw;

    public FullScreenPop() {
    }

    public FullScreenPop showPop(@LayoutRes int layout, @NonNull Activity activity) {

        mPopView = LayoutInflater.from(activity).inflate(layout, null);

        mPw = new PopupWindow(mPopView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mPw.setFocusable(true);
        mPw.setOutsideTouchable(true);
        // Alpha 102 of 255 gives a black backdrop at about 40% opacity.
        mPw.setBackgroundDrawable(new ColorDrawable(Color.argb(102,0,0,0)));
        mPw.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

        // A click on the root view that no child handles closes the popup.
        mPopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return this;
    }

    public FullScreenPop setOnClickListener(@IdRes int id, View.OnClickListener listener) {
        // Before showPop this does nothing. The id must exist in the inflated layout, because
        // findViewById returns null otherwise.
        if (mPopView != null) {
            View targetView = mPopView.findViewById(id);
            targetView.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Applies the same listener to each id in turn; an empty id list changes nothing.
     */
    public FullScreenPop setOnClickListener(View.OnClickListener listener, @IdRes int... ids) {
        if (mPopView != null) {
            for (int id :
                    ids) {
                setOnClickListener(id, listener);
            }
        }
        return this;
    }

    public void dismiss() {
        if (mPw != null && mPw.isShowing()) {
            mPw.dismiss();
        }
    }

    public FullScreenPop popAnimBottomIn() {
        // Call only after showPop, which sets mPopView. The view starts one screen height below
        // and fully transparent, then slides up and fades in over 750 ms, slowing sharply near the
        // end with decelerate factor 3.
        mPopView.setTranslationY(ScreenUtils.getScreenHeight());
        mPopView.setAlpha(0f);
        mPopView.animate().translationY(0f).alpha(1f)
                .setInterpolator(new DecelerateInterpolator(3.f))
                .setDuration(750).start();
        return this;
    }
}
