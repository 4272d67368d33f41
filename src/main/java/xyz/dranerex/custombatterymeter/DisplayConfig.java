/*
 * Process-wide mutable display settings held in static fields; scaleValue multiplies by
 * scaleFactor and truncates toward zero, so 15 at a factor of 1.5 gives 22.
 */
package xyz.dranerex.custombatterymeter;

public class DisplayConfig {
    public static boolean hiddenFlag = false;
    public static int textTopY = 0;
    public static boolean forcePowerSave = false;
    public static boolean miuiPercentInside = false;
    public static float scaleFactor = 1f;

    public static int scaleValue(int value) {
        return (int) (value * scaleFactor);
    }
}
