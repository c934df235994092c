/*
 * Checks the naming helpers Trim uses to pick a save name: the title without folder and extension,
 * the three characters after "<title>_", and the lowest free numbered name. computeNewFilename is
 * private, so the test builds a Trim without running its lifecycle. It then injects a Storage by
 * reflection and answers the media store's query with a fixed cursor.
 */
package com.drataza.trimapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.drataza.trimapp.util.Storage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class TrimFileNameTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Storage keeps the sdcard root it first sees: the tests' one. */
    @Before
    public void sdcard() {
        // Storage reads the external storage root once per class loader, so this class sets the
        // shared sdcard as well, in case it runs first.
        ShadowEnvironment.setExternalStorageDirectory(Clips.SDCARD.toPath());
    }

    @Test
    public void getFileTitleDropsFolderAndLastExtension() {
        assertEquals("clip.v1", Trim.getFileTitle("/sdcard/DCIM/clip.v1.mp4"));
        // A leading dot is not taken as an extension, so ".clip" stays whole.
        assertEquals(".clip", Trim.getFileTitle("/sdcard/DCIM/.clip"));
    }

    @Test
    public void getFileTitleNumberTakesOnlyTitleUnderscoreThreeCharacters() {
        // Only "<title>_" followed by exactly three characters and ".mp4" yields a number; a
        // longer number, another extension or a character other than "_" gives null.
        assertEquals("007", Trim.getFileTitleNumber("/x/clip_007.mp4", "/x/clip"));
        assertNull(Trim.getFileTitleNumber("/x/clip_007.mpeg", "/x/clip"));
        assertNull(Trim.getFileTitleNumber("/x/clip_1234.mp", "/x/clip"));
        assertNull(Trim.getFileTitleNumber("/x/clipx007.mp4", "/x/clip"));
    }

    @Test
    public void computeNewFilenameTakesTheLowestFreeNumber() throws Exception {
        String dir = tmp.getRoot().getPath();
        // clip_001 exists only on disk and clip_002 only in the store, so both sources must be
        // checked; with clipx003 not counted, 003 is the lowest free number.
        tmp.newFile("clip_001.mp4");
        // "_" is a LIKE wildcard, so the store may also hand back clipx003
        MatrixCursor rows = new MatrixCursor(Trim.MEDIA_VIDEO_PROJECTION);
        rows.addRow(new Object[] {dir + "/clip_002.mp4"});
        rows.addRow(new Object[] {dir + "/clipx003.mp4"});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            // Every query, whatever its selection, returns the same two rows.
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return rows; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
        });
        // Built but not created, so no lifecycle runs and mStorage has to be set by hand below.
        Trim trim = Robolectric.buildActivity(Trim.class).get();
        Storage storage = new Storage();
        storage.setOutDirectory(dir + "/clip.mp4");
        // mStorage and computeNewFilename are private, so both are reached through reflection with
        // access forced.
        Field field = Trim.class.getDeclaredField("mStorage");
        field.setAccessible(true);
        field.set(trim, storage);
        Method compute = Trim.class.getDeclaredMethod("computeNewFilename", String.class);
        compute.setAccessible(true);
        assertEquals("clip_003", compute.invoke(trim, "clip"));
    }
}
