package xyz.dranerex.custombatterymeter;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SeekBarPreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: launches MainActivity, applies the picks given
 * as key=value arguments through the app's own settings screens and preview, prints what the
 * screen then holds and writes a PNG of the window to target/start-app.png.
 *
 * Picks: style (0-9, in the style list's order), scale (percent), top (text offset), percent
 * (0 auto, 1 show, 2 hide), level (0-100), plugged (true/false), bluetooth (true/false).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.args", String.join(" ", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static Map<String, String> picks() {
        Map<String, String> picks = new HashMap<>();
        for (String arg : System.getProperty("start.args", "").trim().split("\\s+")) {
            if (arg.contains("=")) {
                picks.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
        }
        return picks;
    }

    @Test
    public void start() throws Throwable {
        final Map<String, String> picks = picks();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();

        PreferenceFragment main = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        if (picks.containsKey("style")) {
            ((ListPreference) main.findPreference("meter_mode_fake")).setValue(picks.get("style"));
        }
        if (picks.containsKey("bluetooth")) {
            ((SwitchPreference) main.findPreference("enable_bluetooth_battery"))
                    .setChecked(Boolean.parseBoolean(picks.get("bluetooth")));
        }
        idle();
        if (picks.containsKey("scale") || picks.containsKey("top") || picks.containsKey("percent")) {
            // Taps the meter-customisations entry, as a user would, to reach the style's screen.
            ListView list = main.getView().findViewById(android.R.id.list);
            for (int i = 0; i < list.getCount(); i++) {
                if (main.findPreference("meter_customizations") == list.getItemAtPosition(i)) {
                    list.performItemClick(null, i, i);
                }
            }
            idle();
            PreferenceFragment meter = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
            if (picks.containsKey("top")) {
                ((SeekBarPreference) meter.findPreference("text_top_y")).setProgress(Integer.parseInt(picks.get("top")));
            }
            if (picks.containsKey("scale")) {
                ((SeekBarPreference) meter.findPreference("meter_scale")).setProgress(Integer.parseInt(picks.get("scale")));
            }
            if (picks.containsKey("percent")) {
                ((ListPreference) meter.findPreference("percent_mode")).setValue(picks.get("percent"));
            }
            idle();
        }
        if (picks.containsKey("level")) {
            ((SeekBar) activity.findViewById(R.id.preview_seek)).setProgress(Integer.parseInt(picks.get("level")));
        }
        if (picks.containsKey("plugged")) {
            ((CheckBox) activity.findViewById(R.id.check_plugged)).setChecked(Boolean.parseBoolean(picks.get("plugged")));
        }
        idle();

        final Object drawable = de.robv.android.xposed.XposedHelpers.getObjectField(
                activity.findViewById(R.id.preview_battery), "drawable");
        System.out.println("preview style:  " + drawable.getClass().getSimpleName());
        System.out.println("lock warning:   " + (activity.findViewById(R.id.lock_warning).getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("not-pro dialog: " + (dialog != null && dialog.isShowing() ? "shown" : "none"));
        System.out.println("saved:          " + new TreeMap<>(activity.getPrefs().getAll()));

        final View window = activity.getWindow().getDecorView();
        System.out.println("wrote          " + writePng(window, "start-app.png"));
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Draws the window twice, as a screen does, so that the second frame has any relayout the first asked for. */
    static String writePng(View view, String name) throws IOException {
        Bitmap bitmap = null;
        for (int frame = 0; frame < 2; frame++) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            idle();
        }
        return writePng(bitmap, name);
    }

    static String writePng(Bitmap bitmap, String name) throws IOException {
        final File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
