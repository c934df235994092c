/*
 * Plays a video on a TextureView through a MediaPlayer and sizes the view to the video's aspect
 * ratio. A URI from setVideoURI or setVideoPath and the surface texture from TextureListener both
 * call openVideo, which does nothing until both exist. It then builds a fresh player and prepares
 * it on the calling thread. Player callbacks update mCurrentState, while start and pause record
 * mTargetState, so a start requested before preparation is carried out in the prepared callback.
 * Layout is refitted by arrangeView from onSizeChanged, but only after setIsUpdate(true) arms it,
 * as onConfigurationChanged does.
 */
package com.drataza.trimapp.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.drataza.trimapp.Trim;

import java.io.IOException;

public class CustomVideoView extends TextureView {

    /**
     * Player state codes: mCurrentState holds what the player has reached, mTargetState what
     * callers last asked for.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAYBACK_COMPLETED = 5;
    public static final int STATE_ERROR = -1;

    private final String TAG = "Trim_CustomVideoView";
    private final boolean LOG_VIEW = false;

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private SurfaceTextureListener tvListner;
    /**
     * Null until onSurfaceTextureAvailable runs; openVideo needs it to build the output Surface.
     */
    private SurfaceTexture tvSurface = null;

    private int mCurrentState;
    /**
     * Video dimensions in pixels; zero means unknown, and then arrangeView keeps the full surface
     * size because both sides of its ratio test are zero.
     */
    private int mVideoHeight = 0;
    private int mVideoWidth = 0;

    private ImageView mImageView;

    /**
     * Surface size that arrangeView fits the video into; mSurfaceWidth is its partner.
     */
    private int mSurfaceHeight;
    private OnSurfaceListener mSurfaceListener = null;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private int mSurfaceWidth;
    private int mTargetState;
    /**
     * Arms onSizeChanged to recompute the layout once; it is cleared after that one recalculation.
     */
    private boolean isUpdate = false;
    private Uri mUri;

    public CustomVideoView(Context context) {
        super(context);

        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        mContext = context;
        initVideoView();
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
        mContext = context;
        initVideoView();
    }

    /**
     * Installs TextureListener, so the arrival of the surface is what triggers openVideo when a
     * URI was set earlier.
     */
    private void initVideoView() {
        Log.d(TAG, "initVideoView");
        mVideoWidth = 0;
        mVideoHeight = 0;
        setFocusable(false);
        setVisibility(View.VISIBLE);
        tvListner = new TextureListener();
        setSurfaceTextureListener(tvListner);

        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;
    }

    private class TextureListener implements SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            tvSurface = surface;
            // The surface size is taken from the texture only while the video size is still
            // unknown.
            if (mVideoWidth == 0 || mVideoHeight == 0) {
                mSurfaceWidth = width;
                mSurfaceHeight = height;
            }
            // A URI set before the surface existed is opened now.
            openVideo();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            // Only forwarded to the client; mSurfaceWidth and mSurfaceHeight are not updated here.
            if (mSurfaceListener != null) {
                mSurfaceListener.onSurfaceChanged(width, height);
            }

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the texture itself, because it has
            // just been released here.
            tvSurface.release();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

    }

    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            Log.d(TAG, "onPrepared");
            mCurrentState = STATE_PREPARED;

            // Read before the client callback, so the client can call getVideoViewWidth and
            // getVideoViewHight and get real values.
            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();

            // The client listener runs after the video size is read from the player.
            if (mOnPreparedListener != null)
                mOnPreparedListener.onPrepared(mMediaPlayer);

            // Carries out a start() that came while the player was still preparing; a pause() in
            // between sets the target to PAUSED and cancels it.
            if (mTargetState == STATE_PLAYING) {
                Log.d(TAG, "start play in onPrepared!!");
                mMediaPlayer.start();
            }

        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d(TAG, "OnCompletionListener");
            // PLAYBACK_COMPLETED still counts as a playback state in isInPlaybackState, so start()
            // or seekTo() after the end go straight to the player.
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(mMediaPlayer);

        }
    };
    MediaPlayer.OnVideoSizeChangedListener mSizeChangeedListener = new MediaPlayer.OnVideoSizeChangedListener() {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        }

    };

    private final MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d(TAG, "onError");
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            // Unless the client listener handles the error, returning false lets MediaPlayer go on
            // to call the completion listener, so the error ends in STATE_PLAYBACK_COMPLETED.
            return mOnErrorListener != null && mOnErrorListener.onError(mMediaPlayer, what, extra);
        }
    };

    /**
     * Surface 1080x1920 at rotation 0 with a 1920x1080 video gives 1920*1920 > 1080*1080, so
     * height becomes 1080*1080/1920 = 607 by integer division, and the view becomes 1080x607,
     * centered. At rotation 90 or 270 the surface sides are swapped first. getLayoutParams must be
     * non-null, so the view must already be in a parent.
     */
    public void arrangeView() {
        int width, height;
        if (getRotation() == 90 || getRotation() == 270) {
            width = mSurfaceHeight;
            height = mSurfaceWidth;
        } else {
            width = mSurfaceWidth;
            height = mSurfaceHeight;
        }
        ViewGroup.LayoutParams params = getLayoutParams();

        params.width = width;
        params.height = height;

        // Fit the video aspect ratio inside the surface
        if ((mVideoWidth * height) > (width * mVideoHeight)) {
            params.height = (width * mVideoHeight) / mVideoWidth;
        } else if ((mVideoWidth * height) < (width * mVideoHeight)) {
            params.width = (height * mVideoWidth) / mVideoHeight;
        }

        // New FrameLayout params with centre gravity replace the old ones; the parent is expected
        // to be a FrameLayout.
        setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height, Gravity.CENTER));
        invalidate();

        if (mImageView != null) {
            // The overlay image gets the same box, so it covers the video exactly.
            mImageView.setLayoutParams(new FrameLayout.LayoutParams(params.width, params.height,
                    Gravity.CENTER));
            mImageView.invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    public void openVideo() {
        Log.d(TAG, "openVideo");
        // This is a no-op until both a URI and a surface texture exist; whichever comes last opens
        // the video.
        if (mUri == null || tvSurface == null) {
            return;
        }
        // Ask the music player to pause
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);

        // Passing false drops any previous player but keeps mTargetState, so a pending start()
        // survives reopening.
        release(false);
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mContext, mUri);
            // The player keeps its own reference to the surface.
            Surface surface = new Surface(tvSurface);
            mMediaPlayer.setSurface(surface);
            // Only the local wrapper is released here.
            surface.release();
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mCurrentState = STATE_PREPARING;
            // Blocking prepare on the calling thread, which is usually the UI thread here.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException ex) {
            // On any of these failures mMediaPlayer may stay non-null, but STATE_ERROR keeps
            // isInPlaybackState false, so start, pause and seekTo leave it alone.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            ex.printStackTrace();
        } catch (SecurityException ex) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            ex.printStackTrace();
        } catch (IllegalStateException ex) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            ex.printStackTrace();
        } catch (IOException ex) {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            ex.printStackTrace();
        }

    }

    /**
     * reset() comes before release(); when cleartargetstate is true the requested state also
     * returns to IDLE. The screen keep-on flag is cleared even when there is no player.
     */
    private void release(boolean cleartargetstate) {
        Log.d(TAG, "release");
        if (mMediaPlayer != null) {

            mMediaPlayer.reset();
            mMediaPlayer.release();

            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;

            setTag(null);
            if (cleartargetstate) {
                mTargetState = STATE_IDLE;
            }
        }
        setKeepScreenOn(false);
    }

    public void pause() {
        Log.d(TAG, "pause 1");
        if (isInPlaybackState()) {
            Log.d(TAG, "pause 2");
            if (mMediaPlayer.isPlaying()) {
                Log.d(TAG, "pause 3");
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        // Recorded even when the player is not ready, so the prepared callback will not start
        // playback on its own.
        mTargetState = STATE_PAUSED;
        setKeepScreenOn(false);
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        this.mOnCompletionListener = onCompletionListener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener mOnErrorListener) {
        this.mOnErrorListener = mOnErrorListener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener mOnPreparedListener) {
        this.mOnPreparedListener = mOnPreparedListener;
    }

    public void setOnSurfaceListener(OnSurfaceListener surfaceListner) {
        this.mSurfaceListener = surfaceListner;
    }

    /**
     * Mirrors the rotation onto the overlay image; arrangeView reads getRotation, so set the
     * rotation before the layout is refitted.
     */
    @Override
    public void setRotation(float rotation) {
        if (mImageView != null) {
            mImageView.setRotation(rotation);
        }
        super.setRotation(rotation);
    }

    /**
     * Overrides the size that arrangeView uses; the prepared callback later overwrites it with the
     * player's own value.
     */
    public void setVideoHight(int videoHight) {
        this.mVideoHeight = videoHight;
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    /**
     * Opens at once if the surface already exists; otherwise openVideo returns early and the
     * surface callback opens the video later.
     */
    public void setVideoURI(Uri uri) {
        mUri = uri;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void setVideoWidth(int videoWidth) {
        this.mVideoWidth = videoWidth;
    }

    /**
     * When not yet prepared this only records the request, and the prepared callback starts the
     * player; the screen is kept on in both cases.
     */
    public void start() {
        Log.d(TAG, "start 1");
        if (isInPlaybackState()) {
            Log.d(TAG, "start 2");
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }
        mTargetState = STATE_PLAYING;
        setKeepScreenOn(true);
    }

    /**
     * Unlike release, this calls stop() first and always clears the target state, but it leaves
     * the keep-screen-on flag as it is.
     */
    public void stopPlayback() {
        Log.d(TAG, "stopPlayback 1");
        if (mMediaPlayer != null) {
            Log.d(TAG, "stopPlayback 2");
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
        }
    }

    public interface OnSurfaceListener {
        void onSurfaceChanged(int width, int height);
    }

    /**
     * True only for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player.
     */
    private boolean isInPlaybackState() {
        Log.d(TAG, "isInPlaybackState mCurrentState= " + mCurrentState);
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    /**
     * No state check: this needs a non-null player, so call it after the prepared callback.
     */
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        // Returns 0 while the player is idle, preparing, in error or absent.
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int msec) {
        Log.d(TAG, "seekTo 1");
        // Seeks made before preparation are dropped, not queued.
        if (isInPlaybackState()) {
            Log.d(TAG, "seekTo 2");
            mMediaPlayer.seekTo(msec);
        }
    }

    public View getImageView() {
        return mImageView;
    }

    public void setImageView(ImageView mImageView) {
        this.mImageView = mImageView;
    }

    public int getCurrentVideoState() {
        return mCurrentState;
    }

    public int getTragetVideoState() {
        return mTargetState;
    }

    public int getVideoViewHight() {
        return mVideoHeight;
    }

    public int getVideoViewWidth() {
        return mVideoWidth;
    }

    /**
     * Set this before a layout pass so that the next onSizeChanged refits the view.
     */
    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // First layout from 0x0: takes the new size. Later armed changes fall back to the old size
        // when the new one has a zero side, so arrangeView never gets a zero surface from a
        // collapsed pass.
        if (oldw == 0 && oldh == 0 && isUpdate) {
            // Initialize surface
            mSurfaceWidth = w;
            mSurfaceHeight = h;
            arrangeView();
            isUpdate = false;
        } else if (isUpdate) {
            if (w > 0 && h > 0) {
                mSurfaceWidth = w;
                mSurfaceHeight = h;
            } else {
                mSurfaceWidth = oldw;
                mSurfaceHeight = oldh;
            }
            arrangeView();
            isUpdate = false;

        } else {
            Log.d(TAG, "Nomal size change!!");
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On models where the GUI_BASE_SMARTPHONE bit of CURRENT_MODEL_TYPE is clear, or on
        // MODEL_TYPE_LT03, a configuration change swaps the stored video sides and arms the next
        // size change to refit the layout.
        if ((Trim.CURRENT_MODEL_TYPE & Trim.GUI_BASE_SMARTPHONE) == 0
                || Trim.CURRENT_MODEL_TYPE == Trim.MODEL_TYPE_LT03) {
            int temp = mVideoWidth;
            mVideoWidth = mVideoHeight;
            mVideoHeight = temp;
            setIsUpdate(true);
        }
    }

}
