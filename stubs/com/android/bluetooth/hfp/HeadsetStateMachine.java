// Stand-in for the Bluetooth process's headset state machine (a host program, not rebuilt here):
// the map of vendor AT commands to company ids that the module extends.
package com.android.bluetooth.hfp;

import java.util.HashMap;
import java.util.Map;

public class HeadsetStateMachine {
    public static final Map<String, Integer> VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID = new HashMap<>();

    public HeadsetStateMachine() {}
}
