/*
 * Runs MediaShare against small generated MP4 clips and checks the result code of each check made
 * before work starts: resolution table, audio channels, profile, file size and unreadable input
 * for getProperties, and arguments for startTrimming. Each test builds its own instance through
 * load, which loads the named library into a fresh temporary folder. Clips come from Clips.make,
 * and patch rewrites chosen header bytes in place to fake sizes and profiles the generator does
 * not make. The trimming tests collect listener calls in lists the test thread can read and idle
 * Robolectric's main looper so that callbacks posted there run.
 */
package com.drataza.trimapp.util;

import static com.drataza.trimapp.util.MediaShare.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.drataza.trimapp.Clips;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaShareTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One properties object is reused by every call; the tests read only the returned codes, never
     * its fields.
     */
    private final MediaShareProperties mProps = new MediaShareProperties();

    private MediaShare load(String library) throws IOException {
        MediaShare ms = new MediaShare(RuntimeEnvironment.getApplication(), library);
        // loadLibrary must succeed before any other call, and the assertion stops the test here if
        // it does not; each instance gets its own folder under a new temporary one.
        assertTrue(ms.loadLibrary(tmp.newFolder().getPath() + "/.trim/"));
        return ms;
    }

    private File clip(String name, int width, int height, int audioChannels) throws Exception {
        return Clips.make(tmp.newFile(name), width, height, 1, audioChannels);
    }

    /** Overwrites bytes from the avcC box type on: -58 is the width, -56 the height, 5 the profile. */
    private static File patch(File clip, int offset, int... bytes) throws IOException {
        byte[] data = Files.readAllBytes(clip.toPath());
        // ISO-8859-1 turns each byte into exactly one char, so the index found is the byte offset
        // of the avcC box type; the clip must hold that box.
        int at = new String(data, StandardCharsets.ISO_8859_1).indexOf("avcC") + offset;
        for (int b : bytes) {
            // Each int is cut to its low byte, so values such as 244 or 255 fit although Java's
            // byte is signed.
            data[at++] = (byte) b;
        }
        Files.write(clip.toPath(), data);
        return clip;
    }

    @Test
    public void sizeTableAndAudioChannels() throws Exception {
        MediaShare ms = load(MS_SW);
        assertEquals(RESULT_OK, ms.getProperties(clip("qvga.mp4", 320, 240, 2).getPath(), mProps));
        // 208x112 with no audio track is refused as a size the table lacks, even by the software
        // library.
        assertEquals(UNSUPPORTED_RESOLUTION, ms.getProperties(clip("odd.mp4", 208, 112, 0).getPath(), mProps));
        // A six-channel track on an accepted size comes back as an audio codec error, not as a
        // code of its own.
        assertEquals(UNSUPPORTED_AUDIOCODEC, ms.getProperties(clip("six.mp4", 320, 240, 6).getPath(), mProps));
    }

    @Test
    public void softwareAndHardwareLimits() throws Exception {
        // no hw library file here: ms_hw loads the sw one and keeps the hw limits
        MediaShare sw = load(MS_SW);
        MediaShare hw = load(MS_HW);
        // The header stores numbers big-endian, so 0x07, 0x80 makes the width 0x0780 = 1920 and
        // 0x04, 0x38 the height 0x0438 = 1080, while the stream itself stays 176x144.
        String fullHd = patch(clip("1080p.mp4", 176, 144, 0), -58, 0x07, 0x80, 0x04, 0x38).getPath();
        assertEquals(UNSUPPORTED_RESOLUTION, sw.getProperties(fullHd, mProps));
        assertEquals(RESULT_OK, hw.getProperties(fullHd, mProps));
        // High 4:4:4 is over the sw limit of 165; hw refuses only 255
        String high444 = patch(clip("244.mp4", 176, 144, 0), 5, 244).getPath();
        assertEquals(UNSUPPORTED_PROFILE_LEVEL, sw.getProperties(high444, mProps));
        assertEquals(RESULT_OK, hw.getProperties(high444, mProps));
        // This rewrites the same file that high444 names, so the two 244 checks above must run
        // first; afterwards both paths hold profile 255.
        String unknown = patch(new File(high444), 5, 255).getPath();
        assertEquals(UNSUPPORTED_PROFILE_LEVEL, hw.getProperties(unknown, mProps));
    }

    @Test
    public void fileSizeAndUnreadableFiles() throws Exception {
        MediaShare ms = load(MS_SW);
        File big = clip("big.mp4", 176, 144, 0);
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // One byte over the limit, with the clip's own bytes still in front, so only the size
            // can make it fail.
            f.setLength(MAX_FILESIZE_SUPPORTED + 1); // sparse
        }
        assertEquals(UNSUPPORTED_FILESIZE, ms.getProperties(big.getPath(), mProps));
        // A zero-byte file is not a size or format refusal but a failure to read properties.
        assertEquals(RESULT_PROPERTIES_ERROR, ms.getProperties(tmp.newFile("empty.mp4").getPath(), mProps));
    }

    @Test
    public void trimmingErrors() throws Exception {
        MediaShare ms = load(MS_SW);
        String clip = clip("clip.mp4", 176, 144, 0).getPath();
        String out = tmp.getRoot() + "/out.mp4";
        // A copy-on-write list, so adds made on the export or main thread are seen by the test
        // thread's reads.
        List<String> events = new CopyOnWriteArrayList<>();
        MediaShareTrimListener listener = new MediaShareTrimListener() {
            public void onTrimProgress(int frames, int percent) { }
            public void onTrimCompletion(int type) { events.add("done"); }
            public void onTrimError(int type, int error) {
                events.add(error + (Looper.myLooper() == Looper.getMainLooper() ? " main" : ""));
            }
            public void onTrimWarning(int type, int warning) { events.add("warning"); }
        };
        String empty = tmp.newFile("empty.mp4").getPath();
        // Bad input is refused synchronously with a code and no listener call, since the final
        // check sees only the one later error.
        assertEquals(UNEXPECTED_ARGUMENT, ms.startTrimming(empty, out, 0, 0, 0, 1000, listener));
        // past the end of the 1 s clip
        assertEquals(UNEXPECTED_ARGUMENT, ms.startTrimming(clip, out, 0, 0, 500, 1500, listener));
        // An instance whose loadLibrary was never called refuses to trim even with a valid clip
        // and range.
        assertEquals(UNEXPECTED_ARGUMENT, new MediaShare(RuntimeEnvironment.getApplication(), "ms_none")
                .startTrimming(clip, out, 0, 0, 0, 1000, listener));
        // an export that fails once started reports -1 on the main thread
        assertEquals(RESULT_OK, ms.startTrimming(clip, tmp.getRoot() + "/missing/out.mp4", 0, 0, 0, 1000, listener));
        // Up to 100 rounds of 50 ms, idling the main looper after each so that a callback posted
        // there runs; the loop stops at the first event.
        for (int i = 0; i < 100 && events.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one event: error code -1 tagged main, with no completion or warning besides it.
        assertEquals(List.of("-1 main"), events);
    }

    /** releaseTrimming cancels the export that runs, whatever ran or was asked before it. */
    @Test
    public void releaseTrimmingCancelsTheRunningExport() throws Exception {
        MediaShare ms = load(MS_SW);
        String one = clip("one.mp4", 176, 144, 0).getPath();
        String two = clip("two.mp4", 176, 144, 0).getPath();
        File first = new File(tmp.getRoot(), "first.mp4"), second = new File(tmp.getRoot(), "second.mp4");
        List<String> events = new CopyOnWriteArrayList<>();
        MediaShareTrimListener listener = new MediaShareTrimListener() {
            public void onTrimProgress(int frames, int percent) { }
            public void onTrimCompletion(int type) { events.add("done"); }
            public void onTrimError(int type, int error) { events.add("error " + error); }
            public void onTrimWarning(int type, int warning) { events.add("warning"); }
        };
        // the engine logs its cut on the export thread: the second export is held there
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1);
        PrintStream log = ShadowLog.stream;
        // Every log line goes through this stream while it is set, and all output but the matching
        // println is dropped.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // Only the line for the second clip blocks, so the first export runs through
                // unhindered.
                if (line.contains("cut " + two)) {
                    held.countDown();
                    try {
                        // The wait is bounded at 10 s, so if go is never counted down the export
                        // thread still goes on after that.
                        go.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        try {
            assertEquals(RESULT_OK, ms.startTrimming(one, first.getPath(), 0, 0, 0, 1000, listener));
            // the first export has read its output name and ended before the second is asked for
            for (int i = 0; i < 200 && !events.contains("done"); i++)
                Thread.sleep(50);
            // No assertion follows the wait loop: after 10 s without "done" the test goes on, and
            // the final events check still needs exactly one "done".
            assertEquals(RESULT_OK, ms.startTrimming(two, second.getPath(), 0, 0, 0, 1000, listener));
            // Once held opens, the second export is parked inside its log call, so its status
            // stays running for as long as the test needs.
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // the first export has ended and reported while the second runs
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(STATUS_TRIMMING_RUNNING, ms.getTrimmingStatus());
            // getProperties still answers while an export runs, and the status checks around it
            // show that the export is left running.
            assertEquals(RESULT_OK, ms.getProperties(one, mProps));
            assertEquals(STATUS_TRIMMING_RUNNING, ms.getTrimmingStatus());
            ms.releaseThumbnail();
            // The cancel is asked while the export thread is still blocked, so it has to take
            // effect once go frees that thread.
            ms.releaseTrimming();
        } finally {
            // Runs even when an assertion fails, so the blocked thread is freed and later tests
            // get the original log stream back.
            go.countDown();
            ShadowLog.stream = log;
        }
        // Waits up to 5 s for the cancelled export to leave the running status after go frees its
        // thread.
        for (int i = 0; i < 100 && ms.getTrimmingStatus() == STATUS_TRIMMING_RUNNING; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.exists());
        // The cancelled export leaves no output file and, beside the first export's completion,
        // adds no event: neither a completion nor an error.
        assertFalse(second.exists());
        assertEquals(List.of("done"), events);
    }
}
