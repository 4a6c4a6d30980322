/*
 * Recording starts after RECORD_AUDIO is granted and ends either on the page's stop call or after
 * 60 seconds. Both endings go through stopRecorder, and the file path goes back through the web
 * interface with a callback that tells the two endings apart. Playback keeps one MediaPlayer tied
 * to one localId: play with another id replaces the player, while pause and stop with another id
 * do nothing. Each record, play, pause and stop call is queued through the hosting activity before
 * it touches the recorder or player.
 */
package com.melvovel.ih5tobapp.module.jsutil;

import android.Manifest;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.melvovel.ih5tobapp.ui.web.WebInterface;
import com.melvovel.ih5tobapp.util.MyUtils;
import com.socks.library.KLog;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Voice for the page: records the microphone to a file whose path is the localId, and plays,
 * pauses and stops such files. All recorder and player work runs on the UI thread.
 */
public class JsAudioManager {

    /** A recording stops itself after this many seconds. */
    private static final int MAX_RECORD_SECONDS = 60;

    private final WebInterface mWebInterface;

    /**
     * Non-null only while a recording runs; its presence blocks a second recording.
     */
    private MediaRecorder mMediaRecorder;
    private String mRecordPath;
    private Disposable mRecordTimer;

    private MediaPlayer mMediaPlayer;
    /**
     * The localId of the file the player holds, compared on every play, pause and stop.
     */
    private String mPlayLocalId;

    public JsAudioManager(WebInterface webInterface) {
        mWebInterface = webInterface;
    }

    public void startRecord() {
        post(new Runnable() {
            @Override
            public void run() {
                // If the permission is denied, nothing is recorded and the page gets no callback.
                new RxPermissions(mWebInterface.mWebViewActivity)
                        .request(Manifest.permission.RECORD_AUDIO)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(@NonNull Boolean granted) throws Exception {
                                if (granted) {
                                    startRecorder();
                                }
                            }
                        });
            }
        });
    }

    private void startRecorder() {
        if (mMediaRecorder != null) {
            return;
        }
        // Each recording gets a new file in the app directory, named from the current time in
        // milliseconds.
        File file = new File(MyUtils.getInstance().getAppDir(), "voice_" + System.currentTimeMillis() + ".m4a");
        mRecordPath = file.getAbsolutePath();
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mRecordPath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Any setup failure releases the half-built recorder and clears the path, so a later
            // startRecord can try again.
            KLog.i("record failed: " + e);
            mMediaRecorder.release();
            mMediaRecorder = null;
            mRecordPath = null;
            return;
        }
        // Only a recording that actually started is timed; when the timer fires on the main
        // thread, it ends the recording and reports it with nativeStopRecordComplete, not
        // nativeStopRecordSuccess.
        mRecordTimer = Observable.timer(MAX_RECORD_SECONDS, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(@NonNull Long aLong) throws Exception {
                        // Cleared first so that stopRecorder does not dispose the subscription
                        // that is running it.
                        mRecordTimer = null;
                        String path = stopRecorder();
                        if (path != null) {
                            mWebInterface.nativeStopRecordComplete(path);
                        }
                    }
                });
    }

    public void stopRecord() {
        post(new Runnable() {
            @Override
            public void run() {
                // The path is null when no recording was running or nothing was captured; the page
                // is told nothing then.
                String path = stopRecorder();
                if (path != null) {
                    mWebInterface.nativeStopRecordSuccess(path);
                }
            }
        });
    }

    /**
     * Ends the recording and returns its file, or null when nothing usable was recorded.
     */
    private String stopRecorder() {
        if (mRecordTimer != null) {
            // Disposing here keeps a manual stop from being followed by a second, timed stop.
            mRecordTimer.dispose();
            mRecordTimer = null;
        }
        if (mMediaRecorder == null) {
            return null;
        }
        String path = mRecordPath;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no audio was captured yet; the file is unusable then.
            new File(path).delete();
            path = null;
        }
        // Released on both the success and failure paths, so the manager returns to idle either
        // way.
        mMediaRecorder.release();
        mMediaRecorder = null;
        mRecordPath = null;
        return path;
    }

    public void playVoice(final String localId) {
        post(new Runnable() {
            @Override
            public void run() {
                // The same localId with a live player resumes from where pause left it instead of
                // reloading the file; a call while it is playing does nothing.
                if (mMediaPlayer != null && localId != null && localId.equals(mPlayLocalId)) {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    return;
                }
                // Any other id drops the old player first, so only one file plays at a time.
                releasePlayer();
                mMediaPlayer = new MediaPlayer();
                mPlayLocalId = localId;
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Copied before releasePlayer clears it, so onVoicePlayEnd gets the id
                        // that finished.
                        String path = mPlayLocalId;
                        releasePlayer();
                        mWebInterface.onVoicePlayEnd(path);
                    }
                });
                try {
                    // The localId is used directly as the file path, as the recorder hands it out.
                    mMediaPlayer.setDataSource(localId);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                } catch (IOException | RuntimeException e) {
                    KLog.i("play failed: " + e);
                    // On failure the player is dropped and the page gets no end callback.
                    releasePlayer();
                }
            }
        });
    }

    public void pauseVoice(final String localId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null && localId != null && localId.equals(mPlayLocalId)
                        && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
        });
    }

    public void stopVoice(final String localId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null && localId != null && localId.equals(mPlayLocalId)) {
                    releasePlayer();
                }
            }
        });
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Cleared even when there is no player, so a stale id never matches.
        mPlayLocalId = null;
    }

    public void onDestroy() {
        // Ending a recording here does not notify the page; the file is kept unless stop failed.
        stopRecorder();
        releasePlayer();
    }

    private void post(Runnable runnable) {
        mWebInterface.mWebViewActivity.post(runnable);
    }
}
