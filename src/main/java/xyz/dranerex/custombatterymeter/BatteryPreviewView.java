/*
 * Interactive preview of a battery meter. A seek bar and checkboxes set a simulated level, plug
 * state, dark tint, percent display and power-save state, and the chosen meter drawable redraws
 * from them. A PreviewState tracker reads this view's own level and plugged fields, so calling
 * drawable.refresh() after a change is enough to show it. The handlers call into the drawable that
 * createDrawable builds, so setMode has to run before any checkbox or seek event. Changing the
 * style builds a fresh drawable and reapplies the stored dark-mode and percent choices to it.
 */
package xyz.dranerex.custombatterymeter;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;
import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;
import xyz.dranerex.custombatterymeter.xposed.drawing.AospBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.AospaBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.CircleMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.ClassicMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.IosBatteryMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.MiuiBatteryDrawable;
import xyz.dranerex.custombatterymeter.xposed.drawing.XperiaBatteryDrawable;

public class BatteryPreviewView extends LinearLayout
                                implements CompoundButton.OnCheckedChangeListener,
                                           SeekBar.OnSeekBarChangeListener {

    private View lockWarning;
    private BatteryMeterBase drawable;
    private CheckBox powerSaveCheck, pluggedCheck, darkCheck, percentCheck;
    private SeekBar levelSeek;
    private TextView clockView;
    private BatteryView batteryView;
    private LinearLayout background;
    private Context context;

    /**
     * Simulated charge level read by PreviewState.getLevel; it starts at 50 and takes the seek
     * bar's progress on each change.
     */
    int level = 50;
    /**
     * Simulated plug state, which PreviewState reports for both isCharging and isPlugged.
     */
    boolean plugged;
    private boolean powerSave, darkMode, showPercent;
    private int lightSingleTone, darkSingleTone, lightDualBackground, darkDualBackground,
                lightDualFill, darkDualFill;
    /**
     * Tracker handed to every drawable and to batteryView; it reads this view's fields at query
     * time instead of holding copies.
     */
    private BatteryStatus tracker = new PreviewState(this);

    private BatteryMeterType meterMode;

    public BatteryPreviewView(Context context) {
        super(context);
        initViews(context);
    }

    public BatteryPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BatteryPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Shared by all three constructors. It inflates the preview layout into this view, registers
     * this view as listener for the seek bar and all four checkboxes, and caches the six icon
     * colours that applyDarkMode chooses between.
     */
    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.preview, this);

        background = (LinearLayout) findViewById(R.id.preview_background);
        batteryView = (BatteryView) findViewById(R.id.preview_battery);
        clockView = (TextView) findViewById(R.id.preview_clock);

        pluggedCheck = (CheckBox) findViewById(R.id.check_plugged);
        darkCheck = (CheckBox) findViewById(R.id.check_dark);
        percentCheck = (CheckBox) findViewById(R.id.check_percent);
        powerSaveCheck = (CheckBox) findViewById(R.id.check_powersave);
        levelSeek = (SeekBar) findViewById(R.id.preview_seek);
        lockWarning = findViewById(R.id.lock_warning);

        levelSeek.setOnSeekBarChangeListener(this);
        pluggedCheck.setOnCheckedChangeListener(this);
        darkCheck.setOnCheckedChangeListener(this);
        percentCheck.setOnCheckedChangeListener(this);
        powerSaveCheck.setOnCheckedChangeListener(this);

        lightSingleTone = getResources().getColor(R.color.light_mode_icon_color_single_tone);
        darkSingleTone = getResources().getColor(R.color.dark_mode_icon_color_single_tone);
        lightDualBackground = getResources().getColor(R.color.light_mode_icon_color_dual_tone_background);
        darkDualBackground = getResources().getColor(R.color.dark_mode_icon_color_dual_tone_background);
        lightDualFill = getResources().getColor(R.color.light_mode_icon_color_dual_tone_fill);
        darkDualFill = getResources().getColor(R.color.dark_mode_icon_color_dual_tone_fill);

        // Below API 23 the dark and percent toggles are hidden; createDrawable repeats the API
        // check for the percent toggle so that a later style change does not show it again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            darkCheck.setVisibility(GONE);
            percentCheck.setVisibility(GONE);
        }
    }

    /**
     * Sets the preview background and clock colour, then passes the single-tone, dual-tone
     * background and dual-tone fill colours for the chosen mode to the current drawable, so
     * drawable must already be set.
     */
    private void applyDarkMode(boolean dark) {
        background.setBackgroundColor(getResources().getColor(dark
                ? R.color.colorAccentPreview : R.color.colorPrimary));
        clockView.setTextColor(dark ? darkSingleTone : lightSingleTone);
        drawable.setIconColors(dark ? darkSingleTone : lightSingleTone,
                dark ? darkDualBackground : lightDualBackground, dark ? darkDualFill : lightDualFill);
    }

    /**
     * The meter for a style, the same for the preview and the module; null for an unmatched style.
     */
    public static BatteryMeterBase createMeter(BatteryMeterType meterMode, Context context) {
        // Several styles share a class: AOSP and ROUNDED differ only in AospBatteryDrawable's last
        // flag, and CM_CIRCLE, ROUNDED_HORIZONTAL and CM_CIRCLE_DOTTED all build a CircleMeter,
        // the dotted one with extra arguments 1 and 16.
        switch (meterMode) {
            case BATTERY_METER_AOSP:
                return new AospBatteryDrawable(context, false, false);
            case BATTERY_METER_CM_CIRCLE:
                return new CircleMeter(context);
            case BATTERY_METER_CM_CIRCLE_DOTTED:
                return new CircleMeter(context, 1, 16);
            case BATTERY_METER_AOSPA:
                return new AospaBatteryDrawable(context);
            case BATTERY_METER_XPERIA:
                return new XperiaBatteryDrawable(context);
            case BATTERY_METER_MIUI:
                return new MiuiBatteryDrawable(context);
            case BATTERY_METER_IOS:
                return new IosBatteryMeter(context);
            case BATTERY_METER_ROUNDED:
                return new AospBatteryDrawable(context, false, true);
            case BATTERY_METER_ROUNDED_HORIZONTAL:
                return new CircleMeter(context);
            case BATTERY_METER_BLOCKS:
                return new ClassicMeter(context);
            default:
                return null;
        }
    }

    /**
     * Builds the meter for meterMode and attaches it to batteryView, carrying the stored dark-mode
     * and percent choices across the swap. When createMeter returns null, the previous drawable is
     * kept and attached again.
     */
    private void createDrawable(Context context) {
        final BatteryMeterBase meter = createMeter(meterMode, context);
        if (meter != null) {
            drawable = meter;
        }
        drawable.setView(batteryView);
        // setShowPercent is called twice, and the later call with showPercent sets the final state.
        drawable.setShowPercent(true);
        drawable.setBatteryStatus(tracker);
        drawable.setShowPercent(showPercent);

        // Reapplied so the newly built drawable gets the icon colours for the current darkMode.
        applyDarkMode(darkMode);

        // The view gets the same tracker as the drawable, so both read identical level and plug
        // values.
        batteryView.setDrawable(drawable);
        batteryView.setTracker(tracker);

        // Each toggle is shown only if the new drawable supports it; below API 23 percentCheck
        // stays hidden.
        percentCheck.setVisibility(drawable.supportsPercent()
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? VISIBLE : GONE);
        powerSaveCheck.setVisibility(drawable.supportsPowerSave() ? VISIBLE : GONE);
    }

    /**
     * Only requests a new layout pass of the battery view; the drawable is not rebuilt.
     */
    public void refresh() {
        batteryView.requestLayout();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        switch (compoundButton.getId()) {
            case R.id.check_plugged:
                plugged = checked;
                drawable.refresh();
                break;
            case R.id.check_dark:
                darkMode = checked;
                applyDarkMode(checked);
                break;
            case R.id.check_percent:
                showPercent = checked;
                drawable.setShowPercent(checked);
                break;
            case R.id.check_powersave:
                powerSave = checked;
                // Power save is applied through batteryView rather than through the drawable.
                batteryView.setPowerSaveEnabled(checked);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        level = progress;
        drawable.refresh();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Shows the lock warning when locked, and otherwise removes it from layout with GONE.
     */
    public void setLocked(boolean locked) {
        lockWarning.setVisibility(locked ? VISIBLE : GONE);
    }

    /**
     * Stores the style and rebuilds the drawable at once; this call is what first creates the
     * drawable that the handlers rely on.
     */
    public void setMode(BatteryMeterType meterMode) {
        this.meterMode = meterMode;
        createDrawable(getContext());
    }
}
