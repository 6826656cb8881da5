/*
 * Connects a web page's JavaScript to Android's MediaPlayer for audio playback, in the same way as
 * Music2Player but with no playflag. The page registers callback IDs and its webview through the
 * *Block methods, then loadMusic creates or resets the player and prepares the path
 * asynchronously. onPrepared reports the duration in seconds and always starts playback, so a
 * pause issued while a track is preparing does not stop it from starting. Once playing, a
 * repeating task on myHandler reports the current second every 200 ms until a pause, and audio
 * focus changes pause or restart playback.
 */
package com.cysavio.app.plusplugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.IOException;

import org.json.JSONArray;

public class MusicPlayer extends StandardFeature implements MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener,MediaPlayer.OnSeekCompleteListener,MediaPlayer.OnErrorListener{



    /**
     * Refetched on every focus request; the permanent-loss branch abandons focus only when this is
     * set.
     */
    private AudioManager audioManager;

    /**
     * Created by the first load and reset for later tracks, so listeners are attached once.
     */
    private MediaPlayer musicPlayer;

    /**
     * Bound to the constructing thread's looper, and runs the repeating time report.
     */
    private Handler myHandler = new Handler();
    /**
     * Set on nonzero timeChange calls and on focus loss, and read and cleared on focus gain.
     */
    private Boolean isPlaying = false;
    /**
     * Gates seeking and the end-of-track callback until preparation finishes.
     */
    private Boolean isPrepared = false;
    /**
     * Every callback goes to the webview passed by the most recent *Block call.
     */
    private IWebview mIWebView;
    private String pauseMusicCallBackId;
    private String playMusicCallBackId;
    private String totaltimeCallBackId;
    private String curtimeCallBackId;
    private String playEndCallBackId;

    /**
     * Logs index 1 of the arguments and ignores index 0.
     */
    public void log(final IWebview pWebview, JSONArray array) {
        Log.i("Text","log"+array.optString(1));

        System.out.println(array.optString(1));
    }

    /**
     * Index 1 holds the path. Loading runs 300 ms later. isPrepared stays false until onPrepared,
     * so seeks and end events wait for it.
     */
    public void loadMusic(final IWebview pWebview, JSONArray array) {
        Log.i("Text","initPlayer");
        final String musicPath = array.optString(1);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Cleared when the delayed load starts, so for 300 ms timeChange still acts on the
                // previous track.
                isPrepared = false;
                loadMediaPlayer(musicPath);
                Log.i("Text","loadMusic");
            }
        }, 300);

    }
    /**
     * Index 0 is whole seconds and index 1 a flag; seeking needs both a true flag and a positive
     * time. Example: [45, true] seeks to 45000 ms.
     */
    public void timeChange(final IWebview pWebview, JSONArray array) {
        if (isPrepared){
        Log.i("Text","timeChange");
        int time = array.optInt(0);
        Log.i("Run","更改了时间"+time);
            if (time != 0) {
                // Sampled on any nonzero request, even when no seek follows.
                isPlaying = musicPlayer.isPlaying();
                Boolean isEnd = array.optBoolean(1);
                if (isEnd) {
                    if (time > 0) {
                        Log.i("Text","将要跳转到:" + time);
                        // Seconds are converted to milliseconds for seekTo.
                        musicPlayer.seekTo(time * 1000);

                }
                }

            }
    }}
    /**
     * play, resume and pause do nothing until the first loadMusic has created musicPlayer.
     */
    public void play(final IWebview pWebview, JSONArray array) {//播放无回调
        playMusic();
    }
    /**
     * Starts immediately and without requesting focus, unlike play, which waits 300 ms.
     */
    public void resume(final IWebview pWebview, JSONArray array) {//继续无回调，与暂停相对应
        resumeMusic();
    }
    public void pause(final IWebview pWebview, JSONArray array) {//暂停无回调
        pauseMusic();
    }
    /**
     * Fired only when regained focus restarts playback, not on a plain play call.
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
     * Fired once per prepared track with the duration in whole seconds.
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
     * The first call creates the player and attaches all four listeners to this object. Later
     * calls reset it to idle, which is needed before a new setDataSource. If an IOException
     * occurs, preparation never starts, so isPrepared stays false; other exceptions are not
     * caught.
     */
    private void loadMediaPlayer(String musicPath){

        if (musicPlayer == null) {
            Log.i("Text","addListener");
            musicPlayer = new MediaPlayer();
            musicPlayer.setOnPreparedListener(this);
            musicPlayer.setOnSeekCompleteListener(this);
            musicPlayer.setOnCompletionListener(this);
            musicPlayer.setOnErrorListener(this);
        } else {
            Log.i("Text","reset");
            // Reset keeps the same instance, so the listeners set earlier still apply.
            musicPlayer.reset();
        }
        try {
            Log.i("Text","prepare");
            musicPlayer.setDataSource(getDPluginContext(), Uri.parse(musicPath));
            musicPlayer.prepareAsync();
        } catch (IOException e) {
            Log.i("Text","can't compile music");
            e.printStackTrace();
        }
    }
    private void changeTime(int current){

    }
    /**
     * Delayed 300 ms. It starts playback, requests focus, and restarts the 200 ms time reports,
     * replacing any that run. pauseMusic stops them.
     */
    private void playMusic() {
        // Before the first load this does nothing.
        if (musicPlayer != null) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    musicPlayer.start();
                    requestAudioFocus();
                    // Removing first keeps a single 200 ms chain instead of stacking one per call.
                    myHandler.removeCallbacks(currentTimeRunnable);
                    myHandler.post(currentTimeRunnable);
                }
            }, 300);
        }


    }
    private void pauseMusic() {
        if (musicPlayer != null) {
            musicPlayer.pause();
            // Ends the report chain until play or resume reposts it.
            myHandler.removeCallbacks(currentTimeRunnable);
        }
    }
    /**
     * Restarts the time reports, but does not request focus.
     */
    private void resumeMusic() {

        if (musicPlayer != null) {
            musicPlayer.start();
            myHandler.removeCallbacks(currentTimeRunnable);
            myHandler.post(currentTimeRunnable);
        }

    }

    /**
     * Unlike Music2Player, this always starts playback once preparation completes.
     */
    public void onPrepared(MediaPlayer mp) {

        isPrepared =true;
        // MediaPlayer gives -1 ms when no duration is available, which truncates to 0 here; 185400
        // ms gives 185.
        JSUtil.execCallback(mIWebView, totaltimeCallBackId, mp.getDuration()/1000, JSUtil.OK, false);
        Log.i("Text","readyPlay");
        playMusic();
    }

    public void onSeekComplete(MediaPlayer mp) {

    }
    private void requestAudioFocus() {
        audioManager = (AudioManager)getDPluginContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Reports whole seconds, so 12750 ms becomes 12, then reposts itself 200 ms later until a
     * pause or restart removes it.
     */
    private Runnable currentTimeRunnable  = new Runnable()
    {
        public void run()
        {

            int curtime =musicPlayer.getCurrentPosition() / 1000;
            Log.d("Run","总时间:"+musicPlayer.getDuration()+"当前时间："+musicPlayer.getCurrentPosition());

            JSUtil.execCallback(mIWebView, curtimeCallBackId, curtime, JSUtil.OK, true);

            myHandler.postDelayed(currentTimeRunnable, 200);
        }
    };

    /**
     * isPlaying is recorded on loss and checked and cleared on gain. Only audio that was playing
     * resumes, and playMusic requests focus again.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // 这里得到音频焦点状态的变化
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // 短暂失去焦点
                isPlaying = musicPlayer.isPlaying();
                // Notifies the page with 1.0 before pausing.
                JSUtil.execCallback(mIWebView,pauseMusicCallBackId, 1.0, JSUtil.OK, true);
                pauseMusic();

            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // 获得焦点了通知程播放
                if(isPlaying) {
                    // Cleared so a repeated gain does not restart audio that was already resumed.
                    isPlaying = false;
                    JSUtil.execCallback(mIWebView,playMusicCallBackId, 1.0, JSUtil.OK, true);
                    playMusic();

                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // 永久失去焦点，切记要释放掉
                if(audioManager!=null) {
                    // Gives up focus only after a request has set audioManager, then pauses as on
                    // a transient loss.
                    audioManager.abandonAudioFocus(audioFocusListener);
                    isPlaying = musicPlayer.isPlaying();
                    JSUtil.execCallback(mIWebView,pauseMusicCallBackId, 1.0, JSUtil.OK, true);
                    pauseMusic();
                }
            }
        }
    };
    /**
     * Sends a fixed message string to the end callback, only for a prepared track.
     */
    public void onCompletion(MediaPlayer mp) {
        if (isPrepared){
            Log.d("bonfiy", "Play Completed !");
            JSUtil.execCallback(mIWebView, playEndCallBackId, "播放下一首", JSUtil.OK, false,
                    true);
    }}
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.i("Text","Error");
        // Returning false leaves the error unhandled, and Android's MediaPlayer then calls
        // onCompletion.
        return false;
    }
}
