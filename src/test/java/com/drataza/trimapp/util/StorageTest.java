/*
 * Checks the bound of Storage.isLowMemory: free space must reach the output size plus 200 MiB, and
 * one block short of that counts as low.
 */
package com.drataza.trimapp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drataza.trimapp.Clips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /** Storage keeps the sdcard root it first sees: the tests' one. */
    @Before
    public void sdcard() {
        ShadowEnvironment.setExternalStorageDirectory(Clips.SDCARD.toPath());
    }

    @Test
    public void isLowMemoryKeeps200MiBBesideTheOutput() {
        long output = 100L << 20;
        // Blocks covering 100 MiB of output plus the 200 MiB reserve; the second registration
        // gives one block fewer free and available, which flips the answer.
        int blocks = (int) ((output + (200L << 20)) / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats("/sdcard/DCIM", blocks * 2, blocks, blocks);
        assertFalse(Storage.isLowMemory(output, "/sdcard/DCIM"));
        ShadowStatFs.registerStats("/sdcard/DCIM", blocks * 2, blocks - 1, blocks - 1);
        assertTrue(Storage.isLowMemory(output, "/sdcard/DCIM"));
    }
}
