// Stands in for a device's home screen (there is no device here): under Robolectric it starts the
// app's launcher activity against the server stand-in, answers the permission request as a user
// tapping Allow, follows the screens the app opens and prints the one that comes up.
// Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
//      [-Dlauncher.signedIn=true [-Dlauncher.phone=13800000002]]
package launcher;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovel.ih5tobapp.ui.splash.SplashActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private static final long SPLASH_MS = 1500;
    private static final long TIMEOUT_MS = 20000;
    private static final long SETTLE_MS = 4000;
    private static final String PASSWORD = "123456";

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start();
        Application application = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("launcher.signedIn")) {
            String phone = System.getProperty("launcher.phone", "13800000002");
            String loginId = server.loginIdFor(phone, PASSWORD);
            assertNotNull("the stand-in does not know " + phone, loginId);
            SPUtils.putString("sign_phone", phone);
            SPUtils.putString("login_id", loginId);
        }

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long shown = System.currentTimeMillis();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        ShadowActivity.PermissionsRequest answered = null;
        Intent next = null;
        while (next == null) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) {
                // Tapping Allow once the splash has been shown for its minimum time.
                Thread.sleep(Math.max(0, SPLASH_MS + 100 - (System.currentTimeMillis() - shown)));
                mainLooper.idleFor(Duration.ofMillis(SPLASH_MS + 100));
                shadowOf(application).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                answered = request;
            }
            mainLooper.idleFor(Duration.ofMillis(50));
            next = nextScreen(activity);
            if (next == null && System.currentTimeMillis() - shown > TIMEOUT_MS) {
                print(activity);
                throw new AssertionError("the splash did not hand over within " + TIMEOUT_MS + " ms");
            }
            Thread.sleep(50);
        }

        // Each screen may open another one (e.g. the help page); follow a few hops.
        for (int hop = 0; hop < 3 && next != null; hop++) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
            settle(mainLooper);
            next = nextScreen(activity);
        }
        print(activity);
    }

    /**
     * Empties the started-activity queue (Robolectric hands out the most recent first) and returns
     * the last screen of this app that was opened, or null. The permission dialog's intent is
     * answered above; intents for other apps are only reported.
     */
    private static Intent nextScreen(Activity activity) {
        Intent screen = null;
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                if (screen == null) {
                    screen = intent;
                }
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
                System.out.println("Other app asked for: " + intent);
            }
        }
        return screen;
    }

    /** Lets network replies and the screen's own timers arrive on the main thread. */
    private static void settle(ShadowLooper mainLooper) throws InterruptedException {
        long end = System.currentTimeMillis() + SETTLE_MS;
        while (System.currentTimeMillis() < end) {
            mainLooper.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        mainLooper.idle();
    }

    private static void print(Activity activity) {
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView(), "  ");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("Toast: " + toast);
        }
    }

    private static void printTexts(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(indent + text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
