package com.cysavio.app.plusplugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The player that activity_video2 inflates; Video2Activity sets the clicks of its back and
 * full-screen buttons.
 */
public class MyStandardGSYVideoPlayer extends StandardGSYVideoPlayer {
    public View back;
    public View fullscreen;

    public MyStandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        back = getBackButton();
        fullscreen = getFullscreenButton();
    }
}
