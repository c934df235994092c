/*
 * Exercises CustomVideoView under Robolectric's ShadowMediaPlayer, which plays the registered clip
 * with a 4000 ms duration and no preparation delay. surface hands the view's own TextureView
 * listener a fresh 320x240 SurfaceTexture, so each test can place the surface before or after
 * setVideoURI and start. Both tests idle the main looper so that preparation and posted callbacks
 * run before the checks.
 */
package com.drataza.trimapp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomVideoViewTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final CustomVideoView view = new CustomVideoView(context);
    private Uri clip;

    @Before
    public void clip() throws Exception {
        // The file is empty: the shadow player answers from the media info registered for its data
        // source, not from its content.
        clip = Uri.fromFile(tmp.newFile("clip.mp4"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    private void surface() {
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    @Test
    public void aClipSetBeforeTheSurfaceExistsPlaysOnceItDoes() {
        view.setVideoURI(clip);
        view.start();
        surface();
        shadowOf(Looper.getMainLooper()).idle();
        // Passes only if a start asked for before any surface is kept and acted on once the
        // surface appears and preparation ends.
        assertTrue(view.isPlaying());
    }

    @Test
    public void aPlayerErrorGoesToTheCallersListener() {
        List<String> errors = new ArrayList<>();
        view.setOnErrorListener((mp, what, extra) -> errors.add(what + " " + extra));
        surface();
        view.setVideoURI(clip);
        view.start();
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private mMediaPlayer field by reflection, so renaming that field breaks this
        // test.
        MediaPlayer player = ReflectionHelpers.getField(view, "mMediaPlayer");
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // MEDIA_ERROR_UNKNOWN is 1 and MEDIA_ERROR_IO is -1004; the listener gets both values
        // unchanged and the view moves to STATE_ERROR.
        assertEquals(List.of("1 -1004"), errors);
        assertEquals(CustomVideoView.STATE_ERROR, view.getCurrentVideoState());
    }
}
