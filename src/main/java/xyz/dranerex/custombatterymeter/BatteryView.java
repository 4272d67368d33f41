package xyz.dranerex.custombatterymeter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;

/**
 * The preview's meter view: measures, sizes and draws through the meter it holds, as SystemUI's
 * battery view does once the module is loaded.
 */
public class BatteryView extends View {

    public boolean powerSaveEnabled;
    private BatteryMeterBase drawable;
    private BatteryStatus tracker;
    /**
     * Thresholds and colours as [threshold, color, ...], read from the same tables as the meters.
     */
    private final int[] colorLevels;

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorLevels = BatteryMeterBase.loadColorLevels(getResources());
    }

    /**
     * The colour of the first threshold at or above the level; above every threshold, the last
     * colour.
     */
    public int getColorForLevel(int level) {
        // An empty table returns 0. For [15, A, 100, B], level 10 gives A, while 50 and 120 both
        // give B.
        int color = 0;
        // The table is read in pairs, so its length must be even, or the last read falls outside
        // it.
        for (int i = 0; i < colorLevels.length; i += 2) {
            color = colorLevels[i + 1];
            if (level <= colorLevels[i]) {
                break;
            }
        }
        return color;
    }

    public void setDrawable(BatteryMeterBase drawable) {
        // The meter it replaces stops drawing, and with it any animation it runs.
        if (this.drawable != null && this.drawable != drawable) {
            this.drawable.stop();
        }
        this.drawable = drawable;
        requestLayout();
        invalidate();
    }

    public void setTracker(BatteryStatus tracker) {
        this.tracker = tracker;
        invalidate();
    }

    public void setPowerSaveEnabled(boolean powerSaveEnabled) {
        this.powerSaveEnabled = powerSaveEnabled;
        // Some meters grow with the power-save mark, so the size is measured again.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no meter set, the view measures as a plain View.
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The meters give their size in the rectangle's left (width) and top (height).
        final Rect size = drawable.getClipRect(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec), getContext());
        setMeasuredDimension(size.left, size.top);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A meter set after layout hears of the size only when the size next changes.
        if (drawable != null) {
            drawable.setBounds(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until both a meter and a status are set, and either may arrive first.
        if (drawable != null && tracker != null) {
            drawable.draw(canvas, tracker);
        }
    }
}
