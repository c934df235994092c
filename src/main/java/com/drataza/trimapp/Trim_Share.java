/*
 * Lets the user choose a start and end point on a video with a two-handle seek bar, preview that
 * range, and write the trimmed clip through the MediaShare library, then hands the result back to
 * the caller. Three users share one native decoder: thumbnail extraction, trimming and preview
 * playback. Each has a bit in mCurrentDecoderUser, and each action checks those bits: it either
 * releases the other holders or re-posts itself through mActionHandler until the decoder is free.
 * Thumbnails come from a background ThumbnailTask that drains a shared request mask and publishes
 * bitmaps to the UI thread. A finished trim reports through TrimmingListener, which renames the
 * output and leads to returnToInvoker.
 */
package com.drataza.trimapp;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.drataza.trimapp.util.MediaShare;
import com.drataza.trimapp.util.Storage;
import com.drataza.trimapp.util.Support;
import com.drataza.trimapp.widget.DoubleSeekBar_Share;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Calendar;

public class Trim_Share extends Activity {
    public static final String TAG = "TrimApp_Share";
    public static final String TAG_CYCLE = "TrimApp__ShareCycle";

    public static final boolean LOG_VIEW = false;
    
    /**
     * The GUI base flags sit in the top two bits so that one AND tests the model family.
     * MODEL_TYPE_J carries the smartphone bit and MODEL_TYPE_LT03 the tablet bit, and callers test
     * (CURRENT_MODEL_TYPE & GUI_BASE_SMARTPHONE) != 0 to choose smartphone behaviour.
     */
    public static final int GUI_BASE_TABLET = 0x40000000;
    public static final int GUI_BASE_SMARTPHONE = 0x80000000;
    public static final int MODEL_TYPE_LT03 = GUI_BASE_TABLET + 2;
    public static final int MODEL_TYPE_J = GUI_BASE_SMARTPHONE + 1;
    /**
     * Shortest selection, in milliseconds, that may be trimmed or left for playback, and shortest
     * clip refreshAllDisplay accepts.
     */
    public static final int MINIMUM_DURATION = 1000; // 1sec
    /**
     * onCreate overwrites this with setTargetProject's mapping of the second field of the package
     * version name.
     */
    public static int CURRENT_MODEL_TYPE = MODEL_TYPE_J;
    public static String CURRENT_MEDIASHARE_INFORMATION;
    public static final int MAXIMUM_FILE_COUNT = 100;

    public static int VIDEOVIEW_WIDTH = 0;
    public static int VIDEOVIEW_HEIGHT = 0;
    public static boolean SUPPORT_VIDEO_ROTATION = true;
    public static final boolean SUPPORT_SCARED_THUMBNAIL = true;
    
    public static final String OUTPUT_EXT = ".mp4";
    private static final String OUTPUT_FILENAME = "photoring_temp";
    
    /**
     * The filename filter compares only the first char of each entry, so every entry must be a
     * single character.
     */
    static final String[] mInvalidFileNameChar = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n" };

    // Activity state
    static final int VIDEOVIEW_STATE_NONE = 0;
    /**
     * Values of mPreviewState. INTURRUPTED marks playback that a thumbnail request paused, so
     * ThumbnailTask.onPostExecute resumes it. LONG_PRESS and LONG_RELEASE follow a long press on
     * the seek bar. PAUSED_BY_ALARM lets the alarm receiver resume only playback that it paused
     * itself.
     */
    static final int VIDEOVIEW_STATE_STARTED = 1;
    static final int VIDEOVIEW_STATE_INTURRUPTED = 2;
    static final int VIDEOVIEW_STATE_LONG_PRESS = 3;
    static final int VIDEOVIEW_STATE_LONG_RELEASE = 4;
    static final int VIDEOVIEW_STATE_PAUSED_BY_ALARM = 5;
    private int mPreviewState;

    // Constants used in Thumbnail task decoder
    static final int THUMBNAIL_MASK_UNKNOWN = 0;
    /**
     * Bits of a thumbnail request: MAIN is the single large preview frame, TN the seek-bar strip,
     * TN_ZOOM the strip shown during a long press. Requests are OR-ed into mThumbnailMask and
     * consumed one bit at a time by ThumbnailTask.getNextMask.
     */
    static final int THUMBNAIL_MASK_MAIN = 0x0002;
    static final int THUMBNAIL_MASK_TN = 0x0004;
    static final int THUMBNAIL_MASK_TN_ZOOM = 0x0008;
    static final int THUMBNAIL_MASK_ALL = 0x000f;

    // Constants used in main activity
    static final String ALARM_ALERT_STARTED_ACTION = "com.samsung.sec.android.clockpackage.alarm.ALARM_STARTED_IN_ALERT";
    static final String ALARM_ALERT_STOPPED_ACTION = "com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT";
    /**
     * Bits of mCurrentDecoderUser, one per consumer of the shared decoder. Zero means nobody holds
     * it, which is what releaseDecoderInuseAndWait polls for.
     */
    static final int DECODER_USER_UNKNOWN = 0;
    static final int DECODER_USER_THUMBNAIL = 0x0001;
    static final int DECODER_USER_TRIMMING = 0x0002;
    static final int DECODER_USER_VIDEOPLAYER = 0x0004;
    /**
     * Dialog ids handled by onCreateDialog and onPrepareDialog through showDialog and
     * removeDialog.
     */
    static final int DIALOG_FILENAME = 1;
    static final int DIALOG_PROGRESS = 2;
    static final int DIALOG_CHOICE_FILENAME = 3;
    static final int DIALOG_UNSUPPORTED_FILESIZE = 4;
    static final int DIALOG_UNSUPPORTED_TYPE = 5;
    static final int MAX_FILENAME_LENGTH = 50;
    /**
     * What values for mHandler; MSG_DIALOG_PROGRESS carries the percentage in arg1.
     */
    static final int MSG_DIALOG_PROGRESS = 100;
    static final int MSG_REFRESH_DISPLAY = 101;
    static final int MSG_UPDATE_VIDEO_PROGRESS = 103;
    static final int MSG_UPDATE_PLAYPAUSE = 104;
    static final int MSG_RESTORE_USER_HANDLE_POS = 105;
    static final int MSG_SHOW_KEYPAD = 106;
    /**
     * arg1 values for MSG_UPDATE_PLAYPAUSE, interpreted by resolveUpdatePlayPauseMessage.
     */
    static final int MSG_ARG_PLAYING_VIDEO = 100;
    static final int MSG_ARG_PAUSING_VIDEO = 101;
    static final int MSG_ARG_STOPPING_VIDEO = 102;
    /**
     * What values for mActionHandler, which retries work that had to wait for the decoder.
     */
    static final int MSG_ACTION_THUMBNAIL = 2000;
    static final int MSG_ACTION_TRIMMING = 2001;
    static final int MSG_ACTION_PLAYVIDEO = 2002;
    /**
     * Retry counters for deferred play and trim requests. They are static, so every instance of
     * the activity shares them. Each deferral adds one, and once a counter exceeds ten the request
     * gives up with a toast and returns to the invoker: eleven retries, about 5.5 s at 500 ms
     * each.
     */
    private static int mActionWaitWatcherPlay = 0;
    private static int mActionWaitWatcherTrim = 0;
    static final String[] MEDIA_VIDEO_PROJECTION = { MediaStore.Video.Media.DATA };
    
    /**
     * onStart sets this, so the first onResume after a start that is not a restart runs a full
     * refreshAllDisplay. The end of onResume clears it.
     */
    private boolean mRefeshdisplay = false;
    /**
     * Number of leading strip thumbnails that already hold a bitmap, counted in onStop. A later
     * strip request starts at this index, so only the missing images are decoded.
     */
    private int mThumbnail_mask_in_count = 0;
    /**
     * releaseThumbnailTask sets this to ask the running task to stop. While it is set, or the task
     * reports mIsReleased, a new request waits in mActionHandler instead of starting a second
     * task.
     */
    private boolean mThumbnail_released = false;
    /**
     * Index into mTrimmedFiles of the file currently shown. It is 0 for the input file and is
     * incremented once when a trim completes, so the result becomes the current file.
     */
    private int mFileCount;
    /**
     * Slot 0 keeps the input path; returnToInvoker compares it with the current slot to detect
     * that the result replaced the input.
     */
    private final String[] mTrimmedFiles = new String[MAXIMUM_FILE_COUNT];

    private ActionBar titleActionBar = null;
    private MenuItem mMenuItemDone;
    private PowerManager mPowerManager;
    private AudioManager mAudioManager;

    private boolean mNewIntent = false;
    private boolean mRestart = false;

    private Display mWindowDisplay;
    private EditText mEditTextName; 
    
    private ProgressDialog mProgressDialog;
    private NumberFormat mProgressPercentFormat;

    private ThumbnailTask mThumbnailTask;
    private MediaShare mMediaShareApi;
    private ImageView[] mIvFullImage;
    private ImageView[] mIvThumbnails;
    private ImageView[] mIvThumbnailsZoom;
    private int mNumberOfImages;
    private int mVideoRotation;
    private boolean mIsMultiWindowError = false;
    /**
     * Pending thumbnail request bits. startThumbnailTask ORs bits in, getNextMask clears them one
     * by one, and releaseThumbnailTask empties the mask.
     */
    private int mThumbnailMask;
    /**
     * Time in ms of the frame shown as the main preview, taken from the user handle and clamped in
     * getThumbnailInfo.
     */
    private int mThumbnailOffset;
    /**
     * Id of the current thumbnail task run. A task whose own id no longer matches stops at its
     * next check, and releaseThumbnailTask sets this to 0 to trigger exactly that.
     */
    private long mThumbnailTaskUid;
    private boolean mOverwriteFilename;
    /**
     * Path of the empty output file created by requestTrimming. It is the trim target, and is
     * renamed on completion or deleted by the progress dialog's dismiss listener.
     */
    private String mOnTrimmingFile;
    /**
     * True once a trim completed and its output was renamed. It selects RESULT_OK in
     * returnToInvoker and stops mMediaReceiver from reacting to a scan of the current file.
     */
    private boolean mTrimmingDone;
    /**
     * True only after a successful completion. ProgressDialogListener.onDismiss uses it to choose
     * between returning the result and deleting the partial output.
     */
    private boolean mTrimmingSuccess;

    private PhoneStateListener mPhoneStateListener = null;

    private final MediaShare.MediaShareProperties mInputProperties = new MediaShare.MediaShareProperties();
    private Storage mStorage;

    private AlertDialog mFilenameDialog;
    public final TrimmingListener mTrimmingListener = new TrimmingListener();
    public final ProgressDialogListener mProgressListener = new ProgressDialogListener();

    // UI components
    private RelativeLayout mControlLayout;
    private View mPlayButton;
    private View mPauseButton;
    private View mTrimButton;
    private DoubleSeekBar_Share mDoubleSeekBar;
    private VideoView mVideoView;
    /**
     * True while the user drags the seek bar; progress polling stops and setVideoProgress leaves
     * the user handle alone.
     */
    private boolean mDragging;
    /**
     * True from the moment a source is set until onPrepared runs, so doPlayPauseAction ignores
     * presses while a load is pending.
     */
    private boolean mVideoOnprepared;
    private int mCurrentDecoderUser;
    /**
     * Time the user handle returns to after playback ends or is refused near the right handle; it
     * holds the left handle's time.
     */
    private int mSaveHandlePosition;
    /**
     * Once set, neither handler processes messages and trim callbacks stay silent; onStart clears
     * it again.
     */
    private boolean mIsActivityFinishing;
    /**
     * Set when the unsupported-file dialog is created. onResume then starts no thumbnails, and a
     * configuration change skips restoring handles.
     */
    private boolean mUnsupportedShowing = false;
    /**
     * Set when the configuration changes during a trim, so the progress dialog's dismiss listener
     * replays onConfigurationChanged afterwards.
     */
    private boolean mIsConfigChanged;
    /**
     * Saved handle times for tablet configuration changes; -1 means nothing is saved, and
     * refreshAllDisplay resets all three to -1.
     */
    public int mSaveUserBarTime;
    public int mSaveLeftBarTime;
    public int mSaveRightBarTime;

    private Toast toastMsg = null;
    /**
     * Duration read from the file metadata. When positive, it caps the duration reported by
     * MediaShare.
     */
    private int mTotalDuration = 0;

    /**
     * Pauses playback when an alarm alert starts, and resumes it when the alert stops, but only if
     * this receiver did the pausing.
     */
    private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ALARM_ALERT_STARTED_ACTION)) {
                if (isVideoPlaying()) {
                    doPauseAction();
                    // doPauseAction sets the state to NONE, so this mark has to be set after the
                    // call.
                    mPreviewState = VIDEOVIEW_STATE_PAUSED_BY_ALARM;
                }
            } else if (action.equals(ALARM_ALERT_STOPPED_ACTION)) {
                if (mPreviewState == VIDEOVIEW_STATE_PAUSED_BY_ALARM) {
                    doPlayPauseAction();
                }
            }
        }
    };

    /**
     * Leaves the activity when the volume holding the current file is unmounted, or, before any
     * trim has finished, when a scan is reported for the current file itself.
     */
    private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                String path = intent.getData().getPath();
                // The prefix test matches any file that lies under the unmounted volume's path.
                if (!path.isEmpty() && mTrimmedFiles[mFileCount].startsWith(path)) {
                    returnToInvoker();
                }
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) {
                if (!mTrimmingDone) {
                    String path = intent.getData().getPath();
                    if (!path.isEmpty() && path.equals(mTrimmedFiles[mFileCount])) {
                        returnToInvoker();
                    }
                }
            }
        }
    };

    /**
     * Pauses playback when audio output becomes noisy, for example when a wired or Bluetooth
     * output disconnects, as long as a clip with a positive duration is playing.
     */
    private final BroadcastReceiver mAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                if (mVideoView.isPlaying()) {
                    Boolean pluggedHead = intent.getIntExtra("state", 0) == 1;
                }
            } else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (mVideoView.isPlaying()) {
                    boolean bluetoothDisconnect = intent.getBooleanExtra("android.bluetooth.a2dp.extra.DISCONNECT_A2DP", false);
                    
                    if (mVideoView.getDuration() > 0) {
                        if (mVideoView.isPlaying()) {
                            doPauseAction();
                        }
                    }
                }
            }
        }
    };

    /**
     * Only a permanent loss of focus pauses playback; transient losses do nothing here.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                doPauseAction();
            }
        }
    };
    
    /**
     * Any video capability broadcast marks a multi-window error. onTaskDestroyed then picks a
     * different message when thumbnails fail as unsupported, and onResume clears the flag.
     */
    private final BroadcastReceiver mVideoCapabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mIsMultiWindowError = true;
        }
    };
    
    /**
     * Retries actions that had to wait for the shared decoder. Once the activity is finishing
     * nothing runs, so queued retries end with it.
     */
    private final Handler mActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Message myMessage;
            if (!mIsActivityFinishing) {
                switch (msg.what) {
                case Trim_Share.MSG_ACTION_THUMBNAIL:
                    // A task is created only when none exists. If the existing task was told to
                    // release, the request is re-posted every 100 ms until onTaskDestroyed clears
                    // mThumbnailTask. A running task that is not releasing needs nothing, because
                    // it picks up new bits of mThumbnailMask itself.
                    if (mThumbnailTask == null) {
                        mThumbnailTask = new ThumbnailTask();
                        mThumbnailTask.execute();
                        mThumbnail_released = false;
                    } else {
                        if (mThumbnailTask.mIsReleased || mThumbnail_released) {
                            mActionHandler.removeMessages(Trim_Share.MSG_ACTION_THUMBNAIL);
                            myMessage = mActionHandler.obtainMessage();
                            myMessage.what = Trim_Share.MSG_ACTION_THUMBNAIL;
                            mActionHandler.sendMessageDelayed(myMessage, 100);
                        }
                    }    
                    break;
                case Trim_Share.MSG_ACTION_TRIMMING:
                    doTrimmingAction(msg.arg1, msg.arg2);
                    break;
                case Trim_Share.MSG_ACTION_PLAYVIDEO:
                    doPlayPauseAction();
                    break;
                }
            }
        }
    };

    /**
     * Carries UI work posted from callbacks and from the thumbnail thread: progress dialog value,
     * display refresh, playback polling, play/pause state, handle restore and showing the
     * keyboard. Nothing runs once the activity is finishing.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            Message nMsg;
            InputMethodManager imm;
            if (!mIsActivityFinishing) {
                switch (msg.what) {
                    case MSG_DIALOG_PROGRESS:
                        setProgressDialogValue(msg.arg1);
                        break;
    
                    case MSG_REFRESH_DISPLAY:
                        // While trimming holds the decoder, the refresh request re-posts itself at
                        // once, so it runs as soon as the trimming bit is cleared.
                        if ((mCurrentDecoderUser & DECODER_USER_TRIMMING) == DECODER_USER_TRIMMING) {
                            nMsg = obtainMessage(MSG_REFRESH_DISPLAY);
                            mHandler.sendMessage(nMsg);
                        } else {
                            refreshAllDisplay(mTrimmedFiles[mFileCount]);
                        }
                        break;
    
                    case MSG_UPDATE_VIDEO_PROGRESS:
                        // Polls every 500 ms while playing and not dragging. setVideoProgress
                        // returns -1 once playback has reached the right handle, which ends the
                        // polling.
                        if (setVideoProgress() > -1) {
                            if (!mDragging && mVideoView.isPlaying()) {
                                nMsg = obtainMessage(MSG_UPDATE_VIDEO_PROGRESS);
                                mHandler.sendMessageDelayed(nMsg, 500);
                            }
                        }
                        break;
    
                    case MSG_UPDATE_PLAYPAUSE:
                        resolveUpdatePlayPauseMessage(msg.arg1);
                        break;
                        
                    case MSG_RESTORE_USER_HANDLE_POS:
                        // Moves the user handle back to the saved time and requests a fresh main
                        // frame there, so the still image matches the handle.
                        mDoubleSeekBar.moveUserHandleTo(mSaveHandlePosition, true);
                        mThumbnailOffset = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_USER);
                        startThumbnailTask(Trim_Share.THUMBNAIL_MASK_MAIN);
                        break;
    
                    case MSG_SHOW_KEYPAD:
                        // Sent after the filename dialog is shown, so the keyboard request runs on
                        // a later message than the one that showed the dialog.
                        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(mEditTextName, InputMethodManager.SHOW_IMPLICIT); 
                        break;
                    }
            }
        }
    };


    /**
     * Clears the image views selected by the mask bits: the main view, the strip views, the zoom
     * views, or any combination. THUMBNAIL_MASK_ALL clears all three.
     */
    private void clearThumbnailImage(int mask) {
        int i = 0;

        if ((mask & Trim_Share.THUMBNAIL_MASK_MAIN) == Trim_Share.THUMBNAIL_MASK_MAIN) {
            mIvFullImage[0].setImageBitmap(null);
        }
        if ((mask & Trim_Share.THUMBNAIL_MASK_TN) == Trim_Share.THUMBNAIL_MASK_TN) {
            for (i = 0; i < mNumberOfImages; ++i) {
                mIvThumbnails[i].setImageBitmap(null);
            }
        }
        if ((mask & Trim_Share.THUMBNAIL_MASK_TN_ZOOM) == Trim_Share.THUMBNAIL_MASK_TN_ZOOM) {
            for (i = 0; i < mNumberOfImages; ++i) {
                mIvThumbnailsZoom[i].setImageBitmap(null);
            }
        }
    }

    /**
     * Finds the lowest free three-digit suffix for filename in the output directory. It queries
     * the media store for paths matching '<dir><name>_%.mp4', marks each match's number in a
     * 1000-slot table, then tries 1 to 999 in order, also checking the file system. With
     * clip_001.mp4 and clip_002.mp4 indexed it returns "clip_003", unless that file already exists
     * on disk. It returns null when every number is taken.
     */
    private String computeNewFilename(String filename) {
        String filePath = mStorage.OUTPUT_DIR + filename;
        String projection[] = { MediaStore.Video.Media.DATA };
        filePath = URLEncoder.encode(filePath);
        Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                MediaStore.Video.VideoColumns.DATA + " LIKE '" + filePath + "_%" + OUTPUT_EXT + "'", null,
                MediaStore.Video.Media.DATA + " ASC");
        int[] currentNumberTable = new int[1000];
        // Build a table for referencing files with same name
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    String titleNumber = getFileTitleNumber(cursor.getString(0), mStorage.OUTPUT_DIR + filename);
                    if (titleNumber != null) {
                        // getFileTitleNumber yields exactly three characters, so a numeric result
                        // stays below 1000. A non-numeric suffix throws NumberFormatException and
                        // is skipped.
                        currentNumberTable[Integer.parseInt(titleNumber)] = -1;
                    }
                } catch (NumberFormatException exception) {
                    // just ignore
                }
            }
            cursor.close();
        }
        // Resolve filename with lowest sequential number
        int length = currentNumberTable.length;
        for (int i = 1; i < length; i++) {
            if (-1 != currentNumberTable[i]) {
                String candidate = filename + "_" + String.format("%03d", i);
                if (!new File(mStorage.OUTPUT_DIR + candidate + OUTPUT_EXT).exists()) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Position 0 writes the trim next to the source file and checks space in the source's
     * directory. Position 1 writes to the output directory. Both name the file trimmed_ followed
     * by the current epoch milliseconds, and any other position does nothing.
     */
    private void doChoiceFilenameAction(int position) {
        String newName = null;
        switch (position) {
            case 0: // Overwrite
                if (!isLowMemory(true)) {
                    String newPath = mTrimmedFiles[mFileCount].substring(0, mTrimmedFiles[mFileCount].lastIndexOf('/'));
                    newName = "trimmed_" + String.valueOf(System.currentTimeMillis());
                    mOverwriteFilename = true;
                    requestTrimming(newPath + "/", newName);
                }
                break;
            case 1: // Auto naming
                if (!isLowMemory(false)) {
                    newName = "trimmed_" + String.valueOf(System.currentTimeMillis());
                    requestTrimming(mStorage.OUTPUT_DIR, newName);
                }
                break;
        }
    }

    /**
     * Starts the native trim once neither thumbnails nor playback hold the decoder. Otherwise it
     * re-posts itself with the same range every 500 ms, and after more than ten deferrals it shows
     * a toast and leaves.
     */
    private void doTrimmingAction(int startMillis, int endMillis) {
        if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                || (mCurrentDecoderUser & Trim_Share.DECODER_USER_VIDEOPLAYER) == Trim_Share.DECODER_USER_VIDEOPLAYER) {
            if (mActionWaitWatcherTrim > 10) {
                showToast(R.string.message_notResponding, Toast.LENGTH_SHORT);
                returnToInvoker();
            } else {
                mActionWaitWatcherTrim += 1;
                mActionHandler.removeMessages(MSG_ACTION_TRIMMING);
                Message myMessage = mActionHandler.obtainMessage();
                myMessage.what = Trim_Share.MSG_ACTION_TRIMMING;
                myMessage.arg1 = startMillis;
                myMessage.arg2 = endMillis;
                mActionHandler.sendMessageDelayed(myMessage, 500);
            }
        } else {
            mActionWaitWatcherTrim = 0;
            // Starts only while the progress dialog is showing, or was never created. If the user
            // cancelled the dialog during a deferral, the queued trim is dropped.
            if (mProgressDialog == null || mProgressDialog.isShowing()) {
                String srcPath = mTrimmedFiles[mFileCount];
                String targetPath = mOnTrimmingFile;
                mCurrentDecoderUser |= Trim_Share.DECODER_USER_TRIMMING;
                mTrimmingSuccess = false;
                // The return code reports immediate failures; later outcomes arrive through
                // mTrimmingListener.
                int mediaShareReturnCode = mMediaShareApi.startTrimming(srcPath, targetPath, mVideoRotation, 1992294L, startMillis, endMillis,
                        mTrimmingListener);
                // Each failure code maps to its own toast. stopTrimming clears the trimming bit
                // and dismisses the dialog, whose dismiss listener then deletes the empty output
                // file.
                if (mediaShareReturnCode != MediaShare.RESULT_OK) {
                    if (MediaShare.UNEXPECTED_ARGUMENT == mediaShareReturnCode) {
                        stopTrimming(R.string.message_unexpectedData);
                    } else if (MediaShare.UNSUPPORTED_INPUT == mediaShareReturnCode) {
                        stopTrimming(R.string.message_unsupportedFile);
                    } else {
                        stopTrimming(R.string.message_trimmingFail);
                    }
                }
            }
        }
    }

    /**
     * Uses reflection to OR a vendor-specific flag into the window attributes so the status bar
     * can be opened from notifications. Where those fields do not exist, a lookup throws, a
     * warning is logged and the attributes stay unchanged.
     */
    private void enableStatusBarOpenByNotification() {
        Log.e(TAG, "start enableStatusBarByNotification");

        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Class<?> layoutClass = Class.forName("android.view.WindowManager$LayoutParams");
            Field SAMSUNG_WINDOW_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION =
                    layoutClass.getDeclaredField("SAMSUNG_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION");
            Field samsungFlags = layoutClass.getDeclaredField("samsungFlags");
            int origianlFlags = samsungFlags.getInt(lp);

            samsungFlags.setInt(lp, origianlFlags | SAMSUNG_WINDOW_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION.getInt(null));
            getWindow().setAttributes(lp);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "Class.getDeclaredField() NoSuchFieldException");
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Field.getInt/setInt IllegalArgumentException");
        } catch (IllegalAccessException e) {
            Log.w(TAG, "Field.getInt/setInt IllegalArgumentException");
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Class.forName() ClassNotFoundException");
        }
    }

    /**
     * Builds the filename filters: index 0 strips invalid characters and index 1 caps the length.
     * InputFilters run in array order, so the length check sees the text after stripping.
     */
    private InputFilter[] getEditTextFilter() {
        InputFilter[] arrayOfInputFilter = new InputFilter[2];

        arrayOfInputFilter[1] = new FilenameLengthFilter();
        arrayOfInputFilter[0] = new InputFilter() {
            // Keeps every source character not listed in mInvalidFileNameChar; "a/b?c" becomes
            // "abc". If anything was removed it shows a toast and returns the shortened text.
            // Otherwise it returns the original source, so its spans survive.
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String filtered = "";
                CharSequence localCharSequence = filtered;
                for (int i = 0; i < source.length(); i++) {
                    boolean invalid = false;
                    for (int j = 0; j < mInvalidFileNameChar.length; j++)
                        if (mInvalidFileNameChar[j].charAt(0) == source.charAt(i)) {
                            invalid = true;
                        }
                    if (!invalid) {
                        String keptChar = String.valueOf(source.charAt(i));
                        localCharSequence = filtered + keptChar;
                        filtered = localCharSequence.toString();
                    }
                }
                if (source.length() != filtered.length()) {
                    showToast(R.string.message_invalidCharacter, Toast.LENGTH_SHORT);
                    return localCharSequence;
                }
                return source;
            }
        };
        return arrayOfInputFilter;
    }
    
    /**
     * Strips the directory and the last extension: "/sd/Movies/clip.v2.mp4" becomes "clip.v2". A
     * path ending in '/' comes back whole. A name such as ".hidden" keeps its dot, because only a
     * dot after position 0 counts.
     */
    public static String getFileTitle(String path) {
        int begin = path.lastIndexOf('/');
        if (begin >= 0 && ++begin < path.length()) {
            path = path.substring(begin);
        }
        begin = path.lastIndexOf('.');
        if (begin > 0) {
            path = path.substring(0, begin);
        }
        return path;
    }

    /**
     * Returns the three characters between start and ".mp4", or null. The full path must be
     * exactly start plus four characters plus the extension. For start "/out/clip",
     * "/out/clip_007.mp4" leaves "_007.mp4"; the dot is at index 4, so "007" is returned.
     * "/out/clip-007.mp4" has the right length but no underscore and yields null.
     */
    public static String getFileTitleNumber(String full, String start) {
        if (full.length() != (start.length() + 4 + OUTPUT_EXT.length())) {
            return null;
        } else {
            String suffix = full.replace(start, "");
            int dotIndex = suffix.lastIndexOf('.');
            if (dotIndex == 4) {
                suffix = suffix.substring(0, dotIndex);
                if (suffix.startsWith("_", 0)) {
                    return suffix.substring(1);
                }
            }
        }
        return null;
    }

    /**
     * Estimates the output size as the source file size scaled by the selected share of the
     * duration: 10 s chosen from a 40 s clip stored in 80 MB gives about 20 MB. With
     * incSrcFileLength set, the source's own directory is checked (the overwrite case); otherwise
     * the output directory is. A toast appears when Storage reports too little space.
     */
    private boolean isLowMemory(boolean incSrcFileLength) {
        int durationMillis = mInputProperties.mDurationMillis;
        int starMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT);
        int endMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT);
        float coef = ((float) (endMillis - starMillis)) / durationMillis;
        File file = new File(mTrimmedFiles[mFileCount]);
        long approxTrimFileSize = (long) (coef * file.length());
        String destinationPath = mStorage.OUTPUT_DIR;
        if (incSrcFileLength) {
            destinationPath = file.getParent();
        }
        if (Storage.isLowMemory(approxTrimFileSize, destinationPath)) {
            showToast(R.string.message_notEnoughSpace, Toast.LENGTH_SHORT);
            return true;
        }
        return false;
    }

    /**
     * The tag is set only while a source is loaded, so a view without one counts as stopped. An
     * IllegalStateException from the player also counts as not playing.
     */
    private boolean isVideoPlaying() {
        boolean isPlaying = false;
        if (mVideoView.getTag() != null) {
            try {
                isPlaying = mVideoView.isPlaying();
            } catch (IllegalStateException exception) {
            }
        }
        return isPlaying;
    }

    /**
     * Proposes a name made of the input's base name plus a "-trim-MM-DD-hh-mm-ss" stamp of 20
     * characters, and opens the filename dialog with it selected. The base is cut so that name and
     * stamp fit in 46 characters, which is MAX_FILENAME_LENGTH minus ".mp4"; a 30-character base
     * keeps its first 26.
     */
    private void prepareTrimming() {
        File file = new File(mTrimmedFiles[0]);
        String fn;
        fn = file.getName();
        fn = fn.substring(0, fn.lastIndexOf('.'));
        Calendar c = Calendar.getInstance();
        final String dateformat = "-trim-%02d-%02d-%02d-%02d-%02d";
        String timeSuffix = String.format(dateformat, (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
        int nameLength = fn.length();
        int timeLength = timeSuffix.length();
        int extLength = OUTPUT_EXT.length();
        int maxTitleLength = MAX_FILENAME_LENGTH - extLength;
        if (nameLength + timeLength > maxTitleLength) {
            fn = fn.substring(0, maxTitleLength - timeLength);
        }
        // The dialog must be shown before setText, because onCreateDialog is what creates
        // mEditTextName, and the text watcher uses mFilenameDialog's buttons.
        showDialog(DIALOG_FILENAME);
        String newFilename = fn + timeSuffix;
        mEditTextName.setText(newFilename);
        mEditTextName.selectAll();

        // On smartphone models the keyboard is requested through a posted message, which runs
        // after the current one has shown the dialog.
        if ((CURRENT_MODEL_TYPE & GUI_BASE_SMARTPHONE) != 0) {
            mHandler.sendEmptyMessage(MSG_SHOW_KEYPAD);
        }
    }

    /**
     * Pauses playback whenever the call state leaves idle. The listener is kept in a field so
     * unregPhoneStateListener can remove it.
     */
    private void regPhoneStateListener() {
        TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // state CALL_STATE_IDLE = 0, CALL_STATE_RINGING = 1,
                // CALL_STATE_OFFHOOK = 2
                if (state != TelephonyManager.CALL_STATE_IDLE)
                    doPauseAction();
            }
        };
        tpm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Releases every decoder user except user. Thumbnails are cancelled unless user is the
     * thumbnail bit; trimming and playback are released only when their bits are set.
     * DECODER_USER_UNKNOWN releases all three. Thumbnail release is asynchronous: its bit clears
     * only when the task exits.
     */
    private void releaseDecoderInuse(int user) {
        int inuse;

        if (Trim_Share.DECODER_USER_THUMBNAIL != user) {
            releaseThumbnailTask();
        }
        if ((inuse = (mCurrentDecoderUser & Trim_Share.DECODER_USER_TRIMMING)) == Trim_Share.DECODER_USER_TRIMMING && inuse != user) {
            releaseTrimming();
        }
        if ((inuse = (mCurrentDecoderUser & Trim_Share.DECODER_USER_VIDEOPLAYER)) == Trim_Share.DECODER_USER_VIDEOPLAYER && inuse != user) {
            releaseVideoPlayer();
        }
    }

    /**
     * Releases everything, then blocks the calling thread for up to 50 × 100 ms = 5 s until
     * mCurrentDecoderUser is zero. Trimming and playback clear their bits at once, so the wait
     * mainly covers the thumbnail loop clearing its bit.
     */
    private void releaseDecoderInuseAndWait() {
        int i;
        releaseDecoderInuse(Trim_Share.DECODER_USER_UNKNOWN);
        for (i = 0; i < 50; i++) {
            if (mCurrentDecoderUser == Trim_Share.DECODER_USER_UNKNOWN) {
                break;
            }
            SystemClock.sleep(100);
        }
    }

    /**
     * Asks the thumbnail task to stop without interrupting it. The pending mask is emptied, and a
     * zero mThumbnailTaskUid makes the task's id checks fail so its loop exits. A native fetch
     * still in progress is cancelled first.
     */
    private void releaseThumbnailTask() {
        mThumbnailMask = THUMBNAIL_MASK_UNKNOWN;
        mThumbnailTaskUid = 0;

        mThumbnail_released = true;

        if (mThumbnailTask != null && !mThumbnailTask.isCancelled()) {
            if (!mThumbnailTask.mGetThumbnailsDone) {
                mMediaShareApi.cancelThumbnail();
            }
            mThumbnailTask.cancel(false);
        }
    }

    /**
     * Dismissing the progress dialog triggers ProgressDialogListener.onDismiss, which returns the
     * result or deletes the partial file, so the trimming bit is cleared before that.
     */
    private void releaseTrimming() {
        mMediaShareApi.releaseTrimming();
        mCurrentDecoderUser &= ~Trim_Share.DECODER_USER_TRIMMING;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Stops playback and drops the source. Clearing the tag and the video bit means the next play
     * reloads the current file. The play/pause UI is reset unless the activity is finishing.
     */
    private void releaseVideoPlayer() {
        mHandler.removeMessages(MSG_UPDATE_PLAYPAUSE);
        mHandler.removeMessages(MSG_UPDATE_VIDEO_PROGRESS);
        if (isVideoPlaying()) {
            mVideoView.pause();
        }
        mAudioManager.abandonAudioFocus(mAudioFocusListener);

        mVideoView.stopPlayback();
        mVideoView.setVideoURI(null);
        mVideoView.setTag(null);
        mCurrentDecoderUser &= ~Trim_Share.DECODER_USER_VIDEOPLAYER;
        mDragging = false;
        mVideoOnprepared = false;
        if (!mIsActivityFinishing) {
            resolveUpdatePlayPauseMessage(Trim_Share.MSG_ARG_STOPPING_VIDEO);
        }
    }

    /**
     * Maps a MSG_ARG_* code to UI state. Playing hides the still image and shows pause, pausing
     * only swaps the button, and any other code (stopping) also restores the still image. Button
     * enablement is recomputed in every case.
     */
    private void resolveUpdatePlayPauseMessage(int statusCode) {
        if (statusCode == Trim_Share.MSG_ARG_PLAYING_VIDEO) {
            setVideoViewVisibility(true);
            updatePlayPauseButton(true);
        } else if (statusCode == Trim_Share.MSG_ARG_PAUSING_VIDEO) {
            updatePlayPauseButton(false);
        } else {
            setVideoViewVisibility(false);
            updatePlayPauseButton(false);
        }
        updateButtonsEnabled();
    }

    /**
     * Sets the activity result: RESULT_OK with the current file's uri after a successful trim,
     * RESULT_CANCELED otherwise. The overwrite extra is added only when the current path equals
     * the input path, ignoring case. The TRIMAPP_RESULT broadcast is sent every time, and
     * mIsActivityFinishing stops both handlers and the flag-checking callbacks.
     */
    private void returnToInvoker() {
        boolean filenameOverwriting = mTrimmingDone && mTrimmedFiles[0].equalsIgnoreCase(mTrimmedFiles[mFileCount]);
        Intent returnIntent = new Intent();
        if (mTrimmingDone) { // Trimming success
            returnIntent.setData(Uri.fromFile(new File(mTrimmedFiles[mFileCount])));
            if (filenameOverwriting) {
                returnIntent.putExtra("overwrite", filenameOverwriting);
            }
            setResult(RESULT_OK, returnIntent);
        } else { // Trimming canceled or error
            setResult(RESULT_CANCELED, returnIntent);
        }

        Intent residentBroadcasting = new Intent("intent.action.TRIMAPP_RESULT");
        if (filenameOverwriting) {
            residentBroadcasting.putExtra("overwrite", filenameOverwriting);
        }
        sendBroadcast(residentBroadcasting);

        mIsActivityFinishing = true;
        finish();
    }

    private void setMenuItemDoneEnable(boolean isEnable) {
        if (mMenuItemDone != null) {
            mMenuItemDone.setEnabled(isEnable);
        }
    }

    /**
     * Maps the second version-name field to a model type: 7 gives the tablet type and 8 the
     * smartphone type. Any other value starts finishing the activity and returns 0, which carries
     * neither GUI bit.
     */
    private int setTargetProject(int versionName) {
        int target;

        switch (versionName) {
            case 7: // LT03
                target = MODEL_TYPE_LT03;
                break;
            case 8: // J
                target = MODEL_TYPE_J;
                break;
            default:
                returnToInvoker();
                target = 0;
                break;
        }
        return target;
    }

    /**
     * Moves the user handle to the playback position and stops playback once it reaches the right
     * handle. Returns the position, 0 when nothing is loaded or the user is dragging, or -1 after
     * stopping, which ends the poller. After a stop, the user handle returns to the saved
     * position.
     */
    private int setVideoProgress() {
        int ret = 0, surpassedTime;
        if (mVideoView.getTag() != null && !mDragging) {
            surpassedTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT);
            ret = mVideoView.getCurrentPosition();
            mDoubleSeekBar.moveUserHandleTo(ret, false);
            if (ret >= surpassedTime) {
                if (isVideoPlaying()) {
                    mPreviewState = VIDEOVIEW_STATE_NONE;
                    mVideoView.pause();
                }
                releaseVideoPlayer();
                mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
                ret = -1;
            }
        }
        return ret;
    }

    /**
     * Looks up the controls of the freshly set layout and wires the listeners. Without an action
     * bar the layout has its own trim and cancel buttons, and focus moves vertically between
     * handles and buttons. mNumberOfImages comes from the display width and sizes the arrays built
     * in setupUIImageViews.
     */
    private void setupUIComponents() {
        mControlLayout = (RelativeLayout) findViewById(R.id.control_layout);

        mPlayButton = findViewById(R.id.btn_play);
        mPauseButton = findViewById(R.id.btn_pause);
        View cancelButton = null;
        if (titleActionBar == null) {
            mTrimButton = findViewById(R.id.btn_trim);
            cancelButton = findViewById(R.id.btn_cancel);
        }
        mDoubleSeekBar = (DoubleSeekBar_Share) findViewById(R.id.double_seekbar_share);
        DoubleSeekBarListener dbListener = new DoubleSeekBarListener();
        mDoubleSeekBar.setOnDoubleSeekBarListener(dbListener);

        mVideoView = (VideoView) findViewById(R.id.full_video);
        mVideoView.setFocusable(false);
        mVideoView.setVisibility(View.VISIBLE);
        VideoViewListener vvListener = new VideoViewListener();
        mVideoView.setOnErrorListener(vvListener);
        mVideoView.setOnPreparedListener(vvListener);
        mVideoView.setOnCompletionListener(vvListener);

        if (titleActionBar == null) {
            mDoubleSeekBar.setNextFocusDownId(DoubleSeekBar_Share.HANDLE_ID_LEFT, R.id.btn_play);
            mDoubleSeekBar.setNextFocusDownId(DoubleSeekBar_Share.HANDLE_ID_RIGHT, R.id.btn_cancel);
            mTrimButton.setNextFocusUpId(R.id.left_handle);
            mPlayButton.setNextFocusUpId(R.id.left_handle);
            mPauseButton.setNextFocusUpId(R.id.left_handle);
            cancelButton.setNextFocusUpId(R.id.right_handle);
        } else {
            mPlayButton.setNextFocusDownId(R.id.left_handle);
            mPauseButton.setNextFocusDownId(R.id.left_handle);
            mDoubleSeekBar.setNextFocusDownId(DoubleSeekBar_Share.HANDLE_ID_LEFT, R.id.right_handle);
            mDoubleSeekBar.setNextFocusUpId(DoubleSeekBar_Share.HANDLE_ID_RIGHT, R.id.left_handle);
        }
        mNumberOfImages = mDoubleSeekBar.getDisplayedNumberOfImages(mWindowDisplay.getWidth());
    }

    /**
     * Creates two sets of mNumberOfImages thumbnail views. The normal set goes into the seek bar
     * now; the zoom set is kept aside for onLongPressed to swap in. It must run after
     * setupUIComponents, which sets mNumberOfImages.
     */
    private void setupUIImageViews() {
        int i;
        LayoutInflater factory = getLayoutInflater();

        mIvFullImage = new ImageView[1];
        mIvFullImage[0] = ((ImageView) findViewById(R.id.full_image));

        mIvThumbnails = new ImageView[mNumberOfImages];
        mIvThumbnailsZoom = new ImageView[mNumberOfImages];

        for (i = 0; i < mNumberOfImages; ++i) {
            ImageView iv = (ImageView) factory.inflate(R.layout.view_thumbnail, null);
            mIvThumbnails[i] = iv;
            mDoubleSeekBar.addImageViewToLinear(iv);
        }
        for (i = 0; i < mNumberOfImages; ++i) {
            ImageView iv = (ImageView) factory.inflate(R.layout.view_thumbnail, null);
            mIvThumbnailsZoom[i] = iv;
        }
    }

    /**
     * A stringId of 0 skips the toast; onTrimError passes 0 because it picks its own message
     * afterwards.
     */
    private void stopTrimming(int stringId) {
        mTrimmingSuccess = false;
        releaseTrimming();
        if (stringId != 0) {
            showToast(stringId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Checks that MediaShare accepts the input's width, height and video type, and that the
     * selection spans at least MINIMUM_DURATION; a 0.8 s selection is refused. DIALOG_FILENAME
     * equals 1, which doChoiceFilenameAction treats as auto naming, so the trim goes to the output
     * directory without asking for a name.
     */
    private void trimButtonClicked() {
        if (!mMediaShareApi.isNullEncordingAvailable(mInputProperties.mWidth, mInputProperties.mHeight, mInputProperties.mVideoType)) {
            showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);
        } else {
            int starMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT);
            int endMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT);
            if ((endMillis - starMillis) < Trim_Share.MINIMUM_DURATION) {
                showToast(R.string.message_shortDuration, Toast.LENGTH_SHORT);
            } else {
                mActionWaitWatcherTrim = 0;
                mOverwriteFilename = false;
                doChoiceFilenameAction(Trim_Share.DIALOG_FILENAME);
            }
        }
    }

    private void unregPhoneStateListener() {
        TelephonyManager tpm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // onCreate may have ended before the listener was registered.
        if (mPhoneStateListener != null)
            tpm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    // Perform actions

    public boolean doPauseAction() {
        // Acts only when something is playing and reports whether it paused. Pending UI messages
        // are removed first so a queued "playing" update cannot undo the pause. One progress
        // update then puts the handle at the paused position; it does not repost, because the
        // player is no longer playing.
        boolean paused = false;
        if (isVideoPlaying()) {
            mHandler.removeMessages(MSG_UPDATE_PLAYPAUSE);
            mHandler.removeMessages(MSG_UPDATE_VIDEO_PROGRESS);
            mPreviewState = VIDEOVIEW_STATE_NONE;
            mVideoView.pause();
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_UPDATE_PLAYPAUSE;
            msg.arg1 = MSG_ARG_PAUSING_VIDEO;
            mHandler.sendMessage(msg);
            mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_PROGRESS);
            paused = true;
        }
        return paused;
    }

    /**
     * Toggles preview playback. While thumbnails or trimming hold the decoder it re-posts itself
     * every 500 ms, giving up with a toast after more than ten tries. During a phone call it only
     * shows a toast.
     */
    public void doPlayPauseAction() {
        if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                || (mCurrentDecoderUser & Trim_Share.DECODER_USER_TRIMMING) == Trim_Share.DECODER_USER_TRIMMING) {
            if (mActionWaitWatcherPlay > 10) {
                showToast(R.string.message_notResponding, Toast.LENGTH_SHORT);
                returnToInvoker();
            } else {
                mActionWaitWatcherPlay += 1;
                mActionHandler.removeMessages(MSG_ACTION_PLAYVIDEO);
                Message myMessage = mActionHandler.obtainMessage();
                myMessage.what = Trim_Share.MSG_ACTION_PLAYVIDEO;
                mActionHandler.sendMessageDelayed(myMessage, 500);
            }
        } else {
            boolean justLoaded = false;
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                showToast(R.string.during_call, Toast.LENGTH_SHORT);
            } else {
                mActionWaitWatcherPlay = 0;
                // Presses made between loading a source and onPrepared fall through here and do
                // nothing.
                if (!mVideoOnprepared) {
                    Message msg;
                    // A null tag means nothing is loaded, so the current file is loaded, its path
                    // becomes the tag and the video bit is taken.
                    if (mVideoView.getTag() == null) {
                        mVideoView.setVideoURI(Uri.fromFile(new File(mTrimmedFiles[mFileCount])));
                        mVideoView.setTag(mTrimmedFiles[mFileCount]);
                        mCurrentDecoderUser |= Trim_Share.DECODER_USER_VIDEOPLAYER;
                        mVideoOnprepared = true;
                        justLoaded = true;
                    }
                    if (mDoubleSeekBar != null) {
                        mDoubleSeekBar.setUpdateTimeField(DoubleSeekBar_Share.HANDLE_ID_USER);
                    }
                    if (isVideoPlaying()) {
                        doPauseAction();
                    } else {
                        mPreviewState = VIDEOVIEW_STATE_STARTED;
                        mVideoView.start();
                        mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                        // After a fresh load the UI update is left to onPrepared, which first
                        // seeks to the user handle and posts the same messages after 200 ms.
                        if (!justLoaded) {
                            msg = mHandler.obtainMessage();
                            msg.what = MSG_UPDATE_PLAYPAUSE;
                            msg.arg1 = MSG_ARG_PLAYING_VIDEO;
                            mHandler.sendMessage(msg);
                            mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_PROGRESS);
                        }
                    }
                }
            }
        }
    }

    // Override ingherited methods from Activity

    @Override
    public void onBackPressed() {
        // The finishing flag is set before the release, so callbacks fired during it neither
        // restart work nor touch the UI.
        mIsActivityFinishing = true;
        releaseDecoderInuseAndWait();
        returnToInvoker();
        super.onBackPressed();
    }

    /**
     * Click handler named in the layout; a null view is ignored.
     */
    public void onButtonClick(View button) {
        if (button != null) {
            int viewId = button.getId();
            switch (viewId) {
                case R.id.btn_trim:
                    trimButtonClicked();
                    break;
                case R.id.btn_play:
                case R.id.btn_pause:
                    int handleBoxPos = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_USER);
                    int endMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT);
                    // When the user handle is within one second of the right handle there is
                    // nothing to play, so the handle goes back to the left handle and playback
                    // does not start. Right at 9000 ms and user at 8500 ms gives 500 < 1000.
                    if (endMillis - handleBoxPos < MINIMUM_DURATION) { // Handle
                                                                       // near
                                                                       // end
                                                                       // of
                                                                       // window
                                                                       // handle
                        mSaveHandlePosition = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT);
                        mHandler.sendEmptyMessage(Trim_Share.MSG_RESTORE_USER_HANDLE_POS);
                    } else {
                        // With nothing loaded, thumbnails and trimming are released and the video
                        // bit is set. The thumbnail bit clears only when its task exits, so a
                        // still-running task sends the request through the deferral below.
                        if (mVideoView.getTag() == null) {
                            releaseDecoderInuse(Trim_Share.DECODER_USER_VIDEOPLAYER);
                            mCurrentDecoderUser |= Trim_Share.DECODER_USER_VIDEOPLAYER;
                        }
                        if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                                || (mCurrentDecoderUser & Trim_Share.DECODER_USER_TRIMMING) == Trim_Share.DECODER_USER_TRIMMING) {
                            mActionHandler.removeMessages(MSG_ACTION_PLAYVIDEO);
                            Message myMessage = mActionHandler.obtainMessage();
                            myMessage.what = Trim_Share.MSG_ACTION_PLAYVIDEO;
                            mActionHandler.sendMessageDelayed(myMessage, 500);
                        } else {
                            doPlayPauseAction();
                        }
                    }
                    break;
                case R.id.btn_cancel:
                    onBackPressed();
                    break;
            }
        }
    }

    /**
     * Only tablet models rebuild here; on smartphone models only the base call runs. Handle times
     * are saved only while the saved values are -1, so repeated changes keep the first snapshot.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        Log.d(TAG_CYCLE, "==> onConfigurationChanged");
        super.onConfigurationChanged(configuration);
        if ((CURRENT_MODEL_TYPE & GUI_BASE_SMARTPHONE) == 0) { // LT03
            mThumbnail_mask_in_count = 0;
            mDoubleSeekBar.clearLongPress(false);
            if (mSaveLeftBarTime < 0) {
                mSaveLeftBarTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT);
                mSaveRightBarTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT);
                mSaveUserBarTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_USER);
            }
            // During a trim only the views are rebuilt. mIsConfigChanged makes the progress
            // dialog's dismiss listener replay this method after the trim, when the decoder can be
            // released and the display refreshed.
            if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_TRIMMING) == Trim_Share.DECODER_USER_TRIMMING) {
                mIsConfigChanged = true;
                setupViews();
            } else {
                mIsConfigChanged = false;
                releaseDecoderInuseAndWait();
                setupViews();
                // The saved times are copied into locals because refreshAllDisplay resets the
                // fields to -1.
                int left = 0, right = 0, middle = 0;
                if (-1 < mSaveLeftBarTime) {
                    left = mSaveLeftBarTime;
                    right = mSaveRightBarTime;
                    middle = mSaveUserBarTime;
                }
                refreshAllDisplay(mTrimmedFiles[mFileCount]);
                // Restore user handle range if any.
                if (!mUnsupportedShowing && -1 < left) {
                    // Skipped while the unsupported-file dialog is up, since that clip will not be
                    // edited.
                    mDoubleSeekBar.restoreHandleState(left, right, middle);
                }
            }
        }
    }

    /**
     * Validates the launch and sets up the session. Every failure calls returnToInvoker and
     * returns before any view exists. The media receiver is registered first, so the unregister in
     * onDestroy matches it even on those early exits.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Loading MediaShare library and initializing the APP
        super.onCreate(savedInstanceState);
        // One Toast is reused by both showToast overloads, so a new message replaces the previous
        // one instead of queueing.
        toastMsg = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaFilter.addDataScheme("file");
        registerReceiver(mMediaReceiver, mediaFilter);

        PackageInfo pkgInfo;
        try {
            pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            returnToInvoker();
            return;
        }

        if (pkgInfo.versionName == null) {
            returnToInvoker();
            return;
        }
        // The version name is split on dots: the second field selects the model type and the third
        // is passed to MediaShare as its information string.
        String subVersionStr[] = pkgInfo.versionName.split("\\.");
        Log.i(TAG, "Trim APP version name: " + pkgInfo.versionName);
        CURRENT_MODEL_TYPE = setTargetProject(Integer.parseInt(subVersionStr[1]));
        CURRENT_MEDIASHARE_INFORMATION = subVersionStr[2].toString();

        Log.d(TAG_CYCLE, "==> onCreate");

        Intent intent = getIntent();
        if (intent == null) {
            returnToInvoker();
            return;
        }
        Uri uri = intent.getParcelableExtra("uri");
        if (uri == null) {
            returnToInvoker();
            return;
        }
        // mFileCount is still 0, so the input path goes into slot 0.
        mTrimmedFiles[mFileCount] = uri.getPath();
        File file = new File(mTrimmedFiles[mFileCount]);
        if (!file.exists()) {
            showToast(R.string.message_fileNotExist, Toast.LENGTH_SHORT);
            returnToInvoker();
            return;
        }

        regPhoneStateListener();

        enableStatusBarOpenByNotification();

        mWindowDisplay = getWindowManager().getDefaultDisplay();
        mCurrentDecoderUser = Trim_Share.DECODER_USER_UNKNOWN;
        mThumbnailMask = THUMBNAIL_MASK_UNKNOWN;
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat.setMaximumFractionDigits(0);
        mVideoRotation = 0;

        mNewIntent = false;
        mRestart = false;
        mThumbnail_released = false;
        mThumbnail_mask_in_count = 0;

        // Rotation is read through a reflected METADATA_KEY_VIDEO_ROTATION; if the reflection
        // fails, rotation stays 0. A RuntimeException from the retriever itself releases it and
        // ends the activity with a toast.
        if (SUPPORT_VIDEO_ROTATION) {
            MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            if (mediaRetriever != null) {
                try {
                    Class<?> reflectedClass = Class.forName("android.media.MediaMetadataRetriever");
                    Field metaKeyField = reflectedClass.getDeclaredField("METADATA_KEY_VIDEO_ROTATION");
                    mediaRetriever.setDataSource(mTrimmedFiles[mFileCount]);
                    mVideoRotation = Integer.parseInt(mediaRetriever.extractMetadata(metaKeyField.getInt(null)));
                } catch (ClassNotFoundException e) {
                } catch (NoSuchFieldException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (RuntimeException ex) {
                    Log.e(TAG, "RuntimeException");
                    try {
                        mediaRetriever.release();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                    showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
                    returnToInvoker();
                    return;
                }
                // Map rotation codes to degrees
                switch (mVideoRotation) {
                    // Codes 1 to 3 become degrees; any other value, such as 90, is kept as read.
                    case 1:
                        mVideoRotation = 90;
                        break;
                    case 2:
                        mVideoRotation = 180;
                        break;
                    case 3:
                        mVideoRotation = 270;
                        break;
                }
                // If the duration is missing or not a number, mTotalDuration stays 0 and
                // refreshAllDisplay applies no cap.
                String durationStr = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    mTotalDuration = Integer.parseInt(durationStr);
                } catch (NumberFormatException nfe) {
                }

                try {
                    mediaRetriever.release();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        mStorage = new Storage();
        mStorage.setOutDirectoryForPhotoring();
        if (!mStorage.checkAvaliableLimitMemory()) {
            // The value 1 passed here is Toast.LENGTH_LONG.
            showToast(R.string.message_notEnoughSpace, 1);
            returnToInvoker();
            return;
        }

        String tempPath = Storage.PROJECT_DIR;
        // Native temporary files go under the external cache directory when external storage is
        // mounted or not removable, and under Storage.PROJECT_DIR otherwise.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            tempPath = getExternalCacheDir().getPath() + "/.trim/";
        }
        mMediaShareApi = new MediaShare(this, CURRENT_MEDIASHARE_INFORMATION);
        if (mMediaShareApi == null || !mMediaShareApi.loadLibrary(tempPath)) {
            showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
            returnToInvoker();
            return;
        }

        titleActionBar = getActionBar();
        if (titleActionBar != null) {
        }

        setupViews();
    }

    /**
     * Each managed dialog is built once. refreshAllDisplay calls removeDialog on the three trim
     * dialogs so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (id) {
            case DIALOG_FILENAME:
                View textInputView = factory.inflate(R.layout.dialog_rename, null);
                mEditTextName = (EditText) textInputView.findViewById(R.id.edit_filename);
                mEditTextName.setFilters(getEditTextFilter());
                mEditTextName.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Disable ok button if input is empty
                        if (TextUtils.isEmpty((new String("" + s)).trim())) {
                            // Keeps OK disabled while the name is empty or only spaces.
                            mFilenameDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            mFilenameDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                        }
                    }

                });
                AlertDialog.Builder filenameAlert = new AlertDialog.Builder(this);
                filenameAlert.setView(textInputView);
                // onPrepareDialog replaces the OK button's view click listener. The dialog
                // therefore does not close on OK, and only requestTrimming dismisses it after the
                // output file was created.
                filenameAlert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Handled by the listener set in onPrepareDialog
                    }
                });
                filenameAlert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        removeDialog(DIALOG_FILENAME);
                    }
                });
                mFilenameDialog = filenameAlert.create();
                mFilenameDialog.setTitle(R.string.title_newFilename);
                mFilenameDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog = mFilenameDialog;
                break;
            case DIALOG_PROGRESS:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setTitle(R.string.message_trimming);
                mProgressDialog.setCanceledOnTouchOutside(false);
                // A null number format hides the "n/max" text and leaves only the percentage.
                mProgressDialog.setProgressNumberFormat(null);
                // The cancel button goes through the same listener as a back-key cancel, stopping
                // the native trim if it is still running.
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mProgressListener.onCancel(dialog);
                            }
                        });
                mProgressDialog.setOnCancelListener(mProgressListener);
                mProgressDialog.setOnDismissListener(mProgressListener);
                dialog = mProgressDialog;
                break;
            case DIALOG_CHOICE_FILENAME:
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.title_trim);
                // Item positions match doChoiceFilenameAction: 0 overwrites next to the source, 1
                // names the file automatically.
                ad.setItems(R.array.menu_choice_filename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        doChoiceFilenameAction(position);
                        dialog.dismiss();
                    }
                });
                dialog = ad.create();
                break;
            case DIALOG_UNSUPPORTED_FILESIZE:
            case DIALOG_UNSUPPORTED_TYPE:
                int messageId = R.string.message_tooLargeFile;
                if (DIALOG_UNSUPPORTED_TYPE == id) {
                    messageId = R.string.message_unsupportedFile;
                }
                // Both OK and cancel on this dialog leave the activity.
                mUnsupportedShowing = true;
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.title_unabletotrimfile)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        returnToInvoker();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        returnToInvoker();
                    }
                }).create();
                break;
        }
        return dialog;
    }

    /**
     * Runs only with an action bar. The rotate item is hidden, and done starts disabled until
     * updateButtonsEnabled sees a valid selection.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (titleActionBar != null) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu, menu);
            MenuItem rotate = menu.findItem(R.id.item_rotate);
            rotate.setVisible(false);
            mMenuItemDone = menu.findItem(R.id.item_done);
            setMenuItemDoneEnable(false);
            return true;
        }
        return false;
    }

    /**
     * Undoes onCreate's registrations and makes sure no decoder user outlives the activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG_CYCLE, "==> onDestroy");
        unregisterReceiver(mMediaReceiver);
        unregPhoneStateListener();
        releaseDecoderInuseAndWait();
        super.onDestroy();
    }

    /**
     * Without an action bar, pressing down while no control in the control layout has focus moves
     * focus to the seek bar.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (titleActionBar == null && keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && mControlLayout.getFocusedChild() == null) {
            mDoubleSeekBar.requestFocus();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A uri whose path differs from the current one replaces the current slot and re-reads
     * rotation and duration. mNewIntent then makes onRestart or onResume rebuild the display. The
     * same path changes nothing, and a missing uri or intent ends the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG_CYCLE, "==> onNewIntent");
        if (intent != null) {
            Uri data = intent.getParcelableExtra("uri");
            if (data == null) {
                returnToInvoker();
                return;
            }
            String filenameFromIntent = data.getPath();
            if (!mTrimmedFiles[mFileCount].equals(filenameFromIntent)) {
                mTrimmedFiles[mFileCount] = filenameFromIntent;
                mStorage.setOutDirectoryForPhotoring();
                // A file without these metadata keeps none of the previous file's values.
                mVideoRotation = 0;
                mTotalDuration = 0;
                if (SUPPORT_VIDEO_ROTATION) {
                    MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
                    if (mediaRetriever != null) {
                        try {
                            Class<?> reflectedClass = Class.forName("android.media.MediaMetadataRetriever");
                            Field metaKeyField = reflectedClass.getDeclaredField("METADATA_KEY_VIDEO_ROTATION");
                            mediaRetriever.setDataSource(mTrimmedFiles[mFileCount]);
                            mVideoRotation = Integer.parseInt(mediaRetriever.extractMetadata(metaKeyField.getInt(null)));
                        } catch (ClassNotFoundException e) {
                        } catch (NoSuchFieldException e) {
                        } catch (IllegalArgumentException e) {
                        } catch (IllegalAccessException e) {
                        }
                        // Map rotation codes to degrees
                        switch (mVideoRotation) {
                            case 1:
                                mVideoRotation = 90;
                                break;
                            case 2:
                                mVideoRotation = 180;
                                break;
                            case 3:
                                mVideoRotation = 270;
                                break;
                        }

                        String durationStr = mediaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            mTotalDuration = Integer.parseInt(durationStr);
                        } catch ( NumberFormatException nfe )
                        {
                        }

                        try {
                            mediaRetriever.release();
                        } catch (IOException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
                setIntent(intent);
                mNewIntent = true;
            }
        } else {
            returnToInvoker();
            return;
        }
    }

    /**
     * Home and cancel behave like back, and done like the trim button; any other item returns
     * false to the system.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            case R.id.item_cancel:
                onBackPressed();
                break;
            case R.id.item_done:
                trimButtonClicked();
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Pauses the preview, unregisters the three receivers registered in onResume, and waits for
     * every decoder user to stop. overridePendingTransition(0, 0) suppresses the transition
     * animation.
     */
    @Override
    protected void onPause() {
        Log.d(TAG_CYCLE, "==> onPause");
        doPauseAction();

        unregisterReceiver(mAudioReceiver);
        unregisterReceiver(mVideoCapabilityReceiver);
        unregisterReceiver(mAlarmReceiver);

        releaseDecoderInuseAndWait();

        if (mDoubleSeekBar != null) {
            mDoubleSeekBar.clearLongPress(false);
        }
        
        overridePendingTransition( 0, 0 );
        super.onPause();
    }

    /**
     * Replacing the view listener bypasses AlertDialog's automatic dismiss. An empty name or a
     * failed file creation therefore leaves the dialog open for correction.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_FILENAME:
                mFilenameDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditTextName.getWindowToken(), 0);
                        String fileTitle = mEditTextName.getText().toString().trim();
                        requestTrimming(mStorage.OUTPUT_DIR, fileTitle);
                    }
                });
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (titleActionBar != null) ? true : false;
    }

    /**
     * A restart caused by a new intent clears both flags, so onResume performs the full refresh
     * that onStart requested. Any other restart makes onResume only resume thumbnail work.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG_CYCLE, "==> onRestart");
        if (mNewIntent) {
            mNewIntent = false;
            mRestart = false;
        } else {
            mRestart = true;
        }
    }

    /**
     * Without storage-write or phone-state permission the activity finishes with result code 200.
     * The receivers are registered on every path, matching the unconditional unregister in
     * onPause.
     */
    @Override
    public void onResume() {
        boolean finish = false;
        Log.d(TAG_CYCLE, "==> onResume");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED) {
            setResult(200, new Intent());
            finish();
        } else {
            File file = new File(mTrimmedFiles[mFileCount]);
            if (!file.exists()) {
                showToast(R.string.message_fileNotExist, Toast.LENGTH_SHORT);
                finish = true;
            }
        }

        IntentFilter filterAudio = new IntentFilter();
        filterAudio.addAction(Intent.ACTION_HEADSET_PLUG);
        filterAudio.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(mAudioReceiver, filterAudio);
        
        mIsMultiWindowError = false;
        IntentFilter videoIntentFilter = new IntentFilter();
        videoIntentFilter.addAction("android.intent.action.VIDEOCAPABILITY");
        registerReceiver(mVideoCapabilityReceiver, videoIntentFilter);

        IntentFilter ivAlarmFilter = new IntentFilter();
        ivAlarmFilter.addAction(ALARM_ALERT_STARTED_ACTION);
        ivAlarmFilter.addAction(ALARM_ALERT_STOPPED_ACTION);
        registerReceiver(mAlarmReceiver, ivAlarmFilter);
        
        if (!mUnsupportedShowing) {
            // After a restart, thumbnail work resumes. If onStop found the strip incomplete, the
            // main frame and the missing strip images are requested; otherwise only the main
            // frame. mNeedLoopRestart makes the task renew its id after its first pass.
            if (mRestart) {
                if (mThumbnail_mask_in_count < mNumberOfImages) {
                    startThumbnailTask(THUMBNAIL_MASK_MAIN | THUMBNAIL_MASK_TN);
                    if (mThumbnailTask != null) {
                        mThumbnailTask.mNeedLoopRestart = true;
                    }
                } else {
                    startThumbnailTask(THUMBNAIL_MASK_MAIN);
                    if (mThumbnailTask != null) {
                        mThumbnailTask.mNeedLoopRestart = true;
                    }
                }
                mRestart = false;
            } else if (mRefeshdisplay || mNewIntent) {
                refreshAllDisplay(mTrimmedFiles[mFileCount]);
                mNewIntent = false;
            } else {
                // A resume that followed only onPause, so only the main frame is redrawn.
                startThumbnailTask(THUMBNAIL_MASK_MAIN);
            }
        }
        mRefeshdisplay = false;

        super.onResume();

        if (finish) {
            returnToInvoker();
        }
    }

    /**
     * Requests a full refresh on the next onResume and clears the finishing flag, so a restarted
     * activity processes handler messages again.
     */
    @Override
    protected void onStart() {
        Log.d(TAG_CYCLE, "==> onStart");
        super.onStart();
        mRefeshdisplay = true;
        mIsActivityFinishing = false;
    }

    /**
     * Counts the leading strip thumbnails that hold a bitmap, stopping at the first empty one, so
     * a restart decodes only the rest; then it releases all decoder users. The count runs only
     * when the previous count was below the total, so a complete strip stays marked complete.
     */
    @Override
    public void onStop() {
        Log.d(TAG_CYCLE, "==> onStop");
        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_STARTED"));
        if (mIvThumbnails != null && mThumbnail_mask_in_count < mNumberOfImages) {
            mThumbnail_mask_in_count = 0;
            for (int i = 0; i < mNumberOfImages; i++) {
                if (mIvThumbnails[i].getDrawable() != null && ((BitmapDrawable) mIvThumbnails[i].getDrawable()).getBitmap() != null) {
                    mThumbnail_mask_in_count++;
                } else {
                    break;
                }
            }
        }
        releaseDecoderInuseAndWait();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Every time focus returns, hides the navigation and status bars again in sticky immersive
        // mode.
        Log.i(TAG, "onWindowFocusChanged() hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // Public methods

    public void refreshAllDisplay(String filepath) {
        // Reloads the clip's properties and resets the whole editing state; nothing happens while
        // a trim is running. Unsupported files open a dialog that ends the activity, and clips
        // under one second end it at once. Otherwise dialogs are dropped, the handles span 0 to
        // the duration, images are cleared, and both the main frame and the whole strip are
        // requested.
        int errorCode;
        if (mMediaShareApi.getTrimmingStatus() != MediaShare.STATUS_TRIMMING_RUNNING) {
            errorCode = mMediaShareApi.getProperties(filepath, mInputProperties);
            if (errorCode != MediaShare.RESULT_OK) {
                if (MediaShare.UNSUPPORTED_FILESIZE == errorCode) {
                    showDialog(DIALOG_UNSUPPORTED_FILESIZE);
                } else {
                    showDialog(DIALOG_UNSUPPORTED_TYPE);
                }
            } else {
                if (mInputProperties.mDurationMillis < MINIMUM_DURATION) {
                    showToast(R.string.message_tooSmallFile, Toast.LENGTH_SHORT);
                    returnToInvoker();
                    return;
                }
                removeDialog(DIALOG_CHOICE_FILENAME);
                removeDialog(DIALOG_PROGRESS);
                removeDialog(DIALOG_FILENAME);
                mThumbnail_mask_in_count = 0;
                mPreviewState = VIDEOVIEW_STATE_NONE;
                mSaveLeftBarTime = -1;
                mSaveRightBarTime = -1;
                mSaveUserBarTime = -1;
                mDoubleSeekBar.setStartTime(0);
                // The metadata duration caps MediaShare's value when it is known and smaller:
                // 10040 ms from MediaShare and 10000 ms from metadata gives an end time of 10000
                // ms.
                if (mTotalDuration > 0 ) {
                    if (mTotalDuration < mInputProperties.mDurationMillis) {
                        mInputProperties.mDurationMillis = mTotalDuration;
                    }
                }
                mDoubleSeekBar.setEndTime(mInputProperties.mDurationMillis);
                mDoubleSeekBar.refreshDisplay();
                clearThumbnailImage(THUMBNAIL_MASK_ALL);
                updateButtonsEnabled();
                mThumbnailOffset = 0;
                startThumbnailTask(Trim_Share.THUMBNAIL_MASK_MAIN | Trim_Share.THUMBNAIL_MASK_TN);
                if (mThumbnailTask != null) {
                    mThumbnailTask.mNeedLoopRestart = true;
                }
            }
        }
    }

    /**
     * Creates the empty file <path><filename>.mp4, deleting an existing one first, and trims the
     * range between the left and right handles into it. Playback and thumbnails are released
     * first, and if their bits are still set the trim is deferred through mActionHandler. A blank
     * name or a failed file creation shows a toast and stops there.
     */
    public void requestTrimming(String path, String filename) {
        File file;
        int errorDetected = 0;
        releaseDecoderInuse(Trim_Share.DECODER_USER_TRIMMING);

        if (TextUtils.isEmpty(filename.trim())) {
            showToast(R.string.message_nameEmpty, Toast.LENGTH_SHORT);
            errorDetected = -1;
        }
        if (errorDetected == 0) {
            String fullPath = path + filename;
            file = new File(fullPath + OUTPUT_EXT);
            if (file.exists()) {
                file.delete();
            }
            if (0 == errorDetected) {
                try {
                    file.createNewFile();
                } catch (IOException ioException) {
                    Log.e(TAG, "createNewFile()\n" + ioException.toString());
                    showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
                    errorDetected = -1;
                } catch (SecurityException securityException) {
                    Log.e(TAG, "createNewFile()\n" + securityException.toString());
                    showToast(R.string.message_securityException, Toast.LENGTH_SHORT);
                    errorDetected = -1;
                }
                if (0 == errorDetected) {
                    if (mFilenameDialog != null && mFilenameDialog.isShowing()) {
                        mFilenameDialog.dismiss();
                    }
                    mOnTrimmingFile = file.getPath();
                    // The trimming bit is set before the dialog appears, so thumbnail requests and
                    // play presses made meanwhile wait.
                    mCurrentDecoderUser |= Trim_Share.DECODER_USER_TRIMMING;
                    showDialog(DIALOG_PROGRESS);
                    setProgressDialogValue(0);
                    int starMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT);
                    int endMillis = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT);
                    if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                            || (mCurrentDecoderUser & Trim_Share.DECODER_USER_VIDEOPLAYER) == Trim_Share.DECODER_USER_VIDEOPLAYER) {
                        mActionHandler.removeMessages(MSG_ACTION_TRIMMING);
                        Message myMessage = mActionHandler.obtainMessage();
                        myMessage.what = Trim_Share.MSG_ACTION_TRIMMING;
                        myMessage.arg1 = starMillis;
                        myMessage.arg2 = endMillis;
                        mActionHandler.sendMessageDelayed(myMessage, 500);
                    } else {
                        doTrimmingAction(starMillis, endMillis);
                    }
                }
            }
        }
    }

    /**
     * Update progress dialog progression value
     * 
     * @param value progress value in percentage
     */
    public void setProgressDialogValue(int value) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(value);
        }
    }

    /**
     * While playing, the still image becomes fully transparent with no background. Otherwise it is
     * opaque over the screen background colour.
     */
    public void setVideoViewVisibility(boolean isPlaying) {
        if (isPlaying) {
            mIvFullImage[0].setAlpha(0);
            mIvFullImage[0].setBackgroundColor(0);
        } else {
            mIvFullImage[0].setAlpha(255);
            mIvFullImage[0].setBackgroundColor(getResources().getColor(R.color.screen_background));
        }
    }

    /*
     * Store the window size, call setContentView() and set up the UI components.
     */
    public void setupViews() {
        // The display size goes into static fields that ThumbnailTask passes to MediaShare when it
        // opens the file.
        VIDEOVIEW_WIDTH = mWindowDisplay.getWidth();
        VIDEOVIEW_HEIGHT = mWindowDisplay.getHeight();
        setContentView(R.layout.trim_ex_share);
        setupUIComponents();
        setupUIImageViews();
        onButtonClick(null);
    }

    public void showToast(int resourceId, int duration) {
        toastMsg.setDuration(duration);
        toastMsg.setText(resourceId);
        toastMsg.show();
    }

    public void showToast(CharSequence text, int duration) {
        toastMsg.setDuration(duration);
        toastMsg.setText(text);
        toastMsg.show();
    }

    /**
     * Start thumbnail task
     * 
     * @param imageMask Image mask value
     */
    public void startThumbnailTask(int imageMask) {
        // Queues thumbnail work for the mask bits; nothing happens while trimming or finishing.
        // Running playback is paused and marked INTURRUPTED so the task's onPostExecute resumes
        // it, and the player is released. A LONG_RELEASE state is also turned into INTURRUPTED.
        if (!mIsActivityFinishing && (mCurrentDecoderUser & Trim_Share.DECODER_USER_TRIMMING) != Trim_Share.DECODER_USER_TRIMMING) {

            if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_VIDEOPLAYER) == Trim_Share.DECODER_USER_VIDEOPLAYER) {
                if (mPreviewState == VIDEOVIEW_STATE_STARTED) {
                    doPauseAction();
                    mPreviewState = VIDEOVIEW_STATE_INTURRUPTED;
                }
                releaseDecoderInuse(Trim_Share.DECODER_USER_THUMBNAIL);
            } else if (mPreviewState == VIDEOVIEW_STATE_LONG_RELEASE) {
                mPreviewState = VIDEOVIEW_STATE_INTURRUPTED;
            }

            // A request without the main frame clears its old images first. A request that
            // includes the main frame keeps the current images until new ones arrive.
            if ((imageMask & Trim_Share.THUMBNAIL_MASK_MAIN) != Trim_Share.THUMBNAIL_MASK_MAIN) {
                clearThumbnailImage(imageMask);
            }

            // Bits accumulate, so a request made while a task runs is taken by that task's next
            // getNextMask.
            mThumbnailMask |= imageMask;
            if (mThumbnailTask == null) {
                mThumbnailTask = new ThumbnailTask();
                mThumbnailTask.execute();
                mThumbnail_released = false;
            } else if (mThumbnailTask.mIsReleased || mThumbnail_released) {
                mActionHandler.removeMessages(MSG_ACTION_THUMBNAIL);
                Message myMessage = mActionHandler.obtainMessage();
                myMessage.what = Trim_Share.MSG_ACTION_THUMBNAIL;
                mActionHandler.sendMessage(myMessage);
            }
        }
    }

    /**
     * Derives play and trim/done enablement from current state. During a long press, or while the
     * preview is interrupted, both are off. Otherwise play needs thumbnails and trimming idle.
     * Trim also needs a selection smaller than the whole clip, no thumbnail work, and playback
     * stopped (pause button gone).
     */
    public void updateButtonsEnabled() {
        if (mDoubleSeekBar.isLongPressing() || mPreviewState == VIDEOVIEW_STATE_INTURRUPTED
                || mPreviewState == VIDEOVIEW_STATE_LONG_PRESS) {
            mPlayButton.setEnabled(false);
            mPlayButton.setFocusable(false);

            if (titleActionBar != null) {
                if (mMenuItemDone != null) {
                    setMenuItemDoneEnable(false);
                }
            } else {
                mTrimButton.setEnabled(false);
                mTrimButton.setFocusable(false);
            }
        } else {
            if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                    || (mCurrentDecoderUser & Trim_Share.DECODER_USER_TRIMMING) == Trim_Share.DECODER_USER_TRIMMING) {
                mPlayButton.setEnabled(false);
                mPlayButton.setFocusable(false);
            } else {
                mPlayButton.setEnabled(true);
                mPlayButton.setFocusable(true);
            }

            boolean userHandlerAtExtreme = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT) == mDoubleSeekBar.getStartTime()
                    && mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_RIGHT) == mDoubleSeekBar.getEndTime();

            if ((titleActionBar != null)) {
                if (userHandlerAtExtreme) {
                    if (mMenuItemDone != null) {
                        setMenuItemDoneEnable(false);
                    }
                } else if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                        || mPauseButton.getVisibility() != View.GONE) {
                    if (mMenuItemDone != null) {
                        setMenuItemDoneEnable(false);
                    }
                } else {
                    if (mMenuItemDone != null) {
                        setMenuItemDoneEnable(true);
                    }
                }
            } else {
                if (userHandlerAtExtreme) {
                    mTrimButton.setEnabled(false);
                    mTrimButton.setFocusable(false);
                } else if ((mCurrentDecoderUser & Trim_Share.DECODER_USER_THUMBNAIL) == Trim_Share.DECODER_USER_THUMBNAIL
                        || mPauseButton.getVisibility() != View.GONE) {
                    mTrimButton.setEnabled(false);
                    mTrimButton.setFocusable(false);
                } else {
                    mTrimButton.setEnabled(true);
                    mTrimButton.setFocusable(true);
                }
            }
        }
    }

    /**
     * Shows one of play or pause and moves focus to it if the other one had focus. The user handle
     * mode becomes progress while playing, disabled during a long press and normal otherwise.
     * Focus chains follow the layout variant in use.
     */
    public void updatePlayPauseButton(boolean isPlaying) {
        if (isPlaying) {
            boolean playButtonHasFocus = mPlayButton.isFocused();
            mPlayButton.setVisibility(View.GONE);
            mPauseButton.setVisibility(View.VISIBLE);
            mDoubleSeekBar.setUserHandleMode(DoubleSeekBar_Share.USER_HANDLE_PROGRESS);
            if (playButtonHasFocus) {
                mPauseButton.requestFocus();
            }
            if (titleActionBar == null) {
                if ((CURRENT_MODEL_TYPE & Trim_Share.GUI_BASE_SMARTPHONE) != 0) {
                    mDoubleSeekBar.setNextFocusDownId(DoubleSeekBar_Share.HANDLE_ID_LEFT, R.id.btn_pause);
                }
            } else {
                mPauseButton.setNextFocusDownId(R.id.left_handle);
            }
        } else {
            boolean pauseButtonHasFocus = mPauseButton.isFocused();
            mPlayButton.setVisibility(View.VISIBLE);
            mPauseButton.setVisibility(View.GONE);
            if (mDoubleSeekBar.isLongPressing()) {
                mDoubleSeekBar.setUserHandleMode(DoubleSeekBar_Share.USER_HANDLE_DISABLE);
            } else {
                mDoubleSeekBar.setUserHandleMode(DoubleSeekBar_Share.USER_HANDLE_NORMAL);
            }
            if (pauseButtonHasFocus) {
                mPlayButton.requestFocus();
            }
            if (titleActionBar == null) {
                if ((CURRENT_MODEL_TYPE & Trim_Share.GUI_BASE_SMARTPHONE) != 0) {
                    mDoubleSeekBar.setNextFocusDownId(DoubleSeekBar_Share.HANDLE_ID_LEFT, R.id.btn_play);
                }
            } else {
                mPlayButton.setNextFocusDownId(R.id.left_handle);
            }
        }
    }

    // Utility classes

    private class FilenameLengthFilter extends InputFilter.LengthFilter {
        /**
         * Length filter for the filename that warns before LengthFilter cuts the input at
         * MAX_FILENAME_LENGTH.
         */
        public FilenameLengthFilter() {
            super(MAX_FILENAME_LENGTH);
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The resulting length is dest length plus inserted minus replaced: 49 characters plus
            // 2 inserted and none replaced gives 51, which is over 50 and shows the toast.
            if (dest.length() + (end - start) - (dend - dstart) > MAX_FILENAME_LENGTH) {
                showToast(R.string.message_maximum, Toast.LENGTH_SHORT);
            }
            return super.filter(source, start, end, dest, dstart, dend);
        }

    }

    /**
     * Cancel stops a running trim. Dismiss ends the trim session: after success it returns the
     * result; otherwise it deletes the partial output and replays a configuration change that
     * happened during the trim.
     */
    private class ProgressDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
        public void onCancel(DialogInterface dialog) {
            if (mMediaShareApi != null && mMediaShareApi.getTrimmingStatus() == MediaShare.STATUS_TRIMMING_RUNNING) {
                stopTrimming(R.string.message_trimmingCancel);
            }
        }

        public void onDismiss(DialogInterface dialog) {
            if (mTrimmingSuccess) {
                returnToInvoker();
            } else {
                if (null != mOnTrimmingFile) {
                    File file = new File(mOnTrimmingFile);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                if (mIsConfigChanged && !mIsActivityFinishing) {
                    onConfigurationChanged(getResources().getConfiguration());
                }
            }
        }
    }

    /**
     * Receives MediaShare's callbacks for a running trim. Progress goes to mHandler, which sets
     * the dialog value on the handler's thread.
     */
    public class TrimmingListener implements MediaShare.MediaShareTrimListener {

        /**
         * Moves the output to a fixed name in the output directory, deleting an earlier file with
         * that name. On success the new path becomes the current file, is registered and announced
         * by two broadcasts, and releaseTrimming dismisses the progress dialog, whose listener
         * returns the result. If the rename fails, both flags are reset and the error path runs.
         */
        @Override
        public void onTrimCompletion(int code) {
            mTrimmingDone = true;
            mTrimmingSuccess = true;
            File tempFile = new File(mOnTrimmingFile);
            File trimFile = new File(mStorage.OUTPUT_DIR + OUTPUT_FILENAME + OUTPUT_EXT);
            if (trimFile.exists()) {
                Support.deleteFile(getApplicationContext(), trimFile);
            }
            if (tempFile.renameTo(trimFile)) {
                // mFileCount moves from 0 to 1, which keeps the input path in slot 0 for the
                // overwrite check in returnToInvoker.
                mFileCount++;
                mTrimmedFiles[mFileCount] = trimFile.getPath();
                File newFile = new File(mTrimmedFiles[mFileCount]);
                Support.registerFile(Trim_Share.this, newFile);
                Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile));
                sendBroadcast(scanFileIntent);
                Intent resultIntent = new Intent("android.intent.action.RESULT_FROM_TRIM_SHARE", Uri.fromFile(newFile));
                sendBroadcast(resultIntent);
                releaseTrimming();
            } else {
                if (tempFile != null) {
                    if (trimFile.exists()) {
                        trimFile.delete();
                    }
                }
                mTrimmingDone = false;
                mTrimmingSuccess = false;
                onTrimError(0, -1);
            }
        }

        /**
         * Ignored once the activity is finishing. Only an unsupported input leaves the activity;
         * low space and other errors keep the editor open after a toast.
         */
        @Override
        public void onTrimError(int code, int ioError) {
            if (!mIsActivityFinishing) {
                stopTrimming(0);
                if (MediaShare.ERROR_LOW_MEMORY == ioError) {
                    showToast(R.string.message_notEnoughSpace, Toast.LENGTH_SHORT);
                } else if (MediaShare.UNSUPPORTED_INPUT == ioError) {
                    showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);
                    returnToInvoker();
                } else {
                    showToast(R.string.message_trimmingFail, Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        public void onTrimProgress(int max, int progress) {
            if (!mIsActivityFinishing) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_DIALOG_PROGRESS;
                msg.arg1 = progress;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Any warning aborts the trim with a toast.
         */
        @Override
        public void onTrimWarning(int code, int warning) {
            if (!mIsActivityFinishing) {
                stopTrimming(R.string.message_warning_code);
            }
        }
    }

    /**
     * Turns seek bar events into preview work: thumbnail requests, strip swaps and seeking.
     */
    private class DoubleSeekBarListener implements DoubleSeekBar_Share.OnDoubleSeekBar_Listener {
        @Override
        public void onHandleChanged(int whichHandle, int middleOffset, boolean isFromRelease) {
            // The handle position is always stored as the main frame time, but the frame is
            // fetched only on release and only when no trim is running.
            mThumbnailOffset = middleOffset;
            if (mMediaShareApi.getTrimmingStatus() != MediaShare.STATUS_TRIMMING_RUNNING && isFromRelease) {
                startThumbnailTask(Trim_Share.THUMBNAIL_MASK_MAIN);
            }
        }

        /**
         * Swaps the strip to the zoom image views and requests zoom thumbnails. A preview that was
         * started, interrupted or long-released becomes LONG_PRESS, which keeps the buttons
         * disabled.
         */
        @Override
        public void onLongPressed(int whichHandle) {
            int i;
            mDoubleSeekBar.clearAllImageViewFromLinear();
            for (i = 0; i < mNumberOfImages; ++i) {
                mDoubleSeekBar.addImageViewToLinear(mIvThumbnailsZoom[i]);
            }
            if (mPreviewState == VIDEOVIEW_STATE_INTURRUPTED || mPreviewState == VIDEOVIEW_STATE_STARTED
                    || mPreviewState == VIDEOVIEW_STATE_LONG_RELEASE) {
                mPreviewState = VIDEOVIEW_STATE_LONG_PRESS;
            }
            startThumbnailTask(THUMBNAIL_MASK_TN_ZOOM);
        }

        @Override
        public void onLongReleased(int whichHandle) {
            mDoubleSeekBar.clearAllImageViewFromLinear();
            for (int i = 0; i < mNumberOfImages; ++i) {
                mDoubleSeekBar.addImageViewToLinear(mIvThumbnails[i]);
            }
            // Clearing the task's current mask and the pending zoom bit drops zoom work that is no
            // longer shown. A task that has not yet begun the zoom fetch sees UNKNOWN and ends its
            // loop.
            if (mThumbnailTask != null && mThumbnailTask.mCurrentMask == THUMBNAIL_MASK_TN_ZOOM) {
                mThumbnailTask.mCurrentMask = THUMBNAIL_MASK_UNKNOWN;
            }
            mThumbnailMask &= ~THUMBNAIL_MASK_TN_ZOOM;
            if (mPreviewState == VIDEOVIEW_STATE_LONG_PRESS) {
                // The next startThumbnailTask turns LONG_RELEASE into INTURRUPTED, so the preview
                // resumes after that task.
                mPreviewState = VIDEOVIEW_STATE_LONG_RELEASE;
            }
            updateButtonsEnabled();
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            // Only moves made by the user seek the player.
            if (fromUser) {
                mVideoView.seekTo(progress);
            }
        }

        /**
         * Dragging pauses playback and stops progress polling; releasing the drag syncs the
         * handle, starts playback and restarts polling.
         */
        @Override
        public void onStartTrackingTouch() {
            mDragging = true;
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
            }
            mHandler.removeMessages(MSG_UPDATE_VIDEO_PROGRESS);
        }

        @Override
        public void onStopTrackingTouch() {
            mDragging = false;
            setVideoProgress();
            mVideoView.start();
            mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_PROGRESS);
        }
    }

    /***************************************************************************************************************************************
     * Class ThumbnailTask: task definition for thumbnail
     **************************************************************************************************************************************/
    private class ThumbnailTask extends AsyncTask<Void, Trim_Share.ThumbnailImage, Integer> implements MediaShare.MediaShareThumbnailListener {
        /**
         * Decodes thumbnails in the background. The constructor claims the thumbnail bit and
         * stamps a task id. doInBackground opens the file once, then drains mThumbnailMask (zoom,
         * then main, then strip) until it is empty or the id no longer matches. Main frames are
         * published from the loop, while strip and zoom images arrive through onThumbnailProgress.
         * onPostExecute and onCancelled both end in onTaskDestroyed.
         */
        public WeakReference<ImageView[]> mImageViewsReference;

        public final static int RESULT_EXCEPTION = 1;
        public final static int RESULT_INTERRUPTION = 2;
        public final static int RESULT_SUCCESS = 3;
        public final static int RESULT_UNSUPPORTED = 4;

        /**
         * mOpeningDone and mGetThumbnailsDone start true and are false only while the open or
         * fetch call runs, which onCancelled and releaseThumbnailTask wait for or cancel.
         * mIsReleased records that the native handle was released.
         */
        public boolean mIsReleased = false;
        public boolean mOpeningDone = true;
        public boolean mGetThumbnailsDone = true;
        public boolean mNeedLoopRestart = false;
        private int mWidth;
        private int mHeight;
        private int mStartTime;
        private int mEndTime;
        private int mThumbnailNb;
        private Matrix mMatrix = null;
        public int mCurrentMask;
        public long mTaskId;
        /**
         * Keeps the screen on, dimmed, while decoding; acquired at the start of doInBackground and
         * released in its finally block.
         */
        private final PowerManager.WakeLock mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

        public ThumbnailTask() {
            mCurrentDecoderUser |= DECODER_USER_THUMBNAIL;
            // A rotation matrix exists only for rotated clips, and onProgressUpdate applies it to
            // every bitmap.
            if (0 != mVideoRotation) {
                mMatrix = new Matrix();
                mMatrix.setRotate(mVideoRotation);
            } else {
                mMatrix = null;
            }
            setTaskId();
        }

        /**
         * Takes one pending request, highest priority first: zoom, then main frame, then strip,
         * and clears its bit. Returns UNKNOWN when nothing is pending.
         */
        private int getNextMask() {
            int nextMask = Trim_Share.THUMBNAIL_MASK_UNKNOWN;
            if ((mThumbnailMask & Trim_Share.THUMBNAIL_MASK_TN_ZOOM) == Trim_Share.THUMBNAIL_MASK_TN_ZOOM) {
                mThumbnailMask &= ~THUMBNAIL_MASK_TN_ZOOM;
                nextMask = Trim_Share.THUMBNAIL_MASK_TN_ZOOM;
            } else if ((mThumbnailMask & Trim_Share.THUMBNAIL_MASK_MAIN) == Trim_Share.THUMBNAIL_MASK_MAIN) {
                mThumbnailMask &= ~THUMBNAIL_MASK_MAIN;
                nextMask = Trim_Share.THUMBNAIL_MASK_MAIN;
            } else if ((mThumbnailMask & Trim_Share.THUMBNAIL_MASK_TN) == Trim_Share.THUMBNAIL_MASK_TN) {
                mThumbnailMask &= ~THUMBNAIL_MASK_TN;
                nextMask = Trim_Share.THUMBNAIL_MASK_TN;
            }
            return nextMask;
        }

        /**
         * Sets size, time range, image count and target views for one request; returns false for
         * an unknown mask, which the loop skips.
         */
        private boolean getThumbnailInfo(int imageMask) {
            boolean validRequest = false;
            mWidth = 0;
            mHeight = 0;
            mStartTime = 0;
            mEndTime = 0;
            mThumbnailNb = 0;
            switch (imageMask) {
                case THUMBNAIL_MASK_MAIN:
                    mImageViewsReference = new WeakReference<ImageView[]>(mIvFullImage);
                    mWidth = VIDEOVIEW_WIDTH;
                    mHeight = VIDEOVIEW_HEIGHT;
                    // The main frame is requested at the source video's own width and height.
                    mWidth = mInputProperties.mWidth;
                    mHeight = mInputProperties.mHeight;
                    mStartTime = mThumbnailOffset;
                    // The start is clamped to [0, duration - 200]: in a 10000 ms clip an offset of
                    // 9950 becomes 9800.
                    if (mStartTime < 0) {
                        mStartTime = 0;
                    } else if (mStartTime > mInputProperties.mDurationMillis - 200) {
                        mStartTime = mInputProperties.mDurationMillis - 200;
                    }
                    validRequest = true;
                    break;
                case THUMBNAIL_MASK_TN:
                    mImageViewsReference = new WeakReference<ImageView[]>(mIvThumbnails);
                    mWidth = mDoubleSeekBar.getImageWidth();
                    mHeight = mDoubleSeekBar.getImageHeight();
                    // Resumes the strip after the images already present: 10 images over 30000 ms
                    // with 4 filled gives 6 images starting at 12000 ms.
                    mThumbnailNb = mNumberOfImages - mThumbnail_mask_in_count;
                    mStartTime = (mInputProperties.mDurationMillis / mNumberOfImages) * mThumbnail_mask_in_count;
                    mEndTime = mInputProperties.mDurationMillis;
                    validRequest = true;
                    break;
                case THUMBNAIL_MASK_TN_ZOOM:
                    mImageViewsReference = new WeakReference<ImageView[]>(mIvThumbnailsZoom);
                    mWidth = mDoubleSeekBar.getImageWidth();
                    mHeight = mDoubleSeekBar.getImageHeight();
                    mThumbnailNb = mNumberOfImages;
                    // Zoom uses every image slot across the seek bar's current start and end
                    // times.
                    mStartTime = mDoubleSeekBar.getStartTime();
                    mEndTime = mDoubleSeekBar.getEndTime();
                    validRequest = true;
                    break;
            }
            return validRequest;
        }

        /**
         * UI-thread cleanup shared by completion and cancellation. Dropping the task reference
         * lets the next request create a new task; the spinner hides and the buttons are
         * recomputed. An exception or an unsupported clip ends the activity, while interruption
         * and success do not.
         */
        private void onTaskDestroyed(int resultFlag) {
            mThumbnailTask = null;
            mThumbnail_released = false;
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
            updateButtonsEnabled();
            if (resultFlag == RESULT_EXCEPTION) {
                showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
                returnToInvoker();
            } else if (resultFlag == RESULT_UNSUPPORTED) {
                if ( mIsMultiWindowError ) {
                    showToast(R.string.message_unable_to_trim, Toast.LENGTH_SHORT);
                } else {
                    showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);
                }
                returnToInvoker();
            }
        }

        /**
         * Releases the native thumbnail handle at most once and always clears the thumbnail bit
         * that releaseDecoderInuseAndWait polls.
         */
        private void releaseThumbnailHandle() {
            if (!mIsReleased) {
                mIsReleased = true;
                mMediaShareApi.releaseThumbnail();
            }
            mCurrentDecoderUser &= ~DECODER_USER_THUMBNAIL;
        }

        /**
         * Publishes the current time as the shared uid, so a task holding an older id stops at its
         * next check.
         */
        private void setTaskId() {
            mTaskId = System.currentTimeMillis();
            mThumbnailTaskUid = mTaskId;
        }

        /**
         * After a 500 ms pause, a task whose id was replaced or zeroed meanwhile exits without
         * opening the file. Every exit from the loop releases the native handle, and the wake lock
         * is freed in finally.
         */
        @Override
        protected Integer doInBackground(Void... paramsUnused) {
            int resultFlag = RESULT_SUCCESS;
            boolean requestSuccessful = false;

            mWakeLock.acquire();
            SystemClock.sleep(500);
            try {
                if (isFinishing() || mTaskId != mThumbnailTaskUid) {
                    mCurrentDecoderUser &= ~DECODER_USER_THUMBNAIL;
                    resultFlag = RESULT_INTERRUPTION;
                    return resultFlag;
                }
                mOpeningDone = false;
                // The file is opened at display size; mOpeningDone lets onCancelled wait for this
                // call to return.
                requestSuccessful = mMediaShareApi.createThumbnail(mTrimmedFiles[mFileCount], VIDEOVIEW_WIDTH, VIDEOVIEW_HEIGHT);
                mOpeningDone = true;
                if (!requestSuccessful) {
                    resultFlag = RESULT_EXCEPTION;
                    releaseThumbnailHandle();
                } else {
                    while (true) {
                        if (isFinishing() || mTaskId != mThumbnailTaskUid) { // Activity
                                                                             // finish.
                            resultFlag = RESULT_INTERRUPTION;
                            break;
                        }
                        mCurrentMask = getNextMask();
                        if (mCurrentMask == THUMBNAIL_MASK_UNKNOWN) { // No more
                                                                      // request
                            resultFlag = RESULT_SUCCESS;
                            break;
                        }
                        // Unknown masks and zero-size requests are skipped, and the loop moves on
                        // to the next pending bit.
                        if (!getThumbnailInfo(mCurrentMask) || mWidth + mHeight <= 0) {
                            continue;
                        }
                        if (isFinishing() || mTaskId != mThumbnailTaskUid) { // Activity
                                                                             // finish.
                            resultFlag = RESULT_INTERRUPTION;
                            break;
                        }
                        // Checked again because onLongReleased can clear mCurrentMask from the UI
                        // thread in the meantime.
                        if (mCurrentMask == THUMBNAIL_MASK_UNKNOWN) { // No more
                                                                      // request
                            resultFlag = RESULT_SUCCESS;
                            break;
                        }

                        Bitmap thumbnail = null;

                        mGetThumbnailsDone = false;
                        // Strip images arrive one by one through onThumbnailProgress. The strip
                        // passes true for the flag that the zoom request computes as
                        // speedPreferedOverAccuracy. A RuntimeException from the library marks the
                        // clip unsupported and ends the loop.
                        if ((mCurrentMask & THUMBNAIL_MASK_TN) == THUMBNAIL_MASK_TN) {
                            try {
                                if (isCancelled()) {
                                    resultFlag = RESULT_SUCCESS;
                                    break;
                                }
                                mMediaShareApi.getThumbnailListCB(mWidth, mHeight, mStartTime, mEndTime, mThumbnailNb, true, this);
                            } catch (RuntimeException rte) {
                                resultFlag = RESULT_UNSUPPORTED;
                                mGetThumbnailsDone = true;
                                break;
                            }
                        } else if ((mCurrentMask & THUMBNAIL_MASK_TN_ZOOM) == THUMBNAIL_MASK_TN_ZOOM) {
                            try {
                                boolean speedPreferedOverAccuracy = false;
                                if (SUPPORT_SCARED_THUMBNAIL) {
                                    speedPreferedOverAccuracy = mMediaShareApi.isThumbnailSpeedPreferedOverAccuracy(mThumbnailNb, mStartTime, mEndTime);
                                }
                                if (isCancelled()) {
                                    resultFlag = RESULT_SUCCESS;
                                    break;
                                }
                                mMediaShareApi.getThumbnailListCB(mWidth, mHeight, mStartTime, mEndTime, mThumbnailNb, speedPreferedOverAccuracy, this);

                            } catch (RuntimeException rte) {
                                resultFlag = RESULT_UNSUPPORTED;
                                mGetThumbnailsDone = true;
                                break;
                            }
                        } else {
                            try {
                                // The main frame is fetched synchronously; a null bitmap counts as
                                // an exception, which ends the activity.
                                thumbnail = mMediaShareApi.getThumbnail(mWidth, mHeight, mStartTime);
                            } catch (RuntimeException rte) {
                                resultFlag = RESULT_UNSUPPORTED;
                                mGetThumbnailsDone = true;
                                break;
                            }
                            if (thumbnail == null) {
                                resultFlag = RESULT_EXCEPTION;
                                mGetThumbnailsDone = true;
                                break;
                            }
                        }
                        mGetThumbnailsDone = true;

                        if (isFinishing() || mTaskId != mThumbnailTaskUid) { // Activity
                                                                             // finish.
                            resultFlag = RESULT_INTERRUPTION;
                            break;
                        }

                        // Only the main frame is published from here; strip and zoom images were
                        // published by the callback.
                        if ((mCurrentMask & THUMBNAIL_MASK_MAIN) == THUMBNAIL_MASK_MAIN) {
                            if (null != thumbnail) {
                                ImageView imageViews[] = mImageViewsReference.get();
                                ThumbnailImage myImage = new ThumbnailImage();
                                if (imageViews != null) {
                                    myImage.mImageViewReference = new WeakReference<ImageView>(imageViews[0]);
                                    myImage.mBitmap = thumbnail;
                                    if (isFinishing() || mTaskId != mThumbnailTaskUid) { // Activity finish.
                                        resultFlag = RESULT_INTERRUPTION;
                                        break;
                                    }
                                    publishProgress(myImage);
                                }
                            }
                        }
                        // Renews the id once on request, so the task's id and the shared uid match
                        // again after a restart or refresh.
                        if (!isFinishing() && mNeedLoopRestart) {
                            mNeedLoopRestart = false;
                            setTaskId();
                        }
                    } // while(true) loop
                    // Every break from the loop reaches this point, so the native handle and the
                    // thumbnail bit are released after interruptions and errors too.
                    releaseThumbnailHandle();
                }
                return Integer.valueOf(resultFlag);
            } finally {
                // The finally block covers the early return. onPostExecute checks isHeld before
                // releasing again.
                mWakeLock.release();
            }
        }

        /**
         * Runs on the UI thread after a cancelled task. It waits up to 5 s for an open to finish,
         * cancels a fetch still running, and waits up to another 5 s for it. Then it releases the
         * handle and reports an interruption.
         */
        @Override
        protected void onCancelled() {
            int i;
            for (i = 0; i < 50; ++i) {
                if (mOpeningDone) {
                    break;
                }
                SystemClock.sleep(100);
            }
            if (!mGetThumbnailsDone) {
                mMediaShareApi.cancelThumbnail();
            }
            for (i = 0; i < 50; ++i) {
                if (mGetThumbnailsDone) {
                    break;
                }
                SystemClock.sleep(100);
            }
            releaseThumbnailHandle();
            onTaskDestroyed(RESULT_INTERRUPTION);
            super.onCancelled();
        }

        /**
         * After cleanup, a preview that was paused for this task (INTURRUPTED) is resumed.
         */
        @Override
        protected void onPostExecute(Integer result) {
            onTaskDestroyed(result.intValue());
            if ((mWakeLock != null) && (mWakeLock.isHeld())) {
                mWakeLock.release();
            }
            if (mPreviewState == VIDEOVIEW_STATE_INTURRUPTED) {
                doPlayPauseAction();
            }
            super.onPostExecute(result);
        }

        /**
         * Disables play and trim/done and shows the spinner while thumbnails decode;
         * onTaskDestroyed recomputes the buttons and hides the spinner.
         */
        @Override
        protected void onPreExecute() {
            mPlayButton.setEnabled(false);
            mPlayButton.setFocusable(false);

            if (titleActionBar != null) {
                if (mMenuItemDone != null) {
                    setMenuItemDoneEnable(false);
                }
            } else {
                mTrimButton.setEnabled(false);
                mTrimButton.setFocusable(false);
            }
            findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
        }

        /**
         * Rotates on the UI thread and sets the bitmap only if its view still exists; the
         * carrier's bitmap reference is then cleared.
         */
        @Override
        protected void onProgressUpdate(Trim_Share.ThumbnailImage... myImage) {
            ImageView imageView;
            if (null != myImage[0]) {
                imageView = myImage[0].mImageViewReference.get();
                if (null != imageView) {
                    if (mMatrix != null && myImage[0].mBitmap != null) {
                        myImage[0].mBitmap = Bitmap.createBitmap(myImage[0].mBitmap, 0, 0, myImage[0].mBitmap.getWidth(),
                                myImage[0].mBitmap.getHeight(), mMatrix, true);
                    }
                    imageView.setImageBitmap(myImage[0].mBitmap);
                }
                myImage[0].mBitmap = null;
            }
            super.onProgressUpdate(myImage);
        }

        /**
         * Called by MediaShare for each list thumbnail. For the strip, index counts from the first
         * missing image, so mThumbnail_mask_in_count is added: with 4 images kept, index 0 fills
         * view 4. Results of a superseded task are dropped.
         */
        @Override
        public void onThumbnailProgress(int unused, int index, Bitmap thumbnail) {
            if (isFinishing() || mTaskId != mThumbnailTaskUid) { // Activity finish.
                return;
            }

            ImageView imageViews[] = mImageViewsReference.get();
            ThumbnailImage myImage = new ThumbnailImage();
            if (imageViews != null) {
                if (mCurrentMask == THUMBNAIL_MASK_TN) {
                    myImage.mImageViewReference = new WeakReference<ImageView>(imageViews[mThumbnail_mask_in_count + index]);
                } else {
                    myImage.mImageViewReference = new WeakReference<ImageView>(imageViews[index]);
                }
                myImage.mBitmap = thumbnail;
                if (isFinishing() || mTaskId != mThumbnailTaskUid) { // Activity finish.
                    return;
                }
                publishProgress(myImage);
            }
        }
    }

    /**
     * Carries one bitmap from the decoding thread to onProgressUpdate, with a weak reference so a
     * pending update does not keep its target view alive.
     */
    public class ThumbnailImage {
        public Bitmap mBitmap;
        public WeakReference<ImageView> mImageViewReference;
    }

    /**
     * Completion and error both stop the player and return the user handle to the saved
     * left-handle time. onError returns true, so MediaPlayer treats the error as handled and does
     * not call the completion listener as well.
     */
    private class VideoViewListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
        public void onCompletion(MediaPlayer mp) {
            mDoubleSeekBar.moveUserHandleTo(mp.getCurrentPosition(), false);
            mPreviewState = VIDEOVIEW_STATE_NONE;
            releaseVideoPlayer();
            mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
        }

        public boolean onError(MediaPlayer mediaPlayer, int framework_err, int impl_err) {
            mPreviewState = VIDEOVIEW_STATE_NONE;
            releaseVideoPlayer();
            mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
            return true;
        }

        public void onPrepared(MediaPlayer mp) {
            // Seeks to the user handle, saves the left handle as the return position, and posts
            // the playing UI and the first progress poll after 200 ms. Clearing mVideoOnprepared
            // lets play/pause presses through again.
            mVideoView.seekTo(mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_USER));
            mSaveHandlePosition = mDoubleSeekBar.getTimeMillis(DoubleSeekBar_Share.HANDLE_ID_LEFT);
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_UPDATE_PLAYPAUSE;
            msg.arg1 = MSG_ARG_PLAYING_VIDEO;
            mHandler.sendMessageDelayed(msg, 200); // Force a delay of 200ms.
            Message msg2 = mHandler.obtainMessage();
            msg2.what = MSG_UPDATE_VIDEO_PROGRESS;
            mHandler.sendMessageDelayed(msg2, 200);
            mVideoOnprepared = false;
        }
    }
}
