/*
 * Holds the last media item added, which must be a MediaVideoItem, and exports it by building an
 * MP4 from its cut() and writing it through a channel. That channel reports progress as written
 * bytes times 99 over the total size, then 100 at the end. cancelExport for the file being written
 * makes the next write throw, and the partial file is deleted and the call returns quietly. On any
 * other failure the file is deleted and the error is rethrown.
 */
package com.drataza.videoeditor;

import android.util.Log;

import org.mp4parser.Box;
import org.mp4parser.Container;
import org.mp4parser.muxer.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Stands in for the device's video engine: the editor that holds the media item to export and
 * writes it as a cut MP4 through mp4parser.
 */
public class VideoEditor {

    private static final String TAG = "VideoEditor";

    public interface ExportProgressListener {
        void onProgress(VideoEditor videoEditor, String filename, int progress);
    }

    private final String mProjectPath;
    private MediaVideoItem mItem;
    private int mAspectRatio;
    private volatile String mExporting;
    private volatile boolean mCancel;

    VideoEditor(String projectPath) throws IOException {
        if (projectPath == null) {
            throw new IllegalArgumentException("no project path");
        }
        File dir = new File(projectPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create project folder " + projectPath);
        }
        mProjectPath = projectPath;
    }

    public void addMediaItem(MediaItem item) {
        mItem = (MediaVideoItem) item;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
    }

    /*
     * Re-encoding to a smaller height and bitrate is the engine's renderer and is not rebuilt
     * here: the size-limited export cuts the samples the same way as the plain one.
     */
    public void export(String filename, int height, int bitrate, long limit, int audioCodec,
            int videoCodec, ExportProgressListener listener) throws IOException {
        Log.d(TAG, "size-limited export written as a plain cut: height " + height + ", bitrate "
                + bitrate + ", limit " + limit + ", aspect ratio " + mAspectRatio);
        export(filename, listener);
    }

    public void export(final String filename, final ExportProgressListener listener)
            throws IOException {
        MediaVideoItem item = mItem;
        if (item == null) {
            throw new IllegalStateException("no media item to export");
        }
        mExporting = filename;
        mCancel = false;
        listener.onProgress(this, filename, 0);
        File out = new File(filename);
        try (RandomAccessFile in = new RandomAccessFile(item.mFilename, "r");
                FileOutputStream os = new FileOutputStream(out)) {
            final FileChannel fc = os.getChannel();
            Container container = new DefaultMp4Builder().build(item.cut(in));
            long size = 0;
            for (Box box : container.getBoxes()) {
                size += box.getSize();
            }
            final long total = size;
            container.writeContainer(new WritableByteChannel() {
                private long mWritten;
                private int mReported;

                public int write(ByteBuffer src) throws IOException {
                    if (mCancel) {
                        throw new IOException("export cancelled");
                    }
                    int n = 0;
                    while (src.hasRemaining()) {
                        n += fc.write(src);
                    }
                    mWritten += n;
                    int progress = (int) (mWritten * 99 / total);
                    if (progress != mReported) {
                        mReported = progress;
                        listener.onProgress(VideoEditor.this, filename, progress);
                    }
                    return n;
                }

                public boolean isOpen() {
                    return fc.isOpen();
                }

                public void close() {
                }
            });
        } catch (IOException | RuntimeException e) {
            if (!mCancel) {
                out.delete();
                throw e;
            }
        } finally {
            mExporting = null;
        }
        if (mCancel) {
            Log.d(TAG, "export cancelled, removed " + filename);
            out.delete();
            return;
        }
        listener.onProgress(this, filename, 100);
    }

    public void cancelExport(String filename) {
        if (filename != null && filename.equals(mExporting)) {
            mCancel = true;
        }
    }

    public void release() {
        Log.d(TAG, "release " + mProjectPath);
        mItem = null;
    }
}
