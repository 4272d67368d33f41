/*
 * Checks the battery meter styles as the preview in MainActivity draws them. setUp resets the
 * process, builds the activity and keeps the preview controller and the battery view. The helpers
 * change the level and flags through the preview's seek bar and check boxes, then draw the battery
 * view through Hosts. Bitmaps are compared with sameAs to tell whether a change altered the
 * picture, and Hosts.RecordingCanvas collects the drawn texts and path counts. One test builds
 * meter classes directly to check their colour tables.
 */
package xyz.dranerex.custombatterymeter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;

import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;
import xyz.dranerex.custombatterymeter.xposed.drawing.AospBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.CircleMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.ClassicMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.IosBatteryMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.MiuiBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.XperiaBatteryDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The meter styles, drawn in the preview of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeterStylesTest {
    /**
     * The expected colours from the tables: RED at a low level, WHITE above 100, and ICON, an
     * arbitrary colour passed to setIconColors so that it can be recognised when it is returned.
     */
    private static final int RED = 0xFFFF3300, WHITE = 0xFFFFFFFF, ICON = 0xFF123456;

    private MainActivity activity;
    private BatteryPreviewView preview;
    private BatteryView battery;

    @Before
    public void setUp() throws Exception {
        Hosts.freshProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        preview = activity.findViewById(R.id.preview);
        battery = activity.findViewById(R.id.preview_battery);
    }

    /**
     * Sets the level through the seek bar of the preview and returns the frame drawn after it.
     */
    private Bitmap drawAt(int level) {
        ((SeekBar) activity.findViewById(R.id.preview_seek)).setProgress(level);
        return Hosts.draw(battery);
    }

    /**
     * setChecked sets a fixed state and still fires the change listener, so calling it twice does
     * not toggle the box back the way a click would.
     */
    private void check(int id, boolean checked) {
        ((CheckBox) activity.findViewById(id)).setChecked(checked);
    }

    /**
     * Hosts.draw lets layout settle first, and the view is then drawn again onto a
     * RecordingCanvas. The size of that canvas's bitmap does not matter, since texts and paths are
     * only recorded there.
     */
    private Hosts.RecordingCanvas record() {
        Hosts.draw(battery);
        final Hosts.RecordingCanvas canvas = new Hosts.RecordingCanvas();
        battery.draw(canvas);
        return canvas;
    }

    @Test
    public void everyStyleButUnknownDrawsAndFollowsLevelAndPlugged() {
        // Every type except UNKNOWN must draw differently at level 60 and level 10, and
        // differently again when plugged at level 10.
        for (BatteryMeterType type : BatteryMeterType.values()) {
            if (type == BatteryMeterType.BATTERY_METER_UNKNOWN) {
                continue;
            }
            preview.setMode(type);
            // Plugged is cleared at the start of each pass, because the previous type left it on.
            check(R.id.check_plugged, false);
            final Bitmap high = drawAt(60);
            final Bitmap low = drawAt(10);
            assertFalse(type.name(), high.sameAs(low));
            check(R.id.check_plugged, true);
            assertFalse(type.name(), low.sameAs(Hosts.draw(battery)));
        }
    }

    @Test
    public void thePercentFlagDrawsTheLevelAsText() {
        preview.setMode(BatteryMeterType.BATTERY_METER_XPERIA);
        drawAt(50);
        check(R.id.check_percent, false);
        // With the percent flag off, the path count at level 50 is the baseline for the comparison
        // below.
        final int paths = record().paths;
        check(R.id.check_percent, true);
        final Hosts.RecordingCanvas percent = record();
        // Xperia draws the text in place of the fill, and drops the % at 100.
        assertEquals(Collections.singletonList("50%"), percent.texts);
        assertEquals(paths - 1, percent.paths);
        drawAt(100);
        assertEquals(Collections.singletonList("100"), record().texts);

        // For AOSP the test only checks that the percent flag changes the pixels; it does not
        // check the text.
        preview.setMode(BatteryMeterType.BATTERY_METER_AOSP);
        check(R.id.check_percent, false);
        final Bitmap plain = drawAt(50);
        check(R.id.check_percent, true);
        assertFalse(plain.sameAs(Hosts.draw(battery)));
    }

    @Test
    public void theColourTablesGiveTheIconColourAtTheLastThresholdAndTheFallbackInPowerSave() {
        final Context context = activity;
        // Each meter is attached to the battery view so that it can read view state such as power
        // save.
        for (BatteryMeterBase meter : Arrays.asList(new XperiaBatteryDrawable(context),
                new MiuiBatteryDrawable(context), new IosBatteryMeter(context),
                new AospBatteryDrawable(context, false, false))) {
            meter.setView(battery);
            meter.setIconColors(ICON, ICON, ICON);
            final String name = meter.getClass().getSimpleName();
            // For every table, level 10 gives RED, level 50 gives the ICON colour passed to
            // setIconColors, and level 101 gives WHITE.
            assertEquals(name, RED, meter.getLevelColor(10));
            assertEquals(name, ICON, meter.getLevelColor(50));
            assertEquals(name, WHITE, meter.getLevelColor(101));
        }

        final ClassicMeter classic = new ClassicMeter(context);
        // setIconColors is never called on ClassicMeter. Levels 100 and 101 give the same colour,
        // so a level past 100 keeps the colour of 100.
        assertEquals(0xFFFFBB33, classic.getLevelColor(20));
        assertEquals(0xFF99CC00, classic.getLevelColor(100));
        assertEquals(0xFF99CC00, classic.getLevelColor(101));

        final CircleMeter circle = new CircleMeter(context);
        circle.setView(battery);
        // Only the third icon colour is set. Once power save is on, level 10 gives that colour in
        // place of RED.
        circle.setIconColors(0, 0, ICON);
        assertEquals(RED, circle.getLevelColor(10));
        battery.setPowerSaveEnabled(true);
        assertEquals(ICON, circle.getLevelColor(10));
    }

    @Test
    public void levelsAtTheCutOffsDrawFullAndEmpty() {
        // For these four styles, levels 96 and 100 draw alike and so do 4 and 0, while 95 and 5
        // each draw differently. The cut-offs therefore lie between 95 and 96 and between 4 and 5.
        for (BatteryMeterType type : Arrays.asList(BatteryMeterType.BATTERY_METER_XPERIA,
                BatteryMeterType.BATTERY_METER_MIUI, BatteryMeterType.BATTERY_METER_AOSP,
                BatteryMeterType.BATTERY_METER_IOS)) {
            preview.setMode(type);
            final Bitmap nearlyFull = drawAt(96);
            assertTrue(type.name(), nearlyFull.sameAs(drawAt(100)));
            assertFalse(type.name(), nearlyFull.sameAs(drawAt(95)));
            final Bitmap nearlyEmpty = drawAt(4);
            assertTrue(type.name(), nearlyEmpty.sameAs(drawAt(0)));
            assertFalse(type.name(), nearlyEmpty.sameAs(drawAt(5)));
        }
    }

    @Test
    public void atAScaleThePowerSaveTabWidensXperiaByItsScaledSizeOnly() {
        // The scale is set before the mode switch, so the Xperia meter is laid out at a factor of
        // 2.
        DisplayConfig.scaleFactor = 2f;
        preview.setMode(BatteryMeterType.BATTERY_METER_XPERIA);
        Hosts.draw(battery);
        final int width = battery.getWidth();
        check(R.id.check_powersave, true);
        Hosts.draw(battery);
        // At a factor of 2 the width must grow by exactly scaleValue(powersave_width +
        // powersave_margin_left), so nothing else in the view's width may change with power save.
        assertEquals(DisplayConfig.scaleValue(activity.getResources().getDimensionPixelSize(R.dimen.powersave_width)
                + activity.getResources().getDimensionPixelSize(R.dimen.powersave_margin_left)),
                battery.getWidth() - width);
    }
}
