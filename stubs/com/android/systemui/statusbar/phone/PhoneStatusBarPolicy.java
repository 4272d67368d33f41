// Stand-in for SystemUI's status bar policy (SystemUI is the host program, not rebuilt here): the
// fields the module touches, a Bluetooth state and a status bar service that keeps the icon it is given.
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneStatusBarPolicy {

    public static class BluetoothController {
        public boolean enabled, connected;

        public boolean isBluetoothEnabled() {
            return enabled;
        }

        public boolean isBluetoothConnected() {
            return connected;
        }
    }

    /** The status bar manager; getService() is its status bar service, which is itself here. */
    public static class StatusBarManager {
        public String iconPackage, contentDescription;
        public int iconId;
        public boolean iconVisible;

        public StatusBarManager getService() {
            return this;
        }

        /**
         * One icon whatever the slot, and the level is dropped; the status bar service keeps one
         * per slot.
         */
        public void setIcon(String slot, String iconPackage, int iconId, int iconLevel, String contentDescription) {
            this.iconPackage = iconPackage;
            this.iconId = iconId;
            this.contentDescription = contentDescription;
        }

        public void setIconVisibility(String slot, boolean visible) {
            iconVisible = visible;
        }
    }

    final Context mContext;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    public final BluetoothController mBluetooth = new BluetoothController();
    public final StatusBarManager mService = new StatusBarManager();

    public PhoneStatusBarPolicy(Context context) {
        mContext = context;
    }

    /** SystemUI's own Bluetooth icon update, which the module replaces. */
    void updateBluetooth() {
        mService.getService().setIconVisibility("bluetooth", mBluetooth.isBluetoothEnabled());
    }
}
