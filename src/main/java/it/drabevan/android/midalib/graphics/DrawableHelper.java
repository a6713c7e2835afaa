/*
 * Recolours drawables: one method tints the given drawable in place, while the others build a copy
 * through copy() and apply a saturation, alpha or tint filter to that copy.
 */
package it.drabevan.android.midalib.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class DrawableHelper {

    public enum DrawableTransforms {
        GrayScale,
        Alpha50,
        TintGrey
    }

    /**
     * Tints the drawable itself (not a copy) with the colour resource.
     */
    public static void tintDrawable(Context ctx, Drawable drawable, int colorRes) {
        // mutate() gives this drawable its own state, so other drawables from the same resource
        // keep their colour; SRC_IN keeps the shape's alpha and replaces its colour.
        drawable.mutate().setColorFilter(ContextCompat.getColor(ctx, colorRes), PorterDuff.Mode.SRC_IN);
    }

    /**
     * The transforms below work on a copy, so the original drawable is left as it is.
     */
    public static Drawable drawableMutateGreyscale(Resources res, Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Drawable copy = copy(res, drawable);
        copy.setColorFilter(new ColorMatrixColorFilter(matrix));
        return copy;
    }

    public static Drawable drawableMutateAlpha(Resources res, Drawable drawable, float alpha) {
        Drawable copy = copy(res, drawable);
        // Alpha from 0 to 1 maps to 0 to 255: 0.5 gives 127.5, rounded to 128.
        copy.setAlpha(Math.round(alpha * 255));
        return copy;
    }

    public static Drawable drawableMutateTint(Resources res, Drawable drawable, int colorRes) {
        Drawable copy = copy(res, drawable);
        copy.setColorFilter(res.getColor(colorRes), PorterDuff.Mode.SRC_IN);
        return copy;
    }

    private static Drawable copy(Resources res, Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        // A fresh instance comes from the constant state; when there is none, the given drawable
        // itself is mutated and returned.
        return (state != null ? state.newDrawable(res) : drawable).mutate();
    }
}
