package xyz.dranerex.custombatterymeter;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;

import xyz.dranerex.custombatterymeter.settings.BaseSettingsFragment;
import xyz.dranerex.custombatterymeter.settings.MainSettingsFragment;
import xyz.dranerex.custombatterymeter.settings.MiuiSettingsFragment;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterType;

/**
 * The settings app: a live preview of the meter above the settings screens, which write the
 * preferences the module reads.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * The action is sent to this package only, and the receiver registered in onCreate answers it.
     */
    static final String ACTION_NOT_PRO = "xyz.dranerex.custombatterymeter.NOT_PRO";

    private BatteryPreviewView preview;
    /**
     * Registered in onCreate and unregistered in onDestroy, so each activity instance holds one
     * registration.
     */
    private final ProDialogReceiver proDialogReceiver = new ProDialogReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        preview = (BatteryPreviewView) findViewById(R.id.preview);
        findViewById(R.id.lock_warning).setOnClickListener(new ActivityLaunchListener(this));
        // Registered before setMeterMode below, which may send the action at start if the stored
        // style is locked.
        registerReceiver(proDialogReceiver, new IntentFilter(ACTION_NOT_PRO));

        // The preview starts from what is stored, as the module does.
        final SharedPreferences prefs = getPrefs();
        // The style is stored as a string, hence parseInt. A stored value that is not a number
        // throws here.
        setMeterMode(Integer.parseInt(prefs.getString("meter_mode", "0")));
        setTextTopY(prefs.getInt(BaseSettingsFragment.TEXT_TOP, 0));
        // Scale is stored in percent, so 100 gives 1.0 and 150 gives 1.5.
        setMeterScale(prefs.getInt(BaseSettingsFragment.SCALE, 100) / 100f);
        setPercentInsideIcon(prefs.getBoolean(MiuiSettingsFragment.MIUI_PERCENT_INSIDE_ICON, false));
        setPercentMode(Integer.parseInt(prefs.getString(BaseSettingsFragment.PERCENT_MODE, "0")));

        // On restore, the fragment the system brings back is kept rather than replaced.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment, new MainSettingsFragment(), "main").commit();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(proDialogReceiver);
        super.onDestroy();
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Shows the style in the preview and saves it for the module. The styles that
     * MeterSelectView.supportsPercentMode names are pro-only; the app has no purchase, so they stay
     * locked: not saved, and the not-pro dialog is asked for.
     */
    public void setMeterMode(int index) {
        final BatteryMeterType meterMode = MeterSelectView.indexToMeterMode(index);
        final boolean locked = MeterSelectView.supportsPercentMode(meterMode);
        preview.setMode(meterMode);
        preview.setLocked(locked);
        if (locked) {
            // The stored style stays as it was, and only this package receives the action.
            sendBroadcast(new Intent(ACTION_NOT_PRO).setPackage(getPackageName()));
        } else {
            getPrefs().edit().putString("meter_mode", String.valueOf(index)).apply();
        }
    }

    public void setTextTopY(int textTopY) {
        // The value lives statically in DisplayConfig, and refresh redraws the preview with it.
        DisplayConfig.textTopY = textTopY;
        preview.refresh();
    }

    public void setMeterScale(float scale) {
        DisplayConfig.scaleFactor = scale;
        preview.refresh();
    }

    public void setPercentInsideIcon(boolean percentInsideIcon) {
        DisplayConfig.miuiPercentInside = percentInsideIcon;
        preview.refresh();
    }

    /**
     * 1 shows the preview's percentage and 2 hides it; 0 (auto) leaves it to the preview's toggle.
     */
    public void setPercentMode(int percentMode) {
        if (percentMode != 0) {
            ((CheckBox) findViewById(R.id.check_percent)).setChecked(percentMode == 1);
        }
    }

    /**
     * Answers true only where the module is loaded, which replaces this method.
     */
    public boolean isModuleActive() {
        return false;
    }

    /**
     * The app's store page, started from the lock warning.
     */
    public Intent getLaunchIntent() {
        // Opening this needs an app that handles the market scheme.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
    }
}
