/*
 * Connects a web page's JavaScript to an IjkMediaPlayer for audio playback. The page first
 * registers callback IDs through the *Block methods, and each of them also stores the webview that
 * every later callback targets. loadMusic then creates or resets the player and prepares the path
 * asynchronously. onPrepared reports the duration in seconds and, if playflag is set, starts
 * playback, which posts a repeating task on myHandler that reports the current second every 200 ms
 * until a pause. Audio focus changes pause or restart playback and notify the page through the
 * pause and play callbacks.
 */
package com.cysavio.app.plusplugin;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;

import org.json.JSONArray;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class Music2Player extends StandardFeature implements IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnErrorListener {
    /**
     * Refetched on every focus request; the permanent-loss branch abandons focus only once this
     * has been set.
     */
    private AudioManager audioManager;

    /**
     * Null until the first load runs, then reused through reset for each later track, so its four
     * listeners are attached only once.
     */
    private IjkMediaPlayer musicPlayer;

    /**
     * Bound to the looper of the thread that constructs the feature, and carries the
     * self-reposting time report.
     */
    private Handler myHandler = new Handler();
    /**
     * Written on nonzero timeChange calls and on focus loss, and read on focus gain to decide
     * whether to restart.
     */
    private Boolean isPlaying = false;
    /**
     * Gates both seeking and the end-of-track callback, so neither acts on a track whose
     * preparation has not finished.
     */
    private Boolean isPrepared = false;
    /**
     * The last webview passed to any *Block method; a later registration from another page
     * replaces it for every callback.
     */
    private IWebview mIWebView;
    private String pauseMusicCallBackId;
    private String playMusicCallBackId;
    private String totaltimeCallBackId;
    private String curtimeCallBackId;
    private String playEndCallBackId;

    /**
     * Last play intent: loadMusic, play and resume set it, and pause clears it. Example: loadMusic
     * followed by pause before preparation finishes leaves it false, so onPrepared reports the
     * duration but does not start.
     */
    private boolean playflag = true;

    /**
     * Only index 1 is logged; index 0 is ignored.
     */
    public void log(final IWebview pWebview, JSONArray array) {
        Log.i("Text", "log" + array.optString(1));

        System.out.println(array.optString(1));
    }

    /**
     * Index 1 holds the path. Loading runs 300 ms later on the calling thread's looper. isPrepared
     * stays false until onPrepared, and seeks and end events are ignored until then.
     */
    public void loadMusic(final IWebview pWebview, JSONArray array) {
        Log.i("Text", "initPlayer");
        // Set before the delay, so a freshly loaded track starts on preparation unless pause
        // arrives first.
        playflag = true;
        final String musicPath = array.optString(1);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Cleared only when the delayed load actually begins, so a timeChange within those
                // 300 ms still acts on the previous track.
                isPrepared = false;
                loadMediaPlayer(musicPath);
                Log.i("Text", "loadMusic");
            }
        }, 300);

    }

    /**
     * Index 0 is a target in whole seconds and index 1 a flag. Example: [90, true] seeks to 90000
     * ms, [90, false] only samples isPlaying, and [0, true] does nothing.
     */
    public void timeChange(final IWebview pWebview, JSONArray array) {
        if (isPrepared) {
            Log.i("Text", "timeChange");
            int time = array.optInt(0);
            Log.i("Run", "更改了时间" + time);
            if (time != 0) {
                // Sampled on any nonzero request, even when no seek follows; the focus-gain branch
                // later reads this value.
                isPlaying = musicPlayer.isPlaying();
                Boolean isEnd = array.optBoolean(1);
                if (isEnd) {
                    if (time > 0) {
                        Log.i("Text", "将要跳转到:" + time);
                        musicPlayer.seekTo(time * 1000);

                    }
                }
            }
        }
    }

    /**
     * Starts after playMusic's 300 ms delay, whereas resume starts at once.
     */
    public void play(final IWebview pWebview, JSONArray array) {//播放无回调
        playflag = true;
        playMusic();
    }

    public void resume(final IWebview pWebview, JSONArray array) {//继续无回调，与暂停相对应
        playflag = true;
        resumeMusic();
    }

    /**
     * Clearing playflag also cancels the autoplay of a track that is still preparing.
     */
    public void pause(final IWebview pWebview, JSONArray array) {//暂停无回调
        playflag = false;
        pauseMusic();
    }

    /**
     * This ID is fired only when regained focus restarts playback, not on a plain play call.
     */
    public void playBlock(final IWebview pWebview, JSONArray array) {//播放后
        mIWebView = pWebview;
        playMusicCallBackId = array.optString(0);


    }

    /**
     * Fired only on focus loss, not on a plain pause call.
     */
    public void pauseBlock(final IWebview pWebview, JSONArray array) {//暂停后
        mIWebView = pWebview;
        pauseMusicCallBackId = array.optString(0);

    }

    /**
     * Fired once for each prepared track, with the duration in whole seconds.
     */
    public void getAudioDurationBlock(final IWebview pWebview, JSONArray array) {//准备好可以播放，亦即可以获取时长
        mIWebView = pWebview;
        totaltimeCallBackId = array.optString(0);
    }

    public void getAudioCurrentTimeBlock(final IWebview pWebview, JSONArray array) {//自动获取当前时间（立即执行一次，之后每200ms运行一次）
        mIWebView = pWebview;
        curtimeCallBackId = array.optString(0);

    }

    public void getAudioCachedValueBlock(final IWebview pWebview, JSONArray array) {//无用

    }

    //0 onplayend
    public void playEndBlock(final IWebview pWebview, JSONArray array) {//播放结束
        mIWebView = pWebview;
        playEndCallBackId = array.optString(0);

    }

    /**
     * The first call creates the player and wires all four listeners to this object. Later calls
     * reset the same instance back to idle, which setDataSource needs before it can accept a new
     * source. If an IOException occurs, prepareAsync is skipped, so onPrepared never fires and
     * isPrepared stays false. Other exceptions are not caught.
     */
    private void loadMediaPlayer(String musicPath) {

        if (musicPlayer == null) {
            Log.i("Text", "addListener");
            musicPlayer = new IjkMediaPlayer();
            musicPlayer.setOnPreparedListener(this);
            musicPlayer.setOnSeekCompleteListener(this);
            musicPlayer.setOnCompletionListener(this);
            musicPlayer.setOnErrorListener(this);
        } else {
            Log.i("Text", "reset");
            musicPlayer.reset();
        }
        try {
            Log.i("Text", "prepare");
            // The path string is parsed as a URI and resolved through the plugin's Context.
            musicPlayer.setDataSource(getDPluginContext(), Uri.parse(musicPath));
            musicPlayer.prepareAsync();
        } catch (IOException e) {
            Log.i("Text", "can't compile music");
            e.printStackTrace();
        }
    }

    private void changeTime(int current) {

    }

    /**
     * After 300 ms this starts playback, requests audio focus, and begins the 200 ms time reports.
     * A running report chain is replaced, and pauseMusic stops it.
     */
    private void playMusic() {
        // Before the first load this does nothing.
        if (musicPlayer != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    musicPlayer.start();
                    requestAudioFocus();
                    // Removing before posting keeps a single report chain; without it, each play
                    // would add another 200 ms loop and the reports would multiply.
                    myHandler.removeCallbacks(currentTimeRunnable);
                    myHandler.post(currentTimeRunnable);
                }
            }, 300);

        }
    }

    private void pauseMusic() {

        if (musicPlayer != null) {
            musicPlayer.pause();
            // Cancels the pending report, which ends the chain until play or resume posts it
            // again.
            myHandler.removeCallbacks(currentTimeRunnable);
        }
    }

    /**
     * Unlike playMusic, this does not request focus. It restarts the time reports that pauseMusic
     * stopped.
     */
    private void resumeMusic() {

        if (musicPlayer != null) {
            musicPlayer.start();
            myHandler.removeCallbacks(currentTimeRunnable);
            myHandler.post(currentTimeRunnable);
        }

    }

    /**
     * Marks the track ready before reporting, so seeks and end events work from here on.
     */
    public void onPrepared(IMediaPlayer mp) {

        isPrepared = true;
        // Milliseconds are truncated to seconds, for example 185400 becomes 185.
        JSUtil.execCallback(mIWebView, totaltimeCallBackId, mp.getDuration() / 1000, JSUtil.OK, false);
        Log.i("Text", "readyPlay");
        if (playflag) {
            playMusic();
        }
    }

    public void onSeekComplete(IMediaPlayer mp) {

    }

    private void requestAudioFocus() {
        audioManager = (AudioManager) getDPluginContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Reports the position in whole seconds, so 12750 ms becomes 12. At a 200 ms interval, the
     * page sees each second about five times.
     */
    private Runnable currentTimeRunnable = new Runnable() {
        public void run() {

            long curtime = musicPlayer.getCurrentPosition() / 1000;
            Log.d("Run", "总时间:" + musicPlayer.getDuration() + "当前时间：" + musicPlayer.getCurrentPosition());

            JSUtil.execCallback(mIWebView, curtimeCallBackId, curtime, JSUtil.OK, true);

            // Reposts itself, so it keeps running until pauseMusic, playMusic or resumeMusic
            // removes it.
            myHandler.postDelayed(currentTimeRunnable, 200);
        }
    };

    /**
     * On transient loss it records whether audio was playing. On regaining focus it restarts only
     * if it was, and clears the record. playMusic then requests focus again.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

            // A transient loss records the state, sends 1.0 to the pause callback and pauses.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                isPlaying = musicPlayer.isPlaying();
                JSUtil.execCallback(mIWebView, pauseMusicCallBackId, 1.0, JSUtil.OK, true);
                pauseMusic();

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {

                // Clearing the flag means a second gain without a new loss does not restart
                // playback.
                if (isPlaying) {
                    isPlaying = false;
                    JSUtil.execCallback(mIWebView, playMusicCallBackId, 1.0, JSUtil.OK, true);
                    playMusic();

                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                // A permanent loss also gives up focus, but only after a request has set
                // audioManager.
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                    isPlaying = musicPlayer.isPlaying();
                    JSUtil.execCallback(mIWebView, pauseMusicCallBackId, 1.0, JSUtil.OK, true);
                    pauseMusic();
                }
            }
        }
    };

    /**
     * Reports the end with a fixed message string, and only for a prepared track.
     */
    public void onCompletion(IMediaPlayer mp) {
        if (isPrepared) {
            Log.d("bonfiy", "Play Completed !");
            JSUtil.execCallback(mIWebView, playEndCallBackId, "播放下一首", JSUtil.OK, false,
                    true);
        }
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        Log.i("Text", "Error");
        // Logs the error and returns false, marking it as not handled.
        return false;
    }
}
