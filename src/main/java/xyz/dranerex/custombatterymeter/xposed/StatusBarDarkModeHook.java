/*
 * After a hooked method whose first argument is a Context, sets the object's mDarkModeFillColor
 * from SystemUI's dark_mode_icon_color_single_tone color on API 23 and later, then passes the
 * context and object to applyStatusBarIcon.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

class StatusBarDarkModeHook extends XC_MethodHook {
    final CustomBatteryMeterXposed xposedModule;

    StatusBarDarkModeHook(CustomBatteryMeterXposed xposedModule) {
        super();
        this.xposedModule = xposedModule;
    }

    @Override
    protected void afterHookedMethod(MethodHookParam param) {
        Context context = (Context) param.args[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Resources res = context.getResources();
            // The color is looked up by name in SystemUI's resources; on older versions the field
            // is left unchanged.
            XposedHelpers.setIntField(param.thisObject, "mDarkModeFillColor", res.getColor(res
                    .getIdentifier("dark_mode_icon_color_single_tone", "color", "com.android.systemui")));
        }
        xposedModule.applyStatusBarIcon(context, param.thisObject);
    }
}
