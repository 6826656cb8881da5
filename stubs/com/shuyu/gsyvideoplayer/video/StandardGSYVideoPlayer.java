// Stand-in for the GSY video player view: a thumbnail slot, the title, back and full-screen buttons, and
// playback handed on to android.media.MediaPlayer (no picture is drawn).
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

public class StandardGSYVideoPlayer extends FrameLayout {
    private static final int IDLE = 0;
    private static final int PREPARING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    private static final int PAUSED = 3;

    private final FrameLayout thumb;
    private final TextView title;
    private final Button backButton;
    private final Button fullscreenButton;
    private final MediaPlayer player = new MediaPlayer();
    private String url;
    private long seekOnStart;
    private int state = IDLE;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        thumb = new FrameLayout(context);
        addView(thumb, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        backButton = new Button(context);
        backButton.setText("Back");
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        fullscreenButton = new Button(context);
        fullscreenButton.setText("Full screen");
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        player.setOnPreparedListener(mp -> {
            mp.seekTo((int) seekOnStart);
            mp.start();
            state = CURRENT_STATE_PLAYING;
        });
        // Completion returns the state to 0 here, while GSYVideoPlayer moves to its auto-complete
        // state.
        player.setOnCompletionListener(mp -> state = IDLE);
    }

    /**
     * cacheWithPlay is ignored here, whereas in GSYVideoPlayer it makes the player cache the video
     * while playing it.
     */
    public void setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title.setText(title);
    }

    public void setThumbImageView(View view) {
        thumb.removeAllViews();
        thumb.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSeekOnStart(long ms) {
        seekOnStart = ms;
    }

    public void startPlayLogic() {
        try {
            player.setDataSource(url);
            player.prepareAsync();
            state = PREPARING;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** In ms while playing or paused, else 0. */
    public int getCurrentPositionWhenPlaying() {
        return state == CURRENT_STATE_PLAYING || state == PAUSED ? player.getCurrentPosition() : 0;
    }

    public int getCurrentState() {
        return state;
    }

    public void onVideoPause() {
        if (state == CURRENT_STATE_PLAYING) {
            player.pause();
            state = PAUSED;
        }
    }

    public void release() {
        player.release();
        state = IDLE;
    }

    public Button getBackButton() {
        return backButton;
    }

    public Button getFullscreenButton() {
        return fullscreenButton;
    }
}
