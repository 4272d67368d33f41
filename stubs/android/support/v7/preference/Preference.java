// Stand-in for the support library's Preference (not served by any registry): a framework
// Preference with the support library's click listener.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    public interface OnPreferenceClickListener {
        boolean onPreferenceClick(Preference preference);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreferenceClickListener(final OnPreferenceClickListener listener) {
        // A null listener fails on click here; the support class clears the listener.
        super.setOnPreferenceClickListener(preference -> listener.onPreferenceClick(this));
    }
}
