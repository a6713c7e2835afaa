/*
 * Scales the bitmap to exactly the given size, with filtering; aspect ratio isn't kept.
 */
package it.drabevan.android.midalib.graphics;

import android.graphics.Bitmap;

public class ImageHelper {

    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
    }
}
