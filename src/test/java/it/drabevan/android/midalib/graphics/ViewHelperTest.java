/*
 * Checks that setViewWidthByRatio sets a view's layout width to its height times the ratio, using
 * the display height when the height is not a fixed size.
 */
package it.drabevan.android.midalib.graphics;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import it.drabevan.android.midalib.helpers.HardwareHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewHelperTest {

    @Test
    public void widthByRatioIsTheHeightTimesTheRatio() {
        View fixed = new View(RuntimeEnvironment.getApplication());
        // The starting width 10 is overwritten: 400 × 1.5 gives 600.
        fixed.setLayoutParams(new ViewGroup.LayoutParams(10, 400));
        ViewHelper.setViewWidthByRatio(fixed, 1.5);
        assertEquals(600, fixed.getLayoutParams().width);

        // no fixed height: the screen's
        View free = new View(RuntimeEnvironment.getApplication());
        free.setLayoutParams(new ViewGroup.LayoutParams(10, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewHelper.setViewWidthByRatio(free, 1.5);
        // The display height times 1.5, cut to an int as the cast does.
        assertEquals((int) (HardwareHelper.getDisplayHeight(free.getContext()) * 1.5), free.getLayoutParams().width);
    }
}
