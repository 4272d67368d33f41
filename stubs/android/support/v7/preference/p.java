// Stand-in for the support library's preference fragment (not served by any registry), under the
// names the settings screens call; hands on to the framework's PreferenceFragment.
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.er;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class p extends PreferenceFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        a(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return c(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        b();
    }

    /** The layout manager of the preference list. */
    public er O() {
        return new er();
    }

    /** The host activity. */
    public Activity i() {
        return getActivity();
    }

    /** On attach. */
    public void a(Context context) {}

    /** On create: builds the preferences. */
    public void a(Bundle savedInstanceState) {
        a(savedInstanceState, null);
    }

    /** On detach. */
    public void b() {}

    /** Whether the fragment adds to the options menu. */
    public void c(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    /** The preference list, with the id the framework's fragment binds. */
    public RecyclerView c(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setLayoutManager(O());
        return list;
    }

    /** Builds the preferences. */
    public abstract void a(Bundle savedInstanceState, String rootKey);

    /** Adds the preferences of an XML resource. */
    public void b(int preferencesResId) {
        addPreferencesFromResource(preferencesResId);
    }

    /** Finds a preference by key. */
    public Preference a(String key) {
        return (Preference) findPreference(key);
    }
}
