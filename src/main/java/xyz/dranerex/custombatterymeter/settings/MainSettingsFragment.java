/*
 * Top-level settings screen loaded from R.xml.preferences. Clicking the meter_customizations entry
 * reads the chosen meter index from meter_mode_fake and replaces this screen with that meter's
 * settings fragment, built by MeterSelectView. A later change to meter_mode_fake is parsed and
 * passed to MainActivity.setMeterMode.
 */
package xyz.dranerex.custombatterymeter.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import xyz.dranerex.custombatterymeter.MeterSelectView;
import xyz.dranerex.custombatterymeter.R;

public class MainSettingsFragment extends BaseSettingsFragment
        implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        // findPreference returns null when the XML has no entry with this key, and the next line
        // would then throw NullPointerException.
        Preference pref = (Preference) findPreference("meter_customizations");
        pref.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("meter_customizations".equals(preference.getKey())) {
            // The meter index is stored as a string, so it is parsed; the default "0" is used when
            // no value has been saved, and a non-numeric value throws NumberFormatException.
            int meterStyle = Integer.parseInt(getMainActivity().getPrefs()
                    .getString("meter_mode_fake", "0"));

            // Swaps in the meter's settings screen with an animation and adds it to the back stack,
            // so Back returns to this screen.
            getMainActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fly_in, R.anim.fade_out)
                    .replace(R.id.fragment, MeterSelectView.createSettingsFragment(
                                    MeterSelectView.indexToMeterMode(meterStyle)), "main")
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        // Any other key returns false, leaving the click to the default preference handling.
        return false;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only meter_mode_fake is acted on; every other key falls through the switch unchanged.
        switch(key) {
            case "meter_mode_fake":
                int meterMode = Integer.parseInt(sharedPreferences.getString(key, "0"));
                getMainActivity().setMeterMode(meterMode);
                break;
        }
    }
}
