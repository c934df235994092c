/*
 * Checks DoubleSeekBar as inflated from the trim layout: how start and end times turn into handle
 * positions and back, and that drawing survives a first layout that leaves its strip zero wide.
 * layout measures the bar at an exact width with an unspecified height, so the bar takes the
 * height its layout gives, then places it at the given top.
 */
package com.drataza.trimapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

import com.drataza.trimapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Trim editor's bar, as its layout makes it: 112 px high, handles 40 px from its top. */
@RunWith(RobolectricTestRunner.class)
public class DoubleSeekBarTest {

    /**
     * Inflated with a null parent, so the bar is detached and only the explicit measure and layout
     * calls size it.
     */
    private final DoubleSeekBar bar = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.trim, null).findViewById(R.id.double_seekbar);

    private void layout(int top, int width) {
        bar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, top, width, top + bar.getMeasuredHeight());
    }

    @Test
    public void handlesArePlacedInTheBarFromTheirTimesWithinTheRange() {
        bar.setStartTime(1000);
        bar.setEndTime(5000);
        bar.refreshDisplay();
        // below other views in its parent
        layout(300, 720);
        View left = bar.findViewById(R.id.left_handle);
        // 40 px from the bar's own top, unaffected by the bar being placed at 300.
        assertEquals(40, left.getTop());
        assertEquals(0, bar.getPosition(DoubleSeekBar.HANDLE_ID_LEFT));
        assertEquals(1000, bar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT));
        // Start 1000 puts the left handle at position 0 and reads back as 1000 ms; the duration is
        // end minus start, 5000 - 1000 = 4000.
        assertEquals(4000, bar.getDuration());
    }

    @Test
    public void aBarLaidOutBeforeItsStripHasAWidthCanBeDrawn() {
        bar.setEndTime(4000);
        bar.refreshDisplay();
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 112, Bitmap.Config.ARGB_8888));
        // the strip's side margins only
        layout(0, 48);
        // At 48 px the strip has no width; this draw must not throw, and the later 720 px layout
        // must still give the frame its background.
        bar.draw(canvas);
        layout(0, 720);
        bar.draw(canvas);
        assertNotNull(bar.findViewById(R.id.left_frame).getBackground());
    }
}
