/*
 * Builds the test clips with JCodec, where each second is one flat colour written as 25 identical
 * frames. When audio is asked for, the video is first written to a side file. It is then remuxed
 * with mp4parser, together with a made-up AAC track, into the requested file, and the side file is
 * removed. A log stream is also offered that deletes a clip on the engine's second logged read of
 * it, so a test can make a file vanish while a screen is using it.
 */
package com.drataza.trimapp;

import android.graphics.Color;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.mp4parser.muxer.MemoryDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.AACTrackImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Makes the tests' H.264 MP4 clips: 25 fps with a key frame each second, second s a solid
 * COLOURS[s % 4].
 */
public class Clips {

    public static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};

    /**
     * The one folder that stands for the sdcard in every test: util/Storage reads the sdcard root
     * once for all the tests (one class loader).
     */
    public static final File SDCARD = new File("target/test-sdcard").getAbsoluteFile();

    /** audioChannels 0 gives no audio; otherwise an AAC-LC 44.1 kHz track of silent frames. */
    public static File make(File file, int width, int height, int seconds, int audioChannels)
            throws Exception {
        File video = audioChannels > 0 ? new File(file.getPath() + ".v.mp4") : file;
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 25);
        for (int s = 0; s < seconds; s++) {
            Picture picture = Picture.create(width, height, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            // Second s takes COLOURS[s % 4], so a 6 s clip runs red, green, blue, white, red,
            // green.
            int c = COLOURS[s % COLOURS.length];
            for (int i = 0; i < rgb.length; i += 3) {
                // The RGB plane holds signed bytes offset by 128, so a channel of 255 is stored as
                // 127 and 0 as -128; frameColour in TrimJobsTest adds the 128 back.
                rgb[i] = (byte) (Color.red(c) - 128);
                rgb[i + 1] = (byte) (Color.green(c) - 128);
                rgb[i + 2] = (byte) (Color.blue(c) - 128);
            }
            // One picture encoded 25 times fills a whole second at 25 fps.
            for (int f = 0; f < 25; f++) {
                encoder.encodeNativeFrame(picture);
            }
        }
        encoder.finish();
        if (audioChannels > 0) {
            // ADTS frames of 1024 samples: 7-byte header, 16 zero bytes
            ByteArrayOutputStream adts = new ByteArrayOutputStream();
            int len = 7 + 16;
            // One frame per 1024 samples at 44100 Hz, rounded down: 2 s gives 88200 / 1024 = 86
            // frames.
            for (int i = 0; i < seconds * 44100 / 1024; i++) {
                // The channel count and the 23-byte frame length are packed into the header bytes
                // by shifts; the 16 zero bytes follow as each frame's payload.
                adts.write(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) (0x50 | audioChannels >> 2),
                        (byte) ((audioChannels & 3) << 6 | len >> 11), (byte) (len >> 3),
                        (byte) ((len & 7) << 5 | 0x1F), (byte) 0xFC});
                adts.write(new byte[16]);
            }
            // Reads back the video-only file just written and adds the AAC track parsed from the
            // in-memory ADTS bytes.
            Movie movie = MovieCreator.build(video.getPath());
            movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
            try (FileOutputStream os = new FileOutputStream(file)) {
                new DefaultMp4Builder().build(movie).writeContainer(os.getChannel());
            }
            // The side file is deleted only after the muxed output has been written and its stream
            // closed.
            video.delete();
        }
        return file;
    }

    /**
     * A stream for ShadowLog that deletes clip once the engine has logged its reading twice, as
     * when it goes away after a screen has opened it and before its frames are read.
     */
    public static PrintStream goneAfterTwoReads(File clip) {
        return new PrintStream(OutputStream.nullOutputStream()) {
            // Counts the matching log lines; only the second one deletes, and later matches leave
            // the already deleted clip alone.
            private int mReads;

            @Override
            public void println(String line) {
                // Only println(String) is watched, and a line counts only when it names this
                // clip's path followed by a colon.
                if (line.contains("MediaVideoItem: " + clip.getPath() + ":") && ++mReads == 2)
                    clip.delete();
            }
        };
    }
}
