/*
 * Tests the share flow, where a TRIM_SHARE launch trims the clip to photoring/photoring_temp.mp4
 * under the sdcard and returns that file's URI. Clips of 15 s or less are written whole with no
 * screen shown. Longer clips open Trim_Share, whose seek bar keeps the selection to 15 s and pulls
 * the other handle along when one reaches the end. Results are checked by duration and by
 * comparing a decoded frame's first plane byte between source and output.
 */
package com.drataza.trimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drataza.device.Phone;

import org.jcodec.api.FrameGrab;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.NullTextToast.class, qualifiers = Phone.QUALIFIERS)
public class ShareJobsTest {

    private final Phone phone = new Phone(Clips.SDCARD);
    /**
     * Every share writes to this one path, so tests delete it first to be sure the file they check
     * is new.
     */
    private final File temp = new File(phone.sdcard, "photoring/photoring_temp.mp4");

    /**
     * Each length gets its own file, share/clip<seconds>.mp4, at 176x144 with no audio.
     */
    private File clip(int seconds) throws Exception {
        File clip = new File(phone.sdcard, "share/clip" + seconds + ".mp4");
        clip.getParentFile().mkdirs();
        return Clips.make(clip, 176, 144, seconds, 0);
    }

    /** The luma of a frame's first pixel. */
    private static int luma(File clip, int frame) throws Exception {
        // Decodes the given frame and reads byte 0 of plane 0; equal values in two clips mean the
        // same coloured second landed there.
        return FrameGrab.getFrameFromFile(clip, frame).getPlaneData(0)[0];
    }

    /** The seek bar's time labels, left then right. */
    private String labels() {
        ViewGroup bar = (ViewGroup) phone.find("double_seekbar_share");
        StringBuilder b = new StringBuilder();
        // Only the TextView children are time labels; handles and other children are skipped, and
        // the labels are joined with "-".
        for (int i = 0; i < bar.getChildCount(); i++) {
            View v = bar.getChildAt(i);
            if (v instanceof TextView)
                b.append(b.length() > 0 ? "-" : "").append(((TextView) v).getText());
        }
        return b.toString();
    }

    @Test
    public void shortClipIsTrimmedWholeToPhotoringTemp() throws Exception {
        File clip = clip(2);
        temp.delete();
        phone.launch("TRIM_SHARE", clip, null);
        phone.answer("allow");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_OK, phone.resultCode);
        assertEquals(Uri.fromFile(temp), phone.resultData.getData());
        // A 2 s clip at 25 fps has frames 0 to 49, so the output's first and last frames must
        // match the source's.
        assertEquals(2000, Phone.duration(temp));
        assertEquals(luma(clip, 0), luma(temp, 0));
        assertEquals(luma(clip, 49), luma(temp, 49));
    }

    @Test
    public void longClipSelectionStaysWithin15Seconds() throws Exception {
        File clip = clip(16);
        temp.delete();
        phone.launch("TRIM_SHARE", clip, null);
        phone.answer("allow");
        assertEquals(Trim_Share.class, phone.top().activity().getClass());
        // The bar opens on the first 15 s of the 16 s clip.
        assertEquals("00:00:00-00:00:15", labels());
        // the right handle to the end pulls the left one along
        phone.drag("right_handle", 300);
        assertEquals("00:00:01-00:00:16", labels());
        phone.tap("item_done");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_OK, phone.resultCode);
        assertEquals(Uri.fromFile(temp), phone.resultData.getData());
        // The 1 s to 16 s selection comes out as exactly 15000 ms.
        assertEquals(15000, Phone.duration(temp));
        // second 1 of the clip comes first
        assertEquals(luma(clip, 25), luma(temp, 0));
    }

    @Test
    public void keysMoveAHandleAndItsTimeWithinTheBar() throws Exception {
        phone.launch("TRIM_SHARE", clip(16), null);
        phone.answer("allow");
        View bar = phone.find("double_seekbar_share");
        View right = phone.find("right_handle");
        // 15 px a press: 3 take the right handle to the end, and the left one along
        for (int i = 0; i < 3; i++)
            right.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        phone.settle();
        assertEquals("00:00:01-00:00:16", labels());
        // the bar lies below the preview; its handles lie on it
        assertTrue(bar.getTop() > 0);
        // The handle's top and bottom are relative to the bar, so lying between 0 and the bar's
        // height puts it inside the bar.
        assertTrue(right.getTop() >= 0 && right.getBottom() <= bar.getHeight());
    }

    @Test
    public void aLongPressOnAHandleKeepsTheSelection() throws Exception {
        phone.launch("TRIM_SHARE", clip(16), null);
        phone.answer("allow");
        // Holding and then releasing the right handle must leave both ends of the selection where
        // they were.
        phone.press("right_handle");
        assertEquals("00:00:00-00:00:15", labels());
        phone.release("right_handle");
        assertEquals("00:00:00-00:00:15", labels());
    }

    @Test
    public void framesThatCannotBeReadEndTheScreenWithoutHoldingIt() throws Exception {
        // 16 s, so that Trim_Share opens its screen rather than sharing the clip whole.
        File gone = new File(phone.sdcard, "share/gone.mp4");
        Clips.make(gone, 176, 144, 16, 0);
        PrintStream log = ShadowLog.stream;
        // The deleting stream replaces log output only for the launch; finally puts the old stream
        // back even if launching throws, so later tests log normally.
        ShadowLog.stream = Clips.goneAfterTwoReads(gone);
        long start = SystemClock.uptimeMillis();
        try {
            phone.launch("TRIM_SHARE", gone, null);
            phone.answer("allow");
        } finally {
            ShadowLog.stream = log;
        }
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);
        // The clip is gone after the screen's second read, so its frames cannot be read, and the
        // screen ends with a cancel and a generic error toast.
        assertEquals("An unexpected error occurred.", ShadowToast.getTextOfLatestToast());
        // not paused, stopped and destroyed 5 s each waiting for the frames' reader
        assertTrue(SystemClock.uptimeMillis() - start < 10000);
    }
}
