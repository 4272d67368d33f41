/*
 * Battery status backed by the live fields of a BatteryPreviewView: level, charging and plugged
 * all come from the view, while getStatus always reports not charging whatever the plugged box
 * says.
 */
package xyz.dranerex.custombatterymeter;

import android.os.BatteryManager;

import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;

class PreviewState extends BatteryStatus {

    final BatteryPreviewView view;

    PreviewState(BatteryPreviewView view) {
        this.view = view;
    }

    @Override
    public boolean isCharging() {
        return view.plugged;
    }

    @Override
    public int getLevel() {
        return view.level;
    }

    @Override
    public int getStatus() {
        return BatteryManager.BATTERY_STATUS_NOT_CHARGING;
    }

    @Override
    public boolean isPlugged() {
        return view.plugged;
    }
}
