/*
 * Snapshot of the module's preferences, read once in the constructor from XSharedPreferences, with
 * defaults for missing keys.
 */
package xyz.dranerex.custombatterymeter;

import de.robv.android.xposed.XSharedPreferences;

import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;

public class ModuleSettings {

    final SettingsManager manager;

    public BatteryMeterType meterMode;
    public int percentMode;
    public float meterScale;
    public int textTopY;
    public boolean forcePowerSave, miuiPercentInside, bluetoothBattery;

    public ModuleSettings(SettingsManager manager, XSharedPreferences preferences) {
        this.manager = manager;

        // meter_mode and percent_mode are stored as strings and parsed to int, and parseInt throws
        // on a non-numeric string. meter_mode then goes through indexToMeterMode, so the default 0
        // means AOSPA and an out-of-range index means unknown.
        meterMode = MeterSelectView.indexToMeterMode(Integer.parseInt(
                preferences.getString("meter_mode", "0")));
        percentMode = Integer.parseInt(preferences.getString("percent_mode", "0"));
        // meter_scale is an integer percentage, so 125 becomes 1.25 and the default 100 gives 1.0.
        meterScale = preferences.getInt("meter_scale", 100) / 100f;
        textTopY = preferences.getInt("text_top_y", 0);

        forcePowerSave = preferences.getBoolean("force_power_save", false);
        miuiPercentInside = preferences.getBoolean("miui_percentage_inside_icon", false);

        bluetoothBattery = preferences.getBoolean("enable_bluetooth_battery", false);
    }
}
