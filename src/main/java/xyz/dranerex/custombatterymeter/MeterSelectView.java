/*
 * Radio-group picker for the battery meter style, which saves the choice as a list index and
 * reports it to a MeterStyleListener. Static helpers convert between BatteryMeterType values and
 * indices 0–9 and choose a settings fragment for each style, while indexToCheckId maps the same
 * indices to radio button ids. setSharedPreferences has to come before setKey, which reads the
 * saved index and checks the matching button; that fires onCheckedChanged when the checked button
 * changes. Saving a selection needs both preferences and key.
 */
package xyz.dranerex.custombatterymeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import xyz.dranerex.custombatterymeter.settings.MeterSettingsFragment;
import xyz.dranerex.custombatterymeter.settings.MiuiSettingsFragment;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;

public class MeterSelectView extends LinearLayout implements RadioGroup.OnCheckedChangeListener {

    private Context context;
    private RadioGroup group;
    private MeterStyleListener listener;

    private String key;
    private SharedPreferences preferences;
    private BatteryMeterType meterMode;
    private boolean locked;

    public MeterSelectView(Context context) {
        super(context);
        initViews(context);
    }

    public MeterSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MeterSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Inverse of indexToMeterMode for the ten listed styles; any other type, such as
     * BATTERY_METER_UNKNOWN, keeps the initial -1.
     */
    public static int meterModeToIndex(BatteryMeterType meterType) {
        int index = -1;
        switch (meterType) {
            case BATTERY_METER_AOSPA:
                index = 0;
                break;
            case BATTERY_METER_XPERIA:
                index = 1;
                break;
            case BATTERY_METER_MIUI:
                index = 2;
                break;
            case BATTERY_METER_IOS:
                index = 3;
                break;
            case BATTERY_METER_ROUNDED:
                index = 4;
                break;
            case BATTERY_METER_ROUNDED_HORIZONTAL:
                index = 5;
                break;
            case BATTERY_METER_BLOCKS:
                index = 6;
                break;
            case BATTERY_METER_AOSP:
                index = 7;
                break;
            case BATTERY_METER_CM_CIRCLE:
                index = 8;
                break;
            case BATTERY_METER_CM_CIRCLE_DOTTED:
                index = 9;
                break;
        }
        return index;
    }

    /**
     * Indices 0–9 map to styles in the same order that meterModeToIndex uses, so a round trip
     * returns the input. Any other value, including -1, gives BATTERY_METER_UNKNOWN.
     * ModuleSettings applies this to the stored meter_mode value.
     */
    public static BatteryMeterType indexToMeterMode(int index) {
        BatteryMeterType type;
        switch (index) {
            case 0:
                type = BatteryMeterType.BATTERY_METER_AOSPA;
                break;
            case 1:
                type = BatteryMeterType.BATTERY_METER_XPERIA;
                break;
            case 2:
                type = BatteryMeterType.BATTERY_METER_MIUI;
                break;
            case 3:
                type = BatteryMeterType.BATTERY_METER_IOS;
                break;
            case 4:
                type = BatteryMeterType.BATTERY_METER_ROUNDED;
                break;
            case 5:
                type = BatteryMeterType.BATTERY_METER_ROUNDED_HORIZONTAL;
                break;
            case 6:
                type = BatteryMeterType.BATTERY_METER_BLOCKS;
                break;
            case 7:
                type = BatteryMeterType.BATTERY_METER_AOSP;
                break;
            case 8:
                type = BatteryMeterType.BATTERY_METER_CM_CIRCLE;
                break;
            case 9:
                type = BatteryMeterType.BATTERY_METER_CM_CIRCLE_DOTTED;
                break;
            default:
                type = BatteryMeterType.BATTERY_METER_UNKNOWN;
        }
        return type;
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.select, this);

        group = (RadioGroup) findViewById(R.id.select_group);
        group.setOnCheckedChangeListener(this);
    }

    /**
     * Maps indices 0–8 to radio button ids; any other index, 9 included, returns the initial 0.
     */
    private int indexToCheckId(int index) {
        int checkId = 0;
        switch (index) {
            case 0:
                checkId = R.id.select_check_aospa;
                break;
            case 1:
                checkId = R.id.select_check_xperia;
                break;
            case 2:
                checkId = R.id.select_check_miui;
                break;
            case 3:
                checkId = R.id.select_check_ios;
                break;
            case 4:
                checkId = R.id.select_check_rounded;
                break;
            case 5:
                checkId = R.id.select_check_rounded_horizontal;
                break;
            case 6:
                checkId = R.id.select_check_blocks;
                break;
            case 7:
                checkId = R.id.select_check_aosp;
                break;
            case 8:
                checkId = R.id.select_check_aosp_horizontal;
                break;
        }
        return checkId;
    }

    /**
     * True for four styles: Xperia, iOS, dotted CM circle and blocks. onCheckedChanged treats
     * exactly these as the selections that a locked picker does not save.
     */
    public static boolean supportsPercentMode(BatteryMeterType meterMode) {
        return meterMode == BatteryMeterType.BATTERY_METER_XPERIA
                || meterMode == BatteryMeterType.BATTERY_METER_IOS
                || meterMode == BatteryMeterType.BATTERY_METER_CM_CIRCLE_DOTTED
                || meterMode == BatteryMeterType.BATTERY_METER_BLOCKS;
    }

    /**
     * MIUI gets its own MiuiSettingsFragment, and every other style, unknown included, shares the
     * base MeterSettingsFragment.
     */
    public static MeterSettingsFragment createSettingsFragment(BatteryMeterType meterMode) {
        MeterSettingsFragment fragment;
        switch (meterMode) {
            case BATTERY_METER_MIUI:
                fragment = new MiuiSettingsFragment();
                break;
            default:
                fragment = new MeterSettingsFragment();
        }
        return fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Kept so the listener can be told whether the style actually changed; meterMode is null
        // before the first selection, so the first one counts as changed.
        final BatteryMeterType oldMode = meterMode;
        switch (checkedId) {
            case R.id.select_check_aospa:
                meterMode = BatteryMeterType.BATTERY_METER_AOSPA;
                break;
            case R.id.select_check_xperia:
                meterMode = BatteryMeterType.BATTERY_METER_XPERIA;
                break;
            case R.id.select_check_miui:
                meterMode = BatteryMeterType.BATTERY_METER_MIUI;
                break;
            case R.id.select_check_ios:
                meterMode = BatteryMeterType.BATTERY_METER_IOS;
                break;
            case R.id.select_check_rounded:
                meterMode = BatteryMeterType.BATTERY_METER_ROUNDED;
                break;
            case R.id.select_check_rounded_horizontal:
                meterMode = BatteryMeterType.BATTERY_METER_ROUNDED_HORIZONTAL;
                break;
            case R.id.select_check_blocks:
                meterMode = BatteryMeterType.BATTERY_METER_BLOCKS;
                break;
            case R.id.select_check_aosp:
                meterMode = BatteryMeterType.BATTERY_METER_AOSP;
                break;
            case R.id.select_check_aosp_horizontal:
                meterMode = BatteryMeterType.BATTERY_METER_CM_CIRCLE;
                break;
            default:
                return;
        }
        // A locked selection is reported to the listener but not saved
        final boolean isSelectedLocked = locked && supportsPercentMode(meterMode);
        if (!isSelectedLocked && preferences != null) {
            preferences.edit().putInt(key, meterModeToIndex(meterMode)).apply();
        }
        if (listener != null) {
            // Reference comparison is enough for enum constants, so reselecting the same style
            // gives changed false.
            final boolean changed = meterMode != oldMode;
            listener.onMeterStyleChanged(meterMode, changed, isSelectedLocked);
        }
    }

    /**
     * Reads the saved index (default 0, which is AOSPA) and checks its button, so preferences must
     * already be set. The onCheckedChanged that follows writes the same index back.
     */
    public void setKey(String key) {
        this.key = key;
        final int index = preferences.getInt(this.key, 0);
        group.check(indexToCheckId(index));
    }

    public void setListener(MeterStyleListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only later selections; the current selection is not checked or saved again.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }
}
