/*
 * Wraps a battery-state object held as a plain Object and reads its level, status and plugged
 * fields by reflection. Until setBatteryIntent receives a non-null object, it reports level 100,
 * discharging and not plugged.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.os.BatteryManager;

import de.robv.android.xposed.XposedHelpers;

public class BatteryStatus {
    private Object batteryIntent;

    public void setBatteryIntent(Object batteryIntent) {
        this.batteryIntent = batteryIntent;
    }

    public boolean isCharging() {
        // Also counts as charging when the device is plugged in and the status is full, so a full
        // battery on the charger still reads as charging.
        return getStatus() == BatteryManager.BATTERY_STATUS_CHARGING
                || (isPlugged() && getStatus() == BatteryManager.BATTERY_STATUS_FULL);
    }

    public int getLevel() {
        return batteryIntent != null ? XposedHelpers.getIntField(batteryIntent, "level") : 100;
    }

    public int getStatus() {
        return batteryIntent != null ? XposedHelpers.getIntField(batteryIntent, "status")
                : BatteryManager.BATTERY_STATUS_DISCHARGING;
    }

    public boolean isPlugged() {
        return batteryIntent != null && XposedHelpers.getBooleanField(batteryIntent, "plugged");
    }
}
