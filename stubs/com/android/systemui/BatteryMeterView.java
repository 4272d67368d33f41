// Stand-in for SystemUI's battery meter view (SystemUI is the host program, not rebuilt here): the
// fields and methods the module touches. Its own drawing is a plain bar, which the module replaces.
package com.android.systemui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.view.View;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

public class BatteryMeterView extends View {

    public static class BatteryTracker {
        public int level = 100;
        public int status = BatteryManager.BATTERY_STATUS_DISCHARGING;
        public boolean plugged;
    }

    public static class BatteryController {
        public boolean powerSave;

        public boolean isPowerSave() {
            return powerSave;
        }
    }

    public final BatteryTracker mTracker = new BatteryTracker();
    public final BatteryController mBatteryController = new BatteryController();
    public boolean mPowerSaveEnabled;
    public int mDarkModeFillColor = Color.BLACK;
    private final Paint paint = new Paint();

    public BatteryMeterView(Context context) {
        super(context);
    }

    public int getColorForLevel(int level) {
        return level <= 15 ? Color.RED : Color.WHITE;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(20, 30);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {}

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(getColorForLevel(mTracker.level));
        canvas.drawRect(0, getHeight() * (100 - mTracker.level) / 100f, getWidth(), getHeight(), paint);
    }

    public void onPowerSaveChanged() {
        mPowerSaveEnabled = mBatteryController.isPowerSave();
        invalidate();
    }

    void updateShowPercent() {}

    /**
     * SystemUI's framework measuring, sizing and drawing the view, each step through the bridge so
     * that the hooks run. A second frame takes any relayout that the first one asked for.
     */
    public Bitmap layoutAndDraw() throws Throwable {
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        Bitmap bitmap = null;
        for (int frame = 0; frame < 2; frame++) {
            XposedBridge.invokeHooked(XposedHelpers.findMethodBestMatch(getClass(), "onMeasure",
                    int.class, int.class), this, unspecified, unspecified);
            final int w = Math.max(1, getMeasuredWidth()), h = Math.max(1, getMeasuredHeight());
            XposedBridge.invokeHooked(XposedHelpers.findMethodBestMatch(getClass(), "onSizeChanged",
                    int.class, int.class, int.class, int.class), this, w, h, w, h);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            XposedBridge.invokeHooked(XposedHelpers.findMethodBestMatch(getClass(), "onDraw",
                    Canvas.class), this, new Canvas(bitmap));
        }
        return bitmap;
    }
}
