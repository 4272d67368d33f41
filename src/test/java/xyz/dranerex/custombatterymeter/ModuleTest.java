/*
 * Runs the module the way the Xposed framework loads it. load reads the entry class name from
 * assets/xposed_init, creates that class and calls handleLoadPackage with a package name. Hosts
 * are then built and their methods called through XposedBridge.invokeHooked, so any installed
 * hooks run. The tests cover the SystemUI battery meter and its percent modes, power save and the
 * force broadcast, the Bluetooth headset battery icon, and isModuleActive in the app's own
 * package. Preferences are committed before each load, and Hosts.freshProcess clears installed
 * hooks between tests.
 */
package xyz.dranerex.custombatterymeter;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.bluetooth.hfp.HeadsetStateMachine;
import com.android.systemui.BatteryMeterView;
import com.android.systemui.SystemUIContext;
import com.android.systemui.statusbar.phone.PhoneStatusBarPolicy;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Scanner;

import xyz.dranerex.custombatterymeter.xposed.drawing.CircleMeter;
import xyz.dranerex.custombatterymeter.xposed.drawing.MiuiBatteryDrawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The module as the Xposed host loads it: the class named in assets/xposed_init, called for a
 * package, with the stand-in hosts built and called through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The hooked host constructors receive this SystemUIContext wrapped around the application
     * context.
     */
    private final Context systemUi = new SystemUIContext(context);

    @Before
    public void setUp() throws Exception {
        Hosts.freshProcess();
    }

    /**
     * Only the first line of xposed_init, trimmed, is used as the class name. That class needs a
     * no-argument constructor and must implement IXposedHookLoadPackage, and it is loaded with the
     * test class loader.
     */
    private void load(String packageName) throws Throwable {
        try (Scanner scanner = new Scanner(context.getAssets().open("xposed_init"))) {
            ((IXposedHookLoadPackage) Class.forName(scanner.nextLine().trim()).getDeclaredConstructor()
                    .newInstance()).handleLoadPackage(new XC_LoadPackage.LoadPackageParam(packageName,
                    getClass().getClassLoader()));
        }
    }

    /**
     * The constructor runs through invokeHooked with a null receiver so that constructor hooks
     * fire. The tracker fields are then set directly, and the meter reads them when it draws.
     */
    private BatteryMeterView batteryView(int level, boolean plugged) throws Throwable {
        final BatteryMeterView view = (BatteryMeterView) XposedBridge.invokeHooked(
                BatteryMeterView.class.getConstructor(Context.class), null, systemUi);
        view.mTracker.level = level;
        view.mTracker.plugged = plugged;
        return view;
    }

    /**
     * Parameter types come from the runtime classes of the arguments, except that any Canvas,
     * including RecordingCanvas, is typed as Canvas so that onDraw(Canvas) matches. A null
     * argument fails on getClass.
     */
    private static Object call(Object host, String method, Object... args) throws Throwable {
        final Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Canvas ? Canvas.class : args[i].getClass();
        }
        return XposedBridge.invokeHooked(XposedHelpers.findMethodBestMatch(host.getClass(), method, types),
                host, args);
    }

    /**
     * layoutAndDraw gives the view its size first. onDraw is then called through the bridge so
     * that the module's hook draws onto the recording canvas.
     */
    private static Hosts.RecordingCanvas drawnOn(BatteryMeterView view) throws Throwable {
        view.layoutAndDraw();
        final Hosts.RecordingCanvas canvas = new Hosts.RecordingCanvas();
        call(view, "onDraw", canvas);
        return canvas;
    }

    @Test
    public void systemUiDrawsTheSavedStyleWithItsTrackerAndPercentMode() throws Throwable {
        // Mode 2 yields MiuiBatteryDrawable, as asserted below. The scale is stored as the int 150
        // and percent mode as 1.
        prefs.edit().putString("meter_mode", "2").putInt("meter_scale", 150).putInt("text_top_y", 3)
                .putString("percent_mode", "1").commit();
        load("com.android.systemui");
        final BatteryMeterView view = batteryView(40, false);
        final Bitmap unplugged = view.layoutAndDraw();
        assertEquals(MiuiBatteryDrawable.class, XposedHelpers.getAdditionalInstanceField(view,
                "customBatteryMeter").getClass());
        // The bitmap height is 14 scaled by scaleValue at the factor 1.5 that comes from
        // meter_scale 150.
        assertEquals(DisplayConfig.scaleValue(14), unplugged.getHeight());
        assertEquals(3, DisplayConfig.textTopY);
        assertEquals(0x99000000, view.mDarkModeFillColor);
        // At level 40 with percent mode 1, the text 40% is among the drawn texts.
        assertTrue(drawnOn(view).texts.contains("40%"));
        view.mTracker.plugged = true;
        // Plugging the tracker in makes the drawn bitmap wider.
        assertTrue(view.layoutAndDraw().getWidth() > unplugged.getWidth());

        // Percent mode 2 hides the percentage; 0 follows SystemUI's own setting.
        BatteryMeterView following = null;
        // Each pass resets the process and reloads with the next mode. Mode 2 draws no text, and
        // neither does mode 0 while the SystemUI setting is unset. following keeps the mode 0
        // view.
        for (String mode : new String[] {"2", "0"}) {
            Hosts.freshProcess();
            prefs.edit().putString("percent_mode", mode).commit();
            load("com.android.systemui");
            following = batteryView(40, false);
            assertTrue(drawnOn(following).texts.isEmpty());
        }
        // After the system setting is turned on, calling the hooked updateShowPercent makes the
        // mode 0 view draw 40%.
        Settings.System.putInt(context.getContentResolver(), "status_bar_show_battery_percent", 1);
        call(following, "updateShowPercent");
        assertTrue(drawnOn(following).texts.contains("40%"));
    }

    @Test
    public void powerSaveAndTheForceBroadcastRestyleTheMeter() throws Throwable {
        // Mode 8 yields CircleMeter, as the next assertion checks.
        prefs.edit().putString("meter_mode", "8").commit();
        load("com.android.systemui");
        final BatteryMeterView view = batteryView(10, false);
        assertEquals(CircleMeter.class, XposedHelpers.getAdditionalInstanceField(view,
                "customBatteryMeter").getClass());
        final Bitmap normal = view.layoutAndDraw();

        // The hooked onPowerSaveChanged copies the controller's powerSave into mPowerSaveEnabled,
        // and turning it off again restores exactly the normal frame.
        view.mBatteryController.powerSave = true;
        call(view, "onPowerSaveChanged");
        assertTrue(view.mPowerSaveEnabled);
        assertFalse(normal.sameAs(view.layoutAndDraw()));

        view.mBatteryController.powerSave = false;
        call(view, "onPowerSaveChanged");
        assertTrue(normal.sameAs(view.layoutAndDraw()));
        // The idle delivers the force broadcast, which sets DisplayConfig.forcePowerSave, so the
        // meter changes even though the controller reports power save off.
        context.sendBroadcast(new Intent("custombatterymeter.FORCE_POWER_SAVE_CHANGED")
                .putExtra("extra.FORCE_POWER_SAVE", true));
        Hosts.idle();
        assertTrue(DisplayConfig.forcePowerSave);
        assertFalse(normal.sameAs(view.layoutAndDraw()));
    }

    /**
     * Sends a vendor-specific headset event with the category suffix 76, the given command string
     * and args, then idles so that receivers get it.
     */
    private void headsetEvent(Object... args) {
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .addCategory(BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".76")
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, "+IPHONEACCEV")
                .putExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, args));
        Hosts.idle();
    }

    @Test
    public void withBluetoothBatteryOnTheHeadsetLevelPicksTheIcon() throws Throwable {
        prefs.edit().putBoolean("enable_bluetooth_battery", true).commit();
        HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID.clear();
        HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID.put("+XAPL", 99);
        load("com.android.bluetooth");
        // With enable_bluetooth_battery on, the hooked HeadsetStateMachine constructor adds the
        // +IPHONEACCEV command under 76 and leaves the existing +XAPL entry at 99.
        XposedBridge.invokeHooked(HeadsetStateMachine.class.getConstructor(), null);
        assertEquals(99, (int) HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID.get("+XAPL"));
        assertEquals(76, (int) HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID.get("+IPHONEACCEV"));

        load("com.android.systemui");
        final PhoneStatusBarPolicy policy = (PhoneStatusBarPolicy) XposedBridge.invokeHooked(
                PhoneStatusBarPolicy.class.getConstructor(Context.class), null, systemUi);
        policy.mBluetooth.enabled = true;
        policy.mBluetooth.connected = true;
        // The event with args 1, 1, 4 leads to the battery_3 icon being shown. A later event with
        // only two args leaves that icon in place.
        headsetEvent(1, 1, 4);
        assertEquals(R.drawable.stat_sys_data_bluetooth_connected_battery_3, policy.mService.iconId);
        assertTrue(policy.mService.iconVisible);
        headsetEvent(1, 1);
        assertEquals(R.drawable.stat_sys_data_bluetooth_connected_battery_3, policy.mService.iconId);

        policy.mBluetooth.connected = false;
        // Once disconnected, updateBluetooth returns to the plain Bluetooth icon, and once
        // disabled it hides the icon.
        call(policy, "updateBluetooth");
        assertEquals(R.drawable.stat_sys_data_bluetooth, policy.mService.iconId);
        policy.mBluetooth.enabled = false;
        call(policy, "updateBluetooth");
        assertFalse(policy.mService.iconVisible);
    }

    @Test
    public void withBluetoothBatteryOffNothingIsHooked() throws Throwable {
        HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID.clear();
        load("com.android.bluetooth");
        load("com.android.systemui");
        XposedBridge.invokeHooked(HeadsetStateMachine.class.getConstructor(), null);
        // Without the preference the command map stays empty, and the same headset event leaves
        // iconId at 0.
        assertTrue(HeadsetStateMachine.VENDOR_SPECIFIC_AT_COMMAND_COMPANY_ID.isEmpty());
        final PhoneStatusBarPolicy policy = (PhoneStatusBarPolicy) XposedBridge.invokeHooked(
                PhoneStatusBarPolicy.class.getConstructor(Context.class), null, systemUi);
        policy.mBluetooth.enabled = true;
        policy.mBluetooth.connected = true;
        headsetEvent(1, 1, 4);
        assertEquals(0, policy.mService.iconId);
    }

    @Test
    public void inTheAppsOwnPackageTheModuleAnswersThatItIsActive() throws Throwable {
        load("xyz.dranerex.custombatterymeter");
        // isModuleActive is called with a null receiver, so it is static. In the app's own package
        // the hook makes it return true.
        assertEquals(true, XposedBridge.invokeHooked(
                XposedHelpers.findMethodBestMatch(MainActivity.class, "isModuleActive"), null));
    }
}
