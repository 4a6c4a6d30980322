/*
 * Robolectric tests of the MyInfo screen and of the nickname and avatar screens it opens, run
 * against the test server in mServer. They check the profile shown after sign-in, sign-out, the
 * cache row and its clearing, and badges driven by static flags. They also check nickname edits
 * saved on the server, and avatar pictures picked, shot, cropped, uploaded and saved. Pictures are
 * told apart by the centre colour of the bitmap in an ImageView, compared with seed colours of
 * server images. Child screens are launched by hand from the intent MyInfo started, and their
 * result code is fed back with receiveResult.
 */
package com.melvovel.ih5tobapp.ui.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.melvovel.ih5tobapp.AppTestBase;
import com.melvovel.ih5tobapp.R;
import com.melvovel.ih5tobapp.api.AliMessageUtils;
import com.melvovel.ih5tobapp.module.app_update.AppUpdateManager;
import com.melvovel.ih5tobapp.ui.signin.InputPhoneActivity;
import com.melvovel.ih5tobapp.util.git.SPUtils;
import com.melvovel.ih5tobapp.view.InfoItem;
import com.melvovel.ih5tobapp.view.QBadge;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import q.rorbin.badgeview.QBadgeView;

/** My info, nickname and avatar. */
public class MyInfoTest extends AppTestBase {

    /**
     * Centre colours as 0xRRGGBB without alpha, to match what color() returns after masking.
     */
    private static final int PHOTO_17 = 0x455A64; // seed colours of the member's picture and of 5
    private static final int PHOTO_5 = 0xE53935;

    private MyInfoActivity openMyInfo() {
        signIn(MEMBER);
        MyInfoActivity info = launch(MyInfoActivity.class);
        // A non-empty account row is taken as the sign that the profile arrived from the server.
        waitFor(() -> right(info, R.id.account_ii).length() > 0);
        return info;
    }

    private static String right(Activity activity, int id) {
        // Throws ClassCastException if the id is not an InfoItem.
        return ((InfoItem) activity.findViewById(id)).getRightText().toString();
    }

    /** Centre colour of the bitmap Glide put in the view, or -1 while none is shown. */
    private static int color(ImageView view) {
        // -1 can never equal a seed colour, since real results are masked to 24 bits. Polling on a
        // colour therefore keeps waiting while a placeholder or no drawable shows.
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return -1;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Drops alpha: a pixel 0xFF455A64 becomes 0x455A64, which equals PHOTO_17.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
    }

    private View popup(int id) {
        // Only the latest popup window is searched, so an id from an earlier popup is not found.
        return shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(id);
    }

    private static boolean hasBadge(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // Expects the badge to be the last child of the target's parent; a badge placed elsewhere
        // would read as absent.
        return parent.getChildAt(parent.getChildCount() - 1) instanceof QBadgeView;
    }

    @Test
    public void showsProfileFromServerAndSignsOut() {
        MyInfoActivity info = openMyInfo();
        assertEquals("李明", right(info, R.id.nick_name_ii));
        assertEquals(MEMBER, right(info, R.id.account_ii));
        ImageView avatar = info.findViewById(R.id.my_icon_iv);
        waitFor(() -> color(avatar) == PHOTO_17);

        // Plants a cookie so the next assertion proves sign-out cleared it, not that none existed.
        CookieManager.getInstance().setCookie(mServer.url(), "sid=1");
        click(info, R.id.quit_tv);
        // performClick returns true only when a click listener ran, so this also checks that the
        // confirm view is wired.
        assertTrue(popup(R.id.confirm_quit_tv).performClick());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals("", SPUtils.getString("login_id"));
        Intent next = started(info);
        assertEquals(InputPhoneActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("quit_app", false));
        assertTrue(info.isFinishing());
    }

    @Test
    public void clearsCacheAndBadgesFollowTheFlags() throws Exception {
        File cached = new File(mApp.getCacheDir(), "page.bin");
        // 3 * 1024 zero bytes, shown as 3KB; written before setup so the screen counts it when
        // created.
        Files.write(cached.toPath(), new byte[3 * 1024]);
        AliMessageUtils.sNewMessage = true;
        // Built through a controller without signIn so the test can later pause and resume the
        // same activity.
        ActivityController<MyInfoActivity> controller =
                Robolectric.buildActivity(MyInfoActivity.class).setup();
        MyInfoActivity info = controller.get();
        assertEquals("3KB", right(info, R.id.clear_cache_ii));
        assertTrue(hasBadge(info.findViewById(R.id.system_message_ii)));
        assertFalse(hasBadge(info.findViewById(R.id.about_us_ii)));

        click(info, R.id.clear_cache_ii);
        assertFalse(cached.exists());
        assertEquals("0B", right(info, R.id.clear_cache_ii));
        PopupWindow done = shadowOf(mApp).getLatestPopupWindow();
        assertTrue(done.isShowing());
        // Moves the clock 2000 ms; the done popup must have closed itself by then.
        advance(2000);
        assertFalse(done.isShowing());

        AliMessageUtils.sNewMessage = false;
        AppUpdateManager.sUpdateHint = true;
        // Pause and resume make the screen read the flags again, moving the badge from the system
        // message row to the about row.
        controller.pause().resume();
        assertFalse(hasBadge(info.findViewById(R.id.system_message_ii)));
        assertTrue(hasBadge(info.findViewById(R.id.about_us_ii)));
    }

    /** A badge does not keep the view it marks, nor so the screen, once that is gone. */
    @Test
    public void badgesDoNotKeepTheirViews() throws InterruptedException {
        FrameLayout screen = new FrameLayout(mApp);
        View item = new View(mApp);
        screen.addView(item);
        // QBadge is a singleton; if it held the item strongly, the item would outlive the
        // references dropped below.
        QBadge.getInstance().addDefaultBadge(mApp, item);
        assertTrue(hasBadge(item));
        WeakReference<View> gone = new WeakReference<>(item);
        // Drops the only strong references held here, so only a reference kept inside QBadge could
        // keep the view alive.
        screen = null;
        item = null;
        // System.gc is only a request, so it is retried up to 100 times, 10 ms apart, about a
        // second in all, stopping once the reference clears.
        for (int i = 0; i < 100 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(gone.get());
    }

    @Test
    public void nicknameSavedOnServerAndProfileReloaded() {
        MyInfoActivity info = openMyInfo();
        click(info, R.id.nick_name_ii);
        Intent request = started(info);
        // The nickname screen gets exactly the intent MyInfo built, with whatever extras MyInfo
        // put in it.
        NickActivity nick = launch(NickActivity.class, request);
        type(nick, R.id.nick_name_et, "小明");
        click(nick, R.id.save_tv);
        waitFor(nick::isFinishing);
        assertEquals("小明", mServer.nicknameOf(MEMBER));
        // Returns the nickname screen's result code to MyInfo as the answer to its request; only
        // then does the new name appear on the row.
        shadowOf(info).receiveResult(request, shadowOf(nick).getResultCode(), null);
        waitFor(() -> "小明".equals(right(info, R.id.nick_name_ii)));
    }

    @Test
    public void emptyNicknameToastsAndUnchangedOneClosesWithoutResult() {
        NickActivity nick = launch(NickActivity.class,
                new Intent(mApp, NickActivity.class).putExtra("nick_name", "李明"));
        click(nick, R.id.clear_nick_iv);
        click(nick, R.id.save_tv);
        assertEquals("昵称不能为空！", ShadowToast.getTextOfLatestToast());
        assertFalse(nick.isFinishing());
        // Surrounding spaces are ignored when comparing with the passed name, so this counts as
        // unchanged and the screen closes with RESULT_CANCELED.
        type(nick, R.id.nick_name_et, " 李明 ");
        click(nick, R.id.save_tv);
        assertTrue(nick.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(nick).getResultCode());
    }

    @Test
    public void albumPictureIsCroppedUploadedAndShown() throws Exception {
        MyInfoActivity info = openMyInfo();
        click(info, R.id.icon_item);
        Intent request = started(info);
        SetIconActivity icon = launch(SetIconActivity.class, request);
        ImageView big = icon.findViewById(R.id.icon_set_iv);
        // Before any change the big view shows the member's current picture.
        waitFor(() -> color(big) == PHOTO_17);

        click(icon, R.id.setting_btn);
        assertTrue(popup(R.id.pick_from_album).performClick());
        Intent pick = started(icon);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Any media URI works here; the test only checks that it is passed on as the crop's data.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(icon).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = started(icon);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(picked, crop.getData());
        // The crop app writes the square it cut out (here seed picture 5) to the output named.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Fills the crop output file with image 5 from the test server so the screen finds a
        // picture there when the crop result arrives.
        try (InputStream in = new URL(mServer.url() + "api/image/5").openStream()) {
            Files.copy(in, new File(output.getPath()).toPath());
        }
        // An empty result intent: the screen must read the picture from the output file it named,
        // not from returned data.
        shadowOf(icon).receiveResult(crop, Activity.RESULT_OK, new Intent());

        waitFor(() -> color(big) == PHOTO_5); // the user's photo on the server
        // Finished by hand because the test drives the screen's life; its result code then goes
        // back to MyInfo, which shows the new avatar.
        icon.finish();
        shadowOf(info).receiveResult(request, shadowOf(icon).getResultCode(), null);
        ImageView avatar = info.findViewById(R.id.my_icon_iv);
        waitFor(() -> color(avatar) == PHOTO_5);
    }

    @Test
    public void cameraShotIsCroppedInPlace() {
        SetIconActivity icon = launch(SetIconActivity.class);
        click(icon, R.id.setting_btn);
        assertTrue(popup(R.id.take_photo).performClick());
        Intent shot = started(icon);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The camera writes to the file in EXTRA_OUTPUT, so a null result intent is enough. The
        // crop must then read and write that same URI.
        Uri file = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(icon).receiveResult(shot, Activity.RESULT_OK, null);
        Intent crop = started(icon);
        assertEquals(file, crop.getData());
        assertEquals(file, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    @Test
    public void savesShownAvatarToTheIH5Folder() {
        // Before a picture has loaded (or when it never does) the placeholder shows, and is saved.
        SetIconActivity loading = launch(SetIconActivity.class,
                new Intent(mApp, SetIconActivity.class).putExtra("id", "99"));
        // Saved at once, without waiting for a load, so the folder holds one file afterwards.
        assertSaved(loading, 1);
        SetIconActivity icon = launch(SetIconActivity.class,
                new Intent(mApp, SetIconActivity.class).putExtra("id", "2"));
        ImageView big = icon.findViewById(R.id.icon_set_iv);
        waitFor(() -> color(big) == PHOTO_17);
        // Files from both saves stay in the same folder, hence a count of 2.
        assertSaved(icon, 2);
    }

    /**
     * Saves through the settings popup and checks the iH5 folder on external storage holds the
     * given number of files. The toast must name a path in that folder.
     */
    private void assertSaved(SetIconActivity icon, int files) {
        click(icon, R.id.setting_btn);
        assertTrue(popup(R.id.save_icon_pic).performClick());
        File folder = new File(Environment.getExternalStorageDirectory(), "iH5");
        assertEquals(files, folder.listFiles().length);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("头像已保存至" + folder.getAbsolutePath() + "/"));
        // The path is what follows the fixed toast prefix; a null decode would mean the file is
        // not a readable image.
        assertNotNull(BitmapFactory.decodeFile(toast.substring("头像已保存至".length())));
    }
}
