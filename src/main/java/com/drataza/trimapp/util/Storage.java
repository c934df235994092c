/*
 * Supplies paths and free-space checks for trimmed output on external storage. Static members
 * build the hidden project directory path, append the ".mp4" extension and compare free space
 * against a required size. Each instance keeps its own OUTPUT_DIR, which setOutDirectory or
 * setOutDirectoryForPhotoring must set before getOutputFullPath is called; otherwise the returned
 * path begins with "null".
 */
package com.drataza.trimapp.util;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class Storage {
	private static final String TAG = "TrimApp_Storage";
	public static final boolean LOG_VIEW = false;

	public static final String OUTPUT_EXT = ".mp4";
	public static final File SDCARD_ROOT = Environment.getExternalStorageDirectory();
	public static final String PROJECT_DIR = SDCARD_ROOT + "/.trim/";
	public String OUTPUT_DIR;

	public static String addOutputExtention(String path) {
		return path + OUTPUT_EXT;
	}

	/**
	 * Free space is block size times available blocks, and the output needs its own size plus a
	 * 200 MiB margin; for example 500 MiB free and a 400 MiB output gives 500 < 600, so true is
	 * returned.
	 */
	public static boolean isLowMemory(final long outputSize, final String path) {

		final StatFs statFs = new StatFs(path);
		final long sectorSize = statFs.getBlockSizeLong();
		final long availableSize = sectorSize * statFs.getAvailableBlocksLong();

		Log.d(TAG, "availableSize=" + availableSize + " outputSize=" + outputSize);

		// check size if(file size + margin) > available size
		if (availableSize < outputSize + 1024 * 1024 * 200)
			return true;

		return false;
	}

	/**
	 * Returns false only when the project directory is missing and the storage root has under 1
	 * MiB free; an existing directory skips the space check entirely.
	 */
	public boolean checkAvaliableLimitMemory() {

		File file = new File(PROJECT_DIR);

		if (!file.exists()) {
			StatFs statFs = new StatFs(SDCARD_ROOT.getPath());
			final long sectorSize = statFs.getBlockSizeLong();
			final long availableSize = sectorSize * statFs.getAvailableBlocksLong();
			if (availableSize < (1024 * 1024)) {
				// Cannot create directory to SD card
				return false;
			}

		}

		return true;
	}

	public void createProjectDirs() {
		try {
			// The mkdirs result is ignored, so a failed creation goes unreported here.
			new File(PROJECT_DIR).mkdirs();
		} catch (SecurityException e) {
		}
	}

	public String getOutputFullPath(String outputFileName) {
		return OUTPUT_DIR + outputFileName
				+ Storage.OUTPUT_EXT;
	}

	public void setOutDirectory(String path) {
		// Keeps only the parent directory plus a trailing slash, so "/sdcard/Movies/a.mp4" gives
		// "/sdcard/Movies/".
		OUTPUT_DIR = new File(path).getParent() + "/";
	}

	public void setOutDirectoryForPhotoring() {
		File dir = new File(SDCARD_ROOT + "/photoring/");
		if (!dir.exists()) {
			try {
				new File(SDCARD_ROOT + "/photoring/").mkdirs();
			} catch (SecurityException e) {
			}
		}
		// OUTPUT_DIR is set even when mkdirs failed or threw.
		OUTPUT_DIR = dir.getPath() + "/";
	}
}
