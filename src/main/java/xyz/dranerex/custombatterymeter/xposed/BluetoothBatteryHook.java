/*
 * Shows a Bluetooth headset's battery level in the status bar's Bluetooth icon. In the Bluetooth
 * package, HeadsetCompanyIdHook maps the +XAPL and +IPHONEACCEV AT commands to company ID 76. In
 * SystemUI, BluetoothReadyHook stores the PhoneStatusBarPolicy and its service, handler and
 * context in this object and registers the receiver, and BluetoothUpdateReplacement routes
 * updateBluetooth to updateBatteryIcon. The receiver turns each +IPHONEACCEV event into
 * headsetBattery and redraws the icon from that shared field. Every hook installed is kept in
 * hooks for unhookAll.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import xyz.dranerex.custombatterymeter.R;
import xyz.dranerex.custombatterymeter.SettingsManager;

public class BluetoothBatteryHook {
    /**
     * These four fields are set by BluetoothReadyHook after the policy is constructed;
     * updateBatteryIcon returns early while the policy or context is still null.
     */
    Handler handler;
    Context context;
    Object phoneStatusBarPolicy;
    Object statusBarManager;
    private Method updateBluetoothMethod;
    /**
     * Headset charge as a fraction from 0.1 to 1.0, or null when no level is known; it is reset to
     * null when the headset disconnects.
     */
    private Float headsetBattery;
    private List<XC_MethodHook.Unhook> hooks = new ArrayList<>();

    /**
     * Registered by BluetoothReadyHook with the policy's handler, so onReceive runs on that
     * handler's thread.
     */
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
                handleVendorEvent(intent);
            }
        }
    };

    private void handleVendorEvent(Intent intent) {
        // Only the +IPHONEACCEV command carries the battery level; other vendor commands are
        // ignored.
        if (!intent.hasExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD)
                || !"+IPHONEACCEV".equals(intent.getStringExtra(
                BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD))) {
            return;
        }

        Object[] args = (Object[]) intent.getSerializableExtra(
                BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        // args[0] is the number of key/value pairs that follow, so n pairs need 2n+1 entries. For
        // example, [2, 1, 6, 2, 0] holds the pairs (1, 6) and (2, 0), and at least one pair is
        // required.
        if (args.length < 3 || !(args[0] instanceof Integer) ||
                (Integer) args[0] * 2 + 1 > args.length) {
            return;
        }
        for (int i = 0; i < (Integer) args[0]; ++i) {
            // Key 1 is the battery pair; with value 6, the level is (6 + 1) / 10 = 0.7. Only the
            // first such pair is used.
            if ((args[i * 2 + 1] instanceof Integer) && (args[i * 2 + 2] instanceof Integer) &&
                    args[i * 2 + 1].equals(1)) {
                // 0 -> 1 level, 1 -> 2 levels, ..., 9 -> 10 levels
                headsetBattery = ((Integer) args[i * 2 + 2] + 1) / 10f;
                updateBatteryIcon();
                return;
            }
        }
    }

    private void hookSystemUi(XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> policyClass = XposedHelpers.findClass(
                "com.android.systemui.statusbar.phone.PhoneStatusBarPolicy", lpparam.classLoader);

        // Kept so invokeUpdateBluetooth can call updateBluetooth on the stored policy; because
        // that method is replaced below, the call ends in updateBatteryIcon.
        updateBluetoothMethod = XposedHelpers.findMethodBestMatch(policyClass, "updateBluetooth");
        // The constructor hook captures each new policy instance and registers the receiver.
        hooks.addAll(XposedBridge.hookAllConstructors(policyClass,
                new BluetoothReadyHook(this)));
        hooks.add(XposedHelpers.findAndHookMethod(policyClass, "updateBluetooth",
                new BluetoothUpdateReplacement(this)));
    }

    final void invokeUpdateBluetooth() {
        try {
            // Failures are logged rather than rethrown, so a failed refresh does not propagate
            // into SystemUI code.
            updateBluetoothMethod.invoke(phoneStatusBarPolicy);
        } catch (Exception e) {
            CustomBatteryMeterXposed.logError("BluetoothBatteryHook",
                    "Error calling updateBluetooth", e);
        }
    }

    /**
     * Runs in the Bluetooth package; any failure is logged rather than thrown.
     */
    private void hookBluetoothService(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            final Class<?> headsetClass = XposedHelpers.findClass(
                    "com.android.bluetooth.hfp.HeadsetStateMachine", lpparam.classLoader);
            hooks.addAll(XposedBridge.hookAllConstructors(headsetClass,
                    new HeadsetCompanyIdHook(this, headsetClass)));
        } catch (Throwable e) {
            CustomBatteryMeterXposed.logError("BluetoothBatteryHook",
                    "Error in handleLoadBluetooth", e);
        }
    }

    final void updateBatteryIcon() {
        if (phoneStatusBarPolicy == null || context == null)
            return;

        boolean enabled = false;
        int iconId = 0;
        String contentDescription;
        Resources res = context.getResources();
        // The description is looked up by name in SystemUI's resources at runtime; if no such
        // string exists, the id is 0 and getString throws Resources.NotFoundException.
        contentDescription = context.getString(res.getIdentifier(
                "accessibility_quick_settings_bluetooth_on", "string", "com.android.systemui"));

        Object bluetooth = XposedHelpers.getObjectField(phoneStatusBarPolicy, "mBluetooth");
        if (bluetooth != null) {
            enabled = (Boolean) XposedHelpers.callMethod(bluetooth, "isBluetoothEnabled");

            boolean connected = (Boolean) XposedHelpers.callMethod(bluetooth, "isBluetoothConnected");
            if (connected) {
                // The thresholds split the ten levels into five icons: 0.1 gives battery_1, 0.7
                // gives battery_4 and 1.0 gives battery_5. A connected headset that has reported
                // no level gets the plain connected icon.
                if (headsetBattery == null)
                    iconId = R.drawable.stat_sys_data_bluetooth_connected;
                else if (headsetBattery <= 0.15f)
                    iconId = R.drawable.stat_sys_data_bluetooth_connected_battery_1;
                else if (headsetBattery <= 0.375f)
                    iconId = R.drawable.stat_sys_data_bluetooth_connected_battery_2;
                else if (headsetBattery <= 0.625f)
                    iconId = R.drawable.stat_sys_data_bluetooth_connected_battery_3;
                else if (headsetBattery <= 0.85f)
                    iconId = R.drawable.stat_sys_data_bluetooth_connected_battery_4;
                else
                    iconId = R.drawable.stat_sys_data_bluetooth_connected_battery_5;

                contentDescription = context.getString(res.getIdentifier(
                        "accessibility_bluetooth_connected", "string", "com.android.systemui"));
            } else {
                iconId = R.drawable.stat_sys_data_bluetooth;
                // Clearing the level on disconnect keeps a stale value from showing when a headset
                // connects again.
                headsetBattery = null;
            }
        } else {
            // With no mBluetooth object, enabled stays false, so the slot is hidden below.
            iconId = R.drawable.stat_sys_data_bluetooth;
        }
        // The icon is set only while Bluetooth is enabled, but visibility is always updated, so a
        // disabled adapter hides the slot.
        if (enabled) {
            setIcon("bluetooth", iconId, 0, contentDescription);
        }
        setIconVisibility("bluetooth", enabled);
    }

    /**
     * Decides what to hook from the loaded package; any other package is ignored.
     */
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        try {
            if (lpparam.packageName.equals("com.android.systemui")) {
                hookSystemUi(lpparam);
            } else if (lpparam.packageName.equals("com.android.bluetooth")) {
                hookBluetoothService(lpparam);
            }
        } catch (Throwable t) {
            CustomBatteryMeterXposed.logError("BluetoothBatteryHook", "Error trying to hook " +
                    lpparam, t);
        }
    }

    public void setIcon(String slot, int iconId, int iconLevel, String contentDescription) {
        Object statusBarService = XposedHelpers.callMethod(statusBarManager, "getService");
        if (statusBarService != null) {
            // Passing the module's package name with iconId makes the status bar look the drawable
            // up in this module's resources rather than SystemUI's.
            XposedHelpers.callMethod(statusBarService, "setIcon", slot, "xyz.dranerex.custombatterymeter",
                    iconId, iconLevel, contentDescription);
        }
    }

    public void setIconVisibility(String slot, boolean visible) {
        Object statusBarService = XposedHelpers.callMethod(statusBarManager, "getService");
        if (statusBarService != null) {
            XposedHelpers.callMethod(statusBarService, "setIconVisibility", slot, visible);
        }
    }

    public boolean isMeterEnabled() {
        // Reads the bluetoothBattery flag from SettingsManager's current settings.
        return SettingsManager.getSettings().bluetoothBattery;
    }

    /**
     * Removes every hook recorded in hooks by hookSystemUi and hookBluetoothService.
     */
    public void unhookAll() {
        for (XC_MethodHook.Unhook hook: hooks) {
            hook.unhook();
        }
    }
}
