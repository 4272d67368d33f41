/*
 * Replaces PhoneStatusBarPolicy.updateBluetooth with BluetoothBatteryHook.updateBatteryIcon, so
 * the original body never runs; null is returned as the result of the void method.
 */
package xyz.dranerex.custombatterymeter.xposed;

import de.robv.android.xposed.XC_MethodReplacement;

class BluetoothUpdateReplacement extends XC_MethodReplacement {
    final BluetoothBatteryHook bluetoothHook;

    BluetoothUpdateReplacement(BluetoothBatteryHook bluetoothHooks) {
        super();
        this.bluetoothHook = bluetoothHooks;
    }

    @Override
    protected Object replaceHookedMethod(MethodHookParam param) {
        bluetoothHook.updateBatteryIcon();
        return null;
    }
}
