/*
 * Covers the splash screen's start-up. The splash asks for the phone-state and storage
 * permissions, startAndAnswer replies with one answer for all of them, and startAndAllow then
 * moves the clock past the splash delay. nextScreen reports the screen opened next and skips the
 * permission-request intent the shadow also records. When allowed, a fresh install goes to the
 * guide and a stored sign-in goes to Main; when refused, nothing opens.
 */
package com.melvovel.ih5tobapp.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.ui.main.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestBase {

    /** The splash asks for its permissions and gets the answer. */
    private SplashActivity startAndAnswer(int answer) {
        // Both permissions start out denied, so the splash has to request them when it is created.
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = launch(SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The app's grant state is changed only for a granted answer, so a permission check after
        // the callback agrees with the results passed in.
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        }
        // There is one result per requested permission, all with the same answer.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, answer);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return splash;
    }

    /** The next screen the splash opened, or null; the permission request is passed over. */
    private static Intent nextScreen(SplashActivity splash) {
        Intent next;
        // The shadow records the permission request as a started activity too, so such intents are
        // skipped until a real screen or null turns up.
        do {
            next = shadowOf(splash).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** Allowed: the splash waits out its 1.5 s and opens the next screen. */
    private Intent startAndAllow() {
        SplashActivity splash = startAndAnswer(PackageManager.PERMISSION_GRANTED);
        // 1500 ms is the splash wait; the next screen starts only after it.
        advance(1500);
        return nextScreen(splash);
    }

    @Test
    public void freshInstallOpensGuide() {
        assertEquals(GuideActivity.class.getName(), startAndAllow().getComponent().getClassName());
    }

    @Test
    public void storedPhoneOpensMain() {
        // A stored sign-in makes the splash go to Main instead of the guide.
        signIn(MEMBER);
        assertEquals(MainActivity.class.getName(), startAndAllow().getComponent().getClassName());
    }

    @Test
    public void refusedPermissionsKeepTheSplash() {
        SplashActivity splash = startAndAnswer(PackageManager.PERMISSION_DENIED);
        advance(1500);
        // With refused permissions the splash stays, even after its wait.
        assertNull(nextScreen(splash));
    }
}
