/*
 * Runs after each PhoneStatusBarPolicy constructor. It stores the new policy and its mService,
 * mHandler and mContext fields in the shared BluetoothBatteryHook, then registers the vendor-event
 * receiver. It finishes with an updateBluetooth call, so the icon is drawn with the module's logic
 * straight away.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

class BluetoothReadyHook extends XC_MethodHook {
    final BluetoothBatteryHook bluetoothHook;

    BluetoothReadyHook(BluetoothBatteryHook bluetoothHooks) {
        super();
        this.bluetoothHook = bluetoothHooks;
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) {
        bluetoothHook.phoneStatusBarPolicy = param.thisObject;
        bluetoothHook.statusBarManager = XposedHelpers.getObjectField(bluetoothHook.phoneStatusBarPolicy, "mService");

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
        // The category ends in ".76", so the filter matches only vendor events tagged with the
        // company ID that HeadsetCompanyIdHook assigns to +IPHONEACCEV.
        filter.addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "."
            + Integer.toString(HeadsetCompanyIdHook.APPLE_COMPANY_ID));

        bluetoothHook.handler = (Handler) XposedHelpers.getObjectField(bluetoothHook
                .phoneStatusBarPolicy, "mHandler");
        bluetoothHook.context = (Context) XposedHelpers.getObjectField(bluetoothHook
                .phoneStatusBarPolicy, "mContext");

        // Passing the handler makes onReceive run on the policy's handler thread.
        bluetoothHook.context.registerReceiver(bluetoothHook.bluetoothReceiver,
                filter, null, bluetoothHook.handler);
        // The fields must be set first, because updateBatteryIcon returns early while the policy
        // or context is null.
        bluetoothHook.invokeUpdateBluetooth();
    }
}
