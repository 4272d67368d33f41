package xyz.dranerex.custombatterymeter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.TreeMap;

/**
 * Puts the three controls that no screen of the app holds (MeterSelectView, MeterScaleView,
 * PercentModeView) on one screen with the app's preferences, under keys of their own. Applies the
 * picks given as key=value arguments as taps and typing, prints what each control reported and
 * saved, and writes a PNG of the screen to target/example.png.
 *
 * Picks: style (the radio button: aospa, xperia, miui, ios, rounded, rounded_horizontal, blocks,
 * aosp, aosp_horizontal), scale (typed, in percent), auto and show (the percent boxes, true/false).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

    public static void main(String[] args) {
        Start.run(Example.class, "example", args);
    }

    @Test
    public void example() throws Exception {
        final Map<String, String> picks = Start.picks();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        final MeterSelectView select = new MeterSelectView(activity);
        select.setSharedPreferences(prefs);
        // Keys of their own, so the app's stored values are left untouched.
        select.setKey("example_meter_mode");
        // The app has no purchase, so the pro styles are locked.
        select.setLocked(true);
        select.setListener((type, changed, locked) -> System.out.println("style reported: " + type
                + (locked ? " (locked, not saved)" : "")));
        final MeterScaleView scale = new MeterScaleView(activity);
        scale.setSharedPreferences(prefs);
        scale.setKey("example_meter_scale");
        scale.setListener(value -> System.out.println("scale reported: " + value));
        final PercentModeView percent = new PercentModeView(activity);
        percent.setSharedPreferences(prefs);
        percent.setKey("example_percent_mode");
        percent.setListener(value -> System.out.println("percent mode reported: " + value));

        final LinearLayout screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(select);
        screen.addView(scale);
        screen.addView(percent);
        activity.setContentView(screen);
        Hosts.idle();

        if (picks.containsKey("style")) {
            // The button id is built as select_check_ plus the pick. A name with no such id finds
            // no button, and the click fails.
            select.findViewById(activity.getResources().getIdentifier("select_check_" + picks.get("style"),
                    "id", activity.getPackageName())).performClick();
        }
        if (picks.containsKey("scale")) {
            ((EditText) scale.findViewById(R.id.seek_progress)).setText(picks.get("scale"));
        }
        if (picks.containsKey("auto")) {
            ((CheckBox) percent.findViewById(R.id.check_auto)).setChecked(Boolean.parseBoolean(picks.get("auto")));
        }
        if (picks.containsKey("show")) {
            ((CheckBox) percent.findViewById(R.id.check_show)).setChecked(Boolean.parseBoolean(picks.get("show")));
        }
        Hosts.idle();
        // Sorted, so the printed keys come out in a stable order.
        System.out.println("saved: " + new TreeMap<>(prefs.getAll()));
        System.out.println("wrote " + Start.writePng(Hosts.draw(activity.getWindow().getDecorView()), "example.png"));
    }
}
