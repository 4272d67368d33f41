/*
 * Replaces a hooked method on a battery view: it asks the view's mBatteryController whether power
 * save is on, writes the answer into the view's mPowerSaveEnabled field, then asks the module to
 * refresh that view. That field is the one BatteryMeterBase.checkPowerSave reads.
 */
package xyz.dranerex.custombatterymeter.xposed;

import de.robv.android.xposed.XC_MethodReplacement;
import de.robv.android.xposed.XposedHelpers;

class PowerSaveReplacementHook extends XC_MethodReplacement {
    final CustomBatteryMeterXposed xposedModule;

    PowerSaveReplacementHook(CustomBatteryMeterXposed xposedModule) {
        super();
        this.xposedModule = xposedModule;
    }

    @Override
    protected Object replaceHookedMethod(MethodHookParam param) {
        Object batteryController = XposedHelpers.getObjectField(param.thisObject, "mBatteryController");
        boolean powerSave = (Boolean) XposedHelpers.callMethod(batteryController, "isPowerSave");
        XposedHelpers.setBooleanField(param.thisObject, "mPowerSaveEnabled", powerSave);
        xposedModule.refreshPowerSave(param.thisObject);
        return null;
    }
}
