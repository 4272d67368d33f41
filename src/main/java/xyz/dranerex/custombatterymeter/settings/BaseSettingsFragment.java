package xyz.dranerex.custombatterymeter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.p;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.er;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import xyz.dranerex.custombatterymeter.MainActivity;

/**
 * Base for the settings screens: listens to the activity's shared preferences between attach and
 * detach.
 */
public abstract class BaseSettingsFragment extends p
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TEXT_TOP = "text_top_y";

    public static final String PERCENT_MODE = "percent_mode";

    public static final String SCALE = "meter_scale";

    public static final String FORCE_POWER_SAVE = "force_power_save";

    @Override
    public er O() {
        er lm = super.O();

        // Turns on the flag the parent's layout manager exposes through c(true) before handing it
        // back.
        lm.c(true);

        return lm;
    }

    /**
     * Casts the host activity, so these fragments only work inside MainActivity.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) i();
    }

    @Override
    public void a(Context context) {
        super.a(context);

        // Registered on attach and removed in b(), so the listener lives only while the fragment
        // is attached.
        getMainActivity().getPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void a(Bundle bundle) {
        super.a(bundle);

        // Calls c(true) as soon as the fragment is created.
        c(true);
    }


    @Override
    public void b() {
        super.b();

        getMainActivity().getPrefs().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public RecyclerView c(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        RecyclerView view = super.c(inflater, container, savedInstanceState);
        // Wrap-content height with nested scrolling off lets the list sit inside an outer
        // scrolling container instead of scrolling on its own.
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        view.setNestedScrollingEnabled(false);

        return view;
    }
}
