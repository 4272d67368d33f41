/*
 * Draws the battery level as a circular ring in a square area. The ring has a faint full track, a
 * level arc drawn as one piece or as separated segments and colored by level thresholds, and a
 * center mark: a bolt while plugged, a warning sign at low level, a question mark for unknown
 * status, or the level number. updateLayout derives sizes, the text baseline and the bolt path
 * from the view size, and it must run before drawRing; draw runs it on first use and setBounds
 * reruns it. After each frame updateRotation advances a rotation offset and drives a short
 * ValueAnimator whose end callback invalidates the view, giving a redraw loop that spins the ring
 * while charging.
 */
package xyz.dranerex.custombatterymeter.xposed.drawing;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import xyz.dranerex.custombatterymeter.DisplayConfig;
import xyz.dranerex.custombatterymeter.R;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;
import xyz.dranerex.custombatterymeter.xposed.ModuleResources;

/**
 * Implements the animator listener so that each finished animator run can invalidate the view.
 */
public class CircleMeter extends BatteryMeterBase implements Animator.AnimatorListener {
    private final Paint textPaint;
    private final Paint ringPaint;
    private final Paint backgroundPaint;
    private final Paint warningPaint;
    private final Paint boltPaint;
    private final int ringStyle;
    private final int segmentCount;
    private final Resources resources;

    /**
     * Interleaved pairs from resources: an even index holds a level threshold and the following
     * odd index holds its color. getLevelColor takes the first matching pair, so the order of the
     * pairs decides the result.
     */
    private int[] colorTable;
    private int chargeColor;
    /**
     * Used for the last threshold's color and whenever power save is on; setColors replaces it
     * with the charging foreground color.
     */
    private int fallbackColor = Color.WHITE;
    /**
     * Levels at or below this show the warning mark instead of a number.
     */
    private int lowLevel = 4;

    private final RectF boltBounds = new RectF();
    private final Path boltPath = new Path();

    /**
     * Bolt outline as x,y pairs scaled to 0..1, so updateLayout can fit it into boltBounds.
     */
    private final float[] boltPoints;

    private String warningText = "!";
    /**
     * Extra degrees added to the arc start; updateRotation advances it by 3 per drawn frame and
     * resets it to 0 once it is past 360.
     */
    private int rotation;
    private float centerX;
    /**
     * Text baseline shared by the number, the warning mark and the question mark; set in
     * updateLayout.
     */
    private float textY;
    private int size;
    /**
     * Set by stop(); draw then returns at once and so never restarts the animator.
     */
    private boolean stopped;
    /**
     * Null until updateLayout runs; draw checks this to lay out on first use.
     */
    private RectF meterRect;

    private ValueAnimator animator;
    private boolean rotating;

    public CircleMeter(Context context) {
        // Ring style 0 gives a continuous arc and a thin ring.
        this(context, 0, 0);
    }

    /**
     * segmentCount only matters when ringStyle is 1. Stroke widths start at 0 and no text sizes
     * are set until updateLayout sizes them.
     */
    public CircleMeter(Context context, int ringStyle, int segmentCount) {
        resources = ModuleResources.getModuleResources(context);
        loadColors(resources);
        stopped = false;
        this.ringStyle = ringStyle;
        this.segmentCount = segmentCount;

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeCap(Paint.Cap.BUTT);
        ringPaint.setDither(true);
        ringPaint.setStrokeWidth(0);
        ringPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(0x4DFFFFFF);
        backgroundPaint.setStrokeCap(Paint.Cap.BUTT);
        backgroundPaint.setDither(true);
        backgroundPaint.setStrokeWidth(0);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        warningPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The warning mark uses the color of the first threshold pair, so the color table needs at
        // least one entry.
        warningPaint.setColor(colorTable[1]);
        warningPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        warningPaint.setTextAlign(Paint.Align.CENTER);

        chargeColor = resources.getColor(R.color.batterymeter_charge_color);

        boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boltPaint.setColor(resources.getColor(R.color.batterymeter_bolt_color));
        boltPoints = normalizeBoltPoints(resources);
    }


    private void loadColors(Resources res) {
        // Index i of each array forms one pair, so the two arrays are read in step; a missing
        // value reads as 0.
        TypedArray levels = res.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colors = res.obtainTypedArray(R.array.batterymeter_color_values);

        final int N = levels.length();
        colorTable = new int[2*N];
        for (int i=0; i<N; i++) {
            colorTable[2*i] = levels.getInt(i, 0);
            colorTable[2*i+1] = colors.getColor(i, 0);
        }
        // The typed arrays are recycled once the values have been copied out.
        levels.recycle();
        colors.recycle();
    }

    /**
     * Draws the track, the level arc and the center mark for one frame. cx gives the horizontal
     * center; the vertical position comes from textY, so updateLayout must have run first.
     */
    private void drawRing(Canvas canvas, BatteryStatus batteryStatus, float cx, RectF oval) {
        final boolean unknownStatus = batteryStatus.getStatus()
                == BatteryManager.BATTERY_STATUS_UNKNOWN;
        int level = batteryStatus.getLevel();
        Paint paint;

        if (unknownStatus) {
            // unknown status: draw the whole ring with the background paint
            paint = backgroundPaint;
            level = 100;
        } else {
            paint = ringPaint;
            paint.setColor(getLevelColor(level));

            // Full circle should mean fully charged
            level = batteryStatus.getStatus() == BatteryManager.BATTERY_STATUS_FULL ? 100 : level;
        }

        // The full track is drawn on every frame before the level arc, so the arc lies on top of
        // it. 270 degrees is the top of the circle, and angles run clockwise.
        canvas.drawArc(oval, 270, 360, false, backgroundPaint);
        if (level != 0) {
            // Only ring style 1 draws separate pieces; every other value draws one arc of 3.6
            // degrees per percent, e.g. 50 gives 180 degrees.
            if (ringStyle != 1) {
                canvas.drawArc(oval, rotation + 270, 3.6f * level, false, paint);
            } else {
                // The number of segments shown is rounded down: with 10 segments, level 55 gives
                // 5. Each segment gets an equal share of what is left after the 7 degree gaps, so
                // 10 segments give (360 - 70) / 10 = 29 degrees each, with starts 36 degrees
                // apart.
                int n = this.segmentCount * level / 100;
                float start = rotation + 270;
                float sweep = (360f - this.segmentCount * 7f) / this.segmentCount;
                for (int i = 0; i < n; i++, start += sweep + 7f) {
                    canvas.drawArc(oval, start, sweep, false, paint);
                }
            }
        }
        if (unknownStatus) {
            // draw a question mark for the unknown status
            textPaint.setColor(paint.getColor());
            canvas.drawText("?", cx, textY, textPaint);
        } else {
            // Being plugged in takes precedence over both the low-level mark and the percent text.
            if (batteryStatus.isPlugged()) {
                // draw the bolt while plugged in
                canvas.drawPath(boltPath, boltPaint);
            } else if (level <= lowLevel || !showPercent || level == 100) {
                // draw exclamation mark if battery level is at or below the low level,
                // otherwise draw no text
                if (level <= lowLevel) {
                    canvas.drawText(warningText, cx, textY, warningPaint);
                }
            } else {
                // Only reached when unplugged, above lowLevel, below 100 and with showPercent set.
                String secondaryText = String.valueOf(level);
                textPaint.setColor(paint.getColor());
                canvas.drawText(secondaryText, cx, textY, textPaint);
            }
        }
    }

    /**
     * Runs after each frame. The ring turns while charging at a level other than 0 or 100. Once
     * charging stops, the ring keeps turning until the current turn is complete. At level 100 it
     * stops at once, wherever the offset stands.
     */
    private void updateRotation(BatteryStatus batteryStatus) {
        if (animator == null) {
            createAnimator();
        }

        rotating = true;

        if (!batteryStatus.isCharging()
                || batteryStatus.getLevel() == 100
                || batteryStatus.getLevel() == 0) {
            rotating = false;
        }

        // Trace: from 360 the offset steps to 363. The next call resets it to 0, and with rotating
        // false and rotation at 0 the animator is cancelled.
        if (rotation > 360) {
            rotation = 0;
        }

        if (rotating || (rotation != 0 && batteryStatus.getLevel() < 100)) {
            rotation += 3;
            // A running animator is left alone. When its 50 ms run ends, onAnimationEnd
            // invalidates the view, and the next draw calls this method again and starts the
            // animator anew, which paces the spin at about 3 degrees per run.
            if (!animator.isStarted()) {
                animator.start();
            }
        } else {
            if (animator.isStarted()) {
                animator.cancel();
            }
        }
    }

    /**
     * Divides each x by the largest x and each y by the largest y, so the shape spans 0..1 on both
     * axes. For example, x 6 with a largest x of 12 becomes 0.5. The array is read as whole x,y
     * pairs.
     */
    private float[] normalizeBoltPoints(Resources res) {
        final int[] intPoints = res.getIntArray(getBoltPointsResId());
        int maxX = 0;
        int maxY = 0;
        for (int i = 0; i < intPoints.length; i += 2) {
            maxX = Math.max(maxX, intPoints[i]);
            maxY = Math.max(maxY, intPoints[i + 1]);
        }
        final float[] floatPoints = new float[intPoints.length];
        for (int i = 0; i < intPoints.length; i += 2) {
            floatPoints[i] = ((float) intPoints[i]) / maxX;
            floatPoints[i + 1] = ((float) intPoints[i + 1]) / maxY;
        }
        return floatPoints;
    }

    /**
     * The animator runs from 0 to 0; only its timing and its end callback are used.
     */
    private void createAnimator() {
        animator = ValueAnimator.ofInt(0, 0);
        animator.addListener(this);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(50);
        animator.setRepeatMode(ValueAnimator.INFINITE);
    }

    /**
     * Derives all drawing geometry from size, the side of the square, which is the smaller of the
     * view's width and height.
     */
    private void updateLayout() {
        size = Math.min(
                getViewWidth(),
                getViewHeight());
        textPaint.setTextSize(
                size / 2f);
        warningPaint.setTextSize(
                size / 2f);
        // Ring style 2 gives a thick ring, half of size; every other value gives size / 6.5.
        final float strokeWidth = size / (ringStyle == 2 ? 2f : 6.5f);
        ringPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setStrokeWidth(strokeWidth);
        final int leftPaddings = getLeftPadding();
        // Inset by half the stroke so that the stroke, which is centered on the oval's edge, stays
        // inside the square; the whole rect is shifted right by the left padding.
        meterRect = new RectF(leftPaddings + strokeWidth / 2,
                strokeWidth / 2,
                leftPaddings + (size - strokeWidth / 2),
                size - strokeWidth / 2);
        // calculate Y position for text
        Rect bounds = new Rect();
        String testStr = "99";
        // The height of "99" is measured to center the digits vertically. The baseline sits half a
        // glyph height below the middle, moved up by half the stroke and down by one dp worth of
        // pixels plus the configured offset.
        textPaint.getTextBounds(testStr, 0, testStr.length(), bounds);
        centerX = size / 2f + getLeftPadding();
        textY = size / 2f + (bounds.bottom - bounds.top) / 2f - strokeWidth / 2f +
                resources.getDisplayMetrics().density + DisplayConfig.textTopY;

        // layout thunderbolt
        final float boltLeft = (int) (meterRect.left + meterRect.width() / 3.2f);
        final float boltTop = (int) (meterRect.top + meterRect.height() / 4.0f);
        final float boltRight = (int) (meterRect.right - meterRect.width() / 5.2f);
        final float boltBottom = (int) (meterRect.bottom - meterRect.height() / 8.0f);
        // The bolt's edges are fractions of meterRect, truncated to whole pixels; the path is
        // rebuilt only when those bounds change.
        if (boltBounds.left != boltLeft || boltBounds.top != boltTop
                || boltBounds.right != boltRight || boltBounds.bottom != boltBottom) {
            boltBounds.set(boltLeft, boltTop, boltRight, boltBottom);
            boltPath.reset();
            boltPath.moveTo(
                    boltBounds.left + boltPoints[0] * boltBounds.width(),
                    boltBounds.top + boltPoints[1] * boltBounds.height());
            for (int i = 2; i < boltPoints.length; i += 2) {
                boltPath.lineTo(
                        boltBounds.left + boltPoints[i] * boltBounds.width(),
                        boltBounds.top + boltPoints[i + 1] * boltBounds.height());
            }
            // Ends by going back to the first point, which closes the outline.
            boltPath.lineTo(
                    boltBounds.left + boltPoints[0] * boltBounds.width(),
                    boltBounds.top + boltPoints[1] * boltBounds.height());
        }
    }

    /**
     * Returns the color of the first pair whose threshold is at or above level. With thresholds 15
     * and 100, level 10 gets the first color, while level 50 matches the last pair and so gets
     * fallbackColor. A level above every threshold keeps the last color. Power save always returns
     * fallbackColor.
     */
    @Override
    public int getLevelColor(int level) {
        if (isPowerSaveActive()) {
            return fallbackColor;
        }
        int color = 0;
        for (int i=0; i<colorTable.length; i+=2) {
            final int lev = colorTable[i];
            // the last entry's color is kept when no level matches
            color = colorTable[i+1];
            if (level <= lev) {
                if (i == colorTable.length - 2) {
                    // Use fallback color for last level
                    color = fallbackColor;
                }
                break;
            }
        }
        return color;
    }

    @Override
    public Rect getClipRect(int width, int height, Context context) {
        // The margin is 14.5 dp in pixels plus a fixed amount, truncated and then scaled by
        // DisplayConfig. It is used for both left and top; right and bottom are 0.
        int margin = DisplayConfig.scaleValue((int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14.5f,
                ModuleResources.getModuleResources(context).getDisplayMetrics()) + 2.1666667f));
        return new Rect(margin, margin, 0, 0);
    }

    /**
     * The charging foreground color also becomes fallbackColor, so the bolt, the last-level arc
     * and the power-save arc all follow it.
     */
    public void setColors(int bgColor, int fgColorCharging) {
        fallbackColor = fgColorCharging;
        backgroundPaint.setColor(bgColor);
        boltPaint.setColor(fgColorCharging);
        chargeColor = fgColorCharging;

        invalidateView();
    }

    /**
     * iconColor is not used by this meter.
     */
    @Override
    public void setIconColors(int iconColor, int backgroundColor, int fillColor) {
        setColors(backgroundColor, fillColor);
    }

    /**
     * Ignores the sizes passed in; updateLayout re-reads the view size instead.
     */
    @Override
    public void setBounds(int width, int height, int oldWidth, int oldHeight) {
        updateLayout();
    }

    /**
     * The rotation is updated after drawing, so the new offset shows on the next frame.
     */
    @Override
    public void draw(Canvas c, BatteryStatus status) {
        if (stopped)
            return;

        if (meterRect == null) {
            updateLayout();
        }

        drawRing(c, status, centerX, meterRect);
        updateRotation(status);
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void onAnimationStart(Animator animation) {}

    /**
     * Each finished run triggers a redraw, and that redraw restarts the animator through
     * updateRotation while the ring should keep turning.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        invalidateView();
    }

    @Override
    public void onAnimationCancel(Animator animation) {}

    @Override
    public void onAnimationRepeat(Animator animation) {}

    /**
     * Subclasses may return another int array of x,y pairs. It is read during construction.
     */
    protected int getBoltPointsResId() {
        return R.array.batterymeter_aosp_bolt_points;
    }

}
