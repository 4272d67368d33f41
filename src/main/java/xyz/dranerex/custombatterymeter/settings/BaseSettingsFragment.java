/*
 * Base preference screen for the app's settings fragments, hosted by MainActivity. Each subclass
 * is registered as a listener on the activity's SharedPreferences from onAttach until onDetach, so
 * its onSharedPreferenceChanged sees every preference write while the fragment is attached. The
 * list view is built to be as tall as its items and does not take part in nested scrolling. The
 * key constants are shared with the subclasses, which switch on them.
 */
package xyz.dranerex.custombatterymeter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import xyz.dranerex.custombatterymeter.MainActivity;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Preference keys that the subclasses compare against in onSharedPreferenceChanged; the stored
     * value types differ per key (int, string or boolean).
     */
    public static final String TEXT_TOP = "text_top_y";

    public static final String PERCENT_MODE = "percent_mode";

    public static final String SCALE = "meter_scale";

    public static final String FORCE_POWER_SAVE = "force_power_save";

    @Override
    public RecyclerView.LayoutManager onCreateLayoutManager() {
        RecyclerView.LayoutManager lm = super.onCreateLayoutManager();

        // Auto-measure lets the list take the height of its content.
        lm.setAutoMeasureEnabled(true);

        return lm;
    }

    /**
     * Assumes the host activity is MainActivity: any other host makes the cast throw
     * ClassCastException, and before attach getActivity() returns null, so callers would fail on
     * the null result.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on attach and removed in onDetach(), so the listener lives only while the
        // fragment is attached.
        getMainActivity().getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setHasOptionsMenu(true);
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Undoes the registration made in onAttach(); without it, a detached fragment could keep
        // receiving preference changes and reach getMainActivity() with no activity.
        getMainActivity().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        RecyclerView view = super.onCreateRecyclerView(inflater, container, savedInstanceState);
        // Together with auto-measure in onCreateLayoutManager, the WRAP_CONTENT height lets the
        // list take its items' height instead of filling the container.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // With nested scrolling off, the list sends no nested scroll events to its parent.
        view.setNestedScrollingEnabled(false);

        return view;
    }
}
