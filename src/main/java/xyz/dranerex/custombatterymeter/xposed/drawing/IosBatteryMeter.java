/*
 * Draws a battery meter into a host view as a rounded body outline, a level fill clipped at the
 * current charge, a terminal nub, an optional charging bolt and optional percentage text. The
 * constructor loads module resources, scaled dimensions, level-to-color pairs and a normalised
 * bolt shape. setView and setBounds record the view size, and getClipRect reports how much room
 * the meter needs. draw rebuilds all the geometry on every frame and stores the status that
 * getClipRect reads. When the charging state or the percentage visibility changes, draw requests a
 * relayout so the reported width is recomputed.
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

public class IosBatteryMeter extends BatteryMeterBase {

    /**
     * The last status passed to draw. It stays null until the first draw, and getClipRect then
     * reserves neither bolt nor text width.
     */
    private BatteryStatus status;

    private Resources resources;

    /**
     * Set by stop, after which draw returns at once. Nothing in this class clears it again.
     */
    private boolean stopped;
    protected final boolean ready;

    private final Paint strokePaint;
    private final Paint boltPaint;
    private final Paint percentPaint;
    private final Paint terminalPaint;
    private final Paint fillPaint;
    private final Paint boltTextPaint;
    private final float[] boltPoints;
    private int frameColor = 0x4dffffff;
    private int height;
    private int width;
    private float percentAscent;
    private float boltAscent;
    private int chargeColor;
    private int powerSaveColor;
    /**
     * Flattened pairs from resources: even slots hold a level threshold and odd slots hold the
     * color for levels at or below it, in resource order.
     */
    private int[] colorLevels;

    private int boltWidth;
    private int boltMarginRight;
    private int percentMarginLeft;

    private final Path boltPath = new Path();
    private final RectF bodyRect = new RectF();
    private final RectF fillRect = new RectF();
    private final RectF terminalRect = new RectF();
    private final RectF boltRect = new RectF();

    private int buttonHeight;
    private float smoothLeft;
    private float smoothRight;
    /**
     * At or above this level the fill is drawn full, and at or below emptyThreshold it is drawn
     * empty, whatever the exact fraction.
     */
    private int fullThreshold = 96;
    private int emptyThreshold = 4;

    private final Path bodyPath = new Path();
    private final Path fillPath = new Path();
    private final Path outlinePath = new Path();
    private final Path terminalPath = new Path();
    private final Path clipPath = new Path();

    private float fillFraction = 0.3f;
    private String chargeSymbol = "!";
    private int foregroundColor = Color.WHITE;
    /**
     * Compared against the live values in draw so a relayout is requested only on a change, since
     * both flags alter the width reported by getClipRect.
     */
    private boolean lastCharging = false;
    private boolean lastShowPercent = false;



    /**
     * resources must be assigned before loadMetrics, because loadDimensions reads the field.
     * loadMetrics must run before boltTextPaint is built, because that reads colorLevels[1].
     */
    public IosBatteryMeter(Context context) {
        resources = ModuleResources.getModuleResources(context);

        loadMetrics(resources);

        ready = true;
        stopped = false;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(frameColor);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        terminalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        terminalPaint.setColor(frameColor);
        terminalPaint.setDither(true);
        terminalPaint.setStyle(Paint.Style.FILL);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        percentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        percentPaint.setTextAlign(Paint.Align.CENTER);

        boltTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boltTextPaint.setColor(colorLevels[1]);
        boltTextPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        boltTextPaint.setTextAlign(Paint.Align.CENTER);

        chargeColor = resources.getColor(R.color.batterymeter_ios_charge_color);
        powerSaveColor = resources.getColor(R.color.batterymeter_ios_powersave_color);

        boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boltPaint.setColor(foregroundColor);

        boltPoints = buildBoltPoints(resources);
    }

    private void loadMetrics(Resources resources) {
        // With base and pbase both 1, getFraction returns the raw fraction; buttonHeight keeps
        // only its integer part.
        buttonHeight = (int) resources.getFraction(R.fraction.battery_button_height_fraction, 1, 1);
        smoothLeft = resources.getFraction(R.fraction.battery_subpixel_smoothing_left, 1, 1);
        smoothRight = resources.getFraction(R.fraction.battery_subpixel_smoothing_right, 1, 1);

        loadDimensions();

        TypedArray levels = resources.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colors = resources.obtainTypedArray(R.array.batterymeter_color_values);

        // Both typed arrays are read at the same index, so each level i pairs with color i. A
        // missing color entry reads as 0.
        final int N = levels.length();
        colorLevels = new int[2 * N];
        for (int i = 0; i < N; i++) {
            colorLevels[2 * i] = levels.getInt(i, 0);
            colorLevels[2 * i + 1] = colors.getColor(i, 0);
        }
        levels.recycle();
        colors.recycle();
    }

    /**
     * Divides every x by the largest x and every y by the largest y, so the shape spans 0..1 on
     * each axis and draw can scale it into any boltRect. For example, points (0,0), (4,8), (2,8)
     * become (0,0), (1,1), (0.5,1). The array is read in x,y pairs.
     */
    private float[] buildBoltPoints(Resources res) {
        final int[] pts = res.getIntArray(R.array.batterymeter_ios_bolt_points);
        int maxX = 0, maxY = 0;
        for (int i = 0; i < pts.length; i += 2) {
            maxX = Math.max(maxX, pts[i]);
            maxY = Math.max(maxY, pts[i + 1]);
        }
        final float[] ptsF = new float[pts.length];
        for (int i = 0; i < pts.length; i += 2) {
            ptsF[i] = (float) pts[i] / maxX;
            ptsF[i + 1] = (float) pts[i + 1] / maxY;
        }
        return ptsF;
    }

    private void loadDimensions() {
        // Sizes are passed through DisplayConfig.scaleValue. getClipRect calls this again so a
        // changed scale is picked up before the next layout.
        boltWidth = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.ios_bolt_width));
        boltMarginRight = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.bolt_margin_right));
        percentMarginLeft = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.percentage_margin_left));
    }

    @Override
    public int getLevelColor(int level) {
        int color = 0;
        for (int i = 0; i < colorLevels.length; i += 2) {
            color = colorLevels[i + 1];
            if (level > colorLevels[i]) {
                continue;
            }
            if (i == colorLevels.length - 2) {
                color = foregroundColor;
            }
            break;
        }

        return color;
    }

    @Override
    public Rect getClipRect(int ignoredWidth, int ignoredHeight, Context context) {
        loadDimensions();

        Resources res = ModuleResources.getModuleResources(context);

        // Converts 14.5 dp to pixels with the display density; at density 2 this gives 29.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.5f, res.getDisplayMetrics());

        boolean isCharging = status != null && status.isPlugged();
        int iconWidth = res.getDimensionPixelSize(R.dimen.ios_meter_width);
        // These locals shadow the scaled fields: the icon, bolt and margin are summed unscaled and
        // the total is scaled once. The percent margin below uses the already scaled field.
        int boltWidth = res.getDimensionPixelSize(R.dimen.ios_bolt_width);
        int boltMarginRight = res.getDimensionPixelSize(R.dimen.bolt_margin_right);

        int percentWidth = 0;
        if (status != null) {
            // percentPaint's text size is shared with draw, which sets it to the full meter
            // height. Whichever of the two ran last decides the size that measureText uses there.
            percentPaint.setTextSize(DisplayConfig.scaleValue(textSize));
            percentWidth = (int) percentPaint.measureText(status.getLevel() + "%");
            percentWidth += percentMarginLeft;
        }

        // The bolt's width and margin are reserved only while charging. The text width is added
        // only while the percentage is drawn.
        int clipWidth = DisplayConfig.scaleValue(iconWidth + (isCharging ? (boltWidth + boltMarginRight) : 0));
        if (showPercent) {
            clipWidth += percentWidth;
        }
        int clipHeight = DisplayConfig.scaleValue(textSize);

        // The Rect holds clip width in the left slot and clip height in the top slot, with right
        // and bottom zero; the view measures itself from them.
        return new Rect(clipWidth, clipHeight, 0, 0);
    }

    /**
     * foregroundColor is what draw later applies to the stroke, terminal and percentage text. The
     * stroke color set here therefore lasts only until the next draw.
     */
    public void setColors(int strokeColor, int iconColor) {
        foregroundColor = iconColor;
        strokePaint.setColor(strokeColor);
        boltPaint.setColor(iconColor);
        invalidateView();
    }

    @Override
    public void setIconColors(int iconColor, int backgroundColor, int fillColor) {
        setColors(backgroundColor, iconColor);
    }

    @Override
    public void setBounds(int width, int height, int oldWidth, int oldHeight) {
        this.height = height;
        this.width = width;
        boltTextPaint.setTextSize(height * 0.75f);
        boltAscent = -boltTextPaint.getFontMetrics().ascent;
    }

    @Override
    public void draw(Canvas c, BatteryStatus status) {
        if (stopped) {
            return;
        }

        // Flipping the cached flag is enough because it is known to differ from the live value.
        // The relayout lets getClipRect add or drop the bolt width.
        if (lastCharging != status.isPlugged()) {
            lastCharging = !lastCharging;
            requestRelayout();
        }

        if (lastShowPercent != showPercent) {
            lastShowPercent = !lastShowPercent;
            requestRelayout();
        }

        this.status = status;

        final int level = status.getLevel();

        // Measured before this frame sets percentPaint's text size below, so it uses the size from
        // the previous draw or getClipRect call.
        final int percentWidth = (int) percentPaint.measureText(level + "%");
        float batteryFraction = (float) level / 100;

        // Each side is inset by 8% of the view height, or 10% on the right. With a height of 40
        // this gives 3 px on top, left and bottom and 4 px on the right. The left side also
        // reserves the text and the right side the bolt.
        final int paddingTop = view.getPaddingTop() + (int) (0.08f * height);
        final int paddingLeft = view.getPaddingLeft() + (int) (0.08f * height)
                + (showPercent ? percentMarginLeft + percentWidth : 0);
        final int paddingRight = view.getPaddingRight() + (int) (0.1f * height)
                + (status.isPlugged() ? (boltWidth + boltMarginRight) : 0);
        final int paddingBottom = view.getPaddingBottom() + (int) (0.08f * height);

        // These locals shadow the fields with the inner body size. this.height is still used later
        // for the text.
        int height = this.height - paddingTop - paddingBottom;
        int width = this.width - paddingRight - paddingLeft;

        // px is both the stroke width and the inset of the fill from the body; an inner height of
        // 34 gives 2.55.
        float px = height * 0.075f;

        bodyRect.set(0, 0, width, height);
        bodyRect.offset(paddingLeft, paddingTop);

        fillRect.set(0, 0, width - px - px, height - px - px);
        fillRect.offset(paddingLeft + px, paddingTop + px);

        bodyRect.left += smoothLeft;
        bodyRect.top += smoothLeft;
        bodyRect.right -= smoothRight;
        bodyRect.bottom -= smoothRight;

        fillRect.left += smoothLeft;
        fillRect.top += smoothLeft;
        fillRect.right -= smoothRight;
        fillRect.bottom -= smoothRight;

        strokePaint.setColor(foregroundColor);
        terminalPaint.setColor(foregroundColor);
        // Power save overrides the charge color, which overrides the level color.
        fillPaint.setColor(status.isPlugged() ? chargeColor : getLevelColor(level));

        if (isPowerSaveActive()) {
            fillPaint.setColor(powerSaveColor);
        }

        if (level >= fullThreshold) {
            batteryFraction = 1f;
        } else if (level <= emptyThreshold) {
            batteryFraction = 0f;
        }

        // An inner height of 34 gives a body radius of int(5.1) = 5 and a fill radius of int(2.5)
        // = 2.
        int bodyRadius = (int) (height * 0.15f);
        int fillRadius = (int) (bodyRadius * 0.5f);

        float terminalMargin = bodyRect.height() * 0.3f;
        float terminalWidth = bodyRect.height() * 0.175f;

        // This shrinks the body and the fill to leave room for the terminal nub. It must come
        // after the terminal sizes are read from the unshrunk body height.
        bodyRect.right -= terminalWidth + px;
        fillRect.right -= terminalWidth + px;

        // fillX is measured on the shrunk fill, so the fill ends where the level says; the clip
        // below still reaches bodyRect.right.
        float fillX = batteryFraction == 1f ? fillRect.right
                : fillRect.right - (1f - batteryFraction) * (fillRect.width());

        strokePaint.setStrokeWidth(px);

        // Traces a rounded rectangle clockwise from the top edge, using quadratic curves with
        // bodyRadius as the corners.
        bodyPath.reset();
        bodyPath.moveTo(bodyRect.left + bodyRadius, bodyRect.top);
        bodyPath.lineTo(bodyRect.right - bodyRadius, bodyRect.top);
        bodyPath.quadTo(bodyRect.right, bodyRect.top, bodyRect.right, bodyRect.top + bodyRadius);
        bodyPath.lineTo(bodyRect.right, bodyRect.bottom - bodyRadius);
        bodyPath.quadTo(bodyRect.right, bodyRect.bottom, bodyRect.right - bodyRadius, bodyRect.bottom);
        bodyPath.lineTo(bodyRect.left + bodyRadius, bodyRect.bottom);
        bodyPath.quadTo(bodyRect.left, bodyRect.bottom, bodyRect.left, bodyRect.bottom - bodyRadius);
        bodyPath.lineTo(bodyRect.left, bodyRect.top + bodyRadius);
        bodyPath.quadTo(bodyRect.left, bodyRect.top, bodyRect.left + bodyRadius, bodyRect.top);

        fillPath.reset();
        fillPath.moveTo(fillRect.left + fillRadius, fillRect.top);
        fillPath.lineTo(fillRect.right - fillRadius, fillRect.top);
        fillPath.quadTo(fillRect.right, fillRect.top, fillRect.right, fillRect.top + fillRadius);
        fillPath.lineTo(fillRect.right, fillRect.bottom - fillRadius);
        fillPath.quadTo(fillRect.right, fillRect.bottom, fillRect.right - fillRadius, fillRect.bottom);
        fillPath.lineTo(fillRect.left + fillRadius, fillRect.bottom);
        fillPath.quadTo(fillRect.left, fillRect.bottom, fillRect.left, fillRect.bottom - fillRadius);
        fillPath.lineTo(fillRect.left, fillRect.top + fillRadius);
        fillPath.quadTo(fillRect.left, fillRect.top, fillRect.left + fillRadius, fillRect.top);

        // cut away the empty part of the fill
        clipPath.reset();
        clipPath.moveTo(fillX, fillRect.top);
        clipPath.lineTo(bodyRect.right, fillRect.top);
        clipPath.lineTo(bodyRect.right, fillRect.bottom);
        clipPath.lineTo(fillX, fillRect.bottom);
        // Subtracting the strip from fillX to the body's right edge leaves only the fill left of
        // fillX. With a fill from 10 to 50 and a fraction of 0.3, fillX is 50 - 0.7 * 40 = 22, so
        // 12 px remain. A fraction of 0 puts fillX at the left edge and leaves nothing.
        fillPath.op(clipPath, Path.Op.DIFFERENCE);


        // The nub starts px to the right of the shrunk body and is inset vertically by
        // terminalMargin. Only its right corners are rounded, and the open path is closed when it
        // is filled.
        terminalRect.left = bodyRect.right + px;
        terminalRect.top = bodyRect.top + terminalMargin;
        terminalRect.right = terminalRect.left + terminalWidth;
        terminalRect.bottom = bodyRect.bottom - terminalMargin;

        terminalPath.reset();
        terminalPath.moveTo(terminalRect.left, terminalRect.top);
        terminalPath.lineTo(terminalRect.right - bodyRadius, terminalRect.top);
        terminalPath.quadTo(terminalRect.right, terminalRect.top, terminalRect.right, terminalRect.top + bodyRadius);
        terminalPath.lineTo(terminalRect.right, terminalRect.bottom - bodyRadius);
        terminalPath.quadTo(terminalRect.right, terminalRect.bottom, terminalRect.right - bodyRadius,
                terminalRect.bottom);
        terminalPath.lineTo(terminalRect.left, terminalRect.bottom);

        if (status.isPlugged()) {
            // draw bolt
            float boltLeft = terminalRect.right + getLeftPadding() + boltMarginRight;
            float boltTop = bodyRect.top;
            float boltRight = boltLeft + boltWidth;
            float boltBottom = bodyRect.bottom;

            // The bolt path is rebuilt only when its rectangle moves; otherwise the previous path
            // is reused. The final lineTo returns to the first point so the outline is closed.
            if (boltRect.left != boltLeft || boltRect.top != boltTop || boltRect.right != boltRight
                    || boltRect.bottom != boltBottom) {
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

        if (showPercent) {
            percentPaint.setColor(foregroundColor);
            // The text size is the full view height, not the inner body height, so the size the
            // next measureText sees changes here.
            percentPaint.setTextSize(this.height);
            percentAscent = -percentPaint.getFontMetrics().ascent;
            // The text is centred horizontally over the space on the left that was reserved for
            // it. The vertical position is taken from the ascent at full meter height and shifted
            // by the text offset.
            c.drawText(String.valueOf(level) + "%",
                    (getLeftPadding() + (int) (0.08f * this.height) + percentWidth) / 2,
                    (this.height + percentAscent) * 0.44f + DisplayConfig.textTopY, percentPaint);
        }

        // The fill is drawn last so it sits over the outline and the nub.
        c.drawPath(bodyPath, strokePaint);
        c.drawPath(terminalPath, terminalPaint);
        c.drawPath(fillPath, fillPaint);
    }

    @Override
    public void setView(View v) {
        super.setView(v);
        height = getViewHeight();
        width = getViewWidth();
    }

    @Override
    public void setShowPercent(boolean showPercent) {
        this.showPercent = showPercent;
        invalidateView();
        requestRelayout();
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void refresh() {
        requestRelayout();
    }

    @Override
    public boolean supportsPowerSave() {
        return true;
    }
}
