/*
 * Wraps a native-backed video editor for a trimming app: it probes a clip's properties, pulls
 * thumbnails and exports a trimmed copy. MediaShare is a facade whose public methods forward to
 * its one inner implementation, MediaShare33_API. That implementation lazily loads a native
 * library chosen by the library-information string and creates a VideoEditor that thumbnail,
 * property and trim calls all share. Thumbnail calls need createThumbnail first, since it builds
 * the media item the later calls read. Trimming runs an AsyncTask that exports in the background
 * and reports through MediaShareTrimListener, while a shared trimming status keeps the editor from
 * being released during a running export.
 */
package com.drataza.trimapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.drataza.videoeditor.MediaItem;
import com.drataza.videoeditor.MediaVideoItem;
import com.drataza.videoeditor.VideoEditor;
import com.drataza.videoeditor.VideoEditorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaShare {

    public static final String TAG = "TrimApp_MS";

    public static final boolean LOG_VIEW = false;

    // Trimming /////////////////////////////////////////////////////////////////
    public static final int STATUS_TRIMMING_UNKNOWN       = 0;
    /**
     * Trimming status as the implementation sets it: UNKNOWN at start and again when a finished
     * task's onPostExecute runs with no newer task in its place, NOT_STARTED after a properties
     * query while no export runs, RUNNING once the worker begins exporting, and DONE when export
     * returns without throwing.
     */
    public static final int STATUS_TRIMMING_NOT_STARTED   = 1;
    public static final int STATUS_TRIMMING_RUNNING       = 2;
    public static final int STATUS_TRIMMING_DONE          = 3;


    public static final int ID_MEDIASHARE_33  = 33;

    public static final int   RESULT_OK  = 0;
    public static final int   RESULT_PROPERTIES_ERROR  = 0x40000000;
    /**
     * Hex literals above 0x7FFFFFFF, such as this one, UNSUPPORTED_INPUT and UNEXPECTED_ARGUMENT,
     * are negative ints in Java, while RESULT_PROPERTIES_ERROR and the UNSUPPORTED_* resolution,
     * size, profile and audio codes are positive, so a sign test does not separate them.
     */
    public static final int   RESULT_TRIMMING_ERROR  = 0x80000000;
    public static final int   UNSUPPORTED_PROFILE_LEVEL  = 0x40000008;
    public static final int   UNSUPPORTED_FILESIZE  = 0x40000006;
    public static final int   UNSUPPORTED_RESOLUTION  = 0x4000000A;
    public static final int   UNSUPPORTED_AUDIOCODEC  = 0x4000000C;

    /**
     * Returned by the export worker and passed to onTrimError, as is UNSUPPORTED_INPUT;
     * UNSUPPORTED_PROFILE_LEVEL, _FILESIZE, _RESOLUTION and _AUDIOCODEC come back directly from
     * getProperties.
     */
    public static final int   ERROR_LOW_MEMORY  = 0x88;
    public static final int   UNSUPPORTED_INPUT = 0x80000002;
    public static final int   UNEXPECTED_ARGUMENT = 0x80000004;
    /**
     * One of these four strings is expected in mLibraryInformation; loadLibrary picks the native
     * library from it, and getProperties applies stricter profile and resolution limits for the
     * two _sw values. Any other value makes loadLibrary fail.
     */
    public static final String MS_HW = "ms_hw";
    public static final String MS_SW= "ms_sw";
    public static final String MS_XNEON_HW = "ms_xneon_hw";
    public static final String MS_XNEON_SW= "ms_xneon_sw";

    /**
     * getProperties rejects only a length above this, so a file of exactly 2147483647 bytes still
     * passes the size check.
     */
    public static final long MAX_FILESIZE_SUPPORTED = 2147483647L; // 1024 * 1024 * 2048 - 1 = 0x7FFFFFFF




    /**
     * Set after the first successful load; once true, later loadLibrary calls return true without
     * loading again or changing the project id.
     */
    private boolean mLoaded = false;

    /**
     * Assigned once in the constructor to a MediaShare33_API; loadLibrary casts it back to that
     * type to reach its id-taking loadLibrary.
     */
    private final MediaShareAPI mApi;

    /**
     * Read by the implementation to choose the native library and the profile and resolution
     * limits; it must be non-null before loadLibrary or getProperties run, since equals is called
     * on it.
     */
    public String mLibraryInformation = null;

    /**
     * Set by the implementation's loadLibrary: true for the hardware and xneon hardware choices,
     * including the hardware choice that falls back to the software library, false otherwise.
     */
    public boolean SUPPORT_H263_QVGA = false;

    /**
     * Used by the export task to reach the PowerManager for its wake lock.
     */
    public final Context mContext;

    /**
     * Only stores its arguments and builds the implementation; nothing native is loaded until
     * loadLibrary or the first call that needs the editor. The implementation creates a Handler
     * here, so this constructor must run on a thread with a Looper.
     */
    public MediaShare(Context context, String libraryInformation){

        mContext = context;
        mLibraryInformation = libraryInformation;

        mApi = new MediaShare33_API();
    }

    /**
     * This and releaseThumbnail are synchronized on the MediaShare instance, so a cancel and a
     * release never interleave with each other; the other wrappers take no lock.
     */
    public synchronized void cancelThumbnail()
    {
        // have to call method by mApi
        mApi.cancelThumbnail();
    }

    /**
     * Must succeed before getThumbnail, getThumbnailListCB or isThumbnailSpeedPreferedOverAccuracy
     * can do anything, because it builds the media item those calls read; without it they return
     * null, nothing or false.
     */
    public boolean createThumbnail(final String inputPath, final int count, final int bitmapFormat){
        boolean result = false;

        // Most wrappers guard mApi this way: log, then return a neutral value such as false, null,
        // STATUS_TRIMMING_UNKNOWN or RESULT_PROPERTIES_ERROR instead of calling through.
        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
        }
        else
        {
            result = mApi.createThumbnail(inputPath, count, bitmapFormat);
        }

        return result;
    }

    /**
     * Fills properties from the file and returns RESULT_OK or the code of the first failed check;
     * once a media item is built, every field is filled even when an error code is returned.
     */
    public int getProperties(final String inputPath, final MediaShareProperties properties)
    {
        int   result = RESULT_OK;

        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
            result = RESULT_PROPERTIES_ERROR;
        }
        else
        {
            result = mApi.getProperties(inputPath, properties);
        }

        return result;
    }

    /**
     * offset is passed straight to the media item's getThumbnail; the result is null when no
     * thumbnail item exists or the item rejects the request.
     */
    public Bitmap getThumbnail(final int width, final int height, final int offset){
        Bitmap result = null;

        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
        }
        else
        {
            result = mApi.getThumbnail(width, height, offset);
        }

        return result;
    }



// getThumnailsListCB ///////////////////////////////////////////////////////////////////////////

    public void getThumbnailListCB(final int width,
                                   final int height,
                                   final long startMs,
                                   final long endMs,
                                   final int frameCnt,
                                   final boolean isSequential,
                                   final MediaShareThumbnailListener listener){

        // Results arrive through listener.onThumbnailProgress, one call per non-null bitmap; the
        // implementation keeps the listener and replaces it on the next list request.
        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
        }
        else
        {
            mApi.getThumbnailListCB(width, height, startMs, endMs, frameCnt, isSequential, listener);
        }
    }

    /**
     * The value can move from RUNNING to DONE and then to UNKNOWN between two calls as the worker
     * thread and onPostExecute advance it.
     */
    public int getTrimmingStatus()
    {
        int status = STATUS_TRIMMING_UNKNOWN;

        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
        }
        else
        {
            status = mApi.getTrimmingStatus();
        }

        return status;
    }

    /**
     * A pure lookup on width, height and video type that reads no editor state, so it gives the
     * same answer before any library is loaded.
     */
    public boolean isNullEncordingAvailable(int width, int height, int videoType){
        return mApi.isNullEncordingAvailable(width, height, videoType);
    }

    /**
     * False when createThumbnail has not built an item yet, or when the item rejects the
     * arguments.
     */
    public boolean isThumbnailSpeedPreferedOverAccuracy(final int thumbnailFormat, final long startMs, final long endMs){
        boolean isSpeedPrefered = false;

        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
        }
        else
        {
            isSpeedPrefered = mApi.isThumbnailSpeedPreferedOverAccuracy(thumbnailFormat, startMs, endMs);
        }

        return isSpeedPrefered;
    }

    /**
     * The id becomes the project id passed to the editor factory; after a successful first load
     * later ids are ignored, while a failed load leaves mLoaded false so the next call retries
     * with its own id.
     */
    public boolean loadLibrary(final String id)
    {
        if(!mLoaded)
        {
            if(!((MediaShare33_API) mApi).loadLibrary(id)) return false;

            Log.d(TAG, "------------ loaded MS4.0");
        }

        mLoaded = true;

        return true;
    }

    /**
     * Releases the whole shared editor, not only the thumbnail item, unless an export is running.
     */
    public synchronized boolean releaseThumbnail()
    {
        boolean result = false;
        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
        }
        else
        {
            result = mApi.releaseThumbnail();
        }

        return result;
    }

    /**
     * Cancels any export task and, if no export is running, releases the shared editor; the
     * implementation always returns true.
     */
    public boolean releaseTrimming()
    {
        return mApi.releaseTrimming();
    }

    /**
     * RESULT_OK means the export task was started, not that trimming finished; progress,
     * completion and errors arrive later through listener. An averangeBytes above zero selects the
     * size-limited export.
     */
    public int startTrimming(final String inputPath,
                             final String outputPath,
                             final float  displayRotationAngle,
                             final long   averangeBytes,
                             final int    startTimeMs,
                             final int    endTimeMs,
                             final MediaShareTrimListener listener){

        int   result = RESULT_OK;

        if(mApi == null)
        {
            Log.e(TAG, "library was not loaded!");
            result = RESULT_PROPERTIES_ERROR;
        }
        else
        {
            result = mApi.startTrimming(inputPath,
                    outputPath,
                    displayRotationAngle,
                    averangeBytes,
                    startTimeMs,
                    endTimeMs,
                    listener);
        }

        return result;
    }


    /**
     * As wired in this file, frameCount is always 0 and totalCount carries the index of the
     * delivered thumbnail.
     */
    public interface MediaShareThumbnailListener
    {
        void onThumbnailProgress   (int frameCount, int totalCount, Bitmap thumb);
    }


    /**
     * Every call in this file passes 0 as type; onTrimProgress receives 0 and the export
     * percentage, onTrimCompletion runs on the worker thread, and onTrimError runs from
     * onPostExecute with the worker's result code.
     */
    public interface MediaShareTrimListener
    {
        void onTrimProgress   (int frameCount, int totalCount);
        void onTrimCompletion (int type);
        void onTrimError      (int type, int error);
        void onTrimWarning    (int type, int warning);
    }


    /**
     * Plain holder filled by getProperties; the caller allocates it and can reuse it, since every
     * field is overwritten once a media item is built.
     */
    public static class MediaShareProperties
    {
        public int   mDurationMillis;
        public int   mVideoBitrate;
        public int   mWidth;
        public int   mHeight;
        public int   mFileType;
        public int   mVideoType;
        public int   mFps;
        public int   mVideoProfile;
        public int   mAudioType;
        public int   mAudioBitrate;
        public int   mAudioChannels;
        public int   mAudioSamplingFrequency;
        public int   mAspectRatio;
    }

    /**
     * The operations the facade forwards to; MediaShare33_API is its one implementation here.
     */
    private interface MediaShareAPI
    {
        //createThumbnail
        public boolean createThumbnail(final String inputPath, final int count, final int bitmapFormat);

        //getProperties
        public int getProperties(final String inputPath, final MediaShareProperties properties);
        //getThumbnail
        public Bitmap getThumbnail(final int width, final int height, final int offset);
        //getThumbnailListCB
        public void getThumbnailListCB(final int width,
                final int height,
                final long startMs,
                final long endMs,
                final int frameCnt,
                final boolean isSequential,
                final MediaShareThumbnailListener listener);

        //isNullEncordingAvailable
        public boolean isNullEncordingAvailable(int width, int height, int videoType);
        //isThumbnailSpeedPreferedOverAccuracy
        public boolean isThumbnailSpeedPreferedOverAccuracy(final int thumbnailFormat, final long startMs, final long endMs);

        //cancel, release
        public void cancelThumbnail();
        public boolean releaseThumbnail();
        public boolean releaseTrimming();
        public int getTrimmingStatus();

        //startTrimming
        public int startTrimming(final String inputPath, final String outputPath, final float displayRotationAngle, final long averangeBytes, final int startTimeMs, final int endTimeMs, final MediaShareTrimListener listener);
    }

    /**
     * Holds one VideoEditor shared by thumbnails, property queries and trimming, plus the
     * thumbnail media item and the state the export task reads. It passes itself as the thumbnail
     * list callback, and its Handler, created with the instance, runs deferred cancels on the
     * creating thread's Looper.
     */
    private class MediaShare33_API implements MediaShareAPI, MediaItem.GetThumbnailListCallback
    {

        /**
         * The VideoEditor
         */
        private VideoEditor mVideoEditorImpl;

        /**
         * The cancel command handler
         */
        private final Handler mExpertCancelHandler = new Handler();

        /**
         * The reference to the export thread. It is kept so that we can cancel
         * the export
         */
        private ActualExportThread mExportThread;

        /**
         * Written by startTrimming just before the task starts and read by that task; it is also
         * the target given to cancelExport.
         */
        private String mOutput;
        private MediaShareTrimListener mTrimListener;
        /**
         * Set by getThumbnailListCB and read by onThumbnail; it stays set after a list request
         * ends.
         */
        private  MediaShareThumbnailListener mTNListener;
        /**
         * Above zero, this makes the worker use the limited export with the mLimit* values below,
         * which startTrimming computes only when its averangeBytes is above zero.
         */
        private long mLimitBytes;
        private int mLimitHeight;
        private int mLimitBitrate;
        private int mLimitVideoCodec;
        private int mLimitAudioCodec;
        private int mLimitRatio;
        /**
         * The thumbnail item built by createThumbnail; cancelThumbnail and releaseThumbnail set it
         * to null, after which the thumbnail calls do nothing.
         */
        private MediaVideoItem mMediaVideoItem;
        /**
         * Stored by loadLibrary(String) and reused each time loadLibrary() recreates the editor
         * after a release; null until that first call.
         */
        private String mProjectPath;
        /**
         * Starts at the int default 0, which is STATUS_TRIMMING_UNKNOWN; both release methods
         * check it for RUNNING.
         */
        public int mTrimmingStatus;



        public MediaShare33_API(){
            onThumbnail(null, 0, 0);
        }


        /**
         * @see MediaShareAPI#cancelThumbnail()
         */
        public void cancelThumbnail()
        {
            // Cancels the list request and drops the item, so any later thumbnail call needs a new
            // createThumbnail.
            if (mMediaVideoItem != null) {
                mMediaVideoItem.cancelThumbnailList();
                mMediaVideoItem = null;
            }
        }

        /**
         * @see MediaShareAPI#createThumbnail(String, int, int)
         */
        public boolean createThumbnail(final String inputPath, final int count, final int bitmapFormat)
        {
            boolean status = false;
            // The do-while(false) lets each failure break to the single return with status still
            // false.
            do {
                // The editor may have been released by releaseThumbnail or releaseTrimming;
                // loadLibrary recreates it with the stored project id.
                if (mVideoEditorImpl == null)
                {
                    if(!loadLibrary()){
                        break;
                    }
                }

                try {
                    // The item is built on the shared editor but not added to it; if construction
                    // throws, the previous item stays in mMediaVideoItem.
                    mMediaVideoItem = new MediaVideoItem(mVideoEditorImpl, "ms3", inputPath, 0);
                } catch (IllegalArgumentException e) {
                    break;
                } catch (IOException e) {
                    break;
                }
                status = true;
            } while (false);

            return status;
        }

        /**
         * @see MediaShareAPI#getProperties(String, MediaShareProperties)
         */
        public int getProperties(final String inputPath, final MediaShareProperties properties)
        {
            int result = UNSUPPORTED_PROFILE_LEVEL;

            // A properties query resets the reported trimming status to NOT_STARTED, unless an
            // export is running.
            if (mTrimmingStatus != STATUS_TRIMMING_RUNNING)
                mTrimmingStatus = STATUS_TRIMMING_NOT_STARTED;
            // File.length returns 0 for a missing file, so a missing path passes this check and
            // fails later when the media item is built.
            File file = new File(inputPath);
            if (file.length() > MAX_FILESIZE_SUPPORTED) {
                return UNSUPPORTED_FILESIZE;
            }

            // With no editor and a library that will not load, the result is UNEXPECTED_ARGUMENT
            // rather than a properties error.
            if (mVideoEditorImpl == null)
            {
                if(!loadLibrary()){
                    return UNEXPECTED_ARGUMENT;
                }
            }

            MediaVideoItem item = null;
            try {
                // A separate item used only to read properties; it is neither added to the editor
                // nor kept after this method.
                item = new MediaVideoItem(mVideoEditorImpl,  "m1", inputPath, 0);
                if (item == null) {
                    return RESULT_PROPERTIES_ERROR;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "new MediaVideoItem\n" + e.toString());
                return RESULT_PROPERTIES_ERROR;
            } catch (IOException e) {
                return RESULT_PROPERTIES_ERROR;
            }

            // All fields are copied before any check, so a rejected file still leaves its
            // properties filled for the caller to inspect.
            properties.mFileType = item.getFileType();
            properties.mWidth = item.getWidth();
            properties.mHeight = item.getHeight();
            // The cast keeps the low 32 bits of the duration, which is exact for any clip under
            // Integer.MAX_VALUE milliseconds, about 24.8 days.
            properties.mDurationMillis = (int)item.getDuration();
            properties.mAspectRatio = item.getAspectRatio();
            properties.mFps = item.getFps();
            properties.mVideoType = item.getVideoType();
            properties.mVideoBitrate = item.getVideoBitrate();
            properties.mVideoProfile = item.getVideoProfile();
            properties.mAudioType = item.getAudioType();
            properties.mAudioBitrate = item.getAudioBitrate();
            properties.mAudioChannels = item.getAudioChannels();
            properties.mAudioSamplingFrequency = item.getAudioSamplingFrequency();

            // Software libraries get the tighter limits: a profile value above 165, or both sides
            // beyond 1280x720. Both sides must exceed the bound, so 1920x1080 is rejected here
            // while 1920x720 passes on to the later checks.
            if(mLibraryInformation.equals(MS_SW) || mLibraryInformation.equals(MS_XNEON_SW)) {
                if (properties.mVideoProfile>165)
                    {
                    result=UNSUPPORTED_PROFILE_LEVEL;
                    Log.e(TAG, "unsupported input profile or level ( "+properties.mVideoProfile+" )");
                    return result;
                }
                if (properties.mWidth>1280 && properties.mHeight>720)
                    {
                    result=UNSUPPORTED_PROFILE_LEVEL;
                    Log.e(TAG, "unsupported resolution width = "+properties.mWidth+" height = "+properties.mHeight);
                    return UNSUPPORTED_RESOLUTION;
                }
            }
            else {
                // The hardware choices reject only a profile value of exactly 255 and sizes beyond
                // 3840x2160 in both directions.
                if (properties.mVideoProfile == 255)
                    {
                    result=UNSUPPORTED_PROFILE_LEVEL;
                    Log.e(TAG, "unsupported input profile or level ( "+properties.mVideoProfile+" )");
                    return result;
                }

                if (properties.mWidth>3840 && properties.mHeight>2160)
                    {
                    result=UNSUPPORTED_PROFILE_LEVEL;
                    Log.e(TAG, "unsupported resolution width = "+properties.mWidth+" height = "+properties.mHeight);
                    return UNSUPPORTED_RESOLUTION;
                }
            }

            // Rejects only when both sides are below 128x96; for example 100x90 fails here, while
            // 100x120 passes and is then refused by the null-encoding list.
            if (properties.mWidth<128 && properties.mHeight<96)
                {
                result=UNSUPPORTED_PROFILE_LEVEL;
                Log.e(TAG, "unsupported resolution width = "+properties.mWidth+" height = "+properties.mHeight);
                return UNSUPPORTED_RESOLUTION;
            }

            // Final size gate: only the exact sizes isNullEncordingAvailable lists pass, so a
            // 1000x600 clip within every bound above still ends as UNSUPPORTED_RESOLUTION.
            boolean compatible = isNullEncordingAvailable(properties.mWidth,properties.mHeight,properties.mVideoType);

            if (compatible == false)
            {
                result=UNSUPPORTED_PROFILE_LEVEL;
                Log.e(TAG, "unsupported resolution width = "+properties.mWidth+" height = "+properties.mHeight);
                return UNSUPPORTED_RESOLUTION;
            }


            // Mono and stereo pass; three or more channels return UNSUPPORTED_AUDIOCODEC.
            if (properties.mAudioChannels>2)
            {
                result=UNSUPPORTED_PROFILE_LEVEL;
                Log.e(TAG, "unsupported audio channels "+properties.mAudioChannels);
                return UNSUPPORTED_AUDIOCODEC;
            }
            result = RESULT_OK;
            return result;
        }

        /**
         * @see MediaShareAPI#getThumbnail(int, int, int)
         */
        public Bitmap getThumbnail(final int width, final int height, final int offset)
        {
            Bitmap b = null;

            // No item means createThumbnail was not called, or its item was cancelled or released.
            if (mMediaVideoItem==null)
            {
                return null;
            }

            try
            {

                Log.d(TAG, "**** getThumbnail() : Offset :" + offset);
                b = mMediaVideoItem.getThumbnail(width,height,offset);
                Log.d(TAG, "**** getThumbnail() : Offset Done");
            }
            catch (IllegalArgumentException e)
            {
                return null;
            }
            catch (IllegalStateException e)
            {
                return null;
            }
            catch (RuntimeException e)
            {
                // Other runtime exceptions are wrapped and rethrown, so only the two caught types
                // turn into a null result.
                throw new RuntimeException(e);
            }

            return b;
        }

        /**
         * @see MediaShareAPI#getThumbnailListCB(int, int, long, long, int, boolean, MediaShareThumbnailListener)
         */
        public void getThumbnailListCB(final int width,
                final int height,
                final long startMs,
                final long endMs,
                final int frameCnt,
                final boolean isSequential,
                final MediaShareThumbnailListener listener)
        {
            if (mMediaVideoItem==null)
            {
                return;
            }

            // Stored before the request so onThumbnail can forward the bitmaps delivered for it.
            mTNListener = listener;

            try
            {
                Log.d(TAG, "**** getThumbnailListCB() : Offset :" + startMs+"/"+endMs);
                // Passing this makes onThumbnail the callback for each bitmap; IOException and the
                // argument or state errors end the request quietly, other runtime exceptions are
                // rethrown wrapped.
                mMediaVideoItem.getThumbnailList(width, height, startMs, endMs, frameCnt, isSequential, this);
                Log.d(TAG, "**** getThumbnailListCB() : Offset Done");
            }
            catch (IOException e)
            {
                return;
            }
            catch (IllegalArgumentException e)
            {
                return;
            }
            catch (IllegalStateException e)
            {
                return;
            }
            catch (RuntimeException e)
            {
                throw new RuntimeException(e);
            }

            return;
        }

        /**
         * Reflects the last value written by getProperties, the worker or onPostExecute.
         */
        public int getTrimmingStatus()
        {
            return mTrimmingStatus;
        }


        /**
         * @see MediaShareAPI#isNullEncordingAvailable(int, int, int)
         */
        public boolean isNullEncordingAvailable(int width, int height, int videoType)
        {
            boolean status = false;
            // Accepts only the exact sizes listed below. 3840x2160 and 2560x1440 need videoType 4,
            // 5 or 6; the other sizes accept any type except 1, and 352x288, 176x144 and 128x96
            // accept every type. For example 1920x1080 with type 1 gives false, while 176x144 with
            // type 1 gives true.
            if ((width<=3840) && (height<=2160))
            {
                if (((width==3840)&&(height==2160))&&((videoType==4)||(videoType==5)||(videoType==6))) // 2160p
                {
                    status = true;
                }
                else if (((width==2560)&&(height==1440))&&((videoType==4)||(videoType==5)||(videoType==6))) // 1440p
                {
                    status = true;
                }
                else if (((width==1920)&&(height==1080))&&(videoType!=1)) // 1080p
                {
                    status = true;
                }
                else if (((width==1440)&&(height==1080))&&(videoType!=1)) // HDV
                {
                    status = true;
                }
                else if (((width==1280)&&(height==720))&&(videoType!=1)) // 720p
                {
                    status = true;
                }
                else if (((width==1080)&&(height==720))&&(videoType!=1))
                {
                    status = true;
                }
                else if (((width==960)&&(height==720))&&(videoType!=1))
                {
                    status = true;
                }
                else if (((width==854)&&(height==480))&&(videoType!=1)) // 480p 16:9
                {
                    status = true;
                }
                else if (((width==800)&&(height==480))&&(videoType!=1)) // WVGA
                {
                    status = true;
                }
                else if (((width==800)&&(height==450))&&(videoType!=1))
                {
                    status = true;
                }
                else if (((width==720)&&(height==480))&&(videoType!=1)) // SD
                {
                    status = true;
                }
                else if (((width==640)&&(height==480))&&(videoType!=1)) // VGA
                {
                    status = true;
                }
                else if (((width==640)&&(height==360))&&(videoType!=1)) // 360p
                {
                    status = true;
                }
                else if (((width==480)&&(height==320))&&(videoType!=1)) // HVGA
                {
                    status = true;
                }
                else if ((width==352)&&(height==288)) // CIF
                {
                    status = true;
                }
                else if (((width==320)&&(height==240))&&(videoType!=1)) // QVGA
                {
                    status = true;
                }
                else if ((width==176)&&(height==144)) // QCIF
                {
                    status = true;
                }
                else if (((width==160)&&(height==120))&&(videoType!=1))
                {
                    status = true;
                }
                else if ((width==128)&&(height==96))
                {
                    status = true;
                }
            }

            return status;
        }

        /**
         * @see MediaShareAPI#isThumbnailSpeedPreferedOverAccuracy(int, long, long)
         */
        public boolean isThumbnailSpeedPreferedOverAccuracy(final int thumbnailFormat, final long startMs, final long endMs)
        {
            boolean speed = false;

            // No item gives false, and an argument the item rejects also gives false rather than
            // an exception.
            if (mMediaVideoItem==null)
            {
                speed = false;
            }
            else
            {
                try
                {
                    speed = mMediaVideoItem.isThumbnailSpeedPreferedOverAccuracy(thumbnailFormat, startMs, endMs);
                }
                catch (IllegalArgumentException e)
                {
                    speed = false;
                }
            }

            return speed;
        }

        /**
         * Loads the native library chosen by mLibraryInformation, then creates a fresh editor from
         * the stored project id. It returns false, leaving mVideoEditorImpl as it was, when the
         * string is unknown or loading or creation throws one of the caught types.
         */
        public boolean loadLibrary()
        {
            boolean status = false;
            final String id = mProjectPath;

            try {
                // System.load ignores a second load of the same library path in the same class
                // loader, so repeat calls after a release only create a new editor.
                if(mLibraryInformation.equals(MS_SW)) {
                    SUPPORT_H263_QVGA = false;
                    System.load("/system/lib/liblifevibes_mediashare_sw_jni.so");
                    Log.d(TAG, "ms sw loaded");

                } else if (mLibraryInformation.equals(MS_HW)) {
                    // For the hardware choice, a missing hardware library file falls back to the
                    // software one, but SUPPORT_H263_QVGA is still set true.
                    File filehw = new File("/system/lib/liblifevibes_mediashare_hw_jni.so");
                    if(!filehw.exists()){
                        SUPPORT_H263_QVGA = true;
                        System.load("/system/lib/liblifevibes_mediashare_sw_jni.so");
                        Log.d(TAG, "ms sw loaded");

                    } else {
                        SUPPORT_H263_QVGA = true;
                        System.load("/system/lib/liblifevibes_mediashare_hw_jni.so");
                        Log.d(TAG, "ms hw loaded");
                    }
                } else if(mLibraryInformation.equals(MS_XNEON_SW)) {
                    SUPPORT_H263_QVGA = false;
                    System.load("/system/lib/liblifevibes_mediashare_xneon_sw_jni.so");
                    Log.d(TAG, "ms xneon sw loaded");

                } else if(mLibraryInformation.equals(MS_XNEON_HW)){
                    SUPPORT_H263_QVGA = true;
                    System.load("/system/lib/liblifevibes_mediashare_xneon_hw_jni.so");
                    Log.d(TAG, "ms xneon hw loaded");
                } else {
                    // An unknown string returns false before any load and creates no editor.
                    SUPPORT_H263_QVGA = false;
                    Log.e(TAG, "No library is founded");
                    return false;
                }

                // Runs only after a library loaded; id is null if loadLibrary(String) was never
                // called.
                mVideoEditorImpl = VideoEditorFactory.create(id);
                status = true;
            }

            catch (IllegalArgumentException e) {
                Log.e(TAG, "loading VideoEditorImpl JNI\n" + e.toString());
            }
            catch (FileNotFoundException e) {
                Log.e(TAG, "loading VideoEditorImpl JNI\n" + e.toString());
            }
            catch (ExceptionInInitializerError e) {
                Log.e(TAG, "loading VideoEditorImpl JNI\n" + e.toString());
            }
            catch (IOException e) {
                Log.e(TAG, "loading VideoEditorImpl JNI\n" + e.toString());
            }
            catch (UnsatisfiedLinkError e){
                Log.e(TAG, "loading VideoEditorImpl JNI\n" + e.toString());
            }

            return status;
        }

        /**
         * Stores the id before loading so later editor recreations by loadLibrary() use it too.
         */
        public boolean loadLibrary(final String id)
        {
            mProjectPath = id;
            return loadLibrary();
        }

        /**
         * Forwards each thumbnail of the list to the thumbnail listener
         */
        public void onThumbnail(Bitmap bitmap, int index, int total)
        {
            // Null bitmaps, and bitmaps arriving before any list request set a listener, are
            // dropped.
            if (bitmap != null && mTNListener != null)
            {
                mTNListener.onThumbnailProgress(0, index, bitmap);
            }
        }

        /**
         * @see MediaShareAPI#releaseThumbnail()
         */
        public boolean releaseThumbnail()
        {
            // The editor is shared with trimming, so it is kept while an export runs. Otherwise the
            // next thumbnail or trimming call creates a new one through loadLibrary. The result is
            // always true.
            if (mVideoEditorImpl != null && mTrimmingStatus != STATUS_TRIMMING_RUNNING)
            {
                // Both references are cleared together because the item was built on this editor;
                // the next thumbnail or trimming call rebuilds through loadLibrary.
                mVideoEditorImpl.release();
                mMediaVideoItem=null;
                mVideoEditorImpl=null;
            }

            return true;
        }

        /**
         * @see MediaShareAPI#releaseTrimming()
         */
        public boolean releaseTrimming()
        {
            // export cancel
            if (mExportThread != null) {
                // If the export has not reported progress yet, this only sets the task's cancel
                // flag, and the next onProgress posts another releaseTrimming to finish the
                // cancel.
                mExportThread.cancel();
            }

            // While the worker reports RUNNING, the editor is left alone here; cancel releases it
            // instead once export has started.
            if (mTrimmingStatus != STATUS_TRIMMING_RUNNING && mVideoEditorImpl != null)
            {
                mVideoEditorImpl.release();
                mVideoEditorImpl = null;
            }


            return true;
        }

        /**
         * @see MediaShareAPI#startTrimming(String, String, float, long, int,
         *      int, MediaShareTrimListener)
         */
        public int startTrimming(final String inputPath,
                final String outputPath,
                final float  displayRotationAngle,
                final long   averangeBytes,
                final int    startTimeMs,
                final int    endTimeMs,
                final MediaShareTrimListener listener)
        {
            int result = RESULT_PROPERTIES_ERROR;

            Log.d(TAG, "**** Trimming start : " + startTimeMs + " end : " + endTimeMs);
            Log.d(TAG, "rotation: " + displayRotationAngle);

            do {
                // The editor may be gone after a release; it is recreated here, and a failed load
                // returns UNEXPECTED_ARGUMENT without starting a task.
                if (mVideoEditorImpl == null)
                {
                    if(!loadLibrary()){
                        result = UNEXPECTED_ARGUMENT;
                        break;
                    }

                    if (mVideoEditorImpl==null)
                    {
                        result = UNEXPECTED_ARGUMENT;
                        break;
                    }


                }

                MediaVideoItem videoItem = null;

                boolean failed = false;

                try
                {
                    // A new item for the whole input clip, later cut to the requested range and
                    // added to the shared editor; failing to open it gives UNEXPECTED_ARGUMENT.
                    videoItem = new MediaVideoItem(mVideoEditorImpl,
                            "ms3",
                            inputPath,
                            0);

                }
                catch (IllegalArgumentException e)
                {
                    failed = true;
                }
                catch (IOException e)
                {
                    failed = true;
                }

                if (failed==true)
                {
                    result = UNEXPECTED_ARGUMENT;
                    break;
                }

                // An angle other than exactly 0, 90, 180 or 270, such as -90, 360 or 90.5, leaves
                // angleCode at 0. That 0 is passed to setDisplayAngle unchanged.
                int angleCode = 0;

                // display angle codes for 0, 90, 180 and 270 degrees
                if (displayRotationAngle == 0)
                    angleCode = 100;
                else if (displayRotationAngle == 90)
                    angleCode = 101;
                else if (displayRotationAngle == 180)
                    angleCode = 102;
                else if (displayRotationAngle == 270)
                    angleCode = 103;

                try
                {
                    // Any exception from setting the angle code is treated as bad input.
                    videoItem.setDisplayAngle(angleCode);
                }
                catch (Exception e)
                {
                    android.util.Log.e(TAG, "set DiaplayAngle error!!");
                    failed = true;
                }

                if (failed==true)
                {
                    result = UNEXPECTED_ARGUMENT;
                    break;
                }

                try
                {
                    // Cuts the item to startTimeMs through endTimeMs; bounds the item rejects end
                    // the call with UNEXPECTED_ARGUMENT.
                    videoItem.setExtractBoundaries(startTimeMs, endTimeMs);
                }
                catch (IllegalArgumentException e)
                {
                    failed = true;
                }

                if (failed==true)
                {
                    result = UNEXPECTED_ARGUMENT;
                    break;
                }

                try
                {
                    // Adds the item to the same editor that the export later writes out.
                    mVideoEditorImpl.addMediaItem(videoItem);
                }
                catch (IllegalArgumentException e)
                {
                    failed = true;
                }
                catch (IllegalStateException e)
                {
                    failed = true;
                }

                if (failed==true)
                {
                    result = UNEXPECTED_ARGUMENT;
                    break;
                }

                // Only a positive byte budget computes the limited-export settings; zero or a
                // negative value leaves the mLimit* fields from any earlier call untouched.
                if (averangeBytes > 0)
                {
                    int firstWidth  = videoItem.getWidth();
                    int firstHeight = videoItem.getHeight();

                    // Maps the source size to a ratio code and a target height; for example
                    // 720x480 gives 1 and 480, 1920x1080 gives 2 and 360, 960x720 gives 3 and 480,
                    // 320x240 gives 3 and 240, 800x480 gives 4 and 480, and 352x288 gives 5 and
                    // 288.
                    if (((firstWidth==1080)&&(firstHeight==720))||
                            ((firstWidth==720)&&(firstHeight==480)))//480p
                    {
                        mLimitRatio = 1;
                        mLimitHeight = 480;
                    }
                    else if (((firstWidth==3840)&&(firstHeight==2160))||
                            ((firstWidth==1920)&&(firstHeight==1080))||
                            ((firstWidth==1280)&&(firstHeight==720))||
                            ((firstWidth==854)&&(firstHeight==480))||
                            ((firstWidth==640)&&(firstHeight==360)))
                    {
                        mLimitRatio = 2;
                        mLimitHeight = 360;
                    }
                    else if (((firstWidth==960)&&(firstHeight==720))||
                            ((firstWidth==640)&&(firstHeight==480))||
                            ((firstWidth==320)&&(firstHeight==240))||
                            ((firstWidth==160)&&(firstHeight==120))||
                            ((firstWidth==128)&&(firstHeight==96)))
                    {
                        mLimitRatio = 3;
                        // In this group only 960x720 is taller than 480, so it alone is capped;
                        // the other sizes keep their own height.
                        if (firstHeight>480)
                        {
                            mLimitHeight = 480;
                        }
                        else
                        {
                            mLimitHeight = firstHeight;
                        }
                    }
                    else if (((firstWidth==800)&&(firstHeight==480)))
                    {
                        mLimitRatio = 4;
                        mLimitHeight = firstHeight;
                    }
                    else if (((firstWidth==352)&&(firstHeight==288))||
                            ((firstWidth==176)&&(firstHeight==144)))
                    {
                        mLimitRatio = 5;
                        mLimitHeight = firstHeight;
                    }
                    else
                    {
                        // Other sizes, such as 1440x1080, 2560x1440 or 800x450, get ratio 0 and
                        // keep their own height.
                        mLimitRatio = 0;
                        mLimitHeight = firstHeight;
                    }

                    // Rounds the source video bitrate up to the next step: 100000 becomes 128000,
                    // exactly 64000 stays 64000, and anything above 512000, such as 600000,
                    // becomes 800000.
                    mLimitBitrate = videoItem.getVideoBitrate();
                    if (mLimitBitrate<=28000)
                    {
                        mLimitBitrate = 28000;
                    }
                    else if (mLimitBitrate<=40000)
                    {
                        mLimitBitrate = 40000;
                    }
                    else if (mLimitBitrate<=64000)
                    {
                        mLimitBitrate = 64000;
                    }
                    else if (mLimitBitrate<=96000)
                    {
                        mLimitBitrate = 96000;
                    }
                    else if (mLimitBitrate<=128000)
                    {
                        mLimitBitrate = 128000;
                    }
                    else if (mLimitBitrate<=192000)
                    {
                        mLimitBitrate = 192000;
                    }
                    else if (mLimitBitrate<=256000)
                    {
                        mLimitBitrate = 256000;
                    }
                    else if (mLimitBitrate<=384000)
                    {
                        mLimitBitrate = 384000;
                    }
                    else if (mLimitBitrate<=512000)
                    {
                        mLimitBitrate = 512000;
                    }
                    else
                    {
                        mLimitBitrate = 800000;
                    }

                    // The four smallest listed sizes are held to 512000; a 320x240 source at
                    // 600000 first becomes 800000 and is then cut back to 512000.
                    if(((firstWidth==128)&&(firstHeight==96))||
                            ((firstWidth==160)&&(firstHeight==120))||
                            ((firstWidth==176)&&(firstHeight==144))||
                            ((firstWidth==320)&&(firstHeight==240)))
                    {
                        if (mLimitBitrate > 512000) mLimitBitrate = 512000;
                    }

                    // The same codec codes are used for every limited export, whatever the source
                    // codecs are.
                    mLimitVideoCodec = 4;
                    mLimitAudioCodec = 2;
                }

                // Read by the task's doInBackground; a null output or listener makes the task end
                // without exporting or calling back.
                mOutput = outputPath;
                mTrimListener = listener;
                // mLimitBytes is taken from averangeBytes, so the background task takes the same
                // limited or unlimited branch chosen above.
                mLimitBytes = averangeBytes;

                // A new task on each call; mExportThread now points to it, so releaseTrimming
                // cancels this one.
                mExportThread = new ActualExportThread();
                mExportThread.execute();
                result = RESULT_OK;

            } while (false);

            return result;
        }

        /**
         * Runs one export: doInBackground holds a wake lock, runs the editor's export and maps
         * failures to a code, while onProgress, as the editor's progress listener, forwards
         * percentages and handles cancel. onPostExecute then resets the shared status and reports
         * any nonzero code as an error.
         */
        private class ActualExportThread extends AsyncTask<Void, Void, Integer>
        implements VideoEditor.ExportProgressListener
        {
            /**
             * Set by cancel and checked in onProgress and before the completion callback, so a
             * cancelled export reports neither further progress nor completion.
             */
            private boolean mCanceled;

            /**
             * The current export has started
             */
            private boolean mExportStarted;

            /**
             * The current export is complete
             */
            private boolean mCompleted;

            /**
             * A screen-dim lock, keeping the screen on dimmed and the CPU running during the
             * export; acquired in doInBackground and released in its finally, and again in
             * onPostExecute only if still held.
             */
            private final PowerManager.WakeLock mWakeLock;

            public ActualExportThread()
            {
                mWakeLock = ((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            }

            /**
             * Cancel the current export
             */
            public void cancel()
            {
                /**
                 * Mark the thread as canceled
                 */
                mCanceled = true;

                /**
                 * Stop the export process
                 */
                if (mExportStarted)
                {
                    // Errors from cancelExport are swallowed, so the editor below is released
                    // either way.
                    try
                    {
                        mVideoEditorImpl.cancelExport(mOutput);
                    }
                    catch (IllegalStateException ex)
                    {
                    }
                    catch (RuntimeException ex)
                    {
                    }

                    // With the shared editor cleared, the next thumbnail, property or trim call
                    // recreates it through loadLibrary.
                    if (mVideoEditorImpl != null) {
                        mVideoEditorImpl.release();
                        mVideoEditorImpl = null;
                    }
                }
            }

            @Override
            protected Integer doInBackground(Void... params)
            {
                // Without a listener or output path the task returns null before taking the wake
                // lock or setting RUNNING, and onPostExecute reports nothing for a null result.
                if (mTrimListener==null)
                {
                    return null;
                }

                if (mOutput==null)
                {
                    return null;
                }

                mWakeLock.acquire();

                // From here until onPostExecute, both release methods skip releasing the editor.
                mTrimmingStatus = STATUS_TRIMMING_RUNNING;//task is running.

                // trimming
                try
                {
                    // Takes the limited export exactly when startTrimming got a positive byte
                    // budget, using the ratio, height, bitrate and codec codes computed there.
                    if (mLimitBytes>0)
                    {
                        mVideoEditorImpl.setAspectRatio(mLimitRatio);
                        mVideoEditorImpl.export(mOutput,
                                mLimitHeight,
                                mLimitBitrate,
                                mLimitBytes,
                                mLimitAudioCodec,
                                mLimitVideoCodec,
                                this);
                    }
                    else
                    {
                        // The plain export, given only the output path and this task as progress
                        // listener.
                        mVideoEditorImpl.export(mOutput, this);
                    }

                    // Reached only when export returns normally; a thrown export leaves the status
                    // at RUNNING until onPostExecute resets it.
                    mTrimmingStatus = STATUS_TRIMMING_DONE;//task is done.
                }
                catch (IllegalArgumentException e)
                {
                    // Argument, state and I/O failures all map to -1, which onPostExecute reports
                    // through onTrimError.
                    return -1;
                }
                catch (IllegalStateException e)
                {
                    return -1;
                }
                catch (RuntimeException ex)
                {
                    // the error code follows the last '=' of the exception text
                    final String[] ecode = ex.toString().split("=");

                    // Text that does not parse leaves code at 0, which falls through to -1; a
                    // message ending in "=12" gives code 12 and also ends as -1.
                    int code = 0;
                    try
                    {
                        code = Integer.parseInt(ecode[ecode.length - 1]);
                    }
                    catch (NumberFormatException e)
                    {
                    }

                    // Only these three parsed codes get their own result: two map to
                    // ERROR_LOW_MEMORY and one to UNSUPPORTED_INPUT, both passed on to
                    // onTrimError.
                    if (code == 0x41100001 || code==0x818E0007)
                    {
                        return ERROR_LOW_MEMORY;
                    }

                    if (code == 0x8000000A)
                    {
                        return UNSUPPORTED_INPUT;
                    }

                    return -1;
                }
                catch (IOException e)
                {
                    return -1;
                }
                finally
                {
                    // This runs on every path after acquire, including the error returns, so the
                    // wake lock is never left held by a failed export. Clearing mExportThread
                    // stops a later releaseTrimming from cancelling a finished task; a newer task
                    // keeps its reference.
                    mWakeLock.release();

                    if (mExportThread == this)
                        mExportThread = null;
                }


                // Completion is reported here on the worker thread, before onPostExecute, and only
                // if progress reached 100 and no cancel was requested; an export that returns
                // without reaching 100 still returns 0 and so reports neither completion nor
                // error.
                if (mCompleted & !mCanceled)
                    mTrimListener.onTrimCompletion(0);

                return 0;
            }

            /**
             * The post execute. Notifies the user of the export result
             *
             * @see AsyncTask#onPostExecute(Object)
             */
            @Override
            protected void onPostExecute(Integer result)
            {
                // The DONE status set by the worker is visible only until this runs. After this
                // point, releaseTrimming is allowed to release the editor, unless a newer task
                // has started since.
                if (mExportThread == this || mExportThread == null) {
                    // The finally block has already cleared mExportThread when it was this task,
                    // so the null case is the usual one; a newer task keeps its RUNNING status.
                    mTrimmingStatus = STATUS_TRIMMING_UNKNOWN;//Trimming task is finished.
                    mExportThread=null;
                }

                // The finally block normally released the lock already; the isHeld check keeps a
                // second release from running on a lock that is no longer held.
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }

                // null, from a task that skipped export, and 0 both mean no error callback; any
                // other value, including -1, goes to onTrimError on the main thread.
                if (result != null && result != 0) {
                    mTrimListener.onTrimError(0, result);
                }
                super.onPostExecute(result);
            }

            public void onProgress(VideoEditor videoEditor, String targetfile, int progress)
            {
                // The first progress call marks the export as started, which lets cancel call
                // cancelExport and release the editor directly.
                mExportStarted = true;

                if (mCanceled)
                {
                    // A cancel requested before export started is finished here: releaseTrimming
                    // is posted to the Handler's thread, where it calls cancel again, now with
                    // mExportStarted true; this repeats on each progress call after the cancel.
                    Runnable expertRunnable = new Runnable()
                    {
                        public void run()
                        {
                            releaseTrimming();
                        }
                    };

                    mExpertCancelHandler.post(expertRunnable);
                }
                else
                {
                    mTrimListener.onTrimProgress(0, progress);

                    // Progress reaching 100 is the only thing that sets mCompleted, which
                    // doInBackground needs before it reports completion.
                    if (progress >= 100)
                        mCompleted = true;
                }
            }
        }
    }
}
