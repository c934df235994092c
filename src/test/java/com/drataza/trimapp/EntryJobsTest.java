/*
 * Drives EntryActivity through a simulated phone. A TRIM launch with a clip asks for storage
 * permission, and the answer decides whether the Trim screen opens or the entry ends with
 * RESULT_CANCELED. Each test launches, answers the popup or dialog, and then checks what the
 * caller gets back through phone.finished, resultCode and resultData. The 2 s clip is made once
 * and kept in a static field, so later tests reuse the same file.
 */
package com.drataza.trimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.drataza.device.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.NullTextToast.class, qualifiers = Phone.QUALIFIERS)
public class EntryJobsTest {

    private final Phone phone = new Phone(Clips.SDCARD);
    /**
     * Static, so the clip outlives each test instance and is encoded only once for the class.
     */
    private static File clip;

    /**
     * Lazily makes a 2 s 176x144 clip without audio under the phone's sdcard; each test calls it
     * first and may use the field directly afterwards.
     */
    private File clip() throws Exception {
        if (clip == null) {
            clip = new File(phone.sdcard, "entry/clip.mp4");
            clip.getParentFile().mkdirs();
            Clips.make(clip, 176, 144, 2, 0);
        }
        return clip;
    }

    @Test
    public void trimOpensTrimAndHandsBackItsResult() throws Exception {
        phone.launch("TRIM", clip(), null);
        phone.answer("allow");
        Activity trim = phone.top().activity();
        assertEquals(Trim.class, trim.getClass());
        // Whatever result Trim sets is expected to reach the launching app unchanged, so a made-up
        // output URI is enough.
        Uri out = Uri.fromFile(new File(clip.getParent(), "out.mp4"));
        trim.setResult(Activity.RESULT_OK, new Intent().setData(out));
        trim.finish();
        phone.settle();
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_OK, phone.resultCode);
        assertEquals(out, phone.resultData.getData());

        // A VIEW launch ends at once with RESULT_CANCELED, with no permission answer needed.
        phone.launch("VIEW", clip, null);
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);

        // no "uri": EntryActivity ends at once
        Activity entry = Robolectric.buildActivity(EntryActivity.class, new Intent("android.intent.action.TRIM")).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
    }

    @Test
    public void denialCancelsAndNeverLeadsToSettings() throws Exception {
        // After a plain deny, and again after "never", the caller gets RESULT_CANCELED.
        phone.launch("TRIM", clip(), null);
        phone.answer("deny");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);
        phone.launch("TRIM", clip, null);
        phone.answer("never");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);

        // After "never", a third launch shows the app's own rationale dialog rather than the
        // system popup; its message names the trimmer, and its positive button reads Settings.
        phone.launch("TRIM", clip, null);
        AlertDialog rationale = (AlertDialog) phone.dialog();
        String message = ((TextView) phone.find("tv_rationale_msg")).getText().toString();
        assertTrue(message, message.contains(phone.app.getString(R.string.title_video_trimmer)));
        assertEquals(phone.app.getString(R.string.settings), rationale.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        phone.tap("positive");
        // The positive button opens the system settings screen; allowing there and coming back
        // opens Trim and dismisses the rationale.
        assertEquals(Phone.SETTINGS, phone.top().system);
        phone.answer("allow");
        phone.back();
        assertEquals(Trim.class, phone.top().activity().getClass());
        assertFalse(rationale.isShowing());
    }

    @Test
    public void helpOverlayShowsOnceOnAListedDevice() throws Exception {
        // "trlte" is a device on the help overlay's list, so the overlay shows the first time Trim
        // opens.
        ShadowBuild.setDevice("trlte");
        phone.launch("TRIM", clip(), null);
        phone.answer("allow");
        assertTrue(phone.find("help_exit").isShown());
        phone.tap("help_exit");
        // Closing the help leaves no dialog behind, and back then ends the entry.
        assertNull(phone.dialog());
        phone.back();
        assertTrue(phone.finished);
        // The second launch needs no permission answer and opens Trim with no dialog, so the help
        // is not shown again.
        phone.launch("TRIM", clip, null);
        assertEquals(Trim.class, phone.top().activity().getClass());
        assertNull(phone.dialog());
    }
}
