/*
 * Drives PluginHost with script lines and checks the JS callback statements it collects. run
 * returns everything sent since the host was made, not only the output of the given steps. Helpers
 * therefore count before and after: reports subtracts the earlier count of time reports, and music
 * first registers each music callback under an id equal to its block name. Expected statements are
 * built by js in the JSUtil stub's format, with status 1.
 */
package com.cysavio.app.plusplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each job through PluginHost, as the runtime and Android join the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own host, features
     * and clock.
     */
    private final PluginHost host = new PluginHost();

    private String run(String... steps) throws Exception {
        for (String step : steps) {
            host.step(step);
        }
        // With no steps, run just returns the output so far.
        return String.join("\n", host.sent);
    }

    /** Registers each callback of the music feature under its own block name, then runs the steps. */
    private String music(String feature, String... steps) throws Exception {
        // The callback id equals the block name, so each statement shows which registration it
        // reached.
        for (String block : new String[] {"getAudioDurationBlock", "getAudioCurrentTimeBlock", "playBlock", "pauseBlock", "playEndBlock"}) {
            host.step(feature + " " + block + " [\"" + block + "\"]");
        }
        return run(steps);
    }

    /** How many time reports the steps bring. */
    private int reports(String... steps) throws Exception {
        // E.g. 4 reports before and 9 after give 5.
        int before = count(run(), "getAudioCurrentTimeBlock");
        return count(run(steps), "getAudioCurrentTimeBlock") - before;
    }

    private static String js(String callbackId, String message, boolean keep) {
        return "window.nativeCallback(\"" + callbackId + "\", 1, " + message + ", " + keep + ");";
    }

    private static int count(String out, String part) {
        // With limit -1, trailing empty strings are kept, so a match at the very end still counts:
        // "axax" split on "x" gives ["a","a",""], so 2.
        return out.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void channelComesFromTheManifest() throws Exception {
        // The method name getChannnel is used as the plug-in spells it; the channel comes back as
        // a quoted JS string and is not kept.
        assertTrue(run("ToolPlus getChannnel [\"cb\"]").contains(js("cb", "\"cysavio_official\"", false)));
    }

    @Test
    public void loadReportsDurationOnceThenCurrentSeconds() throws Exception {
        String out = music("MusicPlayer", "MusicPlayer loadMusic [\"\", \"example/tone.wav\"]", "wait 2000");
        // tone.wav decodes to a 3 s duration via mediaInfo.
        assertEquals(1, count(out, js("getAudioDurationBlock", "3", false)));
        assertTrue(out.contains(js("getAudioCurrentTimeBlock", "0", true)));
        assertTrue(out.contains(js("getAudioCurrentTimeBlock", "1", true)));
        // Four seconds in, the three-second track has ended before chime.wav loads.
        run("wait 2000", "MusicPlayer loadMusic [\"\", \"example/chime.wav\"]", "wait 1000");
        assertEquals(5, reports("wait 1000"));
    }

    @Test
    public void seekMovesTheReportedTime() throws Exception {
        String out = music("MusicPlayer", "MusicPlayer loadMusic [\"\", \"example/tone.wav\"]", "wait 700",
                "MusicPlayer timeChange [2, true]", "wait 300");
        assertTrue(out.contains(js("getAudioCurrentTimeBlock", "2", true)));
    }

    @Test
    public void pauseHoldsTheTrackAndResumePlaysItToTheEnd() throws Exception {
        String out = music("MusicPlayer", "MusicPlayer loadMusic [\"\", \"example/tone.wav\"]", "wait 700",
                "MusicPlayer pause []", "wait 5000");
        assertFalse(out.contains("playEndBlock"));
        assertEquals(0, reports("wait 1000"));
        assertEquals(6, reports("MusicPlayer resume []", "wait 1000"));
        // Paused at 0.7 s, the track has about 2.3 s left, which the 1000 + 3000 ms after resume
        // cover.
        assertTrue(run("wait 3000").contains(js("playEndBlock", "\"播放下一首\"", true)));
    }

    @Test
    public void focusLossPausesAndRegainPlaysAgain() throws Exception {
        String out = music("MusicPlayer", "MusicPlayer loadMusic [\"\", \"example/tone.wav\"]", "wait 700",
                "focus -3", "focus 1", "focus -2");
        assertFalse(out.contains("playBlock"));
        assertTrue(out.contains(js("pauseBlock", "1.0", true)));
        assertEquals(0, reports("wait 1000"));
        assertTrue(reports("focus 1", "wait 500") > 0);
        assertTrue(run().contains(js("playBlock", "1.0", true)));
        // A user pause followed by a short loss and a regain must not restart playback: the count
        // stays at the one playBlock from the earlier regain.
        assertEquals(1, count(run("MusicPlayer pause []", "focus -3", "focus 1"), "playBlock"));
        // A permanent loss adds a second pauseBlock.
        assertEquals(2, count(run("focus -1"), "pauseBlock"));
    }

    @Test
    public void music2PauseBeforeReadyKeepsItFromStartingUntilPlay() throws Exception {
        // Pausing before prepare completes must still let the duration through but start no time
        // reports.
        String out = music("Music2Player", "Music2Player loadMusic [\"\", \"example/tone.wav\"]", "Music2Player pause []",
                "wait 1000");
        assertTrue(out.contains(js("getAudioDurationBlock", "3", false)));
        assertFalse(out.contains("getAudioCurrentTimeBlock"));
        assertTrue(reports("Music2Player play []", "wait 500", "Music2Player play []", "wait 500") > 0);
        assertEquals(5, reports("wait 1000"));
        assertEquals(6, reports("Music2Player pause []", "Music2Player resume []", "wait 1000"));
        // For Music2Player, a loss and regain sends no playBlock.
        assertFalse(run("focus -3", "focus 1").contains("playBlock"));
    }

    @Test
    public void callsBeforeALoadAndSeeksBeforeReadyForZeroOrLessAndWithoutTheTrueFlagAreIgnored() throws Exception {
        // Music2Player has loaded nothing here; the call must return without throwing, or step
        // fails the test.
        host.step("Music2Player timeChange [2, true]");
        String out = music("MusicPlayer", "MusicPlayer pause []", "MusicPlayer resume []", "MusicPlayer play []",
                "MusicPlayer timeChange [2, true]",
                "MusicPlayer loadMusic [\"\", \"example/tone.wav\"]", "wait 200", "MusicPlayer timeChange [2, true]",
                "wait 500", "MusicPlayer timeChange [0, true]", "MusicPlayer timeChange [-2, true]",
                "MusicPlayer timeChange [2, false]", "wait 300");
        // None of the seeks took effect, so the time stays at 0 through the whole second.
        assertTrue(out.contains(js("getAudioCurrentTimeBlock", "0", true)));
        assertFalse(out.contains(js("getAudioCurrentTimeBlock", "2", true)));
    }

    @Test
    public void aFileThatCannotBeReadNeverReportsADuration() throws Exception {
        // missing.wav cannot be decoded, so mediaInfo's delay of -1 keeps it from ever preparing.
        assertFalse(music("MusicPlayer", "MusicPlayer loadMusic [\"\", \"example/missing.wav\"]", "wait 1000")
                .contains("getAudioDurationBlock"));
    }

    @Test
    public void fullScreenSendsBackTheExitPositionAndPlayStateOnEachClose() throws Exception {
        run("VideoFullScreen smallShowBlock [\"state\"]", "VideoFullScreen moveTimeBlock [\"position\"]",
                "VideoFullScreen fullScreen [\"example/tone.wav\", \"example/thumb.png\", \"Tone\", 1]", "wait 1500",
                "tap back");
        // The position callback comes first and the state second; endsWith skips the time stamp.
        assertTrue(host.sent.get(0).endsWith(js("position", "2", true)));
        assertTrue(host.sent.get(1).endsWith(js("state", "1.0", true)));
        run("VideoFullScreen fullScreen [\"example/chime.wav\", \"example/thumb.png\", \"Chime\"]", "wait 500",
                "tap fullscreen");
        // Closing the second player with the full-screen button adds exactly one position and one
        // state, for four in all.
        assertEquals(4, host.sent.size());
    }

    @Test
    public void withoutAutoplayLeavingReportsZeroAndNotPlaying() throws Exception {
        run("VideoFullScreen smallShowBlock [\"state\"]", "VideoFullScreen moveTimeBlock [\"position\"]",
                "VideoFullScreen fullScreen [\"example/tone.wav\", \"example/thumb.png\", \"Tone\", 2, false]",
                "wait 500", "leave");
        assertTrue(host.sent.get(0).endsWith(js("position", "0", true)));
        assertTrue(host.sent.get(1).endsWith(js("state", "0.0", true)));
    }
}
