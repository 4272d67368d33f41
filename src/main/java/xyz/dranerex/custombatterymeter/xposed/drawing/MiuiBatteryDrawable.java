/*
 * Draws a pill-shaped battery meter with an optional charging bolt on its left and the level
 * percentage either to the right of the pill or centred inside it. The constructor loads module
 * resources: color thresholds, smoothing fractions, scaled dimensions and a normalized bolt
 * outline. getClipRect reports the size the meter needs, and draw lays out and paints the bolt,
 * text, outline and fill from the BatteryStatus it is given. draw keeps that status for
 * getClipRect and calls requestRelayout when the plugged state or showPercent differs from the
 * previous draw, since both change the reserved width. After stop, draw returns without painting.
 */
package xyz.dranerex.custombatterymeter.xposed.drawing;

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
import android.util.TypedValue;
import android.view.View;

import xyz.dranerex.custombatterymeter.DisplayConfig;
import xyz.dranerex.custombatterymeter.R;
import xyz.dranerex.custombatterymeter.xposed.BatteryMeterBase;
import xyz.dranerex.custombatterymeter.xposed.BatteryStatus;
import xyz.dranerex.custombatterymeter.xposed.ModuleResources;

/**
 * Battery meter for MIUI style
 */

public class MiuiBatteryDrawable extends BatteryMeterBase {
    /**
     * Starting outline color only; draw sets outlinePaint to levelColor on every call.
     */
    private int outlineColor = 0x4dffffff;
    // outline stroke
    private final Paint outlinePaint;
    private final Paint fillPaint;
    private final Paint boltPaint;
    private int boltWidth;
    private final Paint percentPaint;
    private float percentTextAscent;
    private final Paint chargePaint;
    private float chargeTextAscent;

    private int width;
    private int height;
    /**
     * Flat pairs of threshold and color in resource order, which getLevelColor walks two entries
     * at a time.
     */
    private int[] colorLevels;
    private boolean destroyed;
    protected final boolean horizontal;
    private BatteryStatus batteryStatus;

    private int percentMarginLeft;
    private int boltMarginRight;
    private final Path boltPath = new Path();
    /**
     * Bolt outline as x,y pairs scaled into 0..1 of the bolt rectangle, so draw can stretch it to
     * any boltRect.
     */
    private float[] boltPoints;

    private final RectF outerRect = new RectF();
    private final RectF innerRect = new RectF();
    /**
     * Last rectangle boltPath was built for; draw rebuilds the path only when the new rectangle
     * differs.
     */
    private final RectF boltRect = new RectF();
    private float smoothingLeft;
    private float smoothingRight;

    /**
     * Levels at or above fullLevel draw completely full and levels at or below emptyLevel draw
     * empty, so 97 shows a full pill and 3 shows no fill.
     */
    private int fullLevel = 96;
    private int emptyLevel = 4;
    private final Path outerPath = new Path();
    private final Path innerPath = new Path();
    private final Path clipPath = new Path();
    private final Path fillLevelPath = new Path();

    private int buttonHeight;
    private int levelColor = Color.WHITE;
    /**
     * Values seen on the previous draw; comparing against them tells draw when the plugged state
     * or showPercent changed.
     */
    private boolean lastCharging = false;
    private int chargeColor;
    private boolean lastShowText = false;

    private Resources resources;


    public MiuiBatteryDrawable(Context context) {
        // Must be assigned before loadResources, because loadDimensions reads this field rather
        // than a parameter.
        resources = ModuleResources.getModuleResources(context);
        loadResources(resources);
        horizontal = true;
        destroyed = false;

        // initialize the outline paint:
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setColor(outlineColor);
        outlinePaint.setDither(true);
        outlinePaint.setStrokeWidth(0);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        percentPaint.setTextAlign(Paint.Align.CENTER);

        chargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Reads the first color of the threshold table, so loadResources must have filled
        // colorLevels already.
        chargePaint.setColor(colorLevels[1]);
        chargePaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        chargePaint.setTextAlign(Paint.Align.CENTER);

        chargeColor = resources.getColor(R.color.batterymeter_miui_charge_color);

        boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boltPaint.setColor(levelColor);

        boltPoints = normalizeBoltPoints(resources);
    }

    private void loadResources(Resources res) {
        buttonHeight = (int) res.getFraction(R.fraction.battery_button_height_fraction, 1, 1);

        smoothingLeft = res.getFraction(R.fraction.battery_subpixel_smoothing_left, 1, 1);
        smoothingRight = res.getFraction(R.fraction.battery_subpixel_smoothing_right, 1, 1);

        loadDimensions();

        TypedArray levels = res.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colors = res.obtainTypedArray(R.array.batterymeter_color_values);

        // Index i of the levels array is paired with index i of the colors array, so colors needs
        // at least as many entries. Example: levels {15, 100} and colors {A, B} become {15, A,
        // 100, B}.
        final int N = levels.length();
        colorLevels = new int[2 * N];
        for (int i=0; i<N; i++) {
            colorLevels[2*i] = levels.getInt(i, 0);
            colorLevels[2*i+1] = colors.getColor(i, 0);
        }
        levels.recycle();
        colors.recycle();
    }

    /**
     * Each axis is divided by its largest raw value so the points land in 0..1. Example: raw
     * points (0,0), (4,10), (8,5) give maxX 8 and maxY 10 and become (0,0), (0.5,1), (1,0.5).
     */
    private float[] normalizeBoltPoints(Resources res) {
        final int[] rawBoltPoints = res.getIntArray(R.array.batterymeter_ios_bolt_points);
        int maxX = 0, maxY = 0;
        for (int i = 0; i < rawBoltPoints.length; i += 2) {
            maxX = Math.max(maxX, rawBoltPoints[i]);
            maxY = Math.max(maxY, rawBoltPoints[i + 1]);
        }
        final float[] normBoltPoints = new float[rawBoltPoints.length];
        for (int i = 0; i < rawBoltPoints.length; i += 2) {
            normBoltPoints[i] = ((float) rawBoltPoints[i]) / maxX;
            normBoltPoints[i + 1] = ((float) rawBoltPoints[i + 1]) / maxY;
        }
        return normBoltPoints;
    }

    /**
     * All three fields hold values passed through DisplayConfig.scaleValue, while getClipRect's
     * same-named locals hold unscaled pixels.
     */
    private void loadDimensions() {
        // Re-run from getClipRect so that a changed DisplayConfig scale is picked up.
        boltWidth = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.ios_bolt_width));
        boltMarginRight = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.bolt_margin_right));
        percentMarginLeft = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.percentage_margin_left));
    }

    /**
     * Returns the color of the first pair whose threshold is at least level. If that pair is the
     * last one, levelColor is returned instead. A level above every threshold gets the last pair's
     * color, and an empty table gives 0. With pairs (15, A) and (100, B), level 10 gives A and
     * level 50 gives levelColor.
     */
    @Override
    public int getLevelColor(int level) {
        int i=0;

        int color = 0;
        while (i < colorLevels.length) {
            int thresh = colorLevels[i];
            color = colorLevels[i+1];
            if (level > thresh) {
                // Respect tne color of the next threshold unless it's the end of the list
                i += 2;
            } else {
                // The last threshold uses the level color
                if (i == colorLevels.length - 2) {
                    color = levelColor;
                }
                break;
            }
        }

        return color;
    }

    /**
     * Packs the needed width into the Rect's left and the height into its top, with right and
     * bottom 0. The width is the meter width, plus the bolt width and margin while plugged, plus
     * the measured text and its margin when the percentage sits outside. The height is the scaled
     * 14.5dp text size. Before the first draw, batteryStatus is null, so no bolt or text width is
     * reserved.
     */
    @Override
    public Rect getClipRect(int viewWidth, int viewHeight, Context context) {
        loadDimensions();
        final Resources resources = ModuleResources.getModuleResources(context);
        float percentageSize = 14.5f;
        int percentageSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                percentageSize, resources.getDisplayMetrics());
        boolean plugged = batteryStatus != null && batteryStatus.isPlugged();

        int meterWidth = resources.getDimensionPixelSize(R.dimen.miui_meter_width);
        int boltWidth = resources.getDimensionPixelSize(R.dimen.ios_bolt_width);
        int boltMarginRight = resources.getDimensionPixelSize(R.dimen.bolt_margin_right);
        int percentageWidth = 0;
        if (batteryStatus != null) {
            // Changes percentPaint's text size as a side effect; draw measures the level string
            // with whatever size percentPaint last held.
            percentPaint.setTextSize(DisplayConfig.scaleValue(percentageSizePx));
            percentageWidth = (int) percentPaint.measureText(batteryStatus.getLevel() + "%") + percentMarginLeft;
        }
        // The summed locals are unscaled, so the whole width is scaled once here.
        int x = DisplayConfig.scaleValue(meterWidth + (plugged ? boltWidth + boltMarginRight : 0));
        // Outside text is reserved only while the percentage shows without miuiPercentInside,
        // matching the right inset in draw.
        int outsideTextWidth = showPercent && !DisplayConfig.miuiPercentInside ? percentageWidth : 0;
        return new Rect(x + outsideTextWidth, DisplayConfig.scaleValue(percentageSizePx), 0, 0);
    }

    /**
     * The outline color set here lasts only until the next draw, which resets outlinePaint to
     * levelColor.
     */
    public void setFillColors(int outlineColor, int fillColor) {
        levelColor = fillColor;
        outlinePaint.setColor(outlineColor);
        boltPaint.setColor(fillColor);
        invalidateView();
    }

    @Override
    public void setIconColors(int iconColor, int outlineColor, int fillColor) {
        setFillColors(outlineColor, iconColor);
    }

    @Override
    public void setBounds(int w, int h, int oldW, int oldH) {
        height = h;
        width = w;
        chargePaint.setTextSize(height * 0.75f);
        chargeTextAscent = -chargePaint.getFontMetrics().ascent;
    }

    @Override
    public void draw(Canvas c, BatteryStatus batteryStatus) {
        if (destroyed) {
            return;
        }

        // The bounds depend on the plugged state and on showPercent, so a change in either forces a
        // relayout.
        if (lastCharging != batteryStatus.isPlugged()) {
            lastCharging = !lastCharging;
            requestRelayout();
        }

        if (lastShowText != showPercent) {
            lastShowText = !lastShowText;
            requestRelayout();
        }

        // Kept so that getClipRect can size the bolt and the percentage text from the latest
        // status.
        this.batteryStatus = batteryStatus;

        final int level = batteryStatus.getLevel();
        final int percentageWidth = (int) percentPaint.measureText(level + "%");
        float levelFloat = level / 100f;

        // Top, bottom and left insets are 8% of height. With height 40 and no view padding,
        // padding is 3 and batteryHeight becomes 34.
        final int padding = (int) (height * 0.08f);

        final int top = view.getPaddingTop() + padding;
        int left = view.getPaddingLeft() + padding;
        // While plugged, the pill shifts right to leave room for the bolt, which is drawn from the
        // view's left padding.
        if (batteryStatus.isPlugged()) {
            left += boltWidth + boltMarginRight;
        }
        // right and bottom are insets from the far edges, not coordinates. right also reserves 10%
        // of height and, for outside text, the text width plus its margin.
        final int right = view.getPaddingRight() + (int) (height * 0.1f) + (
                showPercent && !DisplayConfig.miuiPercentInside ? (percentMarginLeft + percentageWidth) : 0);
        final int bottom = view.getPaddingBottom() + padding;

        final int batteryHeight = height - top - bottom;
        final int batteryWidth = width - left - right;

        // The stroke is 7.5% of batteryHeight, and the inner pill is inset by 1.75 strokes per
        // side. With batteryHeight 34, strokeWidth is 2.55, insetTop is about 4.46 and radius is
        // 25.
        final float strokeWidth = batteryHeight * 0.075f;
        final float insetTop = strokeWidth * 1.75f;
        final int radius = (int)(batteryHeight - insetTop - insetTop);
        outerRect.set(0, 0, batteryWidth, batteryHeight);
        outerRect.offset(left, top);
        innerRect.set(0, 0, batteryWidth - insetTop - insetTop, batteryHeight - insetTop - insetTop);
        innerRect.offset(left + insetTop, top + insetTop);
        // Subpixel smoothing moves the left and top edges of both rectangles inward by
        // smoothingLeft, and the right and bottom edges by smoothingRight.
        outerRect.left   += smoothingLeft;
        outerRect.top    += smoothingLeft;
        outerRect.right  -= smoothingRight;
        outerRect.bottom -= smoothingRight;
        innerRect.left   += smoothingLeft;
        innerRect.top    += smoothingLeft;
        innerRect.right  -= smoothingRight;
        innerRect.bottom -= smoothingRight;

        outlinePaint.setColor(levelColor);
        // While plugged, the fill is chargeColor at every level; otherwise it takes the threshold
        // color.
        fillPaint.setColor(batteryStatus.isPlugged() ? chargeColor : getLevelColor(level));

        if (level >= fullLevel) {
            levelFloat = 1f;
        } else if (level <= emptyLevel) {
            levelFloat = 0f;
        }

        float levelTop;

        // levelTop is an x coordinate, and the fill covers the inner pill to its right. With inner
        // width 100 and level 60, levelTop is innerRect.left + 40, leaving 60 units filled.
        if (levelFloat == 1f) {
            levelTop = innerRect.left;
        } else {
            levelTop = (innerRect.left + (innerRect.width() * (1 - levelFloat)));
        }

        outlinePaint.setStrokeWidth(strokeWidth);

        // Builds a pill: half-circle arcs of diameter batteryHeight at each end, joined by
        // straight top and bottom edges. innerPath repeats this with radius as the arc width.
        outerPath.reset();
        outerPath.moveTo(outerRect.left + batteryHeight, outerRect.top);
        outerPath.addArc(outerRect.left, outerRect.top, outerRect.left + batteryHeight, outerRect.bottom, 90, 180);
        outerPath.lineTo(outerRect.right - batteryHeight / 2, outerRect.top);
        outerPath.addArc(outerRect.right - batteryHeight, outerRect.top, outerRect.right, outerRect.bottom, 270, 180);
        outerPath.lineTo(outerRect.left + batteryHeight / 2, outerRect.bottom);

        innerPath.reset();
        innerPath.moveTo(innerRect.left + radius, innerRect.top);
        innerPath.addArc(innerRect.left, innerRect.top, innerRect.left + radius, innerRect.bottom, 90, 180);
        innerPath.lineTo(innerRect.right - radius / 2, innerRect.top);
        innerPath.addArc(innerRect.right - radius, innerRect.top, innerRect.right, innerRect.bottom, 270, 180);
        innerPath.lineTo(innerRect.left + radius / 2, innerRect.bottom);

        fillLevelPath.reset();
        fillLevelPath.moveTo(innerRect.left, innerRect.top);
        fillLevelPath.lineTo(levelTop, innerRect.top);
        fillLevelPath.lineTo(levelTop, innerRect.bottom);
        fillLevelPath.lineTo(innerRect.left, innerRect.bottom);
        // REVERSE_DIFFERENCE keeps innerPath minus the rectangle from innerRect.left to levelTop.
        // At full, levelTop equals innerRect.left, so nothing is removed; at empty, the rectangle
        // spans the whole inner pill.
        fillLevelPath.op(innerPath, Path.Op.REVERSE_DIFFERENCE);

        if (batteryStatus.isPlugged()) {
            // The bolt starts at the view's left padding, is boltWidth wide and spans the pill's
            // height, inside the space added to left above.
            float boltLeft = view.getPaddingLeft();
            float boltTop = outerRect.top;
            float boltRight = boltLeft + boltWidth;
            float boltBottom = outerRect.bottom;
            // The path joins the scaled points in order and closes back to the first one.
            if (!(boltRect.left == boltLeft && boltRect.top == boltTop && boltRect.right == boltRight
                    && boltRect.bottom == boltBottom)) {
                boltRect.set(boltLeft, boltTop, boltRight, boltBottom);
                boltPath.reset();
                boltPath.moveTo(boltRect.left + boltPoints[0] * boltRect.width(),
                        boltRect.top + boltPoints[1] * boltRect.height());
                for (int i = 2; i < boltPoints.length; i += 2) {
                    boltPath.lineTo(boltRect.left + boltPoints[i] * boltRect.width(),
                            boltRect.top + boltPoints[i + 1] * boltRect.height());
                }
                boltPath.lineTo(boltRect.left + boltPoints[0] * boltRect.width(),
                        boltRect.top + boltPoints[1] * boltRect.height());
            }
            c.drawPath(boltPath, boltPaint);
        }

        // Without miuiPercentInside the text sits to the right of the meter, in the space
        // reserved above. Otherwise it is centered inside the meter, and the fill is skipped so the
        // text stays readable.
        if (showPercent && !DisplayConfig.miuiPercentInside) {
            // draw the percentage text
            percentPaint.setColor(levelColor);
            percentPaint.setTextSize(batteryHeight);
            percentTextAscent = -percentPaint.getFontMetrics().ascent;

            // percentPaint is center-aligned, so x is the middle of the text slot right of the
            // pill. The baseline is 47% of height plus ascent, shifted by DisplayConfig.textTopY.
            c.drawText(String.valueOf(level) + "%", outerRect.right + percentMarginLeft+ percentageWidth / 2, (height + percentTextAscent) * 0.47f + DisplayConfig.textTopY, percentPaint);
        } else if (showPercent) {
            percentPaint.setColor(levelColor);
            percentPaint.setTextSize(batteryHeight * 0.8f);
            percentTextAscent = -percentPaint.getFontMetrics().ascent;

            // Works out to left plus half the pill width, up to the integer halving of
            // percentageWidth, which centres the text in the meter.
            float textLeft = (outerRect.width() - percentageWidth) / 2 + percentageWidth / 2 + left;
            c.drawText(String.valueOf(level) + "%", textLeft, (height + percentTextAscent) * 0.47f + DisplayConfig.textTopY, percentPaint);
        }

        c.drawPath(outerPath, outlinePaint);

        if (!showPercent || !DisplayConfig.miuiPercentInside) {
            c.drawPath(fillLevelPath, fillPaint);
        }

        if (horizontal) {
            outerRect.right = levelTop;
        } else {
            outerRect.top = levelTop;
        }

        clipPath.reset();
        clipPath.addRect(outerRect, Path.Direction.CCW);
        outerPath.op(clipPath, Path.Op.INTERSECT);
    }

    /**
     * Takes the size from the attached view, so draw has dimensions before any setBounds call.
     */
    @Override
    public void setView(View view) {
        super.setView(view);
        height = getViewHeight();
        width = getViewWidth();
    }

    @Override
    public void setShowPercent(boolean showPercent) {
        // The bounds include text width only while the percentage shows, so a relayout is needed
        // as well as a redraw.
        this.showPercent = showPercent;
        invalidateView();
        requestRelayout();
    }

    /**
     * Nothing clears destroyed afterwards, so every later draw returns at once.
     */
    @Override
    public void stop() {
        destroyed = true;
    }

    /**
     * Requests a relayout rather than only a redraw, because the size reported by getClipRect can
     * change.
     */
    @Override
    public void refresh() {
        requestRelayout();
    }

}
