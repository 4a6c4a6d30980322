/*
 * Tests voice recording and playback through the page bridge, with the clock moved by advance and
 * playback simulated by ShadowMediaPlayer. Recording returns a localId under the app dir, either
 * when the page stops it or on its own at the 60 s limit. Play, pause and stop work on that
 * localId. Callbacks are read through awaitJs and lastJs.
 */
package com.melvovel.ih5tobapp.ui.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.melvovel.ih5tobapp.util.MyUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class JsVoiceTest extends WebPageTest {

    /**
     * Reads the localId from the JSON passed to the named callback.
     */
    private String localIdOf(String callback) {
        return new JsonParser().parse(awaitJs(callback)).getAsJsonObject().get("localId").getAsString();
    }

    /** A recording stopped by the page is played; pause holds it, stop ends it without a play end. */
    @Test
    public void recordThenPlayPauseAndStop() {
        open(mServer.url() + "home/wapp/w201");
        mBridge.nativeStartRecord();
        advance(3000);
        mBridge.nativeStopRecord();
        String localId = localIdOf("stopRecordSuccess");
        assertTrue(localId, localId.startsWith(MyUtils.getInstance().getAppDir().getPath()));

        // Gives the recorded file a 2000 ms length so the player shadow can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(localId), new ShadowMediaPlayer.MediaInfo(2000, 0));
        mBridge.nativePlayVoice(localId);
        advance(1000);
        // Pausing at 1000 ms holds playback: 5000 ms later the last script is still the record
        // callback, with no play end.
        mBridge.nativePauseVoice(localId);
        advance(5000);
        assertTrue(lastJs().startsWith("ih5kit.stopRecordSuccess("));
        mBridge.nativePlayVoice(localId);
        // Resuming plays the remaining 1000 ms, reaching 2000 ms, so the play-end callback fires
        // with the same localId.
        advance(1000);
        assertEquals(localId, localIdOf("onVoicePlayEnd"));

        mWebView.evaluateJavascript("", null);
        mBridge.nativePlayVoice(localId);
        advance(1000);
        // A stop at 1000 ms ends playback without any play-end callback, even after 5000 ms.
        mBridge.nativeStopVoice(localId);
        advance(5000);
        assertEquals("", lastJs());
    }

    /** A recording the page does not stop ends itself after 60 s. */
    @Test
    public void recordingStopsAtLimit() {
        open(mServer.url() + "home/wapp/w201");
        mBridge.nativeStartRecord();
        // Nothing is sent at 59 s; the record end comes at exactly 60 s.
        advance(59000);
        assertEquals("", lastJs());
        advance(1000);
        localIdOf("onVoiceRecordEnd");
        // After the record has ended on its own, a stop call sends nothing new.
        mBridge.nativeStopRecord();
        assertTrue(lastJs().startsWith("ih5kit.onVoiceRecordEnd("));
    }
}
