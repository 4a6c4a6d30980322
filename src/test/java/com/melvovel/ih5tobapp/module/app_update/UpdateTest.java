package com.melvovel.ih5tobapp.module.app_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.ui.main.MainActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: the automatic update check from the personal tab, and the APK download. */
public class UpdateTest extends AppTestBase {

    /** FileProvider keeps its roots in a static cache; each test has a new storage folder. */
    @Before
    public void forgetFileProviderRoots() {
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    private MainActivity openMain() {
        signIn(MEMBER);
        return launch(MainActivity.class);
    }

    /** Waits for the shown update dialog whose title or content is the text. */
    private MaterialDialog dialog(String text) {
        MaterialDialog[] found = new MaterialDialog[1];
        waitFor(() -> (found[0] = find(text)) != null);
        return found[0];
    }

    private static MaterialDialog find(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                MaterialDialog md = (MaterialDialog) dialog;
                if (text.contentEquals(md.getTitleView().getText())
                        || text.contentEquals(md.getContentView().getText())) {
                    return md;
                }
            }
        }
        return null;
    }

    /** Waits for the downloaded APK to be handed to the package installer. */
    private Intent installIntent(Activity activity) {
        Intent next;
        do {
            next = started(activity);
        } while (!Intent.ACTION_VIEW.equals(next.getAction()));
        assertEquals("application/vnd.android.package-archive", next.getType());
        assertEquals("com.melvovel.ih5tobapp.versionProvider", next.getData().getAuthority());
        return next;
    }

    @Test
    public void offeredUpdateDownloadsWithNotificationAndInstalls() throws Exception {
        mServer.setUpdate(2, 0);
        MainActivity main = openMain();
        MaterialDialog offer = dialog(main.getString(R.string.update_new_version));
        assertTrue(AppUpdateManager.sHasNewVersion);
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        installIntent(main);

        File apk = new File(Environment.getExternalStorageDirectory(), "iH5/exampleapp_1.1.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        assertEquals(64 * 1024, bytes.length);
        assertTrue(new String(bytes, 0, 10, StandardCharsets.UTF_8).startsWith("PK iH5 1.1"));
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getNotification(0);
        assertEquals(main.getString(R.string.download_finish), done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(100, done.extras.getInt(Notification.EXTRA_PROGRESS));
        Intent tapToInstall = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tapToInstall.getAction());
    }

    @Test
    public void mustUpdateDialogCannotBeDismissedAndRefusingQuits() {
        mServer.setUpdate(2, 1);
        MainActivity main = openMain();
        MaterialDialog force = dialog(main.getString(R.string.update_must_update));
        force.onBackPressed();
        assertTrue(force.isShowing());
        force.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void skippedVersionIsNotOfferedAgain() {
        mServer.setUpdate(2, 0);
        MainActivity main = openMain();
        MaterialDialog offer = dialog(main.getString(R.string.update_new_version));
        offer.findViewById(com.afollestad.materialdialogs.R.id.md_promptCheckbox).performClick();
        assertEquals(2, SPUtils.getInt("server_version"));
        assertFalse(AppUpdateManager.sUpdateHint);
        offer.getActionButton(DialogAction.NEGATIVE).performClick();

        AppUpdateManager.sHasNewVersion = false;
        launch(MainActivity.class);
        waitFor(() -> AppUpdateManager.sHasNewVersion);
        assertNull(find(main.getString(R.string.update_new_version)));
        assertFalse(AppUpdateManager.sUpdateHint);
    }

    @Test
    public void onMobileDataAsksToTurnOnWifiThenDownloads() {
        mServer.setUpdate(2, 0);
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        MainActivity main = openMain();
        dialog(main.getString(R.string.update_new_version)).getActionButton(DialogAction.POSITIVE).performClick();
        dialog("当前处于移动网络，是否要打开Wifi？").getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(wifi.isWifiEnabled());
        advance(5000);
        installIntent(main);
    }
}
