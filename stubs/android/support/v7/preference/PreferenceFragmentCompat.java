// Stand-in for the support library's preference fragment (not served by any registry), with the
// members the settings screens call; hands on to the framework's PreferenceFragment.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here; the support fragment passes its root-key argument.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateRecyclerView(inflater, container, savedInstanceState);
    }

    public RecyclerView.LayoutManager onCreateLayoutManager() {
        return new RecyclerView.LayoutManager();
    }

    /** The preference list, with the id the framework's fragment binds. */
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setId(android.R.id.list);
        list.setLayoutManager(onCreateLayoutManager());
        return list;
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
