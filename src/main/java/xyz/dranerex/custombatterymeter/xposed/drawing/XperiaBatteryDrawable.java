/*
 * Draws a horizontal battery meter. The body and its terminal nub sit on the left, with an
 * optional charging bolt before it and an optional power-save tab after it. Resources are read
 * once in the constructor into pixel sizes, a normalized bolt outline and a threshold-to-color
 * table. getClipRect and setBounds/setView size the meter. Each draw call then derives the
 * geometry from width and height, the status and the power-save state, and paints outline, fill or
 * percent text, and the tab. The charging flag is shared between draw and getClipRect: when the
 * plug state flips, draw requests a relayout so the reported width gains or loses the bolt area.
 */
package xyz.dranerex.custombatterymeter.xposed.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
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
 * Reuses its Path, RectF and Paint objects across draw calls, so draw must stay on one thread and
 * keeps rebuilding them in place.
 */
public class XperiaBatteryDrawable extends BatteryMeterBase {


    private int translucentColor = 0x4dffffff;
    private final Path boltPath = new Path();
    private final RectF bodyRect = new RectF();
    private final RectF terminalRect = new RectF();
    private final RectF boltRect = new RectF();
    private final Path outlinePath = new Path();
    private final Path levelPath = new Path();
    private final Path clipPath = new Path();
    private final Path powerSavePath = new Path();
    private final Path textPath = new Path();
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final Paint backgroundPaint;
    private final Paint powerSaveFillPaint;
    private final Paint percentTextPaint;
    private final Paint powerSaveTextPaint;
    private final Paint labelPaint;
    private final Paint boltPaint;
    private final float[] boltPoints;
    /**
     * Status from the latest draw, read by getClipRect to decide whether width is reserved for the
     * bolt; null until the first draw.
     */
    private BatteryStatus lastStatus;
    /**
     * Plug state used for the last layout; draw compares it with each status to detect a change
     * that needs a relayout.
     */
    private boolean charging = false;
    /**
     * Levels at or below this value draw an empty fill instead of a thin sliver.
     */
    private int criticalLevel = 4;
    private int currentColor = 0xffffffff;
    /**
     * Glyph cut out of the power-save tab as a hole, so it shows the background rather than a
     * separate color.
     */
    private String powerSaveSymbol = "+";
    private float textAscent;
    private int boltWidth;
    private int boltMarginRight;
    private int powerSaveWidth;
    private int powerSaveMarginLeft;
    private int height;
    private int width;
    protected final boolean horizontal;
    /**
     * Fraction scaled against the body width to size the horizontal button.
     */
    private int buttonHeightFraction;
    /**
     * Sub-pixel amounts added on the top/left and subtracted on the bottom/right to pull the body
     * edges inward.
     */
    private float smoothingLeft;
    private float smoothingRight;
    /**
     * Flat pairs of threshold then color, e.g. [15, A, 100, B] means levels up to 15 use A and up
     * to 100 use B.
     */
    private int[] colorLevels;
    /**
     * Module resources, also read by loadDimensions, so the constructor must assign this before
     * calling loadResources.
     */
    private Resources resources;
    /**
     * Once stop sets this, every later draw returns without painting. Only the constructor
     * clears it.
     */
    private boolean detached;


    public XperiaBatteryDrawable(Context context) {
        resources = ModuleResources.getModuleResources(context);

        // Must run before labelPaint is set up below, since that reads colorLevels[1], the color
        // of the first threshold.
        loadResources(resources);

        horizontal = true;
        detached = false;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setStrokeWidth(0);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setDither(true);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setDither(true);
        backgroundPaint.setStrokeWidth(0);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setStrokeJoin(Paint.Join.ROUND);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);

        // Fill painted under the outline stroke so the body interior has a background before the
        // level or text is drawn.
        backgroundPaint.setColor(resources.getColor(R.color.batterymeter_xperia_background));

        powerSaveFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerSaveFillPaint.setDither(true);
        powerSaveFillPaint.setStrokeWidth(0);
        powerSaveFillPaint.setStyle(Paint.Style.FILL);
        powerSaveFillPaint.setStrokeJoin(Paint.Join.ROUND);
        powerSaveFillPaint.setStrokeCap(Paint.Cap.ROUND);

        percentTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        percentTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        percentTextPaint.setTextAlign(Paint.Align.CENTER);

        powerSaveTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        powerSaveTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        powerSaveTextPaint.setTextAlign(Paint.Align.CENTER);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(colorLevels[1]);
        labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        boltPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boltPaint.setColor(currentColor);

        // Bolt points are normalized once here and scaled to the bolt rectangle inside draw.
        boltPoints = buildBoltPoints(resources);
    }

    private void loadResources(Resources res) {
        // getFraction with base and parent base of 1 returns the raw fraction; the int cast keeps
        // only its whole part.
        buttonHeightFraction = (int) res.getFraction(R.fraction.battery_button_height_fraction, 1, 1);

        smoothingLeft = res.getFraction(R.fraction.battery_subpixel_smoothing_left, 1, 1);
        smoothingRight = res.getFraction(R.fraction.battery_subpixel_smoothing_right, 1, 1);

        // Load dimensions.
        loadDimensions();

        // Load colors.
        TypedArray levels = res.obtainTypedArray(R.array.batterymeter_color_levels);
        TypedArray colors = res.obtainTypedArray(R.array.batterymeter_color_values);

        // Levels and colors are read as parallel arrays, so the colors array needs at least as
        // many entries as levels.
        final int n = levels.length();
        colorLevels = new int[n * 2];
        for (int i = 0; i < n; i++) {
            colorLevels[i * 2] = levels.getInt(i, 0);
            colorLevels[i * 2 + 1] = colors.getColor(i, 0);
        }
        // TypedArrays are pooled, so they are recycled once both have been copied into
        // colorLevels.
        levels.recycle();
        colors.recycle();
    }

    /**
     * Divides each x by the largest x and each y by the largest y, so the outline fits 0..1 on
     * both axes; with points (0,0),(4,8),(2,4), x maps to 0, 1, 0.5 and y to 0, 1, 0.5.
     */
    private float[] buildBoltPoints(Resources res) {
        final int[] pts = res.getIntArray(R.array.batterymeter_bolt_points);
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

    /**
     * Sizes are passed through DisplayConfig.scaleValue so bolt and power-save spacing follow the
     * same scale as the meter width.
     */
    private void loadDimensions() {
        boltWidth = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.bolt_width));
        boltMarginRight = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.bolt_margin_right));

        powerSaveWidth = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.powersave_width));
        powerSaveMarginLeft = DisplayConfig.scaleValue(resources.getDimensionPixelSize(R.dimen.powersave_margin_left));
    }

    @Override
    public int getLevelColor(int level) {
        int color = 0;

        // Walks the pairs in order and keeps the color of the first threshold that is not below
        // level. If no threshold matches, the color of the final pair is kept.
        for (int i = 0; i < colorLevels.length; i += 2) {
            color = colorLevels[i + 1];
            if (level <= colorLevels[i]) {
                // The last level uses the current color
                if (i == colorLevels.length - 2) {
                    // A match on the final pair uses the icon color, so with [15, A, 100, B],
                    // level 50 gets currentColor, level 10 gets A, and level 120 gets B.
                    color = currentColor;
                }
                break;
            }
        }

        return color;
    }

    /**
     * Computes the meter size in pixels and stores it in the width and height fields. The returned
     * Rect carries the width in left and the height in top, with right and bottom left at 0.
     */
    @Override
    public Rect getClipRect(int width, int height, Context context) {
        loadDimensions();
        Resources res = ModuleResources.getModuleResources(context);
        // Height comes from a fixed 14.5dp rather than from the height argument.
        int top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.5f, res.getDisplayMetrics());
        boolean plugged = (lastStatus != null) && lastStatus.isPlugged();
        boolean showPsIndicator = isPowerSaveActive();
        int batteryMeterWidth = res.getDimensionPixelSize(R.dimen.meter_width);
        int batteryMeterBoltWidth = res.getDimensionPixelSize(R.dimen.bolt_width);
        int batteryMeterBoltMarginRight = res.getDimensionPixelSize(R.dimen.bolt_margin_right);
        // Syncs the charging flag with the width chosen here, so the next draw only relayouts if
        // the plug state changes again.
        this.charging = plugged;
        // Adds the bolt area only while plugged, and below the power-save tab area only while
        // power save is active. Both are summed unscaled and scaled once afterwards.
        width = batteryMeterWidth + (plugged ? batteryMeterBoltWidth + batteryMeterBoltMarginRight : 0);
        width += showPsIndicator ? res.getDimensionPixelSize(R.dimen.powersave_width)
                + res.getDimensionPixelSize(R.dimen.powersave_margin_left) : 0;
        width = DisplayConfig.scaleValue(width);
        height = DisplayConfig.scaleValue(top);
        return new Rect(width, height, 0, 0);
    }

    /**
     * Applies the icon color to stroke, bolt and fill paints and redraws. Percent text and
     * power-save paints pick up currentColor on each draw.
     */
    public void setCurrentColor(int backgroundColor, int color) {
        currentColor = color;

        strokePaint.setColor(color);
        boltPaint.setColor(color);
        fillPaint.setColor(color);
        invalidateView();
    }

    @Override
    public void setIconColors(int iconColor, int backgroundColor, int fillColor) {
        setCurrentColor(backgroundColor, iconColor);
    }

    @Override
    public void setBounds(int width, int height, int oldWidth, int oldHeight) {
        this.height = height;
        this.width = width;
        // Label text is three quarters of the view height.
        labelPaint.setTextSize(height * 0.75f);
    }

    @Override
    public void stop() {
        detached = true;
    }

    @Override
    public void refresh() {
        requestRelayout();
    }

    @Override
    public boolean supportsPowerSave() {
        return true;
    }

    @Override
    public void draw(Canvas c, BatteryStatus status) {
        // After stop, nothing is painted until a new instance is built.
        if (detached) {
            return;
        }

        // A change in plug state changes the required width, because the bolt area appears or
        // disappears, so layout is requested before painting.
        if (charging != status.isPlugged()) {
            charging = !charging;
            requestRelayout();
        }

        lastStatus = status;

        int level = status.getLevel();
        boolean showPsIndicator = isPowerSaveActive();

        // Fraction of the fill; for example level 37 gives 0.37.
        float frac = level / 100f;
        int width = this.width;
        int height = this.height;
        // Each side gets view padding plus a share of the height. For height 40, top and bottom
        // add (int)3.2 = 3 and right adds (int)4.0 = 4. Left also reserves boltWidth plus
        // boltMarginRight when plugged, and right reserves the tab width plus margin when power
        // save shows.
        int paddingTop = view.getPaddingTop() + (int) (height * 0.08f);
        int paddingLeft = view.getPaddingLeft() + (int) (height * 0.08f) + (status.isPlugged() ? boltWidth + boltMarginRight : 0);
        int paddingRight = view.getPaddingRight() + (int) (height * 0.10f) + (showPsIndicator ? powerSaveWidth + powerSaveMarginLeft : 0);
        int paddingBottom = view.getPaddingBottom() + (int) (height * 0.08f);
        // From here the local width and height are the inner body size, while this.width and
        // this.height stay the full view size.
        height = (this.height - paddingTop - paddingBottom);
        width = (this.width - paddingLeft - paddingRight);

        // Width of button is determined by fixed fraction of view height
        int buttonHeight = (horizontal ? width : height) * buttonHeightFraction;

        // Draw the batt body.
        bodyRect.set(0, 0, width, height);
        bodyRect.offset(paddingLeft, paddingTop);

        // These terminal bounds are recomputed below from the inset body, so only buttonHeight's
        // use here depends on the button fraction.
        if (horizontal) {
            // Move horizontal-mode buttons over.
            terminalRect.set(
                    width - buttonHeight - bodyRect.left,
                    bodyRect.top + Math.round(height * 0.25f),
                    bodyRect.right,
                    bodyRect.bottom - Math.round(height * 0.25f));
            terminalRect.top += smoothingLeft;
            terminalRect.bottom -= smoothingRight;
            terminalRect.right -= smoothingRight;
        }

        // Deflate the body rect to account for the button outline stroke and subpixel
        // smoothing.
        bodyRect.left += smoothingLeft;
        bodyRect.top += smoothingLeft;
        bodyRect.right -= smoothingRight;
        bodyRect.bottom -= smoothingRight;

        // The nub depth is 20% of the body height. The body's left edge moves right by that
        // amount, and the nub fills the gap from the old left edge.
        float inset = (bodyRect.bottom - bodyRect.top) * 0.20f;
        float outerLeft = bodyRect.left;
        strokePaint.setStrokeWidth(height * 0.075f);
        bodyRect.left += inset;
        terminalRect.left = outerLeft;
        terminalRect.right = bodyRect.left;
        // The nub is inset 23% of the height from top and bottom, so it spans the middle 54% of
        // the body.
        terminalRect.top = bodyRect.top + Math.round(height * 0.23f);
        terminalRect.bottom = bodyRect.bottom - Math.round(height * .23f);

        // Traces the nub and body as one outline, starting at the nub's top-left and ending back
        // on the body's left edge so the stroke closes over the joint.
        outlinePath.reset();
        outlinePath.moveTo(terminalRect.left, terminalRect.top);
        outlinePath.lineTo(bodyRect.left, terminalRect.top);
        outlinePath.lineTo(bodyRect.left, bodyRect.top);
        outlinePath.lineTo(bodyRect.right, bodyRect.top);
        outlinePath.lineTo(bodyRect.right, bodyRect.bottom);
        outlinePath.lineTo(bodyRect.left, bodyRect.bottom);
        outlinePath.lineTo(bodyRect.left, terminalRect.bottom);
        outlinePath.lineTo(terminalRect.left, terminalRect.bottom);
        outlinePath.lineTo(terminalRect.left, terminalRect.top);
        outlinePath.lineTo(bodyRect.left, terminalRect.top);

        // Draw the charge bolt, if necessary.
        if (status.isPlugged()) {
            // The bolt sits at the view's left padding, inside the space that paddingLeft
            // reserved, and shares the body's vertical extent.
            float boltLeft = view.getPaddingLeft();
            float boltTop = bodyRect.top;
            float boltRight = boltLeft + boltWidth;
            float boltBottom = bodyRect.bottom;

            // The bolt path is rebuilt only when its rectangle changes, so repeated draws at the
            // same size reuse the cached path.
            if (!(this.boltRect.left == boltLeft && this.boltRect.top == boltTop
                    && this.boltRect.right == boltRight && this.boltRect.bottom == boltBottom)) {
                this.boltRect.set(boltLeft, boltTop, boltRight, boltBottom);

                // Compute the vertices, scaled to the size of the boltRect.
                this.boltPath.reset();
                this.boltPath.moveTo(boltRect.left + boltPoints[0] * boltRect.width(),
                        boltRect.top + boltPoints[1] * boltRect.height());
                for (int i = 2; i < boltPoints.length; i += 2) {
                    this.boltPath.lineTo(boltRect.left + boltPoints[i] * boltRect.width(),
                            boltRect.top + boltPoints[i + 1] * boltRect.height());
                }
                // Returns to the first point to close the bolt outline.
                this.boltPath.lineTo(boltRect.left + boltPoints[0] * boltRect.width(),
                        boltRect.top + boltPoints[1] * boltRect.height());
            }
            c.drawPath(boltPath, this.boltPaint);
        }
        strokePaint.setColor(currentColor);

        // Background fill goes down first and the stroke over it, so the outline edge stays
        // visible.
        c.drawPath(outlinePath, backgroundPaint);
        c.drawPath(outlinePath, strokePaint);

        if (showPercent) {
            // draw text of percent over all
            percentTextPaint.setColor(currentColor);
            percentTextPaint.setTextSize(height * 0.75f);
            textAscent = -percentTextPaint.getFontMetrics().ascent;
            // The percent sign is dropped at 100 so the three digits fit. The text is centered in
            // the body without the nub, with its baseline derived from the full view height plus
            // the font ascent.
            final String percent = String.valueOf(level) + (level < 100 ? "%" : "");
            c.drawText(percent,
                    bodyRect.left + (Math.abs(bodyRect.right - bodyRect.left) / 2f),
                    (this.height + textAscent) * 0.47f + DisplayConfig.textTopY,
                    percentTextPaint);
        } else {
            // The fill path repeats the outline shape shrunk by 9% of the height on each side, so
            // a gap remains between fill and stroke.
            float levelPadding = height * 0.09f;
            // draw a filled battery level
            // clear fill path
            levelPath.reset();
            levelPath.moveTo(terminalRect.left + levelPadding, terminalRect.top + levelPadding);
            levelPath.lineTo(bodyRect.left + levelPadding, terminalRect.top + levelPadding);
            levelPath.lineTo(bodyRect.left + levelPadding, bodyRect.top + levelPadding);
            levelPath.lineTo(bodyRect.right - levelPadding, bodyRect.top + levelPadding);
            levelPath.lineTo(bodyRect.right - levelPadding, bodyRect.bottom - levelPadding);
            levelPath.lineTo(bodyRect.left + levelPadding, bodyRect.bottom - levelPadding);
            levelPath.lineTo(bodyRect.left + levelPadding, terminalRect.bottom - levelPadding);
            levelPath.lineTo(terminalRect.left + levelPadding, terminalRect.bottom - levelPadding);
            levelPath.lineTo(terminalRect.left + levelPadding, terminalRect.top + levelPadding);
            levelPath.lineTo(bodyRect.left + levelPadding, terminalRect.top + levelPadding);
            // Levels of 96 and up draw full, including the nub, and levels at or below
            // criticalLevel draw empty.
            if (level >= 96) {
                frac = 1f;
            } else if (level <= criticalLevel) {
                frac = 0f;
            }

            // Fill is cut away left of levelX, so charge grows from the right edge. For level 50,
            // frac 0.5 puts levelX halfway across the padded body; at frac 1 it moves to the nub
            // so the nub fills too.
            float levelX = frac == 1f ? (terminalRect.left + levelPadding) :
                    bodyRect.left + levelPadding + (1.0f - frac) * (bodyRect.width() - levelPadding - levelPadding);

            // define the clipping path
            clipPath.reset();
            // This rectangle spans x from 0 to levelX and is subtracted from the fill path,
            // leaving only the part right of levelX.
            clipPath.moveTo(0, 0);
            clipPath.lineTo(levelX, 0);
            clipPath.lineTo(levelX, height);
            clipPath.lineTo(0, height);

            // now we get the diff from fill path and clip path
            levelPath.op(clipPath, Path.Op.DIFFERENCE);

            // While plugged the fill uses the icon color; otherwise the threshold table picks it.
            fillPaint.setColor(status.isPlugged() ?
                    currentColor : getLevelColor(level));
            c.drawPath(levelPath, fillPaint);
        }

        if (showPsIndicator) {
            // The tab starts powerSaveMarginLeft past the body's right edge. It extends half a
            // stroke width above and below the body so it lines up with the outer stroke edge.
            int psLeft = (int) (bodyRect.right + powerSaveMarginLeft);
            int psRight = (int) (bodyRect.right + powerSaveMarginLeft + powerSaveWidth);
            float diff = height * 0.075f / 2;
            // The right corners are rounded with quadratic curves whose size equals the stroke
            // width, height * 0.075.
            float capWidth = 2 * diff; // cap width equals the stroke width
            float psTop = bodyRect.top - diff;
            float psBottom = bodyRect.bottom + diff;

            // The power save indicator shape.
            powerSavePath.reset();
            powerSavePath.moveTo(psLeft, psTop);
            powerSavePath.lineTo(psRight - capWidth, psTop);
            powerSavePath.quadTo(psRight, psTop, psRight, psTop + capWidth);
            powerSavePath.lineTo(psRight, psBottom - capWidth);
            powerSavePath.quadTo(psRight, psBottom, psRight - capWidth, psBottom);
            powerSavePath.lineTo(psLeft, psBottom);
            powerSaveFillPaint.setColor(currentColor);
            powerSaveTextPaint.setColor(currentColor);
            // The symbol is sized to the inner body height and centered in the tab. Its baseline
            // comes from the full view height, as with the percent text, but uses a 0.45 factor.
            powerSaveTextPaint.setTextSize(height);

            float textAscent = -powerSaveTextPaint.getFontMetrics().ascent;
            float x = psLeft + powerSaveWidth * 0.5f;
            float y = (this.height + textAscent) * 0.45f + DisplayConfig.textTopY;
            textPath.reset();
            // Subtracting the glyph outline from the tab leaves the symbol as a cut-out instead of
            // drawing it in a second color.
            powerSaveTextPaint.getTextPath(powerSaveSymbol, 0, powerSaveSymbol.length(), x, y, textPath);
            powerSavePath.op(textPath, Path.Op.DIFFERENCE);

            c.drawPath(powerSavePath, powerSaveFillPaint);
        }
    }

    @Override
    public void setView(View v) {
        super.setView(v);

        // Takes the initial size from the view the base class now holds, so draw has dimensions
        // before any setBounds call.
        height = getViewHeight();
        width = getViewWidth();
    }
}
