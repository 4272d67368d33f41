// Stand-in for the Xposed API (not served by any registry): reads the preferences that a package
// saved in its default preferences file, handing on to the framework's SharedPreferences.
package de.robv.android.xposed;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class XSharedPreferences {
    private final SharedPreferences preferences;

    public XSharedPreferences(String packageName) {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            preferences = application.createPackageContext(packageName, 0)
                    .getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
        } catch (Exception e) {
            // Throws here; Xposed's XSharedPreferences gives the defaults when the file cannot be
            // read.
            throw new IllegalStateException("Cannot read the preferences of " + packageName, e);
        }
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }
}
