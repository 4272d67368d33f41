/*
 * Shared meter customisation screen, loaded from R.xml.meter_customization. Each change to one of
 * the base class's keys is converted from its stored type and forwarded to MainActivity. Force
 * power save is sent to SystemUI as a broadcast, and only when the module reports itself active.
 */
package xyz.dranerex.custombatterymeter.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import xyz.dranerex.custombatterymeter.R;

public class MeterSettingsFragment extends BaseSettingsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.meter_customization);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case TEXT_TOP:
                // Stored as an int pixel offset, default 0.
                int textTopPx = sharedPreferences.getInt(key, 0);
                getMainActivity().setTextTopY(textTopPx);
                break;
            case PERCENT_MODE:
                // Stored as a string and parsed; a non-numeric value throws NumberFormatException.
                int percentMode = Integer.parseInt(sharedPreferences.getString(key, "0"));
                getMainActivity().setPercentMode(percentMode);
                break;
            case SCALE:
                // Stored as a whole percentage: the default 100 gives 1.0f and 75 gives 0.75f.
                float scale = sharedPreferences.getInt(key, 100) / 100f;
                getMainActivity().setMeterScale(scale);
                break;
            case FORCE_POWER_SAVE:
                if (getMainActivity().isModuleActive()) {
                    // The intent is limited to the SystemUI package and carries the new boolean as
                    // extra.FORCE_POWER_SAVE.
                    getMainActivity().sendBroadcast(new Intent("custombatterymeter.FORCE_POWER_SAVE_CHANGED")
                            .setPackage("com.android.systemui")
                            .putExtra("extra.FORCE_POWER_SAVE",
                                    sharedPreferences.getBoolean(key, false)));
                }
                break;
        }
    }
}
