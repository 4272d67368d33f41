package xyz.dranerex.custombatterymeter.xposed.drawing;

import android.content.Context;

/**
 * The AOSPA battery: the stock battery laid on its side, terminal on the right, with square
 * corners.
 */
public class AospaBatteryDrawable extends AospBatteryDrawable {

    public AospaBatteryDrawable(Context context) {
        // Horizontal, so its width comes from meter_width. Not rounded, so the corner radius is 0.
        super(context, true, false);
    }
}
