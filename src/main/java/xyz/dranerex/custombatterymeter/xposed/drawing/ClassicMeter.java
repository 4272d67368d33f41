/*
 * Draws a horizontal battery icon: a filled frame with a terminal nub, and inside it an inset
 * fill. The fill is cut to one of five steps by the level, split by thin gaps and colored by level
 * thresholds. The geometry is recomputed from the stored view size and paddings on every draw, and
 * setBounds and setView keep that size current. While charging below 100, updateAnimation flips a
 * pulse flag after each frame and runs a 500 ms ValueAnimator whose end invalidates the view, so
 * the top step blinks.
 */
package xyz.dranerex.custombatterymeter.xposed.drawing;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import xyz.dranerex.custombatterymeter.DisplayConfig;
import xyz.dranerex.custombatterymeter.R;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;
import xyz.dranerex.custombatterymeter.xposed.ModuleResources;

public class ClassicMeter extends BatteryMeterBase implements Animator.AnimatorListener {
    private final Paint strokePaint;
    private final Paint levelPaint;
    private final Paint backgroundPaint;

    /**
     * Interleaved pairs of level threshold and color, as read by getLevelColor.
     */
    private int[] colorTable;
    /**
     * Set to true in the only constructor.
     */
    protected final boolean horizontal;

    /**
     * A fraction resource truncated to an int; draw multiplies the body width by it.
     */
    private int buttonHeight;
    /**
     * Pixels trimmed from the left and top edges; smoothRight is trimmed from the right and bottom
     * edges.
     */
    private float smoothLeft;
    private float smoothRight;

    private final RectF batteryRect = new RectF();
    private final RectF terminalRect = new RectF();
    private final Path outlinePath = new Path();
    private final Path clipPath = new Path();
    private final Path dividerPath = new Path();

    /**
     * The plug state seen by the last draw, used to spot changes.
     */
    private boolean charging = false;
    /**
     * The view size, set by setBounds or setView; draw shadows these fields with padded locals.
     */
    private int width;
    private int height;

    /**
     * At or below this level, and when unplugged, no fill is drawn.
     */
    private int lowLevel = 4;
    /**
     * When true, draw shows one step fewer than the level gives.
     */
    private boolean pulse = false;

    private ValueAnimator animator;
    private boolean animate;

    private boolean stopped;

    private Resources resources;

    /**
     * Only backgroundPaint gets a color here; levelPaint is recolored on every draw.
     */
    public ClassicMeter(Context context) {
        this.resources = ModuleResources.getModuleResources(context);
        loadResources(resources);

        horizontal = true;
        stopped = false;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        levelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        levelPaint.setDither(true);
        levelPaint.setStrokeWidth(0);
        levelPaint.setStyle(Paint.Style.FILL);
        levelPaint.setStrokeJoin(Paint.Join.ROUND);
        levelPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setDither(true);
        backgroundPaint.setStrokeWidth(0);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(0x4DFFFFFF);
    }

    private void loadResources(Resources res) {
        // The fractions are read with a base of 1, so the raw values come back unscaled.
        buttonHeight = (int) res.getFraction(R.fraction.battery_button_height_fraction, 1, 1);
        smoothLeft = res.getFraction(R.fraction.battery_subpixel_smoothing_left, 1, 1);
        smoothRight = res.getFraction(R.fraction.battery_subpixel_smoothing_right, 1, 1);
        TypedArray levels = res.obtainTypedArray(R.array.batterymeter_classic_color_levels);
        TypedArray colors = res.obtainTypedArray(R.array.batterymeter_classic_color_values);

        // Index i of both arrays forms one pair.
        final int N = levels.length();
        colorTable = new int[2*N];
        for (int i=0; i<N; i++) {
            colorTable[2*i] = levels.getInt(i, 0);
            colorTable[2*i+1] = colors.getColor(i, 0);
        }
        levels.recycle();
        colors.recycle();
    }

    /**
     * Called after each frame. pulse flips on each call while animating, so successive frames
     * alternate between the full and the reduced step count; otherwise it is forced to false. Each
     * 500 ms run ends in a redraw that calls this again and restarts the animator, which sets the
     * blink rate.
     */
    private void updateAnimation(BatteryStatus status) {
        if (animator == null)
            createAnimator();

        animate = status.isCharging() && status.getLevel() != 100;
        pulse = animate && !pulse;
        if (animate) {
            if (!animator.isStarted()) {
                animator.start();
            }
        } else {
            if (animator.isStarted()) {
                animator.cancel();
            }
        }
    }

    private void createAnimator() {
        // The animator runs from 0 to 0; only its timing and its end callback are used.
        animator = ValueAnimator.ofInt(0, 0);
        animator.addListener(this);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(500);
        animator.setRepeatMode(ValueAnimator.INFINITE);
    }

    /**
     * Returns the color of the first pair whose threshold is at or above level, or the last color
     * when the level is above every threshold. Unlike CircleMeter, there is no power-save or
     * fallback color.
     */
    @Override
    public int getLevelColor(int level) {
        int color = 0;
        for (int i=0; i<colorTable.length; i+=2) {
            final int lev = colorTable[i];
            // the last entry's color is kept when no level matches
            color = colorTable[i+1];
            if (level <= lev) {
                break;
            }
        }
        return color;
    }

    /**
     * Left is the scaled meter_width dimension and top is a scaled 14.5 dp; right and bottom are
     * 0.
     */
    @Override
    public Rect getClipRect(int width, int height, Context context) {
        Resources res = ModuleResources.getModuleResources(context);

        int topMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 14.5f, res.getDisplayMetrics());
        int meterWidth = res.getDimensionPixelSize(R.dimen.meter_width);
        return new Rect(DisplayConfig.scaleValue(meterWidth), DisplayConfig.scaleValue(topMargin),
                0, 0);
    }

    public void setColors(int bgColor, int fgColor) {
        backgroundPaint.setColor(bgColor);
        levelPaint.setColor(fgColor);

        invalidateView();
    }

    /**
     * The level fill uses iconColor; fillColor is not used.
     */
    @Override
    public void setIconColors(int iconColor, int backgroundColor, int fillColor) {
        setColors(backgroundColor, iconColor);
    }

    /**
     * Only stores the size; the geometry is derived at draw time.
     */
    @Override
    public void setBounds(int width, int height, int oldWidth, int oldHeight) {
        this.height = height;
        this.width = width;
    }

    @Override
    public void draw(Canvas c, BatteryStatus status) {
        // Once stop() has been called, this instance draws nothing again.
        if (stopped)
            return;

        // A change in plug state since the last draw flips charging and asks for a relayout.
        if (charging != status.isPlugged()) {
            charging = !charging;
            requestRelayout();
        }

        // Stores the status in the inherited batteryStatus field.
        this.batteryStatus = status;

        final int level = status.getLevel();
        final boolean pluggedIn = status.isPlugged();

        final int N = 5;
        // Level 47: 47 / 20 = 2, plus 1 gives 3 steps, or 2 on a pulse frame. Level 100 gives 6,
        // capped at 5. Level 0 still gives 1.
        int segments = Math.min(level / (100 / N) + 1 - (pulse ? 1 : 0), N);
        // When unplugged at or below lowLevel there is no fill. Otherwise the fill is the step
        // count over 5, so 3 steps give 0.6.
        float levelPercent = (level > lowLevel || pluggedIn ? segments : 0) / (float) N;

        int height = this.height;

        // Outer insets are 8% of the view height on the top, left and bottom and 10% on the right,
        // each added to the view's padding.
        int top = view.getPaddingTop() + (int) (height * 0.08f);
        int left = view.getPaddingLeft() + (int) (height * 0.08f);
        int right = view.getPaddingRight() + (int) (height * 0.10f);
        int bottom = view.getPaddingBottom() + (int) (height * 0.08f);

        height = height - top - bottom;
        int width = this.width - left - right;

        int buttonWidth = (horizontal ? width : height) * buttonHeight;

        batteryRect.set(0, 0, width, height);
        batteryRect.offset(left, top);
        if (horizontal) {
            terminalRect.set(width - buttonWidth - batteryRect.left,
                    batteryRect.top + Math.round(height * 0.25f),
                    batteryRect.right,
                    batteryRect.bottom - Math.round(height * 0.25f));
            terminalRect.top += smoothLeft;
            terminalRect.bottom -= smoothRight;
            terminalRect.right -= smoothRight;
        }

        // Shrink the main body by the subpixel smoothing amounts
        batteryRect.left += smoothLeft;
        batteryRect.top += smoothLeft;
        batteryRect.right -= smoothRight;
        batteryRect.bottom -= smoothRight;

        // The nub is 20% of the body height wide and is cut from the right end of the body, so the
        // whole icon keeps its width.
        float tabWidth = (batteryRect.bottom - batteryRect.top) * 0.2f;
        float bodyRight = batteryRect.right; // to restore later
        strokePaint.setStrokeWidth(0.075f * height);

        batteryRect.right -= tabWidth;

        // The nub runs from the shortened body edge to the old right edge, and sits 23% of the
        // height in from the top and the bottom; all four of its edges are set here.
        terminalRect.left = batteryRect.right;
        terminalRect.right = bodyRight;
        terminalRect.top = batteryRect.top + Math.round(height * 0.23f);
        terminalRect.bottom = batteryRect.bottom - Math.round(height * 0.23f);

        // the battery frame, including the terminal nub, is one filled path
        outlinePath.reset();
        {
            // start at top left of body
            outlinePath.moveTo(batteryRect.left, batteryRect.top);
            // top right of battery
            outlinePath.lineTo(batteryRect.right, batteryRect.top);
            // move down, as though drawing the right side
            outlinePath.lineTo(batteryRect.right, terminalRect.top);
            // move right, on to the nub
            outlinePath.lineTo(terminalRect.right, terminalRect.top);
            // move down, drawing the outside of the nub
            outlinePath.lineTo(terminalRect.right, terminalRect.bottom);
            // move left, back to body
            outlinePath.lineTo(batteryRect.right, terminalRect.bottom);
            // down to bottom right, then across to bottom left
            outlinePath.lineTo(batteryRect.right, batteryRect.bottom);
            outlinePath.lineTo(batteryRect.left, batteryRect.bottom);
            // and back up to the top
            outlinePath.lineTo(batteryRect.left, batteryRect.top);
        }
        // The frame is filled with backgroundPaint rather than stroked, so it forms the pale
        // backdrop behind the fill.
        c.drawPath(outlinePath, backgroundPaint);

        // set the path for the battery "juice": an inset copy of the frame,
        // cut to the current level and split into segments by small gaps
        final float insetF = height * 0.08f;
        final float insetFT = height * 0.08f;
        final float innerHeight = height * 0.08f;
        outlinePath.reset();
        outlinePath.moveTo(batteryRect.left + insetF, batteryRect.top + insetF);
        outlinePath.lineTo(batteryRect.right - insetF, batteryRect.top + insetFT);
        outlinePath.lineTo(batteryRect.right - insetF, terminalRect.top + innerHeight);
        outlinePath.lineTo(terminalRect.right - insetF, terminalRect.top + innerHeight);
        outlinePath.lineTo(terminalRect.right - insetF, terminalRect.bottom - innerHeight);
        outlinePath.lineTo(batteryRect.right - insetF, terminalRect.bottom - innerHeight);
        outlinePath.lineTo(batteryRect.right - insetF, batteryRect.bottom - insetFT);
        outlinePath.lineTo(batteryRect.left + insetF, batteryRect.bottom - insetFT);
        outlinePath.lineTo(batteryRect.left + insetF, batteryRect.top + insetFT);

        final float meterRight;
        // A full fill extends into the nub. Otherwise the right edge is a share of the inner body
        // width: with a body width of 40, an inset of 2 and a fill of 0.6, meterRight = left + 2 +
        // 36 * 0.6 = left + 23.6.
        if (levelPercent == 1.0f) {
            meterRight = terminalRect.right;
        } else {
            meterRight = batteryRect.left + insetF + (batteryRect.width() - insetFT - insetF) * levelPercent;
        }
        // draw a mask for the left over segment of the meter
        clipPath.reset();
        // The mask is the rectangle from meterRight to the view's right edge over the full view
        // height. Subtracting it keeps only the part of the fill left of meterRight.
        clipPath.moveTo(this.width, 0);
        clipPath.lineTo(meterRight, 0);
        clipPath.lineTo(meterRight, this.height);
        clipPath.lineTo(this.width, this.height);
        outlinePath.op(clipPath, Path.Op.DIFFERENCE);

        // The segments split the inner body width into five equal parts; the nub lies past the
        // last one.
        final float segmentWidth = (batteryRect.width() - insetF - insetFT) / N;
        final float segmentGap = 1f;

        // draw the vertical meter marks
        dividerPath.reset();
        // Four cuts are subtracted from the fill. Each is 2 px wide, centered on a segment
        // boundary and spans the full view height.
        for (int i = 0; i < N - 1; i++) {
            final float segmentLeft = batteryRect.left + insetF + (i + 1) * segmentWidth;
            dividerPath.moveTo(segmentLeft - segmentGap, 0);
            dividerPath.lineTo(segmentLeft + segmentGap, 0);
            dividerPath.lineTo(segmentLeft + segmentGap, this.height);
            dividerPath.lineTo(segmentLeft - segmentGap, this.height);
        }
        outlinePath.op(dividerPath, Path.Op.DIFFERENCE);

        // The color comes from the raw level, not from the step count.
        levelPaint.setColor(getLevelColor(level));

        // draw all of it
        c.drawPath(outlinePath, levelPaint);

        // Any pulse or animator change made here shows on the next frame.
        updateAnimation(status);
    }

    /**
     * Takes the initial size from the view, so draw has dimensions before any setBounds call.
     */
    @Override
    public void setView(View view) {
        super.setView(view);
        height = getViewHeight();
        width = getViewWidth();
    }

    @Override
    public void onAnimationStart(Animator animation) { }

    @Override
    public void onAnimationEnd(Animator animation) {
        invalidateView();
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    @Override
    public void stop() {
        stopped = true;
    }

    /**
     * This meter never draws the level number.
     */
    @Override
    public boolean supportsPercent() {
        return false;
    }

    /**
     * A refresh only asks for a relayout.
     */
    @Override
    public void refresh() {
        requestRelayout();
    }
}
