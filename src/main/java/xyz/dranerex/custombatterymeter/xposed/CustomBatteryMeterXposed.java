/*
 * Hooks each package Xposed loads, chosen by package name: the app only gets isModuleActive
 * answering true, SystemUI and the Bluetooth process may go to BluetoothBatteryHook, and
 * SystemUI's battery meter view is taken over. Settings are read once into the settings field and
 * copied into DisplayConfig's static fields, which the meters in that process read. Each view
 * carries its own meter in an additional instance field, and the view's measure, size and draw
 * calls are forwarded to it. The public methods act on that meter and read settings, so
 * hookBatteryMeterView must have run first.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.view.View;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import xyz.dranerex.custombatterymeter.BatteryPreviewView;
import xyz.dranerex.custombatterymeter.DisplayConfig;
import xyz.dranerex.custombatterymeter.MainActivity;
import xyz.dranerex.custombatterymeter.ModuleSettings;
import xyz.dranerex.custombatterymeter.SettingsManager;
import xyz.dranerex.custombatterymeter.xposed.drawing.UnknownBatteryMeter;

/**
 * The module's entry, named in assets/xposed_init. In SystemUI the battery meter view measures,
 * sizes and draws through the meter chosen in the settings; with Bluetooth battery on, SystemUI and
 * the Bluetooth process go to BluetoothBatteryHook; in the app, isModuleActive answers true.
 */
public class CustomBatteryMeterXposed implements IXposedHookLoadPackage {
    private static final String APP = "xyz.dranerex.custombatterymeter";
    private static final String SYSTEMUI = "com.android.systemui";
    private static final String BLUETOOTH = "com.android.bluetooth";
    /**
     * Key of the per-view additional instance field that holds that view's meter.
     */
    private static final String METER_FIELD = "customBatteryMeter";

    /**
     * Null until hookBatteryMeterView runs; applyStatusBarIcon and updateStatusBar both read it.
     */
    private ModuleSettings settings;

    public static void logError(String tag, String message, Throwable t) {
        XposedBridge.log(tag + ": " + message);
        XposedBridge.log(t);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        // Returning here keeps the SystemUI and Bluetooth hooks out of the app's own process.
        if (APP.equals(lpparam.packageName)) {
            XposedHelpers.findAndHookMethod(XposedHelpers.findClass(MainActivity.class.getName(),
                    lpparam.classLoader), "isModuleActive", new XC_MethodReplacement() {
                @Override
                protected Object replaceHookedMethod(MethodHookParam param) {
                    return true;
                }
            });
            return;
        }
        if (!SYSTEMUI.equals(lpparam.packageName) && !BLUETOOTH.equals(lpparam.packageName)) {
            return;
        }
        // The Bluetooth hook depends only on its own enabled check and is tried in both processes;
        // the meter hooks below run either way.
        final BluetoothBatteryHook bluetoothHook = new BluetoothBatteryHook();
        if (bluetoothHook.isMeterEnabled()) {
            bluetoothHook.handleLoadPackage(lpparam);
        }
        if (SYSTEMUI.equals(lpparam.packageName)) {
            // A class or method that SystemUI lacks makes the hooking throw; the throwable is
            // logged rather than passed on, so SystemUI keeps loading, and hooks registered before
            // the throw stay in place.
            try {
                hookBatteryMeterView(lpparam.classLoader);
            } catch (Throwable t) {
                logError("CustomBatteryMeterXposed", "Error trying to hook " + lpparam.packageName, t);
            }
        }
    }

    private void hookBatteryMeterView(ClassLoader classLoader) {
        // In this file only forcePowerSave changes after these copies, through the receiver in
        // applyStatusBarIcon.
        settings = SettingsManager.getSettings();
        DisplayConfig.scaleFactor = settings.meterScale;
        DisplayConfig.textTopY = settings.textTopY;
        DisplayConfig.forcePowerSave = settings.forcePowerSave;
        DisplayConfig.miuiPercentInside = settings.miuiPercentInside;

        final Class<?> viewClass = XposedHelpers.findClass(SYSTEMUI + ".BatteryMeterView", classLoader);
        XposedBridge.hookAllConstructors(viewClass, new StatusBarDarkModeHook(this));
        // The tracker hook is registered first, so it runs before the drawing replacement.
        XposedHelpers.findAndHookMethod(viewClass, "onDraw", Canvas.class, new StatusBarTrackerHook(this));
        XposedHelpers.findAndHookMethod(viewClass, "onDraw", Canvas.class, new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                final BatteryMeterBase meter = getMeter(param.thisObject);
                // The meter draws from its own BatteryStatus, set in applyStatusBarIcon and fed by
                // setupTracker; SystemUI's own onDraw body never runs.
                meter.draw((Canvas) param.args[0], meter.batteryStatus);
                return null;
            }
        });
        XposedHelpers.findAndHookMethod(viewClass, "onMeasure", int.class, int.class, new XC_MethodReplacement() {
            @Override
            protected Object replaceHookedMethod(MethodHookParam param) {
                final View view = (View) param.thisObject;
                // The meters give their size in the rectangle's left (width) and top (height).
                final Rect size = getMeter(view).getClipRect(View.MeasureSpec.getSize((Integer) param.args[0]),
                        View.MeasureSpec.getSize((Integer) param.args[1]), view.getContext());
                // setMeasuredDimension is protected on View, so this hook calls it reflectively.
                XposedHelpers.callMethod(view, "setMeasuredDimension", size.left, size.top);
                return null;
            }
        });
        XposedHelpers.findAndHookMethod(viewClass, "onSizeChanged", int.class, int.class, int.class, int.class,
                new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                getMeter(param.thisObject).setBounds((Integer) param.args[0], (Integer) param.args[1],
                        (Integer) param.args[2], (Integer) param.args[3]);
            }
        });
        XposedHelpers.findAndHookMethod(viewClass, "updateShowPercent", new StatusBarUpdateHook(this));
        XposedHelpers.findAndHookMethod(viewClass, "onPowerSaveChanged", new PowerSaveReplacementHook(this));
    }

    /**
     * Gives null for a view that has no meter yet; the forwarding hooks above need one attached
     * before they run.
     */
    private static BatteryMeterBase getMeter(Object view) {
        return (BatteryMeterBase) XposedHelpers.getAdditionalInstanceField(view, METER_FIELD);
    }

    /**
     * Joins the chosen meter to a new battery view, and has force power save follow the app's
     * broadcast.
     */
    public void applyStatusBarIcon(Context context, final Object view) {
        BatteryMeterBase meter = BatteryPreviewView.createMeter(settings.meterMode, context);
        // A null from createMeter falls back to the unknown meter, so the view still gets a meter
        // to forward to.
        if (meter == null) {
            meter = new UnknownBatteryMeter(context);
        }
        meter.setView((View) view);
        // Each view gets a fresh BatteryStatus, which setupTracker later fills from SystemUI's
        // tracker.
        meter.setBatteryStatus(new BatteryStatus());
        XposedHelpers.setAdditionalInstanceField(view, METER_FIELD, meter);

        // The flag this receiver sets is static, so it changes power save for every meter in the
        // process, while refresh is called only on this view's meter.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra turns force power save off.
                DisplayConfig.forcePowerSave = intent.getBooleanExtra("extra.FORCE_POWER_SAVE", false);
                refreshPowerSave(view);
            }
        }, new IntentFilter("custombatterymeter.FORCE_POWER_SAVE_CHANGED"));
        // Sets the percent flag before the meter's first draw.
        updateStatusBar(view);
    }

    /**
     * A view built before the hooks were in place gets its meter on its first draw.
     */
    public void initTracker(Object view) {
        if (getMeter(view) == null) {
            applyStatusBarIcon(((View) view).getContext(), view);
        }
    }

    public void setupTracker(Object tracker, View view) {
        getMeter(view).batteryStatus.setBatteryIntent(tracker);
    }

    public void refreshPowerSave(Object view) {
        getMeter(view).refresh();
    }

    /**
     * Percent mode 1 shows the percentage and 2 hides it; 0 follows SystemUI's own setting.
     */
    public void updateStatusBar(Object view) {
        // Mode 0 reads the system setting, where a missing value counts as 0 and hides, so a
        // stored 1 shows; mode 1 shows, and 2 or any other value hides whatever the system says.
        final boolean showPercent = settings.percentMode == 0
                ? Settings.System.getInt(((View) view).getContext().getContentResolver(),
                        "status_bar_show_battery_percent", 0) != 0
                : settings.percentMode == 1;
        getMeter(view).setShowPercent(showPercent);
    }
}
