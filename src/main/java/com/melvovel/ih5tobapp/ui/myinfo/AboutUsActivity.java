/*
 * Shows the about screen. onLayoutFinished fills the version label from the package manager, adds
 * an update badge when AppUpdateManager reports a newer version, and sends clicks on five rows to
 * one onClick switch. Each row either starts another screen (a web page or the version history),
 * opens an app store, shows the service agreement pop, or passes a weak reference to this activity
 * to AppUpdateManager for a manual update check.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.base.BaseActivity;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.util.git.ToastUtils;
import com.melvovel.ih5tobapp.view.QBadge;
import com.melvovel.ih5tobapp.view.ServiceAgreementPop;

import java.lang.ref.WeakReference;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mAppVersionTv;
    /**
     * Set in setName from PackageInfo. It keeps its previous value, null at first, if the package
     * lookup throws.
     */
    private String mVersionName;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void findView() {
        mAppVersionTv = findViewById(R.id.app_version_tv);
    }

    @Override
    protected void onLayoutFinished(Bundle savedInstanceState) {
        initUI();
        initListener();
    }

    private void initUI() {
        setName();
        showBadge();
    }

    private void setName() {
        try {
            // Flags 0 asks for no extra package data; only versionName is read.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            mVersionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mAppVersionTv.setText("小产品 " + mVersionName);
    }

    private void showBadge() {
        // sHasNewVersion is a static flag. This screen only adds the badge and never hides it.
        if (AppUpdateManager.sHasNewVersion) {
            QBadge.getInstance().addDefaultBadge(this, findViewById(R.id.check_update), "有新版本");
        }
    }

    private void initListener() {
        findViewById(R.id.go_to_comment).setOnClickListener(this);
        findViewById(R.id.version_notes).setOnClickListener(this);
        findViewById(R.id.company_introduction).setOnClickListener(this);
        findViewById(R.id.terms_tv).setOnClickListener(this);
        findViewById(R.id.check_update).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_to_comment:
                openMarket();
                break;
            case R.id.terms_tv:
                showTerms();
                break;
            case R.id.company_introduction: {
                Intent companyIntroIntent = new Intent(this, MyInfoWebActivity.class);
                // MyInfoWebActivity matches "company_intro" against its url_type switch to pick
                // the company-info page.
                companyIntroIntent.putExtra("url_type", "company_intro");
                startActivity(companyIntroIntent);
                break;
            }
            case R.id.version_notes: {
                Intent versionInfoIntent = new Intent(this, VersionInfoActivity.class);
                versionInfoIntent.putExtra("title", "版本记录");
                startActivity(versionInfoIntent);
                break;
            }
            case R.id.check_update:
                // 手动检查版本，弱引用，跟随activity
                AppUpdateManager.getInstance().checkUpdateByUser(new WeakReference<>(this));
                break;
        }
    }

    private void openMarket() {
        try {
            // The market: scheme is resolved by whatever store app handles it, keyed by this app's
            // own package name.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK opens the store in its own task instead of stacking it on this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            ToastUtils.showShortToast("您的手机没有安装Android应用市场");
            e.printStackTrace();
        }
    }


    private void showTerms() {
        // A new pop instance is made on every tap.
        new ServiceAgreementPop().showPop(this);
    }

}
