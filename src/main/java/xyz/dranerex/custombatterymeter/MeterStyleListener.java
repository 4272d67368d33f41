package xyz.dranerex.custombatterymeter;

import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;

/**
 * Receives the meter type together with the two percentage flags in one call, so a style change
 * arrives as a single update.
 */
public interface MeterStyleListener {
    void onMeterStyleChanged(BatteryMeterType meterType, boolean percentDraw, boolean percentVisible);
}
