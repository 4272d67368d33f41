/*
 * Lazily created singleton that opens this package's XSharedPreferences and builds one
 * ModuleSettings from it. loadSettings runs only in the constructor, so getSettings keeps
 * returning that first snapshot.
 */
package xyz.dranerex.custombatterymeter;

import de.robv.android.xposed.XSharedPreferences;

public class SettingsManager {

    private static SettingsManager instance;
    private XSharedPreferences preferences;

    public ModuleSettings settings;

    private SettingsManager() {
        // The constructor also assigns instance, so the reference is set before the settings load.
        instance = this;
        preferences = new XSharedPreferences("xyz.dranerex.custombatterymeter");
        loadSettings();
    }

    public static SettingsManager getInstance() {
        if (instance == null) {
            instance = new SettingsManager();
        }
        return instance;
    }

    public static ModuleSettings getSettings() {
        return getInstance().settings;
    }

    private void loadSettings() {
        settings = new ModuleSettings(this, preferences);
    }
}
