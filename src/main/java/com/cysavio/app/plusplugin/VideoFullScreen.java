/*
 * Holds process-wide static state that the page and Video2Activity share, and launches that
 * activity. The page registers callback IDs through smallShowBlock and moveTimeBlock, then
 * fullScreen stores the video details and starts the activity. The activity reads these fields
 * when created and, on destruction, writes back the position and play state and fires the two
 * registered callbacks. Because the fields are static, each fullScreen call overwrites the values
 * of the previous one. Several methods only write to the log.
 */
package com.cysavio.app.plusplugin;

import android.content.Intent;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

public class VideoFullScreen extends StandardFeature {
    public static String mVideoPath = "";
    public static String mVideoImgPath = "";
    public static String mVideoTitle = "";
    /**
     * Start position in whole seconds, updated by Video2Activity when it closes.
     */
    public static long mSeek = 0;
    /**
     * True by default, so a call that omits index 4 starts playing.
     */
    public static boolean mIsPlaying = true;
    /**
     * Webview from the most recent registering call; both activity callbacks target it.
     */
    public static IWebview iWebview = null;
    public static String seekCallbackId = "";
    public static String playCallbackId = "";
    public static String reBackId = "";

    /**
     * loadVideo, moveTo, fullShow and backInfo only write to the log.
     */
    public void loadVideo(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "loadVideo");
    }
    public void log(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "log" + array.optString(1));
        System.out.println(array.optString(1));
    }
    public void moveTo(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "moveTo");
    }
    public void fullShow(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "fullShow");
    }
    public void backInfo(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "backInfo");
    }
    public void smallShowBlock(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "smallShowBlock" + array.optString(0));
        iWebview = pWebview;
        // This ID receives 1.0 or 0.0 for the play state when the fullscreen activity closes.
        playCallbackId = array.optString(0);
    }
    public void moveTimeBlock(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "moveTimeBlock:" + array.optString(0));
        iWebview = pWebview;
        // This ID receives the final position in whole seconds.
        seekCallbackId = array.optString(0);
    }
    /**
     * Arguments are path, thumbnail, title, start second and play flag. Example:
     * ["a.mp4","a.jpg","T",30,false] opens paused at 30 s; a missing index 3 gives 0.
     */
    public void fullScreen(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "fullScreen");

        iWebview = pWebview;
        mVideoPath = array.optString(0);
        mVideoImgPath = array.optString(1);
        mVideoTitle = array.optString(2);
        mSeek = array.optLong(3,0);
        mIsPlaying = array.optBoolean(4,true);
        Log.i("VideoFullScreen",mVideoPath+"\n"+mVideoImgPath+"\n"+mVideoTitle+"\n"+mSeek+"\n"+mIsPlaying);

        Intent intent = new Intent(getDPluginContext(), Video2Activity.class);
        // Android needs this flag to start an activity from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getDPluginContext().startActivity(intent);
    }

    /**
     * Stores the webview and ID; no method here fires reBackId.
     */
    public void reBack(IWebview pWebview, JSONArray array) {
        Log.i("VideoFullScreen", "reBack:" + array.optString(0));
        iWebview = pWebview;
        reBackId = array.optString(0);
    }
}
