/*
 * Draws an image with a rounded, bordered box of centered text lines hanging directly below it.
 * After each draw, the drawable widens its own bounds to cover both the image and the box. The
 * text paints and the padding are static and shared by every instance, so a call to initPaint
 * changes how all of them draw from their next draw on. Each instance keeps only its text lines,
 * border color, image and bold choice.
 */
package it.drabevan.itineraria.chskel.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppTheme;

public class ARMixDrawable extends Drawable {

    /**
     * Shared by every instance; initPaint replaces their typeface, color and size for all of them.
     */
    private static Paint pText, pTextBold;
    private static Paint pBoxBG, pBoxBorder;

    private final Drawable drw;
    private final String[] text;
    private final int clr;

    private boolean useBold = false;

    /**
     * Both are rebuilt on every draw; rB is also used to recognise the widened bounds on the next
     * draw.
     */
    private Rect r, rB; //r: box for text, rB: inclusive box for both text & drw

    /**
     * Pixel padding added on each side of the widest line and once below the text rows; initPaint
     * overwrites it.
     */
    private static int boxSpacer = 10;

    static {

        pText = new Paint();
        pText.setAntiAlias(true);
        pText.setStyle(Paint.Style.FILL);
        pText.setColor(Color.BLACK);
        pText.setTypeface(Typeface.DEFAULT);
        pText.setTextAlign(Paint.Align.CENTER);

        pTextBold = new Paint(pText);
        pTextBold.setAntiAlias(true);
        pTextBold.setStyle(Paint.Style.FILL);
        pTextBold.setColor(Color.BLACK);
        pTextBold.setTypeface(Typeface.DEFAULT_BOLD);
        pTextBold.setTextAlign(Paint.Align.CENTER);

        pBoxBG = new Paint();
        pBoxBG.setAntiAlias(true);
        pBoxBG.setStyle(Paint.Style.FILL);
        pBoxBG.setColor(Color.WHITE);

        pBoxBorder = new Paint();
        pBoxBorder.setAntiAlias(true);
        pBoxBorder.setStyle(Paint.Style.STROKE);
        pBoxBorder.setStrokeWidth(2.5f);
    }

    public ARMixDrawable(String text, int clr, Drawable drw) {

        // Each newline starts a row, so "a\nb" gives two rows and makes the box two text sizes
        // tall plus padding.
        this.text = text.split("\n");
        this.clr = clr;
        this.drw = drw;
    }

    public static void initPaint(Context ctx) {
        // Takes the font, text color, text size and padding from app resources and passes them to
        // the explicit overload.
        initPaint(AppTheme.fontStd, AppTheme.fontBold, ctx.getResources().getColor(R.color.quasinero),
                ctx.getResources().getDimension(R.dimen.ar_font_size),
                ctx.getResources().getDimensionPixelSize(R.dimen.ar_tap_spacer));
    }

    public static void initPaint(Typeface font, Typeface fontBold, int textColor, float textSize, int markerSpacer) {

        pText.setTypeface(font);
        pText.setColor(textColor);
        pText.setTextSize(textSize);

        pTextBold.setTypeface(fontBold);
        pTextBold.setColor(textColor);
        pTextBold.setTextSize(textSize);

        ARMixDrawable.boxSpacer = markerSpacer;
    }

    public ARMixDrawable(String text, int clr, Drawable drw, boolean useBold) {

        this(text, clr, drw);
        this.useBold = useBold;
    }

    @Override
    public int getIntrinsicHeight() {
        // Only the image's size is reported, so the text box lies outside the intrinsic area.
        return drw.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return drw.getIntrinsicWidth();
    }

    @Override
    public void draw(Canvas canvas) {

        // A redraw starts again from the image's bounds, not from the ones widened below.
        if (rB != null && getBounds().equals(rB))
            setBounds(drw.getBounds());
        // The image fills the current bounds; the box is placed below them.
        drw.setBounds(getBounds());
        drw.draw(canvas);

        //box for text
        float maxTxtW = -1;
        for (String line : text)
            maxTxtW = Math.max(maxTxtW, getTextPaint().measureText(line));

        float maxW = maxTxtW + boxSpacer * 2;
        int ew = (int) (maxW / 2);
        r = new Rect(getBounds().left + (getBounds().width() / 2) - ew, getBounds().top + getBounds().height(),
                getBounds().right - (getBounds().width() / 2) + ew, getBounds().top + getBounds().height() + boxSpacer + (int) (text.length * getTextPaint().getTextSize()));

        // The fill goes first so the stroke is painted over its edge.
        canvas.drawRoundRect(new RectF(r), 8, 8, pBoxBG);

        // The border paint is shared, so this instance's color must be set right before its
        // stroke.
        pBoxBorder.setColor(clr);
        canvas.drawRoundRect(new RectF(r), 8, 8, pBoxBorder);

        // Row i has its baseline at (i + 1) text sizes below the image bottom, and it is centered
        // horizontally by the paint's CENTER alignment.
        for (int i = 0; i < text.length; i++)
            canvas.drawText(text[i], getBounds().left + getBounds().width() / 2, getBounds().top + getBounds().height() + ((i + 1) * getTextPaint().getTextSize()), getTextPaint());

        rB = new Rect(r);
        rB.union(drw.getBounds());

        // Bounds now cover the image plus the box, so callers reading getBounds see the whole
        // marker.
        setBounds(rB);
    }

    private Paint getTextPaint() {

        if (useBold)
            return pTextBold;
        else
            return pText;
    }

    @Override
    public void setAlpha(int alpha) {
        // The alpha is set on the shared regular text paint, so it reaches every instance that
        // draws with it.
        pText.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        pText.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
