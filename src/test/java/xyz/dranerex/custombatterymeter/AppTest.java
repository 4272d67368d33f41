/*
 * Drives MainActivity under Robolectric with native graphics. Each test resets the process, builds
 * the activity, changes preferences through the PreferenceFragment on screen, and then checks the
 * preview meter, the saved preferences, dialogs and started intents. The helpers share the
 * activity field, so start must run before screen, pick, previewMeter or view. Any change that
 * posts work to the main looper is followed by Hosts.idle, so the assertions see its effect. The
 * last test builds three setting controls on their own, without the activity.
 */
package xyz.dranerex.custombatterymeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import xyz.dranerex.custombatterymeter.settings.MainSettingsFragment;
import xyz.dranerex.custombatterymeter.settings.MiuiSettingsFragment;
import xyz.dranerex.custombatterymeter.xposed.drawing.AospBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.MiuiBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.XperiaBatteryDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    /**
     * The default preferences of the application context are the store MainActivity reads, so
     * values committed here before start() are the ones it opens with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Set only by start(), so it stays null for a test that never calls start() and every helper
     * below would then fail.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets DisplayConfig, the settings singleton and the hook map of the bridge, because
        // statics survive from one test to the next in the same process.
        Hosts.freshProcess();
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // fragment and the preview exist on return; idling then runs whatever they posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Hosts.idle();
    }

    /**
     * The fragment in R.id.fragment is replaced when a screen is pushed or popped, so it is looked
     * up on each call and never cached.
     */
    private PreferenceFragment screen() {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment);
    }

    /**
     * Setting the ListPreference value fires its change listener as a user choice would, and the
     * idle lets the posted preview updates run before the caller asserts.
     */
    private void pick(String key, String value) {
        ((ListPreference) screen().findPreference(key)).setValue(value);
        Hosts.idle();
    }

    /**
     * Reads the private field drawable of the preview view through XposedHelpers reflection, which
     * gives the class of the meter now drawn.
     */
    private Class<?> previewMeter() {
        return de.robv.android.xposed.XposedHelpers.getObjectField(
                activity.findViewById(R.id.preview_battery), "drawable").getClass();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void opensWithThePreviewOfTheStoredStyleAndTheSettingsList() {
        // meter_mode_fake holds the choice shown in the list and meter_mode holds the saved one.
        // Both are set to 7, which the next assertion ties to AospBatteryDrawable.
        prefs.edit().putString("meter_mode_fake", "7").putString("meter_mode", "7").commit();
        start();
        assertEquals(AospBatteryDrawable.class, previewMeter());
        assertEquals(MainSettingsFragment.class, screen().getClass());
        assertTrue(screen().findPreference("meter_customizations") != null);
    }

    @Test
    public void aFreeStyleIsSavedAndAProStyleLocksWithOneDialog() {
        start();
        // Choice 2 switches the preview to MiuiBatteryDrawable, saves 2 to meter_mode and keeps
        // the lock warning hidden.
        pick("meter_mode_fake", "2");
        assertEquals(MiuiBatteryDrawable.class, previewMeter());
        assertEquals("2", prefs.getString("meter_mode", null));
        assertEquals(View.GONE, view(R.id.lock_warning).getVisibility());

        // Choice 1 previews XperiaBatteryDrawable but leaves meter_mode at 2, shows the lock
        // warning and opens a dialog, so the preview follows every choice while the saved value
        // does not.
        pick("meter_mode_fake", "1");
        assertEquals(XperiaBatteryDrawable.class, previewMeter());
        assertEquals(View.VISIBLE, view(R.id.lock_warning).getVisibility());
        assertEquals("2", prefs.getString("meter_mode", null));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A second signal while the dialog shows adds none.
        pick("meter_mode_fake", "3");
        // The saved value is still 2 after choice 3, so that choice was not stored either.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("2", prefs.getString("meter_mode", null));
    }

    @Test
    public void thePreviewControlsRedrawTheMeter() {
        start();
        pick("meter_mode_fake", "1");
        final View battery = view(R.id.preview_battery);
        // before always holds the previous frame, so each control is checked against the state the
        // control before it left behind.
        Bitmap before = Hosts.draw(battery);
        // The controls run in this order and build on one another; for example the percent box is
        // clicked after plugged and dark have already been clicked.
        final List<Runnable> controls = Arrays.asList(
                () -> ((SeekBar) view(R.id.preview_seek)).setProgress(10),
                () -> view(R.id.check_plugged).performClick(),
                () -> view(R.id.check_dark).performClick(),
                () -> view(R.id.check_percent).performClick(),
                () -> view(R.id.check_powersave).performClick());
        for (Runnable control : controls) {
            control.run();
            final Bitmap after = Hosts.draw(battery);
            assertFalse(before.sameAs(after));
            before = after;
        }
        // After all the controls have run, the preview background must be a plain ColorDrawable
        // whose colour is colorAccentPreview.
        assertEquals(context.getColor(R.color.colorAccentPreview),
                ((ColorDrawable) view(R.id.preview_background).getBackground()).getColor());
    }

    @Test
    public void theCustomisationsScreenChangesThePreviewAndBackReturns() {
        start();
        pick("meter_mode_fake", "2");
        // The customisations entry is opened by clicking its row in the list, the same path a tap
        // takes, and the row is found by comparing preferences by identity.
        final ListView list = screen().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == screen().findPreference("meter_customizations")) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // The fragment transaction is posted, so screen() returns MiuiSettingsFragment only after
        // this idle.
        Hosts.idle();
        final PreferenceFragment miui = screen();
        assertEquals(MiuiSettingsFragment.class, miui.getClass());

        final int width = view(R.id.preview_battery).getWidth();
        ((SeekBarPreference) miui.findPreference("meter_scale")).setProgress(150);
        Hosts.idle();
        assertEquals(1.5f, DisplayConfig.scaleFactor, 0f);
        assertTrue(view(R.id.preview_battery).getWidth() > width);

        ((SeekBarPreference) miui.findPreference("text_top_y")).setProgress(5);
        // No idle is needed here, so the text_top_y change reaches DisplayConfig.textTopY
        // synchronously.
        assertEquals(5, DisplayConfig.textTopY);
        // percent_mode 1 checks the percent box of the preview and 2 clears it, so the list value
        // drives that control.
        pick("percent_mode", "1");
        assertTrue(((CheckBox) view(R.id.check_percent)).isChecked());
        pick("percent_mode", "2");
        assertFalse(((CheckBox) view(R.id.check_percent)).isChecked());
        ((SwitchPreference) miui.findPreference("miui_percentage_inside_icon")).setChecked(true);
        assertTrue(DisplayConfig.miuiPercentInside);

        // The module is not active here, so force power save sends nothing.
        ((SwitchPreference) miui.findPreference("force_power_save")).setChecked(true);
        Hosts.idle();
        // Every broadcast the application has sent is scanned, and none may carry an action that
        // contains FORCE_POWER_SAVE.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(intent.getAction().contains("FORCE_POWER_SAVE"));
        }

        // What Back does; Robolectric's activity finishes on onBackPressed instead.
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        Hosts.idle();
        // Popping the back stack brings MainSettingsFragment back as the current screen.
        assertEquals(MainSettingsFragment.class, screen().getClass());
    }

    @Test
    public void tappingTheLockWarningStartsTheLaunchIntent() {
        start();
        // Choice 6 shows a lock warning whose click must start the intent from getLaunchIntent.
        // filterEquals compares action, data, type, class and categories, but not extras.
        pick("meter_mode_fake", "6");
        view(R.id.lock_warning).performClick();
        assertTrue(activity.getLaunchIntent().filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void theControlsSaveUnderTheirKeyAndReportToTheirListener() {
        final List<Object> reported = new ArrayList<>();

        // The view is built without an activity and is given preferences and a key before any
        // click, because it saves under that key.
        final MeterSelectView select = new MeterSelectView(context);
        select.setSharedPreferences(prefs);
        select.setKey("style");
        select.setLocked(true);
        select.setListener((type, changed, locked) -> reported.add(type + (locked ? " locked" : "")));
        ((RadioButton) select.findViewById(R.id.select_check_xperia)).performClick();
        ((RadioButton) select.findViewById(R.id.select_check_miui)).performClick();
        // Although the view is locked, only the XPERIA click is reported as locked, so the locked
        // flag depends on the type chosen. After the MIUI click the int saved under the key is 2.
        assertEquals(Arrays.asList("BATTERY_METER_XPERIA locked", "BATTERY_METER_MIUI"), reported);
        assertEquals(2, prefs.getInt("style", -1));

        reported.clear();
        final MeterScaleView scale = new MeterScaleView(context);
        scale.setSharedPreferences(prefs);
        scale.setKey("scale");
        scale.setListener(reported::add);
        final EditText text = scale.findViewById(R.id.seek_progress);
        final SeekBar seek = scale.findViewById(R.id.scale_seek);
        // Typing 120 moves the seek bar to 120. Typing 151 or big leaves it there, and neither
        // reports a value.
        text.setText("120");
        assertEquals(120, seek.getProgress());
        text.setText("151");
        text.setText("big");
        assertEquals(120, seek.getProgress());
        // The listener hears 1f before anything is typed and then 1.2f for 120. The value is saved
        // as the float 1.2, which is the progress divided by 100.
        assertEquals(Arrays.asList(1f, 1.2f), reported);
        assertEquals(1.2f, prefs.getFloat("scale", 0f), 0f);

        reported.clear();
        final PercentModeView percent = new PercentModeView(context);
        percent.setSharedPreferences(prefs);
        percent.setKey("percent");
        percent.setListener(reported::add);
        final View show = percent.findViewById(R.id.check_show);
        // check_show stays hidden until check_auto is clicked.
        assertEquals(View.GONE, show.getVisibility());
        percent.findViewById(R.id.check_auto).performClick();
        assertEquals(View.VISIBLE, show.getVisibility());
        show.performClick();
        // The first report, 0, arrives before any click. The auto click reports 2 and the show
        // click reports 1, and 1 is the value saved.
        assertEquals(Arrays.asList(0, 2, 1), reported);
        assertEquals(1, prefs.getInt("percent", -1));
    }
}
