/*
 * Runs a script file under Robolectric one line at a time, acting as the app runtime, Android and
 * the device for the plug-in's features. Feature lines are resolved by name through the runtime's
 * registration file and invoked by reflection. Each feature is created once and reused, so later
 * lines reach the same object and its state. Every callback the plug-in sends is stamped with
 * elapsed time, kept in sent and printed. An activity a call starts stays in open until it
 * finishes, and then step tears it down.
 */
package com.cysavio.app.plusplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;

import com.cysavio.app.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start: under Robolectric, plays the app runtime's part (registration, JS calls, the webview that
 * prints each callback), Android's (activities, taps, audio focus) and the device's (media durations read
 * from the files) for the script that -Dscript names, one step a line.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHost {
    /** Each JS statement that the plug-in sent, after the run's time in ms. */
    public final List<String> sent = new ArrayList<>();
    /**
     * Robolectric's application: the Context each feature receives, and where started intents and
     * the audio service are looked up.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the feature name as written in the script, and filled lazily by call.
     */
    private final Map<String, StandardFeature> features = new HashMap<>();
    /**
     * Robolectric's clock moves with the wait steps, so the stamps in sent show the script's
     * simulated time.
     */
    private final long start = SystemClock.uptimeMillis();
    /**
     * IWebview has a single method, so this lambda is its executeScript.
     */
    private final IWebview webview = script -> {
        // For example "1500 ms  window.nativeCallback(...)", which is why tests match with
        // endsWith.
        sent.add((SystemClock.uptimeMillis() - start) + " ms  " + script);
        System.out.println(sent.get(sent.size() - 1));
    };
    /**
     * The most recently started activity, or null once it has finished; resumed says whether
     * teardown must pause it first.
     */
    private ActivityController<? extends Activity> open;
    private boolean resumed;

    public PluginHost() {
        // The provider is static, so every MediaPlayer prepared in the test takes its duration
        // from mediaInfo, including those inside the player stubs.
        ShadowMediaPlayer.setMediaInfoProvider(PluginHost::mediaInfo);
    }

    @Test
    public void run() throws Exception {
        // Without -Dscript, getProperty gives null and Paths.get throws before any step runs.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            try {
                step(lines.get(i));
            } catch (Exception e) {
                throw new IllegalArgumentException("line " + (i + 1) + ": " + lines.get(i), e);
            }
        }
    }

    /** FEATURE METHOD [json args] | wait MS | tap back | tap fullscreen | leave | focus N; '#' starts a comment. */
    public void step(String line) throws Exception {
        line = line.trim();
        // Blank and '#' lines are dropped before the echo, so they print nothing.
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        System.out.println("> " + line);
        // A limit of 3 keeps JSON arguments with spaces whole: "MusicPlayer loadMusic [\"\",
        // \"a.wav\"]" splits into the name, the method and the whole array.
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                // Advances the main looper by MS and runs the tasks and timers that fall due in
                // that span.
                ShadowLooper.idleMainLooper(Long.parseLong(words[1]), TimeUnit.MILLISECONDS);
                break;
            case "tap":
                // Needs an open activity whose layout has R.id.videoView.
                MyStandardGSYVideoPlayer player = open.get().findViewById(R.id.videoView);
                // Only "back" and "fullscreen" are accepted; any other word leaves button null,
                // and the step fails.
                View button = words[1].equals("back") ? player.back : words[1].equals("fullscreen") ? player.fullscreen : null;
                button.performClick();
                break;
            case "leave":
                // Pauses without stopping, so the activity stays open and is torn down only if it
                // later finishes.
                open.pause();
                resumed = false;
                break;
            case "focus":
                AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                // N is Android's focus code (1 gain, -1 loss, -2 transient loss, -3 transient loss
                // that may duck). The plug-in must already have requested focus.
                shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(Integer.parseInt(words[1]));
                break;
            default:
                // Any other first word is a feature name, followed by a method name; missing
                // arguments become an empty JSON array.
                call(words[0], words[1], words.length > 2 ? words[2] : "[]");
        }
        // Runs after every step, so a back tap that finishes the activity gets its pause, stop and
        // destroy before the next line. The pause is skipped when leave already paused it.
        if (open != null && open.get().isFinishing()) {
            if (resumed) {
                open.pause();
            }
            open.stop().destroy();
            open = null;
        }
    }

    private void call(String name, String method, String args) throws Exception {
        StandardFeature feature = features.get(name);
        if (feature == null) {
            // The registered class needs a public no-argument constructor for newInstance.
            feature = (StandardFeature) Class.forName(registeredClass(name)).newInstance();
            feature.setDPluginContext(app);
            features.put(name, feature);
        }
        // The method is found by name with an (IWebview, JSONArray) signature; text that is not a
        // JSON array fails here.
        feature.getClass().getMethod(method, IWebview.class, JSONArray.class).invoke(feature, webview, new JSONArray(args));
        // Robolectric records startActivity instead of launching, so the intent is taken here and
        // the activity is built by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null) {
            // setup drives the activity through create, start and resume.
            open = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            resumed = true;
        }
    }

    private String registeredClass(String name) throws Exception {
        // Parses the assets file again on each new feature; the first <feature> whose name matches
        // supplies the class in its value attribute.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(app.getAssets().open("data/dcloud_properties.xml")).getElementsByTagName("feature");
        for (int i = 0; i < list.getLength(); i++) {
            Element feature = (Element) list.item(i);
            if (feature.getAttribute("name").equals(name)) {
                return feature.getAttribute("value");
            }
        }
        throw new IllegalArgumentException("no feature " + name);
    }

    /** The device: a duration is read from the file itself; a file that can't be read never prepares. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // A relative path such as "example/tone.wav" parses with no scheme and comes back
        // unchanged, so it resolves against the working directory.
        String path = Uri.parse(ReflectionHelpers.<String>getField(source, "dataSource")).getPath();
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            // Duration in ms is frames × 1000 / frame rate, e.g. 132300 frames at 44100 Hz gives
            // 3000. The multiplication runs in long before the division, and 0 means prepare
            // completes without delay.
            return new ShadowMediaPlayer.MediaInfo((int) (in.getFrameLength() * 1000 / (long) in.getFormat().getFrameRate()), 0);
        } catch (Exception e) {
            // Any failure, such as a missing file or an unsupported format, gives duration 0 and a
            // preparation delay of -1.
            return new ShadowMediaPlayer.MediaInfo(0, -1);
        }
    }
}
