package com.drataza.videoeditor;

import android.graphics.Bitmap;

/**
 * Stands in for the device's video engine: the base of its media items.
 */
public abstract class MediaItem {

    public interface GetThumbnailListCallback {
        void onThumbnail(Bitmap bitmap, int index, int total);
    }
}
