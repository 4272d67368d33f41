/*
 * MIUI variant of the meter settings screen: it appends R.xml.miui_customization below the common
 * meter options and also handles the percent-inside-icon switch.
 */
package xyz.dranerex.custombatterymeter.settings;

import android.content.SharedPreferences;
import android.os.Bundle;

import xyz.dranerex.custombatterymeter.R;

public class MiuiSettingsFragment extends MeterSettingsFragment {
    public static final String MIUI_PERCENT_INSIDE_ICON = "miui_percentage_inside_icon";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The parent's preferences are added first, so the MIUI options appear below the common
        // ones.
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferencesFromResource(R.xml.miui_customization);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The parent handles the shared keys, and its switch ignores this class's key, so both
        // switches run on every change without acting twice.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        switch (key) {
            case MIUI_PERCENT_INSIDE_ICON:
                boolean percentInsideIcon = sharedPreferences.getBoolean(key, false);
                getMainActivity().setPercentInsideIcon(percentInsideIcon);
                break;
        }
    }
}
