/*
 * Checks that the live preparation screen asks for the camera and microphone when both are denied,
 * and that once they are granted it opens the back camera and previews into its surface view. The
 * test fakes the parts the system would do: it registers one camera, grants the permissions in the
 * shadow application before delivering the result by hand, and fires the surface callbacks itself.
 * It then reads the activity's camera to check the preview and its orientation.
 */
package com.melvovel.ih5tobapp.module.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** Live preparation. */
public class LivePrepareTest extends AppTestBase {

    @Test
    public void asksCameraAndMicrophoneThenShowsPreview() {
        // Camera id 0 is the only camera registered, so it is the one the activity must open; its
        // orientation of 90 is the value checked against the display orientation at the end.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(mApp).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LivePrepareActivity live = launch(LivePrepareActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(live).getLastRequestedPermission();
        // List equality is order-sensitive, so the activity must request the camera before the
        // microphone.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        // Granted in the shadow first so that any permission check made while the result is
        // handled already sees both as granted.
        shadowOf(mApp).grantPermissions(request.requestedPermissions);
        live.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Robolectric never creates the surface; the test does what the system would.
        SurfaceView preview = live.findViewById(R.id.live_preview_sv);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Read by field name through reflection, so renaming the activity's field breaks this
        // test.
        Camera camera = ReflectionHelpers.getField(live, "mCamera");
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
    }
}
