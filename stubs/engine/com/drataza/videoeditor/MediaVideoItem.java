/*
 * Reads the clip's facts once with mp4parser when it is built: codec from the video sample entry,
 * size, duration, frame rate from sample count over duration, bitrates from summed sample sizes,
 * H.264 profile from the avcC box, audio details, and 3GP or MP4 from the brand bytes at offset 8.
 * Thumbnails reopen the file and feed the avcC parameter sets to jcodec's H264Decoder, so a clip
 * without an avcC box gets IllegalStateException. Each asked time maps to the last frame shown at
 * or before it, by decode times plus composition offsets. Decoding runs forward from the sync
 * sample before that frame, or from the last decoded frame when it lies between them, and the YUV
 * picture is scaled to an ARGB bitmap. cut() gives VideoEditor a Movie clipped from the sync
 * sample at or before the start boundary to the end boundary, with the display angle set as the
 * track matrix.
 */
package com.drataza.videoeditor;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;
import org.mp4parser.support.Matrix;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the device's video engine: a video clip, read with mp4parser, its frames decoded
 * with jcodec.
 */
public class MediaVideoItem extends MediaItem {

    private static final String TAG = "MediaVideoItem";

    // File types: "3g*" major brands are 3GP, any other ISO file is MP4.
    public static final int FILE_TYPE_3GP = 0;
    public static final int FILE_TYPE_MP4 = 1;
    // Video types: MediaShare takes 1 for H.263 (CIF and smaller only) and allows 4 at 1440p and
    // 2160p, where its share export also asks for codec 4.
    public static final int VIDEO_TYPE_H263 = 1;
    public static final int VIDEO_TYPE_MPEG4 = 2;
    public static final int VIDEO_TYPE_H264 = 4;
    // Audio types: the share export asks for audio codec 2.
    public static final int AUDIO_TYPE_NONE = 0;
    public static final int AUDIO_TYPE_AMR_NB = 1;
    public static final int AUDIO_TYPE_AAC = 2;
    public static final int AUDIO_TYPE_OTHER = -1;
    // Video profile: H.264 profile_idc from the avcC box (66 Baseline, 77 Main, 100 High, ...);
    // 255 for any other codec.
    public static final int PROFILE_UNKNOWN = 255;
    // Aspect ratios, indexed by code as MediaShare's share export uses them: 1 is 3:2, 2 is 16:9,
    // 3 is 4:3, 4 is 5:3, 5 is 11:9, 0 any other.
    private static final double[] ASPECT_RATIOS = {0, 3 / 2.0, 16 / 9.0, 4 / 3.0, 5 / 3.0, 11 / 9.0};
    // Display angle codes 100 to 103 for 0, 90, 180 and 270 degrees.
    private static final Matrix[] ANGLES = {Matrix.ROTATE_0, Matrix.ROTATE_90, Matrix.ROTATE_180,
            Matrix.ROTATE_270};

    final String mFilename;
    private final int mFileType;
    private final int mWidth;
    private final int mHeight;
    private final long mDurationMs;
    private final int mFps;
    private final int mVideoType;
    private final int mVideoBitrate;
    private final int mVideoProfile;
    private final int mSyncSamples;
    private int mAudioType = AUDIO_TYPE_NONE;
    private int mAudioBitrate;
    private int mAudioChannels;
    private int mAudioSamplingFrequency;
    private int mAngle = 100;
    private long mStartMs;
    private long mEndMs;
    private volatile boolean mListCancelled;

    public MediaVideoItem(VideoEditor editor, String id, String filename, int renderingMode)
            throws IOException {
        mFilename = filename;
        byte[] head = new byte[12];
        try (RandomAccessFile file = new RandomAccessFile(filename, "r")) {
            file.readFully(head);
            Movie movie = open(file);
            Track video = track(movie, "vide");
            VisualSampleEntry entry = (VisualSampleEntry) video.getSampleEntries().get(0);
            switch (entry.getType()) {
                case "s263": mVideoType = VIDEO_TYPE_H263; break;
                case "mp4v": mVideoType = VIDEO_TYPE_MPEG4; break;
                case "avc1": case "avc3": mVideoType = VIDEO_TYPE_H264; break;
                default: throw new IOException("unsupported video codec " + entry.getType());
            }
            mWidth = entry.getWidth();
            mHeight = entry.getHeight();
            mDurationMs = ms(video, video.getDuration());
            if (mDurationMs <= 0) {
                throw new IOException("empty video track");
            }
            mFps = (int) Math.round(video.getSamples().size() * 1000.0 / mDurationMs);
            mVideoBitrate = bitrate(video);
            AvcConfigurationBox avcC = avcC(video);
            mVideoProfile = avcC != null ? avcC.getAvcProfileIndication() : PROFILE_UNKNOWN;
            long[] sync = video.getSyncSamples();
            mSyncSamples = sync != null && sync.length > 0 ? sync.length : video.getSamples().size();
            Track audio = track(movie, "soun");
            if (audio != null) {
                AudioSampleEntry a = (AudioSampleEntry) audio.getSampleEntries().get(0);
                mAudioType = a.getType().equals("mp4a") ? AUDIO_TYPE_AAC
                        : a.getType().equals("samr") ? AUDIO_TYPE_AMR_NB : AUDIO_TYPE_OTHER;
                mAudioBitrate = bitrate(audio);
                mAudioChannels = a.getChannelCount();
                mAudioSamplingFrequency = (int) a.getSampleRate();
            }
        } catch (RuntimeException e) {
            throw new IOException("cannot read " + filename, e);
        }
        mFileType = new String(head, 8, 2, "ISO-8859-1").equals("3g") ? FILE_TYPE_3GP : FILE_TYPE_MP4;
        mEndMs = mDurationMs;
        Log.d(TAG, filename + ": " + mWidth + "x" + mHeight + ", " + mDurationMs + " ms");
    }

    public int getFileType() {
        return mFileType;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getDuration() {
        return mDurationMs;
    }

    public int getAspectRatio() {
        for (int i = 1; i < ASPECT_RATIOS.length; i++) {
            if (Math.abs((double) mWidth / mHeight - ASPECT_RATIOS[i]) < 0.01) {
                return i;
            }
        }
        return 0;
    }

    public int getFps() {
        return mFps;
    }

    public int getVideoType() {
        return mVideoType;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public int getVideoProfile() {
        return mVideoProfile;
    }

    public int getAudioType() {
        return mAudioType;
    }

    public int getAudioBitrate() {
        return mAudioBitrate;
    }

    public int getAudioChannels() {
        return mAudioChannels;
    }

    public int getAudioSamplingFrequency() {
        return mAudioSamplingFrequency;
    }

    public void setDisplayAngle(int angle) {
        if (angle < 100 || angle > 103) {
            throw new IllegalArgumentException("display angle code " + angle);
        }
        mAngle = angle;
    }

    public void setExtractBoundaries(long startMs, long endMs) {
        checkRange(startMs, endMs);
        if (startMs == endMs) {
            throw new IllegalArgumentException("empty range " + startMs);
        }
        mStartMs = startMs;
        mEndMs = endMs;
    }

    /**
     * True when the frames asked for lie at least one sync-sample interval apart.
     */
    public boolean isThumbnailSpeedPreferedOverAccuracy(int count, long startMs, long endMs) {
        checkRange(startMs, endMs);
        return count > 0 && (endMs - startMs) / count >= mDurationMs / mSyncSamples;
    }

    public Bitmap getThumbnail(int width, int height, long timeMs) {
        final Bitmap[] frame = new Bitmap[1];
        try {
            getThumbnailList(width, height, timeMs, timeMs, 1, false,
                    (bitmap, index, total) -> frame[0] = bitmap);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + mFilename, e);
        }
        return frame[0];
    }

    /*
     * Frames are always decoded exactly: the list decodes forward from the sync sample before
     * each frame, so the speed flag changes nothing here.
     */
    public void getThumbnailList(int width, int height, long startMs, long endMs, int count,
            boolean speed, GetThumbnailListCallback callback) throws IOException {
        checkRange(startMs, endMs);
        if (width <= 0 || height <= 0 || count <= 0) {
            throw new IllegalArgumentException("thumbnail " + width + "x" + height + " x" + count);
        }
        mListCancelled = false;
        try (RandomAccessFile file = new RandomAccessFile(mFilename, "r")) {
            Track video = track(open(file), "vide");
            AvcConfigurationBox avcC = avcC(video);
            if (avcC == null) {
                throw new IllegalStateException("no decoder for video type " + mVideoType);
            }
            List<ByteBuffer> sps = withoutHeader(avcC.getSequenceParameterSets());
            List<ByteBuffer> pps = withoutHeader(avcC.getPictureParameterSets());
            H264Decoder decoder = new H264Decoder();
            decoder.addSps(sps);
            decoder.addPps(pps);
            AvcCBox box = H264Utils.createAvcCFromPS(sps, pps, avcC.getLengthSizeMinusOne() + 1);
            byte[][] buffer = Picture.create((mWidth + 15) & ~15, (mHeight + 15) & ~15,
                    ColorSpace.YUV444).getData();
            List<Sample> samples = video.getSamples();
            long[] pts = Arrays.copyOf(times(video), samples.size());
            List<CompositionTimeToSample.Entry> ctts = video.getCompositionTimeEntries();
            if (ctts != null) {
                int s = 0;
                for (CompositionTimeToSample.Entry e : ctts) {
                    for (int c = 0; c < e.getCount(); c++) {
                        pts[s++] += e.getOffset();
                    }
                }
            }
            long timescale = video.getTrackMetaData().getTimescale();
            int decoded = -1;
            Picture picture = null;
            for (int i = 0; i < count && !mListCancelled; i++) {
                long t = (startMs + i * (endMs - startMs) / count) * timescale / 1000;
                // the last frame shown at or before t, else the first one
                int k = 0;
                for (int s = 1; s < pts.length; s++) {
                    if (pts[s] <= t && (pts[s] > pts[k] || pts[k] > t)) {
                        k = s;
                    }
                }
                int key = syncBefore(video, k);
                if (decoded < key - 1 || decoded > k) {
                    decoded = key - 1;
                }
                while (decoded < k) {
                    decoded++;
                    picture = decoder.decodeFrameFromNals(
                            H264Utils.splitMOVPacket(samples.get(decoded).asByteBuffer(), box), buffer);
                }
                callback.onThumbnail(toBitmap(picture, width, height), i, count);
            }
        }
    }

    public void cancelThumbnailList() {
        mListCancelled = true;
    }

    /**
     * The clip's video and audio from the sync sample at or before the start boundary to the end
     * boundary, with the display angle. Its samples are read from file while it is written.
     */
    Movie cut(RandomAccessFile file) throws IOException {
        Movie movie = open(file);
        Movie out = new Movie();
        try {
            Track video = track(movie, "vide");
            long scale = video.getTrackMetaData().getTimescale();
            long[] times = times(video);
            int from = syncBefore(video, Math.max(0, index(times, mStartMs * scale / 1000 + 1) - 1));
            int to = Math.max(from + 1, index(times, mEndMs * scale / 1000));
            video.getTrackMetaData().setMatrix(ANGLES[mAngle - 100]);
            out.addTrack(new ClippedTrack(video, from, to));
            Track audio = track(movie, "soun");
            if (audio != null) {
                long audioScale = audio.getTrackMetaData().getTimescale();
                long[] audioTimes = times(audio);
                int audioFrom = index(audioTimes, times[from] * audioScale / scale);
                int audioTo = index(audioTimes, mEndMs * audioScale / 1000);
                if (audioFrom < audioTo) {
                    out.addTrack(new ClippedTrack(audio, audioFrom, audioTo));
                }
            }
            Log.d(TAG, "cut " + mFilename + " from sample " + from + " to " + to);
        } catch (RuntimeException e) {
            throw new IOException("cannot cut " + mFilename, e);
        }
        return out;
    }

    private void checkRange(long startMs, long endMs) {
        if (startMs < 0 || startMs > endMs || endMs > mDurationMs) {
            throw new IllegalArgumentException("range " + startMs + "-" + endMs + " outside "
                    + mDurationMs + " ms");
        }
    }

    private static Movie open(RandomAccessFile file) throws IOException {
        file.seek(0);
        try {
            return MovieCreator.build(file.getChannel(), new FileRandomAccessSourceImpl(file), "");
        } catch (RuntimeException e) {
            throw new IOException("not an MP4 file", e);
        }
    }

    private static Track track(Movie movie, String handler) throws IOException {
        for (Track track : movie.getTracks()) {
            if (track.getHandler().equals(handler)) {
                return track;
            }
        }
        if (handler.equals("vide")) {
            throw new IOException("no video track");
        }
        return null;
    }

    private static AvcConfigurationBox avcC(Track video) {
        List<AvcConfigurationBox> boxes = ((VisualSampleEntry) video.getSampleEntries().get(0))
                .getBoxes(AvcConfigurationBox.class);
        return boxes.isEmpty() ? null : boxes.get(0);
    }

    /**
     * jcodec takes parameter sets without their NAL unit header byte.
     */
    private static List<ByteBuffer> withoutHeader(List<ByteBuffer> units) {
        List<ByteBuffer> out = new ArrayList<>();
        for (ByteBuffer unit : units) {
            ByteBuffer b = unit.duplicate();
            b.position(b.position() + 1);
            out.add(b);
        }
        return out;
    }

    private static long ms(Track track, long units) {
        return units * 1000 / track.getTrackMetaData().getTimescale();
    }

    private static int bitrate(Track track) {
        long bytes = 0;
        for (Sample sample : track.getSamples()) {
            bytes += sample.getSize();
        }
        long ms = ms(track, track.getDuration());
        return ms > 0 ? (int) (bytes * 8000 / ms) : 0;
    }

    /**
     * Decoding start time of each sample in the track's timescale, then the track's end.
     */
    private static long[] times(Track track) {
        long[] durations = track.getSampleDurations();
        long[] times = new long[durations.length + 1];
        for (int i = 0; i < durations.length; i++) {
            times[i + 1] = times[i] + durations[i];
        }
        return times;
    }

    /**
     * The first sample starting at or after time, or the sample count.
     */
    private static int index(long[] times, long time) {
        int i = 0;
        while (i < times.length - 1 && times[i] < time) {
            i++;
        }
        return i;
    }

    private static int syncBefore(Track video, int sample) {
        long[] sync = video.getSyncSamples();
        if (sync == null || sync.length == 0) {
            return sample;
        }
        int key = 0;
        for (long s : sync) {
            if (s - 1 <= sample) {
                key = (int) (s - 1);
            }
        }
        return key;
    }

    private static Bitmap toBitmap(Picture picture, int width, int height) {
        byte[] y = picture.getPlaneData(0);
        byte[] u = picture.getPlaneData(1);
        byte[] v = picture.getPlaneData(2);
        int stride = picture.getPlaneWidth(0);
        int chromaStride = picture.getPlaneWidth(1);
        int sx = stride / chromaStride;
        int sy = picture.getPlaneHeight(0) / picture.getPlaneHeight(1);
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            int py = picture.getStartY() + j * picture.getCroppedHeight() / height;
            for (int i = 0; i < width; i++) {
                int px = picture.getStartX() + i * picture.getCroppedWidth() / width;
                int c = py / sy * chromaStride + px / sx;
                // jcodec keeps each sample as its value minus 128
                double l = y[py * stride + px] + 128;
                argb[j * width + i] = 0xff000000 | clip(l + 1.402 * v[c]) << 16
                        | clip(l - 0.344 * u[c] - 0.714 * v[c]) << 8 | clip(l + 1.772 * u[c]);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clip(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
