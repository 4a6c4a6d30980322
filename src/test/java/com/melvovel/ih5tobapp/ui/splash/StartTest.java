package com.melvovel.ih5tobapp.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.ui.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestBase {

    /** The splash asks for its permissions, waits out 1.5 s and opens the next screen. */
    private Intent startAndAllow() {
        shadowOf(mApp).denyPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity splash = launch(SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        advance(1500);
        Intent next;
        do {
            next = started(splash);
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    @Test
    public void freshInstallOpensGuide() {
        assertEquals(GuideActivity.class.getName(), startAndAllow().getComponent().getClassName());
    }

    @Test
    public void storedPhoneOpensMain() {
        signIn(MEMBER);
        assertEquals(MainActivity.class.getName(), startAndAllow().getComponent().getClassName());
    }
}
