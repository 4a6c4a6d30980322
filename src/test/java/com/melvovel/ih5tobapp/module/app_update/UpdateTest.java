package com.melvovel.ih5tobapp.module.app_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.ui.myinfo.AboutUsActivity;
import com.melvovel.ih5tobapp.ui.splash.SplashActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The automatic update check the personal tab starts, and the APK download. */
public class UpdateTest extends AppTestBase {

    private MainActivity mMain;

    /** FileProvider keeps its roots in a static cache, but each test has a new storage folder. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private void openMain(int versionCode, int mustUpdateCode) {
        mServer.setUpdate(versionCode, mustUpdateCode);
        signIn(MEMBER);
        mMain = launch(MainActivity.class);
    }

    /** Waits for the shown dialog whose title or content is the text. */
    private MaterialDialog dialog(int text) {
        MaterialDialog[] found = new MaterialDialog[1];
        waitFor(() -> (found[0] = find(mMain.getString(text))) != null);
        return found[0];
    }

    private static MaterialDialog find(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing()
                    && (text.contentEquals(((MaterialDialog) dialog).getTitleView().getText())
                    || text.contentEquals(((MaterialDialog) dialog).getContentView().getText()))) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    private static final String ASK_WIFI = "当前处于移动网络，是否要打开Wifi？";

    /** On mobile data the offered update is taken and the user agrees to turn Wi-Fi on. */
    private WifiManager updateAndAgreeToWifi() {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        openMain(2, 0);
        dialog(R.string.update_new_version).getActionButton(DialogAction.POSITIVE).performClick();
        find(ASK_WIFI).getActionButton(DialogAction.POSITIVE).performClick();
        return wifi;
    }

    @Test
    public void offeredUpdateTurnsOnWifiDownloadsWithNotificationAndInstalls() throws Exception {
        WifiManager wifi = updateAndAgreeToWifi();
        assertTrue(wifi.isWifiEnabled());
        advance(5000);

        Intent install;
        do {
            install = started(mMain);
        } while (!Intent.ACTION_VIEW.equals(install.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.melvovel.ih5tobapp.versionProvider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "iH5/exampleapp_1.1.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("PK iH5 1.1 "));
        Notification done = shadowOf((NotificationManager) mApp.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(mMain.getString(R.string.download_finish),
                done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
    }

    /** Wi-Fi still off when the wait (on a worker thread) is over: the app asks again. */
    @Test
    public void wifiStillOffAfterTheWaitIsAskedForAgain() throws Exception {
        updateAndAgreeToWifi().setWifiEnabled(false);
        Thread worker = new Thread(() -> mClock.advanceTimeBy(5000, TimeUnit.MILLISECONDS));
        worker.start();
        worker.join();
        waitFor(() -> find(ASK_WIFI) != null);
    }

    /** The forced download fails: its progress closes and the must-update dialog is back. */
    @Test
    public void failedForcedDownloadAsksAgain() {
        openMain(3, 2);
        MaterialDialog force = dialog(R.string.update_must_update);
        mServer.setUpdate(4, 2); // the APK the app was told of is gone
        force.getActionButton(DialogAction.POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(() -> !progress.isShowing());
        dialog(R.string.update_must_update);
        assertFalse(mMain.isFinishing());
    }

    @Test
    public void mustUpdateDialogCannotBeDismissedAndRefusingQuits() {
        openMain(2, 1);
        MaterialDialog force = dialog(R.string.update_must_update);
        force.onBackPressed();
        assertTrue(force.isShowing());
        force.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(mMain.isFinishing());
    }

    /**
     * A must-update version the server named once is enforced at the next start, whatever the server says then;
     * updating from there downloads and installs the version the server names when asked.
     */
    @Test
    public void mustUpdateIsRememberedForTheNextStart() throws Exception {
        openMain(3, 2);
        dialog(R.string.update_must_update).dismiss();
        mServer.setUpdate(4, 0);
        // A restart: the process is new, only the preferences are kept.
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "sInstance", null);
        SplashActivity splash = launch(SplashActivity.class);
        advance(1500);
        mMain = follow(splash, MainActivity.class);
        dialog(R.string.update_must_update).getActionButton(DialogAction.POSITIVE).performClick();

        Intent install;
        do {
            install = started(mMain);
        } while (!Intent.ACTION_VIEW.equals(install.getAction()));
        File apk = new File(Environment.getExternalStorageDirectory(), "iH5/exampleapp_1.3.apk");
        assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").startsWith("PK iH5 1.3 "));
        waitFor(mMain::isFinishing);
    }

    /** A skipped version is not offered at start again, only when the user checks by hand. */
    @Test
    public void skippedVersionIsOfferedOnlyWhenAskedFor() {
        openMain(2, 0);
        MaterialDialog offer = dialog(R.string.update_new_version);
        offer.findViewById(com.afollestad.materialdialogs.R.id.md_promptCheckbox).performClick();
        assertEquals(2, SPUtils.getInt("server_version"));
        offer.getActionButton(DialogAction.NEGATIVE).performClick();

        AppUpdateManager.sHasNewVersion = false;
        launch(MainActivity.class);
        waitFor(() -> AppUpdateManager.sHasNewVersion);
        assertNull(find(mMain.getString(R.string.update_new_version)));
        assertFalse(AppUpdateManager.sUpdateHint);

        click(launch(AboutUsActivity.class), R.id.check_update);
        offer = dialog(R.string.update_new_version);
        assertTrue(((CheckBox) offer.findViewById(com.afollestad.materialdialogs.R.id.md_promptCheckbox)).isChecked());
    }
}
