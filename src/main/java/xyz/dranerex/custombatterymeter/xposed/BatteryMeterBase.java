/*
 * Abstract base for battery meter renderers that draw into a host View supplied by setView. The
 * view may be a SystemUI battery view, read by reflection through XposedHelpers, or the module's
 * own BatteryView; getLevelColor and checkPowerSave try the reflective path first and fall back to
 * casting to BatteryView. Subclasses supply stop, setBounds and draw, while the base class exposes
 * the view's size, padding and resources and redraws on request. setView must be called before any
 * method that touches view.
 */
package xyz.dranerex.custombatterymeter.xposed;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import de.robv.android.xposed.XposedHelpers;

import xyz.dranerex.custombatterymeter.BatteryView;
import xyz.dranerex.custombatterymeter.DisplayConfig;
import xyz.dranerex.custombatterymeter.R;

public abstract class BatteryMeterBase {
    protected View view;
    protected BatteryStatus batteryStatus;
    protected boolean showPercent = false;

    public int getLevelColor(int batteryLevel) {
        int color;
        try {
            // Calls SystemUI's getColorForLevel on the view; if that fails, the view is cast to
            // BatteryView, which throws ClassCastException if it is neither kind of view.
            color = (int) XposedHelpers.callMethod(view, "getColorForLevel", batteryLevel);
        } catch (Throwable throwable) {
            color = ((BatteryView) view).getColorForLevel(batteryLevel);
        }
        return color;
    }

    /**
     * The batterymeter_color_levels/values tables as [threshold, color, ...].
     */
    public static int[] loadColorLevels(Resources res) {
        // Interleaves two resource arrays: with levels [15, 100] and colors [c1, c2], the result
        // is [15, c1, 100, c2]. The result length is twice the levels array length.
        TypedArray levels = res.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colors = res.obtainTypedArray(R.array.batterymeter_color_values);
        final int[] colorLevels = new int[2 * levels.length()];
        for (int i = 0; i < levels.length(); i++) {
            colorLevels[2 * i] = levels.getInt(i, 0);
            colorLevels[2 * i + 1] = colors.getColor(i, 0);
        }
        // After recycling, the TypedArrays must not be read again.
        levels.recycle();
        colors.recycle();
        return colorLevels;
    }

    /**
     * Default for meters without power-save styling; subclasses override this.
     */
    public boolean supportsPowerSave() {
        return false;
    }

    public Rect getClipRect(int width, int height, Context context) {
        // The base returns null; subclasses may return a clip rectangle for the given size.
        return null;
    }

    protected void invalidateView() {
        view.invalidate();
    }

    public abstract void stop();

    public abstract void setBounds(int width, int height, int oldWidth, int oldHeight);

    public abstract void draw(Canvas c, BatteryStatus status);

    public void setView(View v) {
        view = v;
    }

    /**
     * No-op by default; meters that tint themselves override this.
     */
    public void setIconColors(int iconColor, int backgroundColor, int fillColor) {

    }

    public void setBatteryStatus(BatteryStatus batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
        // Redraws immediately through refresh(), so setView must have been called first or this
        // throws NullPointerException.
        refresh();
    }

    public boolean supportsPercent() {
        return true;
    }

    /**
     * This and the size, padding and resource accessors below all read from view and throw
     * NullPointerException before setView.
     */
    public void requestRelayout() {
        view.requestLayout();
    }

    public int getViewWidth() {
        return view.getMeasuredWidth();
    }

    public int getViewHeight() {
        return view.getMeasuredHeight();
    }

    public int getTopPadding() {
        return view.getPaddingTop();
    }

    public int getLeftPadding() {
        return view.getPaddingLeft();
    }

    public int getRightPadding() {
        return view.getPaddingRight();
    }

    public int getBottomPadding() {
        return view.getPaddingBottom();
    }

    public Resources getViewResources() {
        return view.getResources();
    }

    public void refresh() {
        invalidateView();
    }

    /**
     * DisplayConfig.forcePowerSave forces power-save styling whatever the view reports.
     */
    public boolean isPowerSaveActive() {
        return DisplayConfig.forcePowerSave || checkPowerSave();
    }

    /**
     * Reads SystemUI's mPowerSaveEnabled field; if that fails, it reads
     * BatteryView.powerSaveEnabled instead. Any further failure, or a null view, yields false.
     */
    public boolean checkPowerSave() {
        try {
            if (view != null)
                return XposedHelpers.getBooleanField(view, "mPowerSaveEnabled");
        } catch (Throwable t) {
            // Not a SystemUI battery view, fall back to the module's own view
            try {
                return ((BatteryView) view).powerSaveEnabled;
            } catch (Throwable t2) {
                return false;
            }
        }
        return false;
    }
}
