/*
 * Shows the service agreement in a full-screen popup whose text is loaded over the network each
 * time it opens. The popup appears at once with its content box hidden. The request runs on the io
 * scheduler, and on the main thread a successful response fills the text view with the HTML
 * content and reveals the box. The close button or a touch outside the content box dismisses the
 * popup.
 */
package com.melvovel.ih5tobapp.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.bean.api.ApiResponse;
import com.melvovel.ih5tobapp.bean.api.SystemInfoBean;
import com.melvovel.ih5tobapp.util.rx.NetConsumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * 服务协议弹窗
 */
public class ServiceAgreementPop {

    public void showPop(Activity activity) {
        // The layout must contain the close button, content container and text view looked up
        // below. The activity must have a view with id activity_container to anchor the popup.
        View popView = LayoutInflater.from(activity).inflate(R.layout.pop_term, null);
        final PopupWindow pw = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        // Alpha 102 of 255 gives a black backdrop at about 40% opacity.
        pw.setBackgroundDrawable(new ColorDrawable(Color.argb(102, 0, 0, 0)));
        pw.showAtLocation((View) activity.findViewById(R.id.activity_container), Gravity.CENTER, 0, 0);
        //点击‘X'关闭
        popView.findViewById(R.id.terms_content_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pw != null) {
                    pw.dismiss();
                }
            }
        });
        //点击任何屏幕区域关闭
        popView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the touch carry on, but the popup is already dismissed on
                // the first event it sees, such as ACTION_DOWN.
                pw.dismiss();
                return false;
            }
        });

        final View contentContainer = popView.findViewById(R.id.pop_content_container);
        // The box stays hidden until the content arrives. If the request fails, it stays hidden
        // and NetConsumer toasts the server message.
        contentContainer.setVisibility(View.GONE);

        //将弹出框的点击事件拦截，避免往下传递
        contentContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every event here keeps it from reaching the root's listener, so
                // touches on the agreement text do not close the popup.
                return true;
            }
        });

        final TextView textView = popView.findViewById(R.id.terms_content_tv);

        ApiManager.getInstance().getApi().getSystemInfo("service_agreement")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetConsumer<SystemInfoBean>() {
                    @Override
                    protected void onSucceed(ApiResponse<SystemInfoBean> tApiResponse, SystemInfoBean bean) {
                        String content = bean.getContent();
                        // Html.fromHtml turns the returned markup into styled text.
                        textView.setText(Html.fromHtml(content));
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                });

    }
}
