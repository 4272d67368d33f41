/*
 * Before the hooked method runs, calls initTracker on the hooked object, then reads its mTracker
 * field and passes it to setupTracker along with the object cast to View. The order matters:
 * mTracker is read only after initTracker has returned.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

class StatusBarTrackerHook extends XC_MethodHook {
    final CustomBatteryMeterXposed xposedModule;

    StatusBarTrackerHook(CustomBatteryMeterXposed xposedModule) {
        super();
        this.xposedModule = xposedModule;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) {
        xposedModule.initTracker(param.thisObject);
        Object trackerInstance = XposedHelpers.getObjectField(param.thisObject, "mTracker");
        xposedModule.setupTracker(trackerInstance, (View) param.thisObject);
    }
}
