/*
 * Before the hooked method runs, passes the hooked object to the module's updateStatusBar, so the
 * module's update happens ahead of the original body.
 */
package xyz.dranerex.custombatterymeter.xposed;

import de.robv.android.xposed.XC_MethodHook;

class StatusBarUpdateHook extends XC_MethodHook {
    final CustomBatteryMeterXposed xposedModule;

    StatusBarUpdateHook(CustomBatteryMeterXposed xposedModule) {
        super();
        this.xposedModule = xposedModule;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) {
        xposedModule.updateStatusBar(param.thisObject);
    }
}
