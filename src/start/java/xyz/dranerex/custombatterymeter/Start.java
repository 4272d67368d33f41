/*
 * Runs a single JUnit test method in-process so Robolectric can host the Android classes, passing
 * the command-line key=value arguments to it through a system property. start works in two halves
 * that share the app's preferences: the first changes settings through the app's preference
 * screens and preview controls and reads the outcome back from views and saved preferences; the
 * second loads the module as Xposed would, builds SystemUI's meter view and, when the saved
 * Bluetooth switch is on, sends a headset event. run, picks and writePng are also used by Example.
 */
package xyz.dranerex.custombatterymeter;

import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SeekBarPreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.bluetooth.hfp.HeadsetStateMachine;
import com.android.systemui.BatteryMeterView;
import com.android.systemui.SystemUIContext;
import com.android.systemui.statusbar.phone.PhoneStatusBarPolicy;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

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
import java.util.Scanner;
import java.util.TreeMap;


/**
 * Starts the app under Robolectric, its host here: launches MainActivity, applies the picks given
 * as key=value arguments through the app's own settings screens and preview, prints what the
 * screen then holds and writes a PNG of the window to target/start-app.png. Then, as the Xposed
 * host, it loads the module into the stand-in Bluetooth process and SystemUI, builds SystemUI's
 * battery meter view, prints what it drew with and writes it to target/start-systemui.png; with
 * Bluetooth battery on, it plays a headset's battery event and prints the Bluetooth icon.
 *
 * Picks: style (0-9, in the style list's order), scale (percent), top (text offset), percent
 * (0 auto, 1 show, 2 hide), level (0-100), plugged (true/false), bluetooth (true/false),
 * headset (the headset's level, 0-9).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        run(Start.class, "start", args);
    }

    /** Runs the launcher's method inside Robolectric, with the arguments as picks. */
    static void run(Class<?> launcher, String method, String[] args) {
        // JUnit starts the test method itself and hands it no arguments, so they travel in a
        // system property, joined with single spaces and split again in picks.
        System.setProperty("start.args", String.join(" ", args));
        // Request.method runs only the named method, with the runner declared on the launcher
        // class.
        Result result = new JUnitCore().run(Request.method(launcher, method));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static Map<String, String> picks() {
        Map<String, String> picks = new HashMap<>();
        // Arguments without '=' are dropped, the first '=' splits key from value, and a later key
        // replaces an earlier one: "level=5 x style=a=b" gives level 5 and style "a=b". No
        // arguments give an empty map.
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
        // setup takes MainActivity through create, start and resume, so onCreate has already
        // loaded the stored preferences into the preview before any pick is applied.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Hosts.idle();

        // The screen is read from the fragment container by id; after the tap below it is looked
        // up again in the same container.
        PreferenceFragment main = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
        if (picks.containsKey("style")) {
            ((ListPreference) main.findPreference("meter_mode_fake")).setValue(picks.get("style"));
        }
        if (picks.containsKey("bluetooth")) {
            ((SwitchPreference) main.findPreference("enable_bluetooth_battery"))
                    .setChecked(Boolean.parseBoolean(picks.get("bluetooth")));
        }
        Hosts.idle();
        if (picks.containsKey("scale") || picks.containsKey("top") || picks.containsKey("percent")) {
            // Taps the meter-customisations entry, as a user would, to reach the style's screen.
            ListView list = main.getView().findViewById(android.R.id.list);
            // Rows are compared by object identity with the preference, not by key, and every
            // matching row is clicked.
            for (int i = 0; i < list.getCount(); i++) {
                if (main.findPreference("meter_customizations") == list.getItemAtPosition(i)) {
                    list.performItemClick(null, i, i);
                }
            }
            Hosts.idle();
            PreferenceFragment meter = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
            // A top or scale that is not a number makes parseInt throw, which fails the test; run
            // then prints the trace and exits with 1.
            if (picks.containsKey("top")) {
                ((SeekBarPreference) meter.findPreference("text_top_y")).setProgress(Integer.parseInt(picks.get("top")));
            }
            if (picks.containsKey("scale")) {
                ((SeekBarPreference) meter.findPreference("meter_scale")).setProgress(Integer.parseInt(picks.get("scale")));
            }
            if (picks.containsKey("percent")) {
                ((ListPreference) meter.findPreference("percent_mode")).setValue(picks.get("percent"));
            }
            Hosts.idle();
        }
        if (picks.containsKey("level")) {
            ((SeekBar) activity.findViewById(R.id.preview_seek)).setProgress(Integer.parseInt(picks.get("level")));
        }
        if (picks.containsKey("plugged")) {
            ((CheckBox) activity.findViewById(R.id.check_plugged)).setChecked(Boolean.parseBoolean(picks.get("plugged")));
        }
        Hosts.idle();

        // Reads the preview view's field named drawable by reflection, to report which meter class
        // it shows.
        final Object drawable = XposedHelpers.getObjectField(
                activity.findViewById(R.id.preview_battery), "drawable");
        System.out.println("preview style:  " + drawable.getClass().getSimpleName());
        System.out.println("lock warning:   " + (activity.findViewById(R.id.lock_warning).getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));
        // getLatestDialog gives the most recent dialog created in the test, or null when there was
        // none.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("not-pro dialog: " + (dialog != null && dialog.isShowing() ? "shown" : "none"));
        // A TreeMap prints the saved preferences sorted by key, so runs can be compared line by
        // line.
        System.out.println("saved:          " + new TreeMap<>(activity.getPrefs().getAll()));

        final View window = activity.getWindow().getDecorView();
        System.out.println("wrote          " + writePng(Hosts.draw(window), "start-app.png"));

        // Then as the Xposed host: the class named in assets/xposed_init, called for the Bluetooth
        // process and for SystemUI, with the stand-in hosts.
        final String entry;
        // Only the first line of xposed_init is read, trimmed, and used as the entry class name;
        // that class needs a no-argument constructor reachable from here.
        try (Scanner scanner = new Scanner(activity.getAssets().open("xposed_init"))) {
            entry = scanner.nextLine().trim();
        }
        final IXposedHookLoadPackage module = (IXposedHookLoadPackage) Class.forName(entry)
                .getDeclaredConstructor().newInstance();
        final ClassLoader classLoader = Start.class.getClassLoader();
        // Bluetooth is loaded before SystemUI, both with this test's class loader, so the module
        // finds classes on the test's classpath.
        module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam("com.android.bluetooth", classLoader));
        module.handleLoadPackage(new XC_LoadPackage.LoadPackageParam("com.android.systemui", classLoader));

        final Context systemUi = new SystemUIContext(activity.getApplicationContext());
        // Built through XposedBridge.invokeHooked with a null receiver and the SystemUI context;
        // the additional instance field read below is set in the shown code only by the module's
        // applyStatusBarIcon.
        final BatteryMeterView view = (BatteryMeterView) XposedBridge.invokeHooked(
                BatteryMeterView.class.getConstructor(Context.class), null, systemUi);
        // Level defaults to 50; a missing plugged pick parses as false, which also picks the
        // discharging status.
        view.mTracker.level = Integer.parseInt(picks.getOrDefault("level", "50"));
        view.mTracker.plugged = Boolean.parseBoolean(picks.get("plugged"));
        view.mTracker.status = view.mTracker.plugged ? BatteryManager.BATTERY_STATUS_CHARGING
                : BatteryManager.BATTERY_STATUS_DISCHARGING;
        final Bitmap meter = view.layoutAndDraw();
        System.out.println("SystemUI meter: " + XposedHelpers.getAdditionalInstanceField(view, "customBatteryMeter")
                .getClass().getSimpleName() + ", " + meter.getWidth() + "x" + meter.getHeight() + " px");
        // Four times as large, on a dark status bar.
        final Bitmap bar = Bitmap.createBitmap(meter.getWidth() * 4 + 16, meter.getHeight() * 4 + 16,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bar);
        canvas.drawColor(Color.BLACK);
        // The translate comes before the scale, so the margin stays 8 px; a 20x30 meter gives a
        // 96x136 bitmap, with the meter covering 80x120 of it.
        canvas.translate(8, 8);
        canvas.scale(4, 4);
        canvas.drawBitmap(meter, 0, 0, null);
        System.out.println("wrote          " + writePng(bar, "start-systemui.png"));

        // Reads the preference that the bluetooth pick saved in the first half, so this part runs
        // only when that switch ended up on.
        if (activity.getPrefs().getBoolean("enable_bluetooth_battery", false)) {
            XposedBridge.invokeHooked(HeadsetStateMachine.class.getConstructor(), null);
            System.out.println("headset commands: " + HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID);
            final PhoneStatusBarPolicy policy = (PhoneStatusBarPolicy) XposedBridge.invokeHooked(
                    PhoneStatusBarPolicy.class.getConstructor(Context.class), null, systemUi);
            policy.mBluetooth.enabled = true;
            policy.mBluetooth.connected = true;
            // The headset pick defaults to 4 and goes in as the last of the event's arguments.
            final int headset = Integer.parseInt(picks.getOrDefault("headset", "4"));
            activity.sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                    .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".76")
                    .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+IPHONEACCEV")
                    .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {1, 1, headset}));
            Hosts.idle();
            // An icon id of 0 prints as none; any other id is printed by its resource entry name.
            System.out.println("headset level " + headset + ": icon " + (policy.mService.iconId == 0 ? "none"
                    : activity.getResources().getResourceEntryName(policy.mService.iconId))
                    + ", " + (policy.mService.iconVisible ? "visible" : "hidden"));
        }
    }

    static String writePng(Bitmap bitmap, String name) throws IOException {
        // The path is relative to the working directory; with no target directory there,
        // FileOutputStream throws and the IOException fails the test.
        final File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
