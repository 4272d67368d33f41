// Stand-in for the support library's Preference (not served by any registry): a framework
// Preference under the names the settings screens call.
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference extends android.preference.Preference {

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the click listener. */
    public void a(final n listener) {
        setOnPreferenceClickListener(preference -> listener.a(this));
    }

    /** The key. */
    public String z() {
        return getKey();
    }
}
