/*
 * Runs before each HeadsetStateMachine constructor and adds +XAPL and +IPHONEACCEV, both under
 * company ID 76, to that class's static map from vendor AT command to company ID. Entries that
 * already exist are left alone, so repeated constructions add nothing twice. The mapped ID becomes
 * the category suffix that BluetoothReadyHook's intent filter matches.
 */
package xyz.dranerex.custombatterymeter.xposed;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.util.Map;

class HeadsetCompanyIdHook extends XC_MethodHook {
    public static final int APPLE_COMPANY_ID = 76;

    final BluetoothBatteryHook bluetoothHook;
    final Class headsetClass;

    HeadsetCompanyIdHook(BluetoothBatteryHook bluetoothHooks, Class clazz) {
        super();
        this.headsetClass = clazz;
        this.bluetoothHook = bluetoothHooks;
    }

    @Override
    protected void beforeHookedMethod(MethodHookParam param) {
        Map<String, Integer> vendorSpecificAtCommandCompanyId = (Map<String, Integer>)
                XposedHelpers.getStaticObjectField(headsetClass, "VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID");
        if (!vendorSpecificAtCommandCompanyId.containsKey("+XAPL"))
            vendorSpecificAtCommandCompanyId.put("+XAPL", APPLE_COMPANY_ID);
        if (!vendorSpecificAtCommandCompanyId.containsKey("+IPHONEACCEV"))
            vendorSpecificAtCommandCompanyId.put("+IPHONEACCEV", APPLE_COMPANY_ID);
    }
}
