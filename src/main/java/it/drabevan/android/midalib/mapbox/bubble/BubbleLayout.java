/*
 * Draws a white, grey-outlined speech bubble behind its children as one path. The rounded
 * rectangle and the arrow triangle are merged in onSizeChanged each time the size changes, and
 * onDraw only fills and strokes that cached path.
 */
package it.drabevan.android.midalib.mapbox.bubble;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The callout: a rounded box with an arrow under it, pointing down. The arrow's left edge is
 * getArrowPosition() pixels from the left, so its tip is at getArrowPosition() +
 * getArrowWidth() / 2; the bottom padding grows by the arrow's height so children stay in the box.
 */
public class BubbleLayout extends LinearLayout {
    /**
     * Sizes in dp, turned into pixels once in the constructor.
     */
    private static final float ARROW_WIDTH_DP = 16;
    private static final float ARROW_HEIGHT_DP = 8;
    private static final float ARROW_POSITION_DP = 16;
    private static final float CORNERS_RADIUS_DP = 6;
    private static final float STROKE_WIDTH_DP = 1;

    private final float arrowWidth;
    private final float arrowHeight;
    private final float arrowPosition;
    private final float cornersRadius;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // With density 2 the arrow is 32 px wide and 16 px tall and starts 32 px from the left, so
        // its tip is at x = 48.
        arrowWidth = ARROW_WIDTH_DP * density;
        arrowHeight = ARROW_HEIGHT_DP * density;
        arrowPosition = ARROW_POSITION_DP * density;
        cornersRadius = CORNERS_RADIUS_DP * density;
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.GRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH_DP * density);
        // A LinearLayout does not call onDraw unless this flag is cleared.
        setWillNotDraw(false);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) arrowHeight);
    }

    public float getArrowPosition() {
        return arrowPosition;
    }

    public float getArrowWidth() {
        return arrowWidth;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Everything is inset by half the stroke so the outline isn't cut off at the view's edges.
        float inset = strokePaint.getStrokeWidth() / 2;
        // With h = 100, density 2 and a 2 px stroke: inset 1, box bottom 100 - 16 - 1 = 83, arrow
        // tip at y 99.
        float bottom = h - arrowHeight - inset;
        path.reset();
        path.addRoundRect(new RectF(inset, inset, w - inset, bottom), cornersRadius, cornersRadius, Path.Direction.CW);
        Path arrow = new Path();
        arrow.moveTo(arrowPosition, bottom);
        arrow.lineTo(arrowPosition + arrowWidth / 2, h - inset);
        arrow.lineTo(arrowPosition + arrowWidth, bottom);
        arrow.close();
        // Union merges the two shapes, so the stroke draws no line across the arrow's base.
        path.op(arrow, Path.Op.UNION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fill first, then the outline on top; children are drawn afterwards, over the bubble.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
        super.onDraw(canvas);
    }
}
