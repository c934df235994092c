/*
 * Maps files to and from MediaStore video rows and manages output files on disk.
 * getUriFromFilePath finds a row by matching the file's absolute path against the DATA column and
 * builds a content URI from its _ID. deleteFile builds on that lookup: it removes the MediaStore
 * row first and deletes the file only when the resolver reports deleted rows. registerFile inserts
 * a new MP4 row, and renameFile swaps a source file into a destination's place through a temporary
 * name.
 */
package com.drataza.trimapp.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class Support {

	private static final String TAG = "TrimApp_Support";
	private static final boolean LOG_VIEW = false;

	/**
	 * Column order matters: index 0 is _ID, read by getInt(0), and index 1 is DATA, read by
	 * getString(1).
	 */
	static final String[] MEDIA_VIDEO_PROJECTION = new String[] {
			MediaStore.Video.Media._ID,
			MediaStore.Video.Media.DATA
	};

	/**
	 * A file with no matching MediaStore row is left on disk untouched, as is one whose row delete
	 * returned zero.
	 */
	public static void deleteFile(Context context, File file) {
		Uri fileUri = getUriFromFilePath(context, file);
		if (fileUri != null) {
			int deleted = 0;
			try {
				deleted = context.getContentResolver().delete(fileUri, null, null);
			} catch (IllegalArgumentException e) {
			}
			if (deleted > 0) {
				try {
					if (file.exists()) {
						file.delete();
					}
				} catch (SecurityException e) {
				}
			}
		}
	}

	/**
	 * Returns null when the query yields no cursor or no rows; only the first row is read.
	 */
	public static String getFilePathFromUri(Context context, Uri contentUri) {
		try (Cursor cursor = context.getContentResolver().query(contentUri,
				MEDIA_VIDEO_PROJECTION, null, null, null)) {

			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(1);
			}
		}
		return null;
	}

	public static Uri getUriFromFilePath(Context context, File file) {
		try (Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				MEDIA_VIDEO_PROJECTION,
				MediaStore.Video.Media.DATA + "=?",
				new String[] { file.getAbsolutePath() },
				null)) {

			if (cursor != null && cursor.moveToFirst()) {
				return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getInt(0));
			}
		}

		return null;
	}

	public static Uri registerFile(Context context, File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());

		values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");

		values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, System.currentTimeMillis());

		// Returns the new row's URI from the resolver insert; DATE_TAKEN is the current time in
		// milliseconds.
		return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * Moves the existing destination aside to "<dest dir>/<now millis>.mp4", renames the source
	 * onto the destination path, then deletes the temporary file; if that second rename fails the
	 * temporary file is renamed back. Returns the destination file on success and null otherwise,
	 * including when the source is missing or the destination does not exist, since the first
	 * rename then fails.
	 */
	public static File renameFile(final File srcFile, final File destFile) {
		long now = System.currentTimeMillis();
		boolean result = false;
		if (srcFile.exists()) {
			final File tmpFile = new File(Storage.addOutputExtention(destFile.getParent() + "/" + now));
			File currentFile = new File(destFile.getPath());
			File renamedFile = null;
			if (currentFile.renameTo(tmpFile)) {
				renamedFile = new File(destFile.getPath());
				if (srcFile.renameTo(renamedFile)) {
					result = true;
					tmpFile.delete();
				} else {
					tmpFile.renameTo(renamedFile);
				}
			}
			return result ? renamedFile : null;
		}
		return null;
	}

}
