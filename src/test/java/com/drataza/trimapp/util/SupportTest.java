/*
 * Checks Support.renameFile, which moves a source over an existing target and returns the target,
 * or returns null and leaves both files as they were. The files hold short texts so that the
 * content shows which one ended where.
 */
package com.drataza.trimapp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drataza.trimapp.Clips;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Storage keeps the sdcard root it first sees: the tests' one. */
    @Before
    public void sdcard() {
        ShadowEnvironment.setExternalStorageDirectory(Clips.SDCARD.toPath());
    }

    private static File write(File file, String text) throws IOException {
        // Creates missing parent folders, which the nested b/clip.mp4 target needs.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    public void renameFileReplacesTheTarget() throws IOException {
        File src = write(tmp.newFile("trimmed_1.mp4"), "new");
        File dest = write(tmp.newFile("clip.mp4"), "old");
        assertEquals(dest, Support.renameFile(src, dest));
        assertEquals("new", read(dest));
        // Nothing else is left in the folder: the source is gone and no temporary or backup file
        // remains.
        assertArrayEquals(new String[] {"clip.mp4"}, tmp.getRoot().list());
    }

    @Test
    public void renameFileLeavesBothFilesWhenItFails() throws IOException {
        File src = write(tmp.newFile("trimmed_1.mp4"), "new");
        File missing = new File(tmp.getRoot(), "gone.mp4");
        // A target that does not exist counts as a failure: null comes back and the source keeps
        // its content.
        assertNull(Support.renameFile(src, missing));
        assertEquals("new", read(src));
        // a folder cannot move into itself, so the second rename fails and the target comes back
        File folder = tmp.newFolder("a");
        File dest = write(new File(folder, "b/clip.mp4"), "old");
        assertNull(Support.renameFile(folder, dest));
        assertEquals("old", read(dest));
        // Only the restored target is in its folder, with nothing left from the failed move.
        assertArrayEquals(new String[] {"clip.mp4"}, dest.getParentFile().list());
    }
}
