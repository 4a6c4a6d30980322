package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.view.TopBar;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import q.rorbin.badgeview.QBadgeView;

/** Jobs 18 (help center, company intro), 19 (about us) and 20 (version records / help list). */
public class AboutTest extends AppTestBase {

    private MyInfoActivity mInfo;

    private AboutUsActivity openAbout() {
        signIn(MEMBER);
        mInfo = launch(MyInfoActivity.class);
        click(mInfo, R.id.about_us_ii);
        return follow(mInfo, AboutUsActivity.class);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the page the screen loads and plays the web engine: reads the page's title from the
     * server and hands it to the screen's chrome client.
     */
    private void assertShowsPage(MyInfoWebActivity web, String page, String title) throws Exception {
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.web_view_container)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals(mServer.url() + "home/sys/" + page, url);
        String html;
        try (InputStream in = new URL(url).openStream()) {
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        String pageTitle = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, pageTitle);
        assertEquals(title, ((TopBar) web.findViewById(R.id.top_bar)).mTopicTv.getText().toString());
    }

    private MaterialDialog shownMaterialDialog() {
        Dialog[] found = new Dialog[1];
        waitFor(() -> (found[0] = ShadowDialog.getLatestDialog()) instanceof MaterialDialog
                && found[0].isShowing());
        return (MaterialDialog) found[0];
    }

    @Test
    public void helpCenterShowsTheServerPageTitledByIt() throws Exception {
        signIn(MEMBER);
        MyInfoActivity info = launch(MyInfoActivity.class);
        click(info, R.id.help_center_ii);
        assertShowsPage(follow(info, MyInfoWebActivity.class), "use-help", "使用帮助");
    }

    @Test
    public void aboutUsShowsVersionOpensNotesAndChecksForUpdate() throws Exception {
        AboutUsActivity about = openAbout();
        assertEquals("小产品 1.0.0", text(about, R.id.app_version_tv));

        click(about, R.id.version_notes);
        Intent notes = started(about);
        assertEquals(VersionInfoActivity.class.getName(), notes.getComponent().getClassName());
        assertEquals("版本记录", notes.getStringExtra("title"));

        click(about, R.id.company_introduction);
        assertShowsPage(follow(about, MyInfoWebActivity.class), "company-info", "公司简介");

        click(about, R.id.check_update);
        assertEquals(about.getString(R.string.update_already_newest),
                shownMaterialDialog().getContentView().getText().toString());
    }

    @Test
    public void newVersionBadgeRateWithoutMarketAndTermsFromServer() {
        AppUpdateManager.sHasNewVersion = true;
        AboutUsActivity about = openAbout();
        ViewGroup update = (ViewGroup) about.findViewById(R.id.check_update).getParent();
        assertEquals("有新版本", ((QBadgeView) update.getChildAt(1)).getBadgeText());
        shadowOf(mApp).checkActivities(true);
        click(about, R.id.go_to_comment);
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast());

        click(about, R.id.terms_tv);
        PopupWindow terms = shadowOf(mApp).getLatestPopupWindow();
        TextView content = terms.getContentView().findViewById(R.id.terms_content_tv);
        waitFor(() -> content.isShown());
        assertTrue(content.getText().toString().startsWith("iH5 服务协议"));
        assertTrue(terms.getContentView().findViewById(R.id.terms_content_close_btn).performClick());
        assertFalse(terms.isShowing());
    }

    @Test
    public void versionRecordsAndHelpListComeFromServer() {
        VersionInfoActivity versions = launch(VersionInfoActivity.class,
                new Intent(mApp, VersionInfoActivity.class).putExtra("title", "版本记录"));
        RecyclerView rv = versions.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("版本记录", ((TopBar) versions.findViewById(R.id.top_bar)).mTopicTv.getText().toString());
        assertRow(rv, "1.0", "新增扫码打开应用；新增定位服务；修复已知问题。");

        VersionInfoActivity help = launch(VersionInfoActivity.class,
                new Intent(mApp, VersionInfoActivity.class).putExtra("title", "帮助中心"));
        RecyclerView helpRv = help.findViewById(R.id.rv);
        waitFor(() -> helpRv.getAdapter().getItemCount() == 3);
        assertRow(helpRv, "如何添加应用？", "在“我的应用”页点击“添加应用”，进入应用商店后点击添加即可。");
    }

    private void assertRow(RecyclerView rv, String title, String desc) {
        waitFor(() -> rv.findViewHolderForAdapterPosition(0) != null);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(title, ((TextView) row.findViewById(R.id.version_title_tv)).getText().toString());
        assertEquals(desc, ((TextView) row.findViewById(R.id.version_desc_tv)).getText().toString());
    }
}
