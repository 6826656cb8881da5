/*
 * Shows a video full screen, taking its source, thumbnail, title, start second and play state from
 * VideoFullScreen's static fields. The activity closes whenever it pauses or either button is
 * pressed. On destruction it writes the reached position and play state back into those fields and
 * reports both to the page through the stored callbacks.
 */
package com.cysavio.app.plusplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cysavio.app.R;

import io.dcloud.common.util.JSUtil;

public class Video2Activity extends Activity {
    private MyStandardGSYVideoPlayer videoPlayer;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video2);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        videoPlayer = findViewById(R.id.videoView);
        // Uses the values stored by VideoFullScreen.fullScreen, which must run before this
        // activity starts.
        videoPlayer.setUp(VideoFullScreen.mVideoPath, true, VideoFullScreen.mVideoTitle);
        ImageView imageView = new ImageView(this);
        // FIT_XY stretches the thumbnail to fill the player area.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(this)
                .load(VideoFullScreen.mVideoImgPath)
                .into(imageView);
        videoPlayer.setThumbImageView(imageView);
        // Seconds become milliseconds, so a stored 42 starts at 42000.
        videoPlayer.setSeekOnStart(VideoFullScreen.mSeek * 1000);
        // When the page was not playing, the player opens on the thumbnail without starting.
        if (VideoFullScreen.mIsPlaying)
            videoPlayer.startPlayLogic();
        // Both the back and fullscreen buttons only finish the activity; onDestroy then sends the
        // results.
        videoPlayer.back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });
        videoPlayer.fullscreen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                finish();
            }
        });
    }

    protected void onResume() {
        super.onResume();

    }

    protected void onPause() {
        super.onPause();
        // Finishing here means leaving the screen for any reason closes it, so the page always
        // gets the final state.
        finish();
    }

    protected void onDestroy() {
        super.onDestroy();

        // Read before pausing and releasing the player, so both values match playback as it was;
        // 65300 ms gives 65.
        VideoFullScreen.mSeek = videoPlayer.getCurrentPositionWhenPlaying() / 1000;
        VideoFullScreen.mIsPlaying = videoPlayer.getCurrentState() == MyStandardGSYVideoPlayer.CURRENT_STATE_PLAYING;
        videoPlayer.onVideoPause();
        videoPlayer.release();

        JSUtil.execCallback(VideoFullScreen.iWebview, VideoFullScreen.seekCallbackId, VideoFullScreen.mSeek, JSUtil.OK, true);

        // Play state is sent as 1.0 when playing and 0.0 otherwise.
        JSUtil.execCallback(VideoFullScreen.iWebview, VideoFullScreen.playCallbackId, VideoFullScreen.mIsPlaying ? 1.0 : 0.0, JSUtil.OK, true);
    }

}
