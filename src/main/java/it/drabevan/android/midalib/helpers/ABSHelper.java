/*
 * Sets the support action bar title, from a string or a string resource, wrapped in a span that
 * applies a given typeface.
 */
package it.drabevan.android.midalib.helpers;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Action bar helpers.
 */
public class ABSHelper {

    /**
     * Only resolves the resource to a string and hands it to the String overload.
     */
    public static void setTitleWithFont(AppCompatActivity act, Typeface font, int titleRes) {
        setTitleWithFont(act, font, act.getString(titleRes));
    }

    /**
     * The title is drawn with the typeface through a span, since the action bar has no typeface
     * setting of its own.
     */
    public static void setTitleWithFont(AppCompatActivity act, Typeface font, String title) {
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        act.getSupportActionBar().setTitle(s);
    }

    /**
     * Changes only the typeface; being metric-affecting, it is applied when the text is measured
     * as well as when it is drawn.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            // Measuring and drawing must use the same typeface, or the laid-out width would not
            // match the drawn glyphs.
            paint.setTypeface(typeface);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}
