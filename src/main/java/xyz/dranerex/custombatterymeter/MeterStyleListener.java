package xyz.dranerex.custombatterymeter;

import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;

/**
 * Receives the meter type together with whether it changed and whether it is locked, in one call,
 * so a style change arrives as a single update.
 */
public interface MeterStyleListener {
    void onMeterStyleChanged(BatteryMeterType meterType, boolean changed, boolean locked);
}
