package xyz.dranerex.custombatterymeter.xposed.drawing;

import android.content.Context;
import android.content.res.Resources;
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
 * The stock Android battery: upright with the terminal on top and the fill rising with the level,
 * or horizontal with the terminal on the right. While plugged the bolt, and while the percent flag
 * is on the level, is cut out of the fill, so it shows against both the fill and the frame.
 */
public class AospBatteryDrawable extends BatteryMeterBase {
    private final Paint framePaint;
    private final Paint fillPaint;
    private final Paint textPaint;
    private final float[] boltPoints;
    /**
     * Pairs of [threshold, color], as loadColorLevels returns them.
     */
    private final int[] colorLevels;
    protected final boolean horizontal;
    private final boolean rounded;
    private int iconColor = Color.WHITE;
    private int width;
    private int height;
    /**
     * Once set, draw does nothing, and nothing here clears it.
     */
    private boolean stopped;

    /**
     * Levels at or above fullLevel draw full, and levels at or below emptyLevel draw empty.
     */
    private int fullLevel = 96;
    /**
     * With these values, level 97 draws full, 3 draws empty and 50 fills half.
     */
    private int emptyLevel = 4;

    private final RectF frameRect = new RectF();
    private final RectF terminalRect = new RectF();
    private final RectF levelRect = new RectF();
    private final Path fillPath = new Path();
    private final Path clipPath = new Path();
    private final Path symbolPath = new Path();

    public AospBatteryDrawable(Context context, boolean horizontal, boolean rounded) {
        final Resources resources = ModuleResources.getModuleResources(context);
        this.horizontal = horizontal;
        this.rounded = rounded;
        colorLevels = loadColorLevels(resources);

        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        framePaint.setColor(0x4DFFFFFF);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        final int[] points = resources.getIntArray(R.array.batterymeter_aosp_bolt_points);
        // Expects some x and some y above zero, since each becomes 1 at its largest. With x up to
        // 10, an x of 5 becomes 0.5.
        int maxX = 0, maxY = 0;
        for (int i = 0; i < points.length; i += 2) {
            maxX = Math.max(maxX, points[i]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        // Scaled into 0..1, so the bolt stretches to any rectangle.
        boltPoints = new float[points.length];
        for (int i = 0; i < points.length; i += 2) {
            boltPoints[i] = (float) points[i] / maxX;
            boltPoints[i + 1] = (float) points[i + 1] / maxY;
        }
    }

    /**
     * The colour of the first threshold at or above the level; the last threshold gives the icon
     * colour, and a level above every threshold keeps the last table colour.
     */
    @Override
    public int getLevelColor(int level) {
        int color = 0;
        for (int i = 0; i < colorLevels.length; i += 2) {
            color = colorLevels[i + 1];
            if (level <= colorLevels[i]) {
                // Only the last band takes the icon colour, so it follows the status bar. The
                // lower bands keep their table colours.
                if (i == colorLevels.length - 2) {
                    color = iconColor;
                }
                break;
            }
        }
        return color;
    }

    @Override
    public Rect getClipRect(int width, int height, Context context) {
        Resources res = ModuleResources.getModuleResources(context);
        // At hdpi (1.5), 14.5 dp is 21.75 and truncates to 21 px. Upright, the width is 21 * 2 / 3
        // = 14, and both values are then scaled.
        final int meterHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14.5f,
                res.getDisplayMetrics());
        // Upright, the battery is two thirds as wide as it is high.
        final int meterWidth = horizontal ? res.getDimensionPixelSize(R.dimen.meter_width)
                : meterHeight * 2 / 3;
        // Width and height go in left and top, which is where the view's onMeasure reads them.
        return new Rect(DisplayConfig.scaleValue(meterWidth), DisplayConfig.scaleValue(meterHeight), 0, 0);
    }

    @Override
    public void setIconColors(int iconColor, int frameColor, int fillColor) {
        // The icon colour reaches the fill through getLevelColor on the next draw.
        this.iconColor = iconColor;
        framePaint.setColor(frameColor);
        invalidateView();
    }

    @Override
    public void setBounds(int width, int height, int oldWidth, int oldHeight) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void setView(View v) {
        super.setView(v);
        // Takes the view's current size, so a meter joined after layout can draw without waiting
        // for onSizeChanged.
        width = getViewWidth();
        height = getViewHeight();
    }

    @Override
    public void stop() {
        stopped = true;
    }

    @Override
    public void draw(Canvas c, BatteryStatus status) {
        if (stopped) {
            return;
        }
        final int level = status.getLevel();
        // At level 96 the fraction is 1, at 4 it is 0, and at 37 it is 0.37.
        final float fraction = level >= fullLevel ? 1f : level <= emptyLevel ? 0f : level / 100f;

        frameRect.set(getLeftPadding(), getTopPadding(), width - getRightPadding(),
                height - getBottomPadding());
        // The terminal takes a tenth of the length and half of the breadth.
        if (horizontal) {
            // A frame 40 wide and 20 high gives a terminal 4 wide spanning y 5 to 15, and a body
            // 36 wide.
            final float terminal = frameRect.width() * 0.1f;
            terminalRect.set(frameRect.right - terminal, frameRect.top + frameRect.height() / 4,
                    frameRect.right, frameRect.bottom - frameRect.height() / 4);
            frameRect.right -= terminal;
        } else {
            final float terminal = frameRect.height() * 0.1f;
            terminalRect.set(frameRect.left + frameRect.width() / 4, frameRect.top,
                    frameRect.right - frameRect.width() / 4, frameRect.top + terminal);
            frameRect.top += terminal;
        }
        // A quarter of the shorter side. Square corners give 0.
        final float radius = rounded ? Math.min(frameRect.width(), frameRect.height()) * 0.25f : 0f;
        // The terminal stays square even when the body is rounded.
        c.drawRect(terminalRect, framePaint);
        c.drawRoundRect(frameRect, radius, radius, framePaint);

        // The fill is the frame cut to the level; a full battery fills the terminal too.
        levelRect.set(frameRect);
        if (horizontal) {
            levelRect.right = levelRect.left + levelRect.width() * fraction;
        } else {
            levelRect.top = levelRect.bottom - levelRect.height() * fraction;
        }
        fillPath.reset();
        fillPath.addRoundRect(frameRect, radius, radius, Path.Direction.CW);
        clipPath.reset();
        clipPath.addRect(levelRect, Path.Direction.CW);
        // Exactly 1 only from the full branch, since level / 100 stays below 1 under fullLevel.
        if (fraction == 1f) {
            clipPath.addRect(terminalRect, Path.Direction.CW);
            fillPath.addRect(terminalRect, Path.Direction.CW);
        }
        // The intersection keeps the frame's rounded corners on the level rectangle.
        fillPath.op(clipPath, Path.Op.INTERSECT);

        symbolPath.reset();
        // Plugged wins, so the bolt and the percentage never show together.
        if (status.isPlugged()) {
            // The bolt takes 70% of the height and starts 15% down, so it sits centred vertically.
            final float boltWidth = Math.min(frameRect.width(), frameRect.height()) * 0.7f;
            final float left = frameRect.centerX() - boltWidth / 2;
            final float top = frameRect.top + frameRect.height() * 0.15f;
            final float boltHeight = frameRect.height() * 0.7f;
            symbolPath.moveTo(left + boltPoints[0] * boltWidth, top + boltPoints[1] * boltHeight);
            for (int i = 2; i < boltPoints.length; i += 2) {
                symbolPath.lineTo(left + boltPoints[i] * boltWidth, top + boltPoints[i + 1] * boltHeight);
            }
            symbolPath.close();
        } else if (showPercent) {
            final String text = String.valueOf(level);
            // A frame 14 wide and 20 high showing "100" gives min(14 / 3 * 1.6, 12), about 7.5.
            textPaint.setTextSize(Math.min(frameRect.width() / text.length() * 1.6f, frameRect.height() * 0.6f));
            // Ascent is negative and descent positive, so half their sum centres the glyphs. A
            // positive textTopY moves the text down.
            final float baseline = frameRect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2
                    + DisplayConfig.textTopY;
            textPaint.getTextPath(text, 0, text.length(), frameRect.centerX(), baseline, symbolPath);
        }
        // XOR shows the symbol in the fill colour over the frame and as a gap in the fill.
        fillPath.op(symbolPath, Path.Op.XOR);
        fillPaint.setColor(getLevelColor(level));
        c.drawPath(fillPath, fillPaint);
    }
}
