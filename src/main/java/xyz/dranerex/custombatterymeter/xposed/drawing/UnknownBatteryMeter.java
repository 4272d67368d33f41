/*
 * Draws a single question mark in place of a battery meter and reports no support for percentage
 * or power-save display. getClipRect sizes the "?" at a scaled 14.5dp. draw paints it as tall as
 * the view, in the color set through setIconColors. After stop, draw paints nothing.
 */
package xyz.dranerex.custombatterymeter.xposed.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

import xyz.dranerex.custombatterymeter.DisplayConfig;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;
import xyz.dranerex.custombatterymeter.xposed.ModuleResources;

public class UnknownBatteryMeter extends BatteryMeterBase {
    private boolean destroyed = false;
    private int textColor = Color.WHITE;
    private final Paint textPaint;
    private float textAscent;
    private int height;

    public UnknownBatteryMeter(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create("sans-serif", Typeface.NORMAL);
        textPaint.setTypeface(font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * The width of "?" goes into left and the text height into top, as the size for this meter;
     * draw later replaces the text size set here.
     */
    @Override
    public Rect getClipRect(int viewWidth, int viewHeight, Context context) {
        float percentageSize = 14.5f;
        final Resources resources = ModuleResources.getModuleResources(context);
        int percentageSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                percentageSize, resources.getDisplayMetrics());
        textPaint.setTextSize(DisplayConfig.scaleValue(percentageSizePx));
        final int percentageWidth = (int) textPaint.measureText("?");
        return new Rect(percentageWidth, DisplayConfig.scaleValue(percentageSizePx), 0, 0);
    }

    @Override
    public boolean supportsPercent() {
        return false;
    }

    /**
     * Only color is kept; backgroundColor is ignored.
     */
    public void setTextColor(int backgroundColor, int color) {
        textColor = color;
        invalidateView();
    }

    @Override
    public void setIconColors(int iconColor, int outlineColor, int fillColor) {
        // iconColor becomes the text color, and the other two arguments are unused.
        setTextColor(outlineColor, iconColor);
    }

    @Override
    public boolean supportsPowerSave() {
        return false;
    }

    @Override
    public void setBounds(int w, int h, int oldW, int oldH) {
        height = h;
    }

    /**
     * The x position is the integer midpoint of the "?" width and the left padding plus an 8%
     * inset. With height 40, a glyph 20 wide and no padding, the inset is 3 and x is 11. The
     * baseline is 44% of height plus ascent, shifted by textTopY.
     */
    @Override
    public void draw(Canvas c, BatteryStatus batteryStatus) {
        if (destroyed) {
            return;
        }

        // draw the percentage text
        textPaint.setColor(textColor);
        textPaint.setTextSize(height);
        final int percentageWidth = (int) textPaint.measureText("?");
        textAscent = -textPaint.getFontMetrics().ascent;

        final int padding = (int) (height * 0.08f);
        final int right = getLeftPadding() + padding;
        c.drawText("?", (percentageWidth + right) / 2, (height + textAscent) * 0.44f + DisplayConfig.textTopY, textPaint);
    }

    @Override
    public void setView(View view) {
        super.setView(view);
        height = getViewHeight();
    }

    @Override
    public void stop() {
        destroyed = true;
    }

    /**
     * Only redraws; unlike the MIUI meter, it requests no relayout.
     */
    @Override
    public void refresh() {
        invalidateView();
    }

}
