/*
 * Robolectric tests for the screens behind the help and about rows of MyInfo. They cover a web
 * page loaded from the test server and the about screen, with its version text, notes list, intro
 * page, update check, new-version badge and rate button. They also cover the server-backed list
 * screen when it is reused for help entries. Most tests enter through openFromMyInfo, which signs
 * in and clicks a row; assertShowsPage and assertFirstRow then check the screen reached. Server
 * data and dialogs arrive asynchronously, so checks on them poll through waitFor.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.view.TopBar;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import q.rorbin.badgeview.QBadgeView;

/** Help center and company intro, about us, version records and the help list. */
public class AboutTest extends AppTestBase {

    /**
     * Signs in before launching MyInfo, clicks the given row and returns what follow yields, typed
     * as cls.
     */
    private <T extends Activity> T openFromMyInfo(int row, Class<T> cls) {
        signIn(MEMBER);
        MyInfoActivity info = launch(MyInfoActivity.class);
        click(info, row);
        return follow(info, cls);
    }

    /** Checks the page loaded and plays the web engine: the page's title goes to the chrome client. */
    private void assertShowsPage(MyInfoWebActivity web, String page, String title) throws Exception {
        // Relies on the WebView being the container's first child; any view added before it would
        // break this cast.
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.web_view_container)).getChildAt(0);
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals(mServer.url() + "home/sys/" + page, url);
        String html;
        // The page is fetched again from the test server because the shadow WebView only records
        // the URL and renders nothing. The \A delimiter makes Scanner return the whole stream as
        // one token.
        try (InputStream in = new URL(url).openStream()) {
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // 7 is the length of "<title>", so this keeps only the text between the tags.
        String pageTitle = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        // Hands the title to the chrome client the screen registered, as the web engine would; the
        // top bar then shows it.
        shadowOf(view).getWebChromeClient().onReceivedTitle(view, pageTitle);
        assertEquals(title, ((TopBar) web.findViewById(R.id.top_bar)).mTopicTv.getText().toString());
    }

    @Test
    public void helpCenterShowsTheServerPageTitledByIt() throws Exception {
        assertShowsPage(openFromMyInfo(R.id.help_center_ii, MyInfoWebActivity.class), "use-help", "使用帮助");
    }

    @Test
    public void aboutUsShowsVersionOpensNotesAndIntroAndChecksForUpdate() throws Exception {
        AboutUsActivity about = openFromMyInfo(R.id.about_us_ii, AboutUsActivity.class);
        TextView version = about.findViewById(R.id.app_version_tv);
        assertEquals("小产品 1.0.0", version.getText().toString());
        click(about, R.id.version_notes);
        assertFirstRow(follow(about, VersionInfoActivity.class), "版本记录", "1.0",
                "新增扫码打开应用；新增定位服务；修复已知问题。");
        click(about, R.id.company_introduction);
        assertShowsPage(follow(about, MyInfoWebActivity.class), "company-info", "公司简介");

        click(about, R.id.check_update);
        // The update check answers asynchronously, so the test polls for a MaterialDialog. It
        // keeps the dialog in a one-slot array because a lambda cannot assign a local.
        Dialog[] shown = new Dialog[1];
        waitFor(() -> (shown[0] = ShadowDialog.getLatestDialog()) instanceof MaterialDialog);
        assertEquals(about.getString(R.string.update_already_newest),
                ((MaterialDialog) shown[0]).getContentView().getText().toString());
    }

    @Test
    public void newVersionBadgeAndRateWithoutMarket() {
        // Static flag set before launch so the about screen sees it when built. The badge is
        // expected as the second child of the check-update row's parent.
        AppUpdateManager.sHasNewVersion = true;
        AboutUsActivity about = openFromMyInfo(R.id.about_us_ii, AboutUsActivity.class);
        ViewGroup update = (ViewGroup) about.findViewById(R.id.check_update).getParent();
        assertEquals("有新版本", ((QBadgeView) update.getChildAt(1)).getBadgeText());

        // With checkActivities on, Robolectric refuses intents that resolve to no activity, so no
        // market is found and the screen falls back to its toast.
        shadowOf(mApp).checkActivities(true);
        click(about, R.id.go_to_comment);
        assertEquals("您的手机没有安装Android应用市场", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpListComesFromServer() {
        // The title extra is what makes the same list screen show help entries rather than version
        // records.
        Intent help = new Intent(mApp, VersionInfoActivity.class).putExtra("title", "帮助中心");
        assertFirstRow(launch(VersionInfoActivity.class, help), "帮助中心", "如何添加应用？",
                "在“我的应用”页点击“添加应用”，进入应用商店后点击添加即可。");
    }

    /** Version records or help entries: the screen's title and its first row from the server. */
    private void assertFirstRow(VersionInfoActivity list, String screen, String title, String desc) {
        assertEquals(screen, ((TopBar) list.findViewById(R.id.top_bar)).mTopicTv.getText().toString());
        RecyclerView rv = list.findViewById(R.id.rv);
        // Waits for three items and a bound first row; the adapter count can be reached before any
        // view holder is laid out.
        waitFor(() -> rv.getAdapter().getItemCount() == 3 && rv.findViewHolderForAdapterPosition(0) != null);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(title, ((TextView) row.findViewById(R.id.version_title_tv)).getText().toString());
        assertEquals(desc, ((TextView) row.findViewById(R.id.version_desc_tv)).getText().toString());
    }
}
