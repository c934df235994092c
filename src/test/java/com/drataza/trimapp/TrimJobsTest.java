/*
 * Exercises the Trim editor end to end on clips made once into DCIM/TrimJobs. It covers opening
 * and refusing clips, moving the seek bar handles, playback, rotation, saving under a new name,
 * name checks, cancelling an export and leaving with unsaved changes. Each test gets a fresh Phone
 * and launches EntryActivity with TRIM through open, then reads the screen by view name.
 * Thumbnails and the preview become letters R, G, B or W by nearest colour, and saved files are
 * decoded with JCodec to check their duration and first frame.
 */
package com.drataza.trimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drataza.device.Phone;
import com.drataza.trimapp.widget.CustomVideoView;
import com.drataza.trimapp.widget.DoubleSeekBar;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The Trim editor's jobs, started as another app starts them: EntryActivity with TRIM and a clip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.NullTextToast.class, qualifiers = Phone.QUALIFIERS)
public class TrimJobsTest {

    private static final File DIR = new File(Clips.SDCARD, "DCIM/TrimJobs").getAbsoluteFile();
    /** 4 s at 176x144: seconds red, green, blue, white. */
    private static final File CLIP = new File(DIR, "clip.mp4");
    /**
     * A 1 s clip at 208x112, which Trim refuses with an unsupported-file dialog.
     */
    private static final File ODD = new File(DIR, "odd.mp4");
    /**
     * Under one second, which Trim refuses as too short.
     */
    private static final File SHORT = new File(DIR, "short.mp4");
    /** The strip of the whole clip: ten frames 400 ms apart. */
    private static final String STRIP = "RRRGGBBBWW";

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone(Clips.SDCARD);
        // SHORT is made last, so its presence means all three clips already exist and later tests
        // skip the encoding.
        if (!SHORT.exists()) {
            DIR.mkdirs();
            Clips.make(CLIP, 176, 144, 4, 0);
            Clips.make(ODD, 208, 112, 1, 0);
            // 12 frames of a 1 s clip: 480 ms
            File one = Clips.make(new File(DIR, "one.tmp"), 176, 144, 1, 0);
            Movie movie = new Movie();
            // Keeps samples 0 to 11 of the 1 s track; at 25 fps that is 12 × 40 = 480 ms.
            movie.addTrack(new ClippedTrack(MovieCreator.build(one.getPath()).getTracks().get(0), 0, 12));
            try (FileOutputStream os = new FileOutputStream(SHORT)) {
                new DefaultMp4Builder().build(movie).writeContainer(os.getChannel());
            }
            one.delete();
        }
        // Anything else in the folder, such as an earlier test's output, is deleted so each test
        // starts with only the three clips; backWithChangesAsksAndDiscardCancels counts on that.
        for (File f : DIR.listFiles()) {
            if (!f.equals(CLIP) && !f.equals(ODD) && !f.equals(SHORT))
                f.delete();
        }
    }

    private void open(File clip) {
        phone.launch("TRIM", clip, null);
        // The system popup is answered only when it is on top; top() may be null when the launch
        // has already ended.
        if (phone.top() != null && Phone.POPUP.equals(phone.top().system))
            phone.answer("allow");
    }

    private Activity trim() {
        return phone.top().activity();
    }

    /** The nearest of the clip's colours, as R, G, B or W. */
    private static char colour(int argb) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < Clips.COLOURS.length; i++) {
            int c = Clips.COLOURS[i];
            // The nearest colour has the smallest sum of squared channel differences, and a tie
            // keeps the earlier one because of the strict <; for example, a decoded (240, 20, 10)
            // gives R.
            long dr = Color.red(c) - Color.red(argb), dg = Color.green(c) - Color.green(argb),
                    db = Color.blue(c) - Color.blue(argb);
            if (dr * dr + dg * dg + db * db < bestDistance) {
                bestDistance = dr * dr + dg * dg + db * db;
                best = i;
            }
        }
        return "RGBW".charAt(best);
    }

    /** The colour an image view shows, or "-" when it shows nothing. */
    private static String colour(View v) {
        Object d = ((ImageView) v).getDrawable();
        // Anything but a BitmapDrawable, or one without a bitmap, counts as showing nothing.
        Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
        // The centre pixel alone decides the letter.
        return b == null ? "-" : "" + colour(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    /** The colours of the strip's frames. */
    private String strip() {
        ViewGroup g = (ViewGroup) phone.find("thumb_frame");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < g.getChildCount(); i++)
            s.append(colour(g.getChildAt(i)));
        return s.toString();
    }

    /** The seek bar's time labels, left and right. */
    private String times() {
        ViewGroup bar = (ViewGroup) phone.find("double_seekbar");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // The labels are joined with a space, for example "00:00:01 00:00:04".
            if (bar.getChildAt(i) instanceof TextView)
                s.append(s.length() > 0 ? " " : "").append(((TextView) bar.getChildAt(i)).getText());
        }
        return s.toString();
    }

    private boolean doneEnabled() {
        return phone.menu().findItem(phone.id("item_done")).isEnabled();
    }

    private ShadowAlertDialog shown() {
        // Asserting first makes title() and message() fail with "no dialog" instead of failing
        // inside the shadow.
        assertNotNull("no dialog", phone.dialog());
        return Shadow.extract(phone.dialog());
    }

    private String title() {
        return shown().getTitle().toString();
    }

    private String message() {
        return shown().getMessage().toString();
    }

    private static String frameColour(File clip, int frame) throws Exception {
        Picture p = FrameGrab.getFrameFromFile(clip, frame);
        Picture rgb = Picture.create(p.getWidth(), p.getHeight(), ColorSpace.RGB);
        // Frames decode in the codec's own colour space, so they are converted to RGB before a
        // pixel is read.
        ColorUtil.getTransform(p.getColor(), ColorSpace.RGB).transform(p, rgb);
        byte[] data = rgb.getPlaneData(0);
        // The byte offset of the centre pixel, at 3 bytes a pixel: for 176x144 it is (72 × 176 +
        // 88) × 3 = 38280.
        int at = (p.getHeight() / 2 * p.getWidth() + p.getWidth() / 2) * 3;
        // Adds back the 128 that the signed RGB plane takes off, as in Clips.make.
        return "" + colour(Color.rgb(data[at] + 128, data[at + 1] + 128, data[at + 2] + 128));
    }

    @Test
    public void opensClipWithItsFramesAndRefusesUnsupportedOrShortClips() {
        open(CLIP);
        assertTrue(trim() instanceof Trim);
        assertNull(phone.dialog());
        // The labels show whole seconds, here the full 4 s clip.
        assertEquals("00:00:00 00:00:04", times());
        // The preview starts on the first frame, which is red.
        assertEquals("R", colour(phone.find("full_image")));
        assertEquals(STRIP, strip());
        phone.back();

        open(ODD);
        assertEquals("Unable to trim file", title());
        assertEquals("Unsupported file.", message());
        // Confirming the dialog ends the entry with RESULT_CANCELED.
        phone.tap("positive");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);

        open(SHORT);
        // The short clip gets no dialog, only a toast and an immediate cancel.
        assertEquals("Video is too short to trim.", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);
    }

    @Test
    public void framesThatCannotBeReadEndTheScreenWithoutHoldingIt() throws Exception {
        // 2 s is enough to open Trim; the log stream deletes the clip after its second logged
        // read.
        File gone = Clips.make(new File(DIR, "gone.mp4"), 176, 144, 2, 0);
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = Clips.goneAfterTwoReads(gone);
        long start = System.currentTimeMillis();
        try {
            open(gone);
        } finally {
            // Restores the log stream even if opening throws.
            ShadowLog.stream = log;
        }
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);
        assertEquals("An unexpected error occurred.", ShadowToast.getTextOfLatestToast());
        // not paused, stopped and destroyed 5 s each waiting for the frames' reader
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void handlesSetTheSelectionAndUnderOneSecondIsRefusedOnDone() {
        open(CLIP);
        // 672 px of handle travel for 4 s
        phone.drag("left_handle", 200);
        // 672 px over 4 s is 168 px a second, so 200 px is about 1.19 s, shown truncated as
        // 00:00:01.
        assertEquals("00:00:01 00:00:04", times());
        phone.drag("right_handle", -200);
        // 200 px back from the end is about 4 − 1.19 = 2.81 s, shown as 00:00:02.
        assertEquals("00:00:01 00:00:02", times());
        phone.drag("right_handle", -150);
        // 150 px more, about 0.89 s, leaves the right end near 1.92 s, a 0.73 s selection under
        // the one second Done needs.
        assertEquals("00:00:01 00:00:01", times());
        phone.tap("item_done");
        assertEquals("Select at least 1 second.", ShadowToast.getTextOfLatestToast());
        // The refusal is only a toast; no Save as dialog opens.
        assertNull(phone.dialog());
    }

    @Test
    public void longPressOnAHandleZoomsTheStripAndReleaseBringsItBack() {
        open(CLIP);
        phone.press("left_handle");
        // the two seconds from the handle, 200 ms apart
        assertEquals("RRRRRGGGGG", strip());
        phone.release("left_handle");
        assertEquals(STRIP, strip());
    }

    @Test
    public void playPlaysFromThePlayHandleAndPausePauses() {
        open(CLIP);
        // the play handle to 1 s; the clip's end is 3 s away
        phone.drag("user_handle", 168);
        phone.tap("btn_play");
        CustomVideoView video = (CustomVideoView) phone.find("full_video");
        assertTrue(video.isPlaying());
        assertTrue(phone.find("btn_pause").isShown());
        // about a second after the handle
        int at = video.getCurrentPosition();
        // The upper bound keeps the position short of the clip's end.
        assertTrue("at " + at, at >= 1500 && at < 3000);
        phone.tap("btn_pause");
        assertFalse(video.isPlaying());
        assertTrue(phone.find("btn_play").isShown());
        at = video.getCurrentPosition();
        phone.waitFor(1000);
        // After pause the position stays put through a further second of waiting.
        assertEquals(at, video.getCurrentPosition());
    }

    @Test
    public void rotateTurnsThePreviewAQuarterAndEnablesDone() {
        open(CLIP);
        assertFalse(doneEnabled());
        for (int turn = 1; turn <= 4; turn++) {
            phone.tap("item_rotate");
            // turn × 90 mod 360 gives 90, 180, 270, and 0 on the fourth tap; the preview's video
            // and image turn together.
            assertEquals(turn * 90 % 360, (int) phone.find("full_video").getRotation());
            assertEquals(turn * 90 % 360, (int) phone.find("full_image").getRotation());
            // a full turn is no change
            assertEquals(turn < 4, doneEnabled());
        }
    }

    @Test
    public void saveWritesOnlyTheSelectionToTheNewName() throws Exception {
        open(CLIP);
        phone.drag("left_handle", 200);
        phone.drag("right_handle", -200);
        // Read from the bar rather than computed, so the check follows the bar's own px-to-ms
        // rounding.
        int end = ((DoubleSeekBar) phone.find("double_seekbar")).getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);
        phone.tap("item_done");
        assertEquals("Save as", title());
        phone.type("cut");
        phone.tap("positive");
        File out = new File(DIR, "cut.mp4");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_OK, phone.resultCode);
        assertEquals(Uri.fromFile(out), phone.resultData.getData());
        // A new name never asks the caller to overwrite.
        assertFalse(phone.resultData.hasExtra("overwrite"));
        assertEquals("Saved as " + out.getPath(), ShadowToast.getTextOfLatestToast());
        // from the key frame at 1 s, just before the left handle, to the right handle
        assertEquals(end - 1000, Phone.duration(out), 40);
        // The output's frame 0 is from second 1 of the source, which is green.
        assertEquals("G", frameColour(out, 0));
        // The source keeps its full 4000 ms.
        assertEquals(4000, Phone.duration(CLIP));
    }

    @Test
    public void saveEndsWhenTheExportFinishesBeforeTheScreenIdles() throws Exception {
        open(CLIP);
        phone.drag("left_handle", 200);
        phone.tap("item_done");
        phone.type("quick");
        File out = new File(DIR, "quick.mp4");
        // the screen is busy until the export has written the clip and reported its end
        ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 100 × 100 ms = 10 s until the export has written something, then waits
        // one second more for it to finish and report.
        for (int i = 0; i < 100 && out.length() == 0; i++)
            Thread.sleep(100);
        Thread.sleep(1000);
        phone.settle();
        assertTrue(phone.finished);
        assertEquals(Uri.fromFile(out), phone.resultData.getData());
    }

    /** Types text over the whole name. */
    private void rename(String text) {
        // Selects all of the field's text, so the typed text replaces the current name.
        Selection.selectAll(((EditText) phone.find("edit_filename")).getText());
        phone.type(text);
    }

    private void refused(String typed, String message, String left) {
        // Clears earlier toasts so that a stale one cannot pass for this refusal.
        ShadowToast.reset();
        phone.type(typed);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        // The field keeps only what was accepted before the refusal.
        assertEquals(left, ((EditText) phone.find("edit_filename")).getText().toString());
    }

    @Test
    public void nameRulesRefuseEachBadNameAndTheDialogStays() throws Exception {
        // An empty file with the name that will collide.
        assertTrue(new File(DIR, "taken.mp4").createNewFile());
        open(CLIP);
        phone.drag("left_handle", 200);
        phone.tap("item_done");
        rename("");
        // An empty name disables Save.
        assertFalse(((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        refused("a/b", "Invalid character.", "");
        // An emoji, typed as a surrogate pair, is refused like "/".
        refused("clip\uD83D\uDE00", "Invalid character.", "");
        String fifty = "a".repeat(50);
        // Sixty characters are cut at fifty.
        refused(fifty + "bcdefghijk", "Maximum number of characters reached.", fifty);
        rename("taken");
        ShadowToast.reset();
        phone.tap("positive");
        assertEquals("A file with this name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("Save as", title());
        // The existing file stays empty, so nothing was written over it, and the screen stays
        // open.
        assertEquals(0, new File(DIR, "taken.mp4").length());
        assertFalse(phone.finished);
    }

    @Test
    public void cancelWhileTrimmingLeavesNoOutputAndTheScreenOpen() throws Exception {
        open(CLIP);
        Activity trim = trim();
        phone.drag("left_handle", 200);
        phone.tap("item_done");
        phone.type("cancelled");
        // The engine logs its cut on the export thread: the export is held there until Cancel
        // is tapped, so the taps go to the buttons, as phone.tap would wait for the export.
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
        // The main thread's own log lines must pass through; only the export thread is held.
        Thread main = Thread.currentThread();
        PrintStream log = ShadowLog.stream;
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // held tells the test that the export reached its cut, and the export then waits
                // on go for up to 10 s.
                if (Thread.currentThread() != main && line.contains("MediaVideoItem: cut ")) {
                    held.countDown();
                    try {
                        go.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        try {
            ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until the export is parked inside the log call before the dialogs are checked.
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // Runs the main looper so that the progress dialog is showing.
            ShadowLooper.idleMainLooper();
            assertEquals("Trimming\u2026", title());
            ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            // the dialog posts its button's click: it is handled before the export goes on
            ShadowLooper.idleMainLooper();
        } finally {
            // Releasing go in finally lets the export go on even when an assertion fails, so it
            // never sits out the full 10 s.
            go.countDown();
            ShadowLog.stream = log;
        }
        phone.settle();
        assertEquals("Trimming cancelled.", ShadowToast.getTextOfLatestToast());
        // Cancelling leaves no output file, closes the dialogs and keeps the same Trim open.
        assertFalse(new File(DIR, "cancelled.mp4").exists());
        assertNull(phone.dialog());
        assertSame(trim, trim());
        assertFalse(phone.finished);
    }

    @Test
    public void backWithChangesAsksAndDiscardCancels() {
        open(CLIP);
        phone.drag("left_handle", 200);
        phone.back();
        assertEquals("Stop trimming?", title());
        assertEquals("Save your changes or discard them?", message());
        assertEquals("Discard", ((AlertDialog) phone.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        // Discard ends the entry with RESULT_CANCELED.
        phone.tap("negative");
        assertTrue(phone.finished);
        assertEquals(Activity.RESULT_CANCELED, phone.resultCode);
        // only the three clips
        assertEquals(3, DIR.list().length);
    }

    @Test
    public void saveAsClosedWithBackGoesBackToThePreview() {
        open(CLIP);
        // 100 px is about 0.6 s off the end, a change that makes back ask first.
        phone.drag("right_handle", -100);
        phone.tap("btn_play");
        // Back while playing asks before leaving, and its positive button opens Save as.
        phone.back();
        phone.tap("positive");
        assertEquals("Save as", title());
        phone.back();
        // Closing Save as with back returns to the preview, which is still playing.
        assertTrue(((CustomVideoView) phone.find("full_video")).isPlaying());
        assertTrue(phone.find("btn_pause").isShown());
    }
}
