package com.melvovel.ih5tobapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;

import com.bumptech.glide.Glide;
import com.melvovel.ih5tobapp.api.AliMessageUtils;
import com.melvovel.ih5tobapp.api.ApiManager;
import com.melvovel.ih5tobapp.config.GlobalVariable;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.util.git.SPUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import okhttp3.Dispatcher;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the server stand-in: a fresh server state, cleared push
 * and update flags and granted runtime permissions for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String OWNER = "13800000001";
    protected static final String MEMBER = "13800000002";
    protected static final String INVITED = "13800000003";
    protected static final String PASSWORD = "123456";

    protected StubServer mServer;
    protected Application mApp;
    /** Computation-scheduler timers (splash wait, countdowns, polling) run on this clock. */
    protected TestScheduler mClock;

    @Before
    public void setUpApp() {
        mServer = StubServer.start();
        mServer.reset();
        mApp = RuntimeEnvironment.getApplication();
        AliMessageUtils.sWasKickOut = false;
        AliMessageUtils.sNewCaseBadge = false;
        AliMessageUtils.sNewInvite = false;
        AliMessageUtils.sNewMessage = false;
        AppUpdateManager.sHasNewVersion = false;
        AppUpdateManager.sUpdateHint = false;
        GlobalVariable.sJsUserInfoBean = null;
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE);
        mClock = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> mClock);
    }

    @After
    public void tearDownApp() {
        // A reply still on its way belongs to this test, not to the next one.
        Dispatcher calls = ApiManager.getInstance().getOkHttpClient().dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0);
        network(true);
        RxJavaPlugins.reset();
        // Glide keeps the context of the application it was first used with.
        Glide.tearDown();
    }

    /** Cuts the app off from the server (a closed port on this machine) or connects it again. */
    protected void network(boolean on) {
        System.setProperty("ih5.server", on ? mServer.url() : "http://127.0.0.1:1/");
        ReflectionHelpers.setStaticField(ApiManager.class, "sInstance", null);
    }

    /** Stores a sign-in as InputPwdActivity does after the server accepted the password. */
    protected void signIn(String phone) {
        String loginId = mServer.loginIdFor(phone, PASSWORD);
        assertNotNull(loginId);
        SPUtils.putString("sign_phone", phone);
        SPUtils.putString("sign_pwd", PASSWORD);
        SPUtils.putString("login_id", loginId);
    }

    /** Runs the main looper (network replies arrive there) until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the computation clock on, then lets the main thread run what it scheduled. */
    protected void advance(long millis) {
        mClock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs what a pull-to-refresh starts. The spinner calls its listener when its animation ends;
     * Robolectric draws no frames, so the test makes that call.
     */
    protected static void refresh(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(mApp, cls));
    }

    /** Waits for the activity to start another screen and returns its intent. */
    protected Intent started(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for {@code from} to open {@code cls} and creates that screen as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = started(from);
        assertTrue(intent.toString(), intent.getComponent() != null
                && cls.getName().equals(intent.getComponent().getClassName()));
        return launch(cls, intent);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }
}
