/*
 * Lets the user mark a start and end point in one video on a two-handle seek bar, preview that
 * span, and export it through the MediaShare wrapper, either as a new numbered file or over the
 * input. A single decoder is shared by three users: the background ThumbnailTask, the
 * CustomVideoView preview and the trimming job. Each one claims a bit in mCurrentDecoderUser and
 * releases the others through releaseDecoderInuse; a request made while another user is busy is
 * retried by mActionHandler every 500 ms. Thumbnail requests are bits OR'd into mThumbnailMask,
 * which the task drains one bit at a time. Finished files are appended to mTrimmedFiles at
 * mFileCount, and returnToInvoker reports the latest one and finishes.
 */
package com.drataza.trimapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drataza.trimapp.util.MediaShare;
import com.drataza.trimapp.util.Storage;
import com.drataza.trimapp.util.Support;
import com.drataza.trimapp.widget.CustomVideoView;
import com.drataza.trimapp.widget.DoubleSeekBar;
import com.drataza.trimapp.widget.TrimDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Also acts as the TrimDialog listener: the file-name check and the dismiss, cancel and button
 * results of every dialog come back into this activity.
 */
public class Trim extends Activity implements TrimDialog.DialogListener {

	public static final String TAG = "TrimApp";
	public static final String TAG_CYCLE = "TrimApp_Cycle";
	/**
	 * The high bits give the layout family and the low bits the model; onConfigurationChanged
	 * tests CURRENT_MODEL_TYPE against GUI_BASE_SMARTPHONE, so smartphone models skip the rebuild
	 * on rotation.
	 */
	public static final int GUI_BASE_SMARTPHONE = 0x80000000;
	public static final int GUI_BASE_TABLET = 0x40000000;
	public static final int MODEL_TYPE_LT03 = GUI_BASE_TABLET | 2;
	public static final int MODEL_TYPE_J = GUI_BASE_SMARTPHONE | 0x00000001;
	/**
	 * Overwritten in onCreate from the second field of the version name through setTargetProject.
	 */
	public static int CURRENT_MODEL_TYPE = MODEL_TYPE_J;
	public static final boolean LOG_VIEW = false;
	/**
	 * Milliseconds. Trimming and playback need at least this much time between the handles, and
	 * refreshAllDisplay rejects shorter videos.
	 */
	public static final int MINIMUM_DURATION = 1000;
	/**
	 * Size of mTrimmedFiles: entry 0 is the input and each completed trim takes the next slot.
	 */
	public static final int MAXIMUM_FILE_COUNT = 100;
	public static final boolean SUPPORT_SCARED_THUMBNAIL = true;

	// Configure layout

	private RelativeLayout mControlLayout;
	private View mPlayButton;
	private View mPauseButton;
	private DoubleSeekBar mDoubleSeekBar;
	private CustomVideoView mVideoView;
	private ImageView[] mIvThumbnails;
	private ImageView[] mIvThumbnailsZoom;
	private ImageView[] mIvFullImage;
	/**
	 * Display size captured in setupViews; ThumbnailTask passes it to createThumbnail when it
	 * opens a session.
	 */
	public static int VIDEOVIEW_WIDTH;
	public static int VIDEOVIEW_HEIGHT;

	private TrimDialog mDialog;
	/**
	 * Index 0 holds the file from the launching intent and mFileCount points at the current file.
	 * returnToInvoker compares entry 0 with the current entry to tell whether the input was
	 * overwritten.
	 */
	private final String[] mTrimmedFiles = new String[MAXIMUM_FILE_COUNT];

	public static String CURRENT_MEDIASHARE_INFORMATION;
	/**
	 * Filled by getProperties with the source width, height, duration in ms and video type.
	 * refreshAllDisplay may lower the duration to the metadata value.
	 */
	private final MediaShare.MediaShareProperties mInputProperties = new MediaShare.MediaShareProperties();

	private Storage mStorage;
	private MediaShare mMediaShareApi;
	private AlertDialog mFilenameDialog;
	private EditText mEditTextName;
	/**
	 * Set only by onTrimCompletion. While it is false, mMediaReceiver leaves when the current file
	 * is rescanned, and returnToInvoker reports RESULT_CANCELED.
	 */
	private boolean mTrimmingDone;
	private boolean mTrimmingSuccess;

	private int mFileCount;
	private int mNumberOfImages;
	/**
	 * Bit set of the DECODER_USER_* flags; 0 means nobody holds the decoder.
	 */
	private int mCurrentDecoderUser;

	/**
	 * These are distinct bits, so several users can be recorded at once and tested with masks.
	 */
	static final int DECODER_USER_UNKNOWN = 0;
	static final int DECODER_USER_THUMBNAIL = 1;
	static final int DECODER_USER_TRIMMING = 2;
	static final int DECODER_USER_VIDEOPLAYER = 4;

	/**
	 * Bits of mThumbnailMask and of the masks passed to startThumbnailTask. clearThumbnailImage
	 * tests MAIN, TN and TN_ZOOM separately, so THUMBNAIL_MASK_ALL clears all three groups of
	 * views.
	 */
	static final int THUMBNAIL_MASK_UNKNOWN = 0;
	static final int THUMBNAIL_MASK_MAIN = 2;
	static final int THUMBNAIL_MASK_TN = 4;
	static final int THUMBNAIL_MASK_TN_ZOOM = 8;
	static final int THUMBNAIL_MASK_ALL = 15;

	/**
	 * Pending thumbnail requests: startThumbnailTask ORs bits in, getNextMask removes one per
	 * pass, and releaseThumbnailTask clears them all.
	 */
	private int mThumbnailMask;
	/**
	 * Time in ms of the large preview frame, taken from the moved handle; getThumbnailInfo clamps
	 * it before use.
	 */
	private int mThumbnailOffset;
	/**
	 * Where the user handle returns when playback ends or is refused; MSG_RESTORE_USER_HANDLE_POS
	 * applies it.
	 */
	private int mSaveHandlePosition;

	private PowerManager mPowerManager;
	private AudioManager mAudioManager;
	private ThumbnailTask mThumbnailTask;
	/**
	 * Id of the only task allowed to keep working. Tasks compare their mTaskId with it at each
	 * step, and releaseThumbnailTask sets it to 0 so that no task matches.
	 */
	private long mThumbnailTaskUid;
	private MenuItem mMenuItemDone;
	private FileObserver mObserver;
	private int mVideoRotation;
	private boolean mIsConfigChanged;
	/**
	 * Set by mVideoCapabilityReceiver and reset in onResume; it changes the toast shown when
	 * thumbnails turn out to be unsupported.
	 */
	private boolean mIsMultiWindowError;
	/**
	 * Chooses the rename path in onTrimCompletion: true for overwrite mode, false for a new file.
	 */
	private boolean mOverwriteFilename;
	/**
	 * Output path reserved by requestTrimming; the dismiss handlers delete it when the trim did
	 * not succeed.
	 */
	private String mOnTrimmingFile;
	/**
	 * While true, both handlers drop their messages, the trim callbacks return at once and
	 * releaseVideoPlayer skips its UI update.
	 */
	private boolean mIsActivityFinishing;
	public final TrimmingListener mTrimmingListener = new TrimmingListener();
	public final ProgressDialogListener mProgressListener = new ProgressDialogListener();
	private NumberFormat mProgressPercentFormat;
	private boolean mUnsupportedShowing = false;
	private Display mWindowDisplay;
	/**
	 * mNewIntent, mRestart and mRefeshdisplay together decide in onResume whether to resume the
	 * thumbnail strip or rebuild the whole display.
	 */
	private boolean mNewIntent = false;
	private boolean mRestart = false;
	private boolean mRefeshdisplay = false;
	/**
	 * Number of leading strip thumbnails that already held a bitmap when the activity stopped; the
	 * TN request resumes from that index.
	 */
	private int mThumbnail_mask_in_count = 0;
	/**
	 * True after releaseThumbnailTask cancels a task and until that task is destroyed; while true,
	 * startThumbnailTask waits for the old task instead of reusing it.
	 */
	private boolean mThumbnail_released = false;

	static final int VIDEOVIEW_STATE_NONE = 0;
	static final int VIDEOVIEW_STATE_STARTED = 1;
	/**
	 * INTURRUPTED means playback was paused by the app (for thumbnails or a dialog) and is resumed
	 * later through doPlayPauseAction.
	 */
	static final int VIDEOVIEW_STATE_INTURRUPTED = 2;
	static final int VIDEOVIEW_STATE_LONG_PRESS = 3;
	static final int VIDEOVIEW_STATE_LONG_RELEASE = 4;
	static final int VIDEOVIEW_STATE_PAUSED_BY_ALARM = 5;

	private int mPreviewState;

	/**
	 * True from setVideoURI until onPrepared; doPlayPauseAction ignores clicks in between.
	 */
	private boolean mVideoOnprepared = false;
	/**
	 * Duration from the file metadata, 0 when it is missing or unreadable; refreshAllDisplay uses
	 * it only when it is positive and shorter than the library's value.
	 */
	private int mTotalDuration = 0;
	private PhoneStateListener mPhoneStateListener = null;
	/**
	 * Handle times saved across a configuration change; -1 means nothing is saved.
	 */
	public int mSaveLeftBarTime;
	public int mSaveRightBarTime;
	public int mSaveUserBarTime;

	private boolean	mDragging;
	static final int MAX_FILENAME_LENGTH = 50;
	private Toast toastMsg = null;
	private ActionBar titleActionBar = null;
	public static boolean SUPPORT_VIDEO_ROTATION = true;

	/**
	 * Shared retry counters. Each busy retry adds one; once a counter exceeds 10 the next busy
	 * attempt gives up with a toast and leaves, after about 11 × 500 ms = 5.5 s of waiting.
	 */
	private static int mActionWaitWatcherPlay = 0;
	private static int mActionWaitWatcherTrim = 0;

	/**
	 * Actions of the alarm start and stop broadcasts that mAlarmReceiver listens for.
	 */
	static final String ALARM_ALERT_STARTED_ACTION = "com.samsung.sec.android.clockpackage.alarm.ALARM_STARTED_IN_ALERT";
	static final String ALARM_ALERT_STOPPED_ACTION = "com.samsung.sec.android.clockpackage.alarm.ALARM_STOPPED_IN_ALERT";
	private Dialog mHelpDialog;

	/**
	 * Exact, case-insensitive match of Build.DEVICE against a fixed list; onResume shows the
	 * first-run help only on these devices.
	 */
	public static boolean is_MODEL_T_devices() {
		String[] MODEL_T = {"trhlte", "trlte", "trelte", "tre3g",
				"tblte", "SC-01G", "SCL24", "tbelte", "trhplte", "tbhplte"};
		String deviceName = Build.DEVICE;
		Log.i(TAG, "deviceName= "+deviceName);
		ArrayList<String> MODEL_T_list = new ArrayList<String>(Arrays.asList(MODEL_T));
		for (int cnt = 0; cnt < MODEL_T_list.size(); cnt++) {
			if (deviceName.equalsIgnoreCase(MODEL_T_list.get(cnt))) {
				Log.i(TAG, "this device is MODEL_T");
				return true;
			}
		}

		return false;
	}

	/**
	 * Prefix match: it compares the first min(entry length, device length) characters. Example:
	 * device "mega2lte" gives "mega2", which matches; device "meg" gives "meg", which does not
	 * equal "mega2". onCreate picks the TFT theme on a match.
	 */
	public static boolean isTFT_LCD_Device() {
		String[] TFT_LCD_DEVICES = {"mega2"};
		String deviceName = Build.DEVICE;
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(TFT_LCD_DEVICES));
		for (int cnt = 0; cnt < list.size(); cnt++) {
			try{
				if (deviceName.substring(0, Math.min(list.get(cnt).length(), deviceName.length())).equalsIgnoreCase(list.get(cnt))) {
	 			   Log.i(TAG, "this device is TFT DEVICE");
	 			   return true;
				}
			}catch(IndexOutOfBoundsException e){
				Log.w(TAG, "error:"+e);
			}
		}
		return false;
	}


	/**
	 * mHandler message codes. The MSG_ARG_* values travel in arg1 of MSG_UPDATE_PLAYPAUSE, so
	 * their overlap with MSG_DIALOG_PROGRESS and MSG_REFRESH_DISPLAY does no harm.
	 */
	static final int MSG_DIALOG_PROGRESS = 100;

	static final int MSG_REFRESH_DISPLAY = 101;
	static final int MSG_ARG_PLAYING_VIDEO = 100;
	static final int MSG_ARG_PAUSING_VIDEO = 101;
	static final int MSG_ARG_STOPPING_VIDEO = 102;
	static final int MSG_UPDATE_VIDEO_PROGRESS = 103;
	static final int MSG_UPDATE_PLAYPAUSE = 104;
	static final int MSG_RESTORE_USER_HANDLE_POS = 105;
	static final int MSG_SHOW_KEYPAD = 106;

	/**
	 * mActionHandler codes used to retry an action while the decoder is busy.
	 */
	static final int MSG_ACTION_THUMBNAIL = 2000;
	static final int MSG_ACTION_TRIMMING = 2001;
	static final int MSG_ACTION_PLAYVIDEO = 2002;

	/**
	 * Pauses only playback that is running and marks the state PAUSED_BY_ALARM, so the stop
	 * broadcast resumes only playback that this receiver itself paused.
	 */
	private BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ALARM_ALERT_STARTED_ACTION)) {
				if (isVideoPlaying()) {
					doPauseAction();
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
	 * Registered in onCreate for file: URIs. An unmount whose path is a prefix of the current
	 * file, or a rescan of the current file before any trim finished, ends the activity.
	 */
	private final BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				String path = intent.getData().getPath();
				if (!path.isEmpty()
						&& path.equals(mTrimmedFiles[mFileCount].substring(0, path.length()))) {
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
	 * Only the becoming-noisy case acts, for example when headphones are pulled out: it pauses if
	 * a prepared video is playing. The connected value is computed but leads to no action.
	 */
	private final BroadcastReceiver mAudioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Boolean connected = true;
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				if (mVideoView.isPlaying()) {
					connected = intent.getIntExtra("state", 0) == 1;
				}
			}
			else if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
				if (mVideoView.isPlaying()) {
					connected = intent.getBooleanExtra("android.bluetooth.a2dp.extra.DISCONNECT_A2DP", false);
					if (mVideoView.getDuration() > 0 && mVideoView.isPlaying())
						doPauseAction();
				}
			}
		}
	};

	/**
	 * Only a permanent focus loss pauses playback; transient losses and ducking are ignored.
	 */
	private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener
	= new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			// only support loss focus case
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				doPauseAction();
			}
		}
	};

	/**
	 * Registered in onResume; any broadcast with this action marks the failure as a multi-window
	 * error for onTaskDestroyed.
	 */
	private final BroadcastReceiver mVideoCapabilityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mIsMultiWindowError = true;
		}
	};

	/**
	 * Carries a bitmap and its target view from the worker thread to onProgressUpdate. The weak
	 * reference lets views dropped by setupViews be collected while a task still runs.
	 */
	public class ThumbnailImage {
		public WeakReference<ImageView> mImageViewReference;
		public Bitmap mBitmap;
	}

	/**
	 * Opens a thumbnail session on the current file, then drains mThumbnailMask one bit at a time.
	 * A MAIN request returns a single frame that is published directly; TN and TN_ZOOM requests
	 * stream frames through onThumbnailProgress. Between steps it checks isFinishing and the
	 * active uid, so a released or superseded task stops early.
	 */
	private class ThumbnailTask extends AsyncTask<Void, ThumbnailImage, Integer>
	implements MediaShare.MediaShareThumbnailListener {
		public int mCurrentMask;
		private int mStartTime;
		private int mEndTime;
		private int mWidth;
		private int mHeight;
		private int mThumbnailNb;
		public WeakReference<ImageView[]> mImageViewsReference;

		/**
		 * mIsReleased makes releaseThumbnail run once. The two Done flags are polled by
		 * onCancelled, and callers set mNeedLoopRestart right after starting the task.
		 */
		public boolean mIsReleased = false;
		public boolean mOpeningDone = true;
		public boolean mGetThumbnailsDone = true;
		public boolean mNeedLoopRestart = false;

		public long mTaskId;
		private Matrix mMatrix = null;

		private final PowerManager.WakeLock mWakeLock;

		public static final int RESULT_EXCEPTION = 1;
		public static final int RESULT_INTERRUPTION = 2;
		public static final int RESULT_SUCCESS = 3;
		public static final int RESULT_UNSUPPORTED = 4; 

		/**
		 * Runs on the UI thread before execute, so the decoder is claimed before the 500 ms start
		 * delay. A rotation matrix is built only when the metadata rotation is nonzero.
		 */
		public ThumbnailTask() {
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "TrimApp");

			mCurrentDecoderUser |= DECODER_USER_THUMBNAIL;

			if (mVideoRotation != 0) {
				mMatrix = new Matrix();
				mMatrix.setRotate(mVideoRotation);
			} else {
				mMatrix = null;
			}
			setTaskId();
		}

		/**
		 * Priority is zoom, then main, then strip. Example: a mask of MAIN|TN = 6 yields MAIN
		 * (leaving 4), then TN (leaving 0), then UNKNOWN, which ends the loop.
		 */
		private int getNextMask() {
			int mask = THUMBNAIL_MASK_UNKNOWN;
			if ((mThumbnailMask & THUMBNAIL_MASK_TN_ZOOM) == THUMBNAIL_MASK_TN_ZOOM) {
				mThumbnailMask &= ~THUMBNAIL_MASK_TN_ZOOM;
				mask = THUMBNAIL_MASK_TN_ZOOM;
			} else if ((mThumbnailMask & THUMBNAIL_MASK_MAIN) == THUMBNAIL_MASK_MAIN) {
				mThumbnailMask &= ~THUMBNAIL_MASK_MAIN;
				mask = THUMBNAIL_MASK_MAIN;
			} else if ((mThumbnailMask & THUMBNAIL_MASK_TN) == THUMBNAIL_MASK_TN) {
				mThumbnailMask &= ~THUMBNAIL_MASK_TN;
				mask = THUMBNAIL_MASK_TN;
			}
			return mask;
		}

		/**
		 * Resets the request fields, then fills size, time range and count for one mask; it
		 * returns false for an unknown mask.
		 */
		private boolean getThumbnailInfo(int mask) {
			boolean result = false;

			mWidth = 0;
			mHeight = 0;
			mStartTime = 0;
			mEndTime = 0;
			mThumbnailNb = 0;

			switch (mask) {
				case THUMBNAIL_MASK_MAIN:
					mImageViewsReference = new WeakReference<ImageView[]>(mIvFullImage);
					mWidth = VIDEOVIEW_WIDTH;
					mHeight =  VIDEOVIEW_HEIGHT;

					// The display size set just above is replaced: the main frame is requested at
					// the source video's own resolution.
					mWidth = mInputProperties.mWidth;
					mHeight = mInputProperties.mHeight;

					// Keeps the frame time in range from 0 to duration − 200 ms. Example: duration
					// 10000 and offset 9950 give 9800.
					mStartTime = mThumbnailOffset;
					if (mStartTime < 0) {
						mStartTime = 0;
					} else if (mStartTime > mInputProperties.mDurationMillis - 200) {
						mStartTime = mInputProperties.mDurationMillis - 200;
					}
					result = true;
					break;

				case THUMBNAIL_MASK_TN:
					mImageViewsReference = new WeakReference<ImageView[]>(mIvThumbnails);
					mWidth = mDoubleSeekBar.getImageWidth();
					mHeight = mDoubleSeekBar.getImageHeight();
					// Resumes the strip after the images already shown. Example: 10 images,
					// duration 20000 and 4 already filled give 6 thumbnails from 20000 / 10 × 4 =
					// 8000 ms to 20000 ms; the division happens before the multiply.
					mThumbnailNb = mNumberOfImages - mThumbnail_mask_in_count;
					mStartTime = mInputProperties.mDurationMillis / mNumberOfImages
							* mThumbnail_mask_in_count;
					mEndTime = mInputProperties.mDurationMillis;
					result = true;
					break;

				case THUMBNAIL_MASK_TN_ZOOM:
					mImageViewsReference = new WeakReference<ImageView[]>(mIvThumbnailsZoom);
					mWidth = mDoubleSeekBar.getImageWidth();
					mHeight = mDoubleSeekBar.getImageHeight();
					// The zoom strip covers only the time window the seek bar shows at that
					// moment.
					mThumbnailNb = mNumberOfImages;
					mStartTime = mDoubleSeekBar.getStartTime();
					mEndTime = mDoubleSeekBar.getEndTime();
					result = true;
					break;
			}

			return result;
		}

		/**
		 * Runs on the UI thread after the task ends or is cancelled. Clearing mThumbnailTask lets
		 * the next startThumbnailTask or MSG_ACTION_THUMBNAIL create a fresh task; an exception or
		 * unsupported result ends the activity.
		 */
		private void onTaskDestroyed(int result) {
			mThumbnailTask = null;
			mThumbnail_released = false;

			findViewById(R.id.progress_bar).setVisibility(View.GONE);
			updateButtonsEnabled();

			if (result == RESULT_EXCEPTION) {
				showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
				returnToInvoker();
			}
			else if (result == RESULT_UNSUPPORTED) {
				if (mIsMultiWindowError) {
					showToast(R.string.message_unable_to_trim, Toast.LENGTH_SHORT);
				} else {
					showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);
				}
				returnToInvoker();
			}
		}

		/**
		 * Called from both doInBackground and onCancelled, so the flag lets releaseThumbnail run
		 * only once, while the decoder bit is cleared every time.
		 */
		private void releaseThumbnailHandle() {
			if (mIsReleased == false) {
				mIsReleased = true;
				mMediaShareApi.releaseThumbnail();
			}
			mCurrentDecoderUser &= ~DECODER_USER_THUMBNAIL;
		}

		/**
		 * Uses the current time in ms as the id and makes it the active uid in one step.
		 */
		private void setTaskId() {
			mTaskId = System.currentTimeMillis();
			mThumbnailTaskUid = mTaskId;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The wake lock is held for the whole background run and released in the finally block
			// on every return path.
			mWakeLock.acquire();
			try {
				try {
					// Masks added during this 500 ms delay are served by this same run, because
					// the mask is read only after the session opens.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}

				// No session is open yet, so only the decoder bit needs clearing.
				if (isFinishing() || mTaskId != mThumbnailTaskUid) {
					mCurrentDecoderUser &= ~DECODER_USER_THUMBNAIL;
					return RESULT_INTERRUPTION;
				}

				// mOpeningDone stays false while createThumbnail runs, which onCancelled waits on.
				mOpeningDone = false;
				boolean done = mMediaShareApi.createThumbnail(
						mTrimmedFiles[mFileCount],
						VIDEOVIEW_WIDTH,
						VIDEOVIEW_HEIGHT);
				mOpeningDone = true;

				if (!done) {
					releaseThumbnailHandle();
					return RESULT_EXCEPTION;
				}

				ImageView[] imageViews;
				int result;
				// Process the requested masks one by one until none is left
				for (;;) {
					if (isFinishing() || mTaskId != mThumbnailTaskUid) {
						result = RESULT_INTERRUPTION;
						break;
					}

					mCurrentMask = getNextMask();
					if (mCurrentMask == THUMBNAIL_MASK_UNKNOWN) {
						result = RESULT_SUCCESS;
						break;
					}

					// Masks that yield a zero size, such as a seek bar that is not laid out yet,
					// are skipped and the loop moves to the next bit.
					if (!getThumbnailInfo(mCurrentMask) || (mWidth + mHeight) <= 0) {
						continue;
					}

					if (isFinishing() || mTaskId != mThumbnailTaskUid) {
						result = RESULT_INTERRUPTION;
						break;
					}

					if (mCurrentMask == THUMBNAIL_MASK_UNKNOWN) {
						result = RESULT_SUCCESS;
						break;
					}
					mGetThumbnailsDone = false;

					Bitmap bmTemp = null;
					if ((mCurrentMask & THUMBNAIL_MASK_TN) == THUMBNAIL_MASK_TN) {
						try {
							if(isCancelled()){
								result = RESULT_SUCCESS;
								break;
							}

							// The strip asks for accurate frames (true); each frame comes back
							// through onThumbnailProgress on this task as the listener.
							mMediaShareApi.getThumbnailListCB(
									mWidth,
									mHeight,
									mStartTime,
									mEndTime,
									mThumbnailNb,
									true,
									ThumbnailTask.this);
						}
						catch(RuntimeException e) {
							Log.e(TAG, "runtime exception in the getThumbnailListCB function\n"+ e.toString());
							mGetThumbnailsDone = true;
							result = RESULT_UNSUPPORTED;
							break;
						}
					} else if ((mCurrentMask & THUMBNAIL_MASK_TN_ZOOM) == THUMBNAIL_MASK_TN_ZOOM) {
						try {
							// For the zoom strip the library decides the speed-versus-accuracy
							// flag from the count and time span.
							boolean forceAccurate = mMediaShareApi.isThumbnailSpeedPreferedOverAccuracy(
									mThumbnailNb,
									mStartTime,
									mEndTime);

							if(isCancelled()){
								result = RESULT_SUCCESS;
								break;
							}

							mMediaShareApi.getThumbnailListCB(
									mWidth,
									mHeight,
									mStartTime,
									mEndTime,
									mThumbnailNb,
									forceAccurate,
									ThumbnailTask.this);
						}
						catch(RuntimeException e) {
							Log.e(TAG, "runtime exception in the getThumbnailListCB function\n"+ e.toString());
							mGetThumbnailsDone = true;
							result = RESULT_UNSUPPORTED;
							break;
						}
					} else {
						try{
							bmTemp = mMediaShareApi.getThumbnail(
									mWidth,
									mHeight,
									mStartTime);
						}
						catch(RuntimeException e) {
							Log.e(TAG, "runtime exception in the getThumbnail function\n"+ e.toString());
							mGetThumbnailsDone = true;
							result = RESULT_UNSUPPORTED;
							break;
						}

						// A null main frame is reported as RESULT_EXCEPTION, which shows the
						// unexpected-error toast and leaves.
						if (bmTemp == null) {
							Log.e(TAG, "the  returned bitmap is null");
							mGetThumbnailsDone = true;
							result = RESULT_EXCEPTION;
							break;
						}
					}
					mGetThumbnailsDone = true;

					if (isFinishing() || mTaskId != mThumbnailTaskUid) {
						result = RESULT_INTERRUPTION;
						break;
					}

					// Only the main frame is published here; strip frames were already published
					// from the callback.
					if ((mCurrentMask & THUMBNAIL_MASK_MAIN) == THUMBNAIL_MASK_MAIN && bmTemp != null) {
						imageViews = mImageViewsReference.get();
						ThumbnailImage thumbnailImage =  new ThumbnailImage();
						if (imageViews != null) {
							thumbnailImage.mImageViewReference =
								new WeakReference<ImageView>(imageViews[0]);
							thumbnailImage.mBitmap = bmTemp;
							if (isFinishing() || mTaskId != mThumbnailTaskUid) {
								result = RESULT_INTERRUPTION;
								break;
							}
							publishProgress(thumbnailImage);
						}
					}

					// Writes a fresh id into both the task and the active uid, so this task stays
					// the active one for the remaining masks after a caller asked for a loop
					// restart.
					if (!isFinishing() && mNeedLoopRestart) {
						mNeedLoopRestart = false;
						setTaskId();
					}
				}

				// Closes the session on every exit from the loop; the result then reaches
				// onPostExecute.
				releaseThumbnailHandle();
				return result;

			} finally {
				mWakeLock.release();
			}
		}

		@Override
		protected void onCancelled() {
			for (int i = 0; i < 50; i++) {
				if (mOpeningDone) {
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			if (!mGetThumbnailsDone) {
				mMediaShareApi.cancelThumbnail();
			}

			for (int i = 0; i < 50; i++) {
				if (mGetThumbnailsDone) {
					break;
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}

			releaseThumbnailHandle();

			onTaskDestroyed(RESULT_INTERRUPTION);

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			onTaskDestroyed(result);
			// The finally block may already have released the lock; the isHeld check keeps a
			// second release from throwing.
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			// Resumes playback that startThumbnailTask paused with the INTURRUPTED state.
			if (mPreviewState == VIDEOVIEW_STATE_INTURRUPTED) {
				doPlayPauseAction();
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The play button and the Done item stay disabled while frames decode; onTaskDestroyed
			// re-evaluates them.
			mPlayButton.setEnabled(false);
			mPlayButton.setFocusable(false);
			if (titleActionBar != null) {
				setMenuItemDoneEnable(false);
			}
			findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onProgressUpdate(ThumbnailImage... args) {
			ThumbnailImage thumbnailImage = args[0];
			if (null != thumbnailImage) {
				ImageView imageView = thumbnailImage.mImageViewReference.get();
				if (null != imageView) {
					if (mMatrix != null && thumbnailImage.mBitmap != null) {
						thumbnailImage.mBitmap = Bitmap.createBitmap(thumbnailImage.mBitmap, 0, 0,
								thumbnailImage.mBitmap.getWidth(), thumbnailImage.mBitmap.getHeight(),
								mMatrix, true);
					}
					if (mCurrentMask == THUMBNAIL_MASK_TN || mCurrentMask == THUMBNAIL_MASK_TN_ZOOM) {
						mDoubleSeekBar.updateGrayScale();
					}
					imageView.setImageBitmap(thumbnailImage.mBitmap);
				}
				thumbnailImage.mBitmap = null;
			}

			super.onProgressUpdate(args);
		}

		@Override
		public void onThumbnailProgress(int percentage, int totalThumbnailNb, Bitmap bmTemp) {
			if (isFinishing() || mTaskId != mThumbnailTaskUid) {
				return;
			}

			ImageView[] imageViews;
			imageViews = mImageViewsReference.get();
			ThumbnailImage thumbnailImage = new ThumbnailImage();
			if (imageViews != null) {
				if (mCurrentMask == THUMBNAIL_MASK_TN) {
					thumbnailImage.mImageViewReference =
						new WeakReference<ImageView>(imageViews[totalThumbnailNb + mThumbnail_mask_in_count]);
				} else {
					thumbnailImage.mImageViewReference =
						new WeakReference<ImageView>(imageViews[totalThumbnailNb]);
				}
				thumbnailImage.mBitmap = bmTemp;
				if (isFinishing() || mTaskId != mThumbnailTaskUid) {
					return;
				}
				publishProgress(thumbnailImage);
			}
		}
	}

	/**
	 * Makes a running task fail its next uid check and aborts extraction in progress.
	 * cancel(false) does not interrupt the thread, so the task reference stays until
	 * onTaskDestroyed; the released flag tells startThumbnailTask to wait for it.
	 */
	private void releaseThumbnailTask() {
		mThumbnailMask = THUMBNAIL_MASK_UNKNOWN;
		mThumbnailTaskUid = 0;
		mThumbnail_released = true;
		if (mThumbnailTask != null && mThumbnailTask.isCancelled() == false) {
			if (mThumbnailTask.mGetThumbnailsDone == false) {
				mMediaShareApi.cancelThumbnail();
			}
			mThumbnailTask.cancel(false);
		}
	}

	/**
	 * Receives the MediaShare trimming callbacks; each one except completion does nothing once the
	 * activity is finishing.
	 */
	public class TrimmingListener implements MediaShare.MediaShareTrimListener {
		@Override
		public void onTrimCompletion(int warnings) {
			File source;
			File target;
			mTrimmingDone = true;
			mTrimmingSuccess = true;

			source = new File(mOnTrimmingFile);

			// In overwrite mode the output was written under a temporary name in the input's
			// folder and is renamed onto the current file here, and is registered only if its path
			// differs from the previous entry. Either way the result becomes a new entry at
			// mFileCount + 1.
			if (mOverwriteFilename) {
				// Target is the file currently being edited; renameFile replaces it with the
				// trimmed output.
				target = new File(mTrimmedFiles[mFileCount]);
				File newFile = Support.renameFile(source, target);
				if (newFile == null) {
					// renameFile has put the current file back; only the trimmed output goes.
					if (source != null)
						if (source.exists())
							source.delete();
					mTrimmingDone = false;
					mTrimmingSuccess = false;
					onTrimError(0, -1);
					return;
				} else {
					// Success: the result becomes the next entry in mTrimmedFiles and the new
					// current file.
					mFileCount++;
					mTrimmedFiles[mFileCount] = newFile.getPath();
					source = new File(mTrimmedFiles[mFileCount]);
					if (!mTrimmedFiles[mFileCount].equals(mTrimmedFiles[mFileCount-1])) {
						Support.registerFile(Trim.this, source);
					}
				}
			} else {
				mFileCount++;
				mTrimmedFiles[mFileCount] = source.getPath();
				Support.registerFile(Trim.this, source);
			}

			// Asks the media scanner to index the result, then announces it with the custom
			// start-video action.
			Intent intent = new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(source));
			sendBroadcast(intent);
			intent = new Intent("android.intent.action.START_VIDEO_FROM_TRIM", Uri.fromFile(source));
			sendBroadcast(intent);
			// Releasing trimming dismisses the progress dialog; its dismiss handler then shows the
			// success toast and returns to the caller.
			releaseTrimming();
		}

		@Override
		public void onTrimError(int error, int extra) {
			// stopTrimming(0) releases without its own toast, so only the toast chosen below is
			// shown; only an unsupported input also ends the activity.
			if (mIsActivityFinishing) {
				return;
			}
			stopTrimming(0);
			if (extra == MediaShare.ERROR_LOW_MEMORY) {
				showToast(R.string.message_notEnoughSpace, (Toast.LENGTH_SHORT));
			} else if (extra == MediaShare.UNSUPPORTED_INPUT) {
				showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);
				returnToInvoker();
			} else {
				showToast(R.string.message_trimmingFail, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onTrimProgress(int error, int percent) {
			if (mIsActivityFinishing) {
				return;
			}
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_DIALOG_PROGRESS;
			msg.arg1 = percent;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onTrimWarning(int error, int warnings) {
			if (mIsActivityFinishing) {
				return;
			}
			stopTrimming(R.string.message_warning_code);
		}
	}

	/**
	 * Same cancel and dismiss logic as onDialogCancel and onDialogDismess, for a progress dialog
	 * that uses this listener.
	 */
	private class ProgressDialogListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (mMediaShareApi.getTrimmingStatus() == MediaShare.STATUS_TRIMMING_RUNNING) {
				stopTrimming(R.string.message_trimmingCancel);
			}
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mTrimmingSuccess) {
				showToast(getString(R.string.message_trimming_success,
						mTrimmedFiles[mFileCount]),
						Toast.LENGTH_LONG);
				returnToInvoker();
			} else {
				if (mOnTrimmingFile != null) {
					File file = new File (mOnTrimmingFile);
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

	private class DoubleSeekBarListener implements DoubleSeekBar.OnDoubleSeekBarListener{
		@Override
		public void onProgressChanged(int progress, boolean fromUser) {
			// Only user drags seek the player; programmatic progress moves must not feed back into
			// it.
			if(fromUser) {
				mVideoView.seekTo(progress);
			}
		}

		@Override
		public void onHandleChanged(int location, int time, boolean fromUser) {
			// Every handle move records the preview time, but only a user move outside trimming
			// extracts a new main frame.
			mThumbnailOffset = time;
			if (mMediaShareApi.getTrimmingStatus() != MediaShare.STATUS_TRIMMING_RUNNING
					&& fromUser) {
				startThumbnailTask(Trim.THUMBNAIL_MASK_MAIN);
			}
		}

		@Override
		public void onLongPressed(int location) {
			mDoubleSeekBar.clearAllImageViewFromLinear();
			for (int i = 0; i < mNumberOfImages; i++)
				mDoubleSeekBar.addImageViewToLinear(mIvThumbnailsZoom[i]);

			if (mPreviewState == VIDEOVIEW_STATE_INTURRUPTED
					|| mPreviewState == VIDEOVIEW_STATE_STARTED
					|| mPreviewState == VIDEOVIEW_STATE_LONG_RELEASE) {
				mPreviewState = VIDEOVIEW_STATE_LONG_PRESS;
			}
			startThumbnailTask(THUMBNAIL_MASK_TN_ZOOM);
		}

		@Override
		public void onLongReleased(int location) {
			// Restores the normal strip, stops a zoom extraction in progress and drops a pending
			// zoom bit. LONG_PRESS becomes LONG_RELEASE, which the next startThumbnailTask turns
			// into INTURRUPTED so playback resumes afterwards.
			mDoubleSeekBar.clearAllImageViewFromLinear();
			for (int i = 0; i < mNumberOfImages; i++)
				mDoubleSeekBar.addImageViewToLinear(mIvThumbnails[i]);

			if (mThumbnailTask != null
					&& mThumbnailTask.mCurrentMask == THUMBNAIL_MASK_TN_ZOOM) {
				mThumbnailTask.mCurrentMask = THUMBNAIL_MASK_UNKNOWN;
				releaseThumbnailTask();
			}
			mThumbnailMask &= ~THUMBNAIL_MASK_TN_ZOOM;

			if (mPreviewState == VIDEOVIEW_STATE_LONG_PRESS) {
				mPreviewState = VIDEOVIEW_STATE_LONG_RELEASE;
			}
			updateButtonsEnabled();
		}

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

	private class VideoViewListener implements
	MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			mDoubleSeekBar.moveUserHandleTo(mp.getCurrentPosition(), false);
			mPreviewState = VIDEOVIEW_STATE_NONE;
			releaseVideoPlayer();
			mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mPreviewState = VIDEOVIEW_STATE_NONE;
			releaseVideoPlayer();
			mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
			return true;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			mVideoView.seekTo(mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_USER));

			mSaveHandlePosition = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT);

			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_PLAYPAUSE;
			msg.arg1 = MSG_ARG_PLAYING_VIDEO;
			mHandler.sendMessageDelayed(msg, 200);

			msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_VIDEO_PROGRESS;
			mHandler.sendMessageDelayed(msg, 200);

			mVideoOnprepared = false;
		}
	}

	private class VideoSurfaceListener implements CustomVideoView.OnSurfaceListener{
		@Override
		public void onSurfaceChanged(int width, int height) {
		}
	}

	/**
	 * A ringing or off-hook call pauses playback; unregPhoneStateListener removes the listener in
	 * onDestroy.
	 */
	private void regPhoneStateListener() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String phoneNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
				case TelephonyManager.CALL_STATE_OFFHOOK:
					doPauseAction();
					break;
				default:
					break;
				}
			}
		};
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void unregPhoneStateListener() {
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// onCreate may have ended before the listener was registered.
		if (mPhoneStateListener != null)
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Strips the directory and the last extension. Example: "/sdcard/DCIM/clip.mp4" gives "clip";
	 * ".hidden" has its dot at index 0 and stays ".hidden".
	 */
	public static String getFileTitle(String filePath) {
		int startIndex = filePath.lastIndexOf('/');
		if (startIndex >= 0 && (startIndex + 1) < filePath.length()) {
			filePath = filePath.substring(startIndex + 1);
		}
		int endIndex = filePath.lastIndexOf('.');
		if (endIndex > 0) {
			return filePath.substring(0, endIndex);
		}
		return filePath;
	}

	/**
	 * Returns the three characters between "_" and ".mp4" when FileName is exactly FileTitle + "_"
	 * + three characters + ".mp4". Example: title "/out/clip" and name "/out/clip_007.mp4" leave
	 * "_007.mp4", dot at 4, result "007". Any mismatch returns null.
	 */
	public static String getFileTitleNumber(String FileName, String FileTitle) {
		final String separator= "_";
		int separatorLen = 1;
		int fileNumberMaxLen = 3;
		int expectedSize = FileTitle.length()
				+ separatorLen + fileNumberMaxLen + ".mp4".length();

		if (FileName.length() != expectedSize) {
			return null;
		}

		FileName = FileName.replace(FileTitle, "");
		int dotOffset = FileName.lastIndexOf('.');
		if (dotOffset != separatorLen + fileNumberMaxLen) {
			return null;
		}

		FileName = FileName.substring(0, dotOffset);
		if (FileName.startsWith(separator, 0) == false) {
			return null;
		}
		return FileName.substring(1);
	}

	/**
	 * Uses reflection to OR a platform-specific flag constant into a private field of the window
	 * attributes. Where either field is missing, the exception is logged and the window is left
	 * unchanged.
	 */
	private void enableStatusBarOpenByNotification() {
		Log.e(TAG,"start enableStatusBarByNotification");

		try {
			WindowManager.LayoutParams params = getWindow().getAttributes();

			Class<?> params_class = Class.forName("android.view.WindowManager$LayoutParams");
			Field field = params_class.getDeclaredField("SAMSUNG_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION");

			Field samsungFlagsField = params_class.getDeclaredField("samsungFlags");
			int samsungFlags = samsungFlagsField.getInt(params);
			samsungFlagsField.setInt(params, samsungFlags | field.getInt(null));
			getWindow().setAttributes(params);

		} catch (NoSuchFieldException e) {
			Log.w(TAG,"Class.getDeclaredField() NoSuchFieldException");
		} catch (IllegalArgumentException e) {
			Log.w(TAG,"Field.getInt/setInt IllegalArgumentException");
		} catch (IllegalAccessException e) {
			Log.w(TAG,"Field.getInt/setInt IllegalArgumentException");
		} catch (ClassNotFoundException e) {
			Log.w(TAG,"Class.forName() ClassNotFoundException");
		}
	}

	/**
	 * Estimates the output size from the share of the duration selected. Example: a 100 MB, 60 s
	 * file trimmed from 15 s to 45 s gives ratio 0.5, about 50 MB. checkParent checks the input's
	 * folder (overwrite) instead of the output directory.
	 */
	private boolean isLowMemory(boolean checkParent) {
		int totalDuration = mInputProperties.mDurationMillis;
		int startTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT);
		int endTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);
		float timeRatio = (float)(endTime-startTime) / (float)totalDuration;

		File inputFile = new File(mTrimmedFiles[mFileCount]);
		long fileSize = (long)(timeRatio * inputFile.length());
		String outputDir = mStorage.OUTPUT_DIR;
		if (Storage.isLowMemory(fileSize,
				checkParent ? inputFile.getParent() : outputDir )) {
			showToast(R.string.message_notEnoughSpace, (Toast.LENGTH_SHORT));
			return true;
		}
		return false;
	}

	private boolean isModifiedAppValues() {
		boolean rotationChanged;
		boolean rangeChanged;
		boolean changed = false;

		// A view rotation that brings the total back to the metadata value counts as unchanged.
		// Example: metadata 90 and view 270 give 0, which is a change; view 0 gives 90, which is
		// not.
		float newRotation = (mVideoRotation + mVideoView.getRotation())%360;
		rotationChanged = (int)newRotation == mVideoRotation ? false : true;

		// The range counts as changed if either side handle differs from the seek bar's start or
		// end time.
		rangeChanged = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT)
				== mDoubleSeekBar.getStartTime()
						&& mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT)
						== mDoubleSeekBar.getEndTime()
								? false : true;

		if (rotationChanged || rangeChanged) {
			changed = true;
		}

		return changed;
	}

	private boolean isVideoPlaying() {
		try {
			// A null tag means no source is set; a player in a bad state throws
			// IllegalStateException and is reported as not playing.
			return mVideoView.getTag() == null ? false : mVideoView.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private void returnToInvoker() {
		// Overwrite is detected by comparing the final path with the original path, ignoring case.
		boolean overwritten = mTrimmingDone && mTrimmedFiles[0].equalsIgnoreCase(mTrimmedFiles[mFileCount]);
		Intent data = new Intent();
		if (mTrimmingDone) {
			data.setData(Uri.fromFile(new File(mTrimmedFiles[mFileCount])));
			if (overwritten)
				data.putExtra("overwrite",overwritten);
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED, data);
		}
		Intent intent = new Intent("intent.action.TRIMAPP_RESULT");
		if (overwritten)
			intent.putExtra("overwrite",overwritten);
		sendBroadcast(intent);
		// The finishing flag, which silences the handlers and callbacks, is set unless the device
		// is in lock task mode.
		boolean KILL_PROCESS_ON_MULTIWINDOW = true;
		if ((KILL_PROCESS_ON_MULTIWINDOW == true) && (((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode() == false)) {
			Log.e(TAG, "**** frog () mIsActivityFinishing true");
			mIsActivityFinishing = true;
		}
		finish();
	}

	/**
	 * Fallback name when no free number exists: title + "-trim-MM-DD-hh-mm-ss". That suffix is 20
	 * characters and the limit is 50 − 4 = 46, so titles longer than 26 characters are cut to 26.
	 */
	private void prepareTrimming() {
		File source = new File(mTrimmedFiles[0]);
		String filename = source.getName();
		filename = filename.substring(0, filename.lastIndexOf('.'));

		Calendar myCalendar = Calendar.getInstance();
		String suffix = String.format("-trim-%02d-%02d-%02d-%02d-%02d",
				myCalendar.get(Calendar.MONTH) + 1,
				myCalendar.get(Calendar.DAY_OF_MONTH),
				myCalendar.get(Calendar.HOUR_OF_DAY),
				myCalendar.get(Calendar.MINUTE),
				myCalendar.get(Calendar.SECOND));

		int filenameLength = filename.length();
		int suffexLength = suffix.length();
		int availableLength = MAX_FILENAME_LENGTH - ".mp4".length();
		if (filenameLength + suffexLength > availableLength) {
			filename = filename.substring(0, availableLength - suffexLength);
		}
		final int DIALOG_ID_KEYBOARD = 1;
		ShowDialog(DIALOG_ID_KEYBOARD, filename + suffix);
	}

	private void clearThumbnailImage(int mask) {
		if ((mask & THUMBNAIL_MASK_MAIN) == THUMBNAIL_MASK_MAIN) {
			mIvFullImage[0].setImageBitmap(null);
		}
		if ((mask & THUMBNAIL_MASK_TN) == THUMBNAIL_MASK_TN) {
			for (int i = 0; i < mNumberOfImages; i++) {
				mIvThumbnails[i].setImageBitmap(null);
			}
		}
		if ((mask & THUMBNAIL_MASK_TN_ZOOM) == THUMBNAIL_MASK_TN_ZOOM) {
			for (int i = 0; i < mNumberOfImages; i++) {
				mIvThumbnailsZoom[i].setImageBitmap(null);
			}
		}
	}

	/**
	 * Releases every decoder user except nextUser. The thumbnail task is released whenever
	 * nextUser is not the thumbnail, whether or not its bit is set. Example: nextUser TRIMMING
	 * releases the thumbnail task and the player and keeps trimming.
	 */
	private void releaseDecoderInuse(int nextUser) {
		if (DECODER_USER_THUMBNAIL != nextUser) {
			releaseThumbnailTask();
		}

		int mask = mCurrentDecoderUser & DECODER_USER_TRIMMING;
		if (mask == DECODER_USER_TRIMMING && mask != nextUser) {
			releaseTrimming();
		}

		mask = mCurrentDecoderUser & DECODER_USER_VIDEOPLAYER;
		if (mask == DECODER_USER_VIDEOPLAYER && mask != nextUser) {
			releaseVideoPlayer();
		}
	}

	private void releaseDecoderInuseAndWait() {
		releaseDecoderInuse(DECODER_USER_UNKNOWN);
		// Polls the bits for up to 50 × 100 ms on the calling thread; it returns early once no
		// user remains.
		for (int i = 0; i < 50 && mCurrentDecoderUser != 0; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void releaseTrimming() {
		mMediaShareApi.releaseTrimming();
		mCurrentDecoderUser &= ~DECODER_USER_TRIMMING;

		// Dismissing the progress dialog is what triggers the success or cleanup path in the
		// dismiss handler.
		if (mDialog.getDialogId() == TrimDialog.DIALOG_PROGRESS && mDialog.getShowsDialog() == true) {
			mDialog.dismiss();
		}
	}

	private void releaseVideoPlayer() {
		// Removing the pending UI messages first keeps them from acting on the stopped player.
		mHandler.removeMessages(MSG_UPDATE_PLAYPAUSE);
		mHandler.removeMessages(MSG_UPDATE_VIDEO_PROGRESS);

		if (isVideoPlaying()) {
			mVideoView.pause();
		}

		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		mVideoView.stopPlayback();
		// A null URI and tag mark that no source is set, so the next play reloads the file and
		// waits for onPrepared.
		mVideoView.setVideoURI(null);
		mVideoView.setTag(null);

		mCurrentDecoderUser &= ~DECODER_USER_VIDEOPLAYER;
		mDragging = false;
		mVideoOnprepared = false;
		// do not update UI when the activity is about to finish
		if (!mIsActivityFinishing) {
			resolveUpdatePlayPauseMessage(MSG_ARG_STOPPING_VIDEO);
		}
	}

	public void setVideoViewVisibility(boolean visible) {
		if (visible) {
			// The full image lies over the video: alpha 0 shows the video, and alpha 255 with the
			// background colour hides it behind the last frame.
			mIvFullImage[0].setAlpha(0);
			mIvFullImage[0].setBackgroundColor(Color.TRANSPARENT);
		} else {
			mIvFullImage[0].setAlpha(255);
			mIvFullImage[0].setBackgroundColor(getResources().getColor(
					R.color.screen_background));
		}
	}

	private void resolveUpdatePlayPauseMessage(int playState) {
		if (playState == MSG_ARG_PLAYING_VIDEO) {
			setVideoViewVisibility(true);
			updatePlayPauseButton(true);
		} else if(playState == MSG_ARG_PAUSING_VIDEO) {
			updatePlayPauseButton(false);
		} else {
			setVideoViewVisibility(false);
			updatePlayPauseButton(false);
		}
		// Called on each play-state change so that the button and menu rules in
		// updateButtonsEnabled follow the new state.
		updateButtonsEnabled();
	}

	public void updatePlayPauseButton(boolean playing) {
		if (playing) {
			// Focus moves to whichever button becomes visible, so key navigation is not lost when
			// the two swap.
			boolean previouslyFocused = mPlayButton.isFocused();
			mPlayButton.setVisibility(View.GONE);
			mPauseButton.setVisibility(View.VISIBLE);
			mDoubleSeekBar.setSideHandleEnabled(true);
			mDoubleSeekBar.setUserHandleMode(DoubleSeekBar.USER_HANDLE_PROGRESS);
			if (previouslyFocused)
				mPauseButton.requestFocus();
			mPauseButton.setNextFocusDownId(R.id.left_handle);
		} else {
			boolean previouslyFocused = mPauseButton.isFocused();
			mPlayButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.GONE);
			mDoubleSeekBar.setSideHandleEnabled(true);
			// During a long press the user handle stays disabled even while paused.
			if (mDoubleSeekBar.isLongPressing()) {
				mDoubleSeekBar.setUserHandleMode(DoubleSeekBar.USER_HANDLE_DISABLE);
			} else {
				mDoubleSeekBar.setUserHandleMode(DoubleSeekBar.USER_HANDLE_NORMAL);
			}
			if (previouslyFocused)
				mPlayButton.requestFocus();
			mPlayButton.setNextFocusDownId(R.id.left_handle);
		}
	}

	public void startThumbnailTask(int mask) {
		// Nothing is extracted while finishing or trimming; the request is dropped, not queued.
		if (mIsActivityFinishing) {
			return;
		}
		if ((mCurrentDecoderUser & DECODER_USER_TRIMMING) == DECODER_USER_TRIMMING)
			return;

		int vpState = mCurrentDecoderUser & DECODER_USER_VIDEOPLAYER;
		if (vpState == DECODER_USER_VIDEOPLAYER) {
			// If the player holds the decoder, running playback is paused and marked INTURRUPTED
			// so onPostExecute resumes it, and then the player is released.
			if (mPreviewState == VIDEOVIEW_STATE_STARTED) {
				doPauseAction();
				mPreviewState = VIDEOVIEW_STATE_INTURRUPTED;
			}
			releaseDecoderInuse(DECODER_USER_THUMBNAIL);
		} else {
			if (mPreviewState == VIDEOVIEW_STATE_LONG_RELEASE) {
				mPreviewState = VIDEOVIEW_STATE_INTURRUPTED;
			}
		}

		// A main-frame request keeps the old frame visible until the new one arrives; strip
		// requests blank their views first.
		if ((mask & THUMBNAIL_MASK_MAIN) != THUMBNAIL_MASK_MAIN) {
			clearThumbnailImage(mask);
		}
		mThumbnailMask |= mask;

		// With no task a new one starts. A task being released is waited out through
		// MSG_ACTION_THUMBNAIL; a live task simply picks up the new bit from the mask.
		if (mThumbnailTask == null) {
			mThumbnailTask = new ThumbnailTask();
			mThumbnailTask.execute();
			mThumbnail_released = false;
		} else {
			if (mThumbnailTask.mIsReleased == true || mThumbnail_released == true) {
				mActionHandler.removeMessages(MSG_ACTION_THUMBNAIL);
				Message msg = mActionHandler.obtainMessage();
				msg.what = MSG_ACTION_THUMBNAIL;
				mActionHandler.sendMessage(msg);
			}
		}
	}

	private int setVideoProgress() {
		// Returns 0 when there is no source or the user is dragging, −1 after stopping at the
		// right handle, otherwise the position in ms; MSG_UPDATE_VIDEO_PROGRESS stops rescheduling
		// on −1.
		if (mVideoView.getTag() == null || mDragging) {
			return 0;
		}
		int stopTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);
		int position = mVideoView.getCurrentPosition();
		mDoubleSeekBar.moveUserHandleTo(position, false);
		// Reaching the right handle ends the preview and sends the handle back to
		// mSaveHandlePosition.
		if(position >= stopTime) {
			if (isVideoPlaying()) {
				mPreviewState = VIDEOVIEW_STATE_NONE;
				mVideoView.pause();
			}
			releaseVideoPlayer();
			mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
			return -1;
		}
		return position;
	}

	public void setProgressDialogValue(int progress) {
		mDialog.setProgress(progress);
	}

	public void updateButtonsEnabled() {
		// A long press or an interrupted preview disables play and Done before any other rule
		// runs.
		if (mDoubleSeekBar.isLongPressing()
				|| mPreviewState == VIDEOVIEW_STATE_LONG_PRESS
				|| mPreviewState == VIDEOVIEW_STATE_INTURRUPTED) {
			mPlayButton.setEnabled(false);
			mPlayButton.setFocusable(false);

			if (titleActionBar != null) {
				setMenuItemDoneEnable(false);
			}
			return;
		}

		if ((mCurrentDecoderUser & DECODER_USER_THUMBNAIL) == DECODER_USER_THUMBNAIL
				|| (mCurrentDecoderUser & DECODER_USER_TRIMMING) == DECODER_USER_TRIMMING) {
			mPlayButton.setEnabled(false);
			mPlayButton.setFocusable(false);
		} else {
			mPlayButton.setEnabled(true);
			mPlayButton.setFocusable(true);
		}

		// Done is enabled only when something changed, no thumbnails are decoding and playback is
		// paused, which shows as the pause button being hidden.
		if (isModifiedAppValues()
				&& (mCurrentDecoderUser & DECODER_USER_THUMBNAIL) != DECODER_USER_THUMBNAIL) {
			if (mPauseButton.getVisibility() == View.GONE) {
				if (titleActionBar != null) {
					setMenuItemDoneEnable(true);
				}
			} else {
				if (titleActionBar != null) {
					setMenuItemDoneEnable(false);
				}
			}
		} else {
			if (titleActionBar != null) {
				setMenuItemDoneEnable(false);
			}
		}
	}

	public void requestTrimming(String parentDir, String inputName) {
		// Claims the decoder for trimming first, releasing the thumbnail task and the player.
		releaseDecoderInuse(DECODER_USER_TRIMMING);
		boolean exist = false;

		if (TextUtils.isEmpty(inputName.trim())){
			showToast(R.string.message_nameEmpty, Toast.LENGTH_SHORT);
			exist = true;
		}

		if (!exist) {
			String filePath  = parentDir + inputName;
			File output = new File(
					Storage.addOutputExtention(filePath));

			if (output.exists()) {
				exist = true;
				showToast(R.string.message_alreadyExistsFile, Toast.LENGTH_SHORT);
			}

			if (!exist) {
				try {
					// createNewFile reserves the output name so a second request cannot pick it; a
					// failure shows a toast and the trim does not start.
					output.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "createNewFile()\n" + e.toString());
					exist = true;
					showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
				} catch (SecurityException e){
					Log.e(TAG, "createNewFile()\n" + e.toString());
					exist = true;
					showToast(R.string.message_securityException, Toast.LENGTH_SHORT);
				}
			}

			if (!exist) {
				if (mFilenameDialog != null && mFilenameDialog.isShowing()) {
					mFilenameDialog.dismiss();
				}

				mOnTrimmingFile = output.getPath();
				// The trimming bit is set now so thumbnail requests and play are held off while
				// the dialog opens.
				mCurrentDecoderUser |= DECODER_USER_TRIMMING;

				final int DIALOG_ID_PROGRESS = 2;
				ShowDialog(DIALOG_ID_PROGRESS);
				// The dialog must exist before the export can finish and dismiss it.
				getFragmentManager().executePendingTransactions();
				setProgressDialogValue(0);

				final int startTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT);
				final int endTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);

				// Trimming starts at once if the other users are already gone, otherwise after 500
				// ms through mActionHandler.
				if ((mCurrentDecoderUser & DECODER_USER_THUMBNAIL) != DECODER_USER_THUMBNAIL
						&& (mCurrentDecoderUser & DECODER_USER_VIDEOPLAYER) != DECODER_USER_VIDEOPLAYER) {
					doTrimmingAction(startTime, endTime);
				} else {
					mActionHandler.removeMessages(MSG_ACTION_TRIMMING);
					Message msg = mActionHandler.obtainMessage();
					msg.what = MSG_ACTION_TRIMMING;
					msg.arg1 = startTime;
					msg.arg2 = endTime;
					mActionHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}
	private void doTrimmingAction(int startTime, int endTime) {
		// While the thumbnail task or the player still holds the decoder, it re-posts itself every
		// 500 ms until mActionWaitWatcherTrim exceeds 10.
		if ((mCurrentDecoderUser
				& (DECODER_USER_THUMBNAIL | DECODER_USER_VIDEOPLAYER)) != 0) {
			// resource is in busy, try again later
			if (mActionWaitWatcherTrim > 10){
				showToast(R.string.message_notResponding, Toast.LENGTH_SHORT);
				returnToInvoker();
			} else {
				mActionWaitWatcherTrim++;
				mActionHandler.removeMessages(MSG_ACTION_TRIMMING);
				Message msg = mActionHandler.obtainMessage();
				msg.what = MSG_ACTION_TRIMMING;
				msg.arg1 = startTime;
				msg.arg2 = endTime;
				mActionHandler.sendMessageDelayed(msg, 500);
			}
		} else {
			mActionWaitWatcherTrim = 0;
			// The output rotation adds the user's view rotation to the metadata rotation. Example:
			// 90 + 270 = 360, giving 0.
			int rotation = (int)((mVideoView.getRotation() + mVideoRotation)%360);
			mCurrentDecoderUser |= DECODER_USER_TRIMMING;
			mTrimmingSuccess = false;
			final int returnCode = mMediaShareApi.startTrimming(
					mTrimmedFiles[mFileCount],
					mOnTrimmingFile,
					rotation,
								0L,
								startTime,
								endTime,
								mTrimmingListener);

			// A nonzero return means the job never started, so stopTrimming releases it with a
			// toast that matches the code.
			if (returnCode != 0) {
				if(returnCode == MediaShare.UNEXPECTED_ARGUMENT) {
					stopTrimming(R.string.message_unexpectedData);
				} else if(returnCode == MediaShare.UNSUPPORTED_INPUT) {
					stopTrimming(R.string.message_unsupportedFile);
				} else {
					stopTrimming(R.string.message_trimmingFail);
				}
			}
		}
	}
	private void stopTrimming(int messageId){
		// Clearing success before the release makes the dismiss handler delete the partial output.
		mTrimmingSuccess = false;
		releaseTrimming();
		if (messageId != 0)
			showToast(messageId, Toast.LENGTH_SHORT);
	}



	/**
	 * Act 0 writes a temporary file in the input's folder that replaces the current file when
	 * done; act 1 proposes a numbered name in the output directory through the file-name dialog.
	 */
	private void doChoiceFilenameAction(int act)
	{
		boolean checkParent = true;

		switch (act) {
		case 0: // overwrite
			if (isLowMemory(checkParent)) {
				return;
			}

			String parentDir = mTrimmedFiles[mFileCount].substring(
					0,
					mTrimmedFiles[mFileCount].lastIndexOf('/'));
			mOverwriteFilename = true;
			// Temporary name from the current time in ms; onTrimCompletion renames it onto the
			// current file.
			requestTrimming(parentDir + "/", "trimmed_"
					+ String.valueOf(System.currentTimeMillis()));
			break;
		case 1: // auto-rename
			if (isLowMemory(!checkParent)) {
				return;
			}
			String oldName = Trim.getFileTitle(mTrimmedFiles[0]);
			int Filename_Max_Length = MAX_FILENAME_LENGTH - ".mp4".length();
			// Leaves room for "_000" within 46 characters: titles are cut to 42 characters, or to
			// 41 when index 41 starts a surrogate pair, so the pair is not split.
			if ((oldName.length() + 1 + 3) > Filename_Max_Length) { // 1 = separatorName's length(_)
				// 3 = file number length(000)
				int codePoint = oldName.codePointAt(Filename_Max_Length-5);
				if (Character.charCount(codePoint) == 2) {
					oldName = oldName.substring(0, Filename_Max_Length-5);
				} else {
					oldName = oldName.substring(0, Filename_Max_Length-4);
				}
			}
			// null means all numbers are taken, so the timestamped name from prepareTrimming is
			// offered instead.
			String filename =  computeNewFilename(oldName);
			if (filename == null) {
				prepareTrimming();
			} else {
				final int DIALOG_ID_KEYBOARD = 1;
				ShowDialog(DIALOG_ID_KEYBOARD, filename);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Marks the numbers already used by MediaStore entries named title_NNN.mp4 in the output
	 * directory, then returns the lowest number from 1 that is neither marked nor on disk.
	 * Example: _001 and _002 exist, so title_003 is returned. It returns null when 1 to 999 are
	 * all taken.
	 */
	private String computeNewFilename(String defaultFilename) {
		int inFilenameIndex;
		String fileNumberStr;

		String selection = "_data LIKE ?";
		Cursor c = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				Trim.MEDIA_VIDEO_PROJECTION,
				selection,
				new String[] { mStorage.OUTPUT_DIR + defaultFilename + "_%.mp4" },
				MediaStore.Video.VideoColumns.DATA
				+ " ASC");

		int maxFileNumber = 999+1;
		boolean[] numberFileArray = new boolean[ maxFileNumber];
		if (c != null){
			while(c.moveToNext()) {
				try {
					String path = c.getString(0);

					fileNumberStr = getFileTitleNumber(path, mStorage.OUTPUT_DIR +
							defaultFilename);
					if (fileNumberStr != null) {
						// A three-digit number is at most 999, which fits the array of 1000.
						inFilenameIndex = Integer.parseInt(fileNumberStr);
						numberFileArray[inFilenameIndex] = true;
					}
				} catch (NumberFormatException e){
				}
			}
			c.close();
		}

		int max = numberFileArray.length;
		for (int i=1; i<max; i++){
			if ((numberFileArray[i] == true) == false) {
				String candidate = defaultFilename + "_"
				+ (String.format("%03d", i));
				File tempFile = new File(mStorage.getOutputFullPath(candidate));

				if (tempFile.exists() == false)
					return candidate;
			}
		}

		return null;
	}

	static final String[] mInvalidFileNameChar = {"\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n"};

	@Override
	public boolean onDialogCheckFileName(String filename) {
		boolean isValidName = false;

		if (TextUtils.isEmpty(filename.trim())) {
			showToast(R.string.message_nameEmpty, Toast.LENGTH_SHORT);
		} else {
			filename = mStorage.OUTPUT_DIR + filename;
			File outputFile = new File(Storage.addOutputExtention(filename));
			if (outputFile.exists()) {
				showToast(R.string.message_alreadyExistsFile, Toast.LENGTH_SHORT);
			} else {
				isValidName = true;
			}
		}

		return isValidName;
	}

	@Override
	public void onDialogDismess(int dialogId) {
		Log.d(TAG, "**** Dialog onDismiss mDialogId=" + dialogId);
		final int DIALOG_ID_PROGRESS = 2;
		// Only the progress dialog acts: on success it toasts and returns; otherwise it deletes
		// the partial output and replays a configuration change that was deferred during the trim.
		if (dialogId == DIALOG_ID_PROGRESS) {
			if (mTrimmingSuccess) {
				showToast(getString(R.string.message_trimming_success, mTrimmedFiles[mFileCount]), Toast.LENGTH_LONG);
				returnToInvoker();
			} else {
				if (mOnTrimmingFile != null) {
					File file = new File (mOnTrimmingFile);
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

	@Override
	public void onDialogCancel(int dialogId) {
		final int DIALOG_ID_KEYBOARD = 1;
		final int DIALOG_ID_PROGRESS = 2;
		final int DIALOG_ID_UNSUPPORTED = 3;
		final int DIALOG_ID_UNEXPECTED = 4;
		final int DIALOG_ID_BACK = 5;
		// Cancelling progress stops a running trim. The unsupported and unexpected dialogs leave
		// the activity. The back and keyboard dialogs resume interrupted playback.
		if (dialogId == DIALOG_ID_PROGRESS) {
			if (mMediaShareApi.getTrimmingStatus() == MediaShare.STATUS_TRIMMING_RUNNING) {
				stopTrimming(R.string.message_trimmingCancel);
			}
		} else if (dialogId == DIALOG_ID_UNSUPPORTED || dialogId == DIALOG_ID_UNEXPECTED) {
			returnToInvoker();
		} else if ((dialogId == DIALOG_ID_BACK || dialogId == DIALOG_ID_KEYBOARD)
				&& mPreviewState == VIDEOVIEW_STATE_INTURRUPTED) {
			doPlayPauseAction();
		}
	}

	@Override
	public void onDialogMessage(int dialogId, int result, String value ) {
		switch (dialogId) {
		// Trimming
		case TrimDialog.DIALOG_FILENAME:
			if (result == DialogInterface.BUTTON_POSITIVE) {
				// Setting NONE before pausing means nothing resumes playback after this trim.
				if(mPreviewState == VIDEOVIEW_STATE_INTURRUPTED) {
					mPreviewState = VIDEOVIEW_STATE_NONE;
					doPauseAction();
				}
				requestTrimming(mStorage.OUTPUT_DIR, value);
			} else if (result == DialogInterface.BUTTON_NEGATIVE && mPreviewState == VIDEOVIEW_STATE_INTURRUPTED){
				doPlayPauseAction();
			}
			break;
			// Unsupported
		case TrimDialog.DIALOG_UNSUPPORTED_FILESIZE:
		case TrimDialog.DIALOG_UNSUPPORTED_TYPE:	// Unexpected
			// While the unsupported dialog shows, onResume and onConfigurationChanged do not
			// rebuild the display.
			if (value.equalsIgnoreCase(TrimDialog.DIALOG_MESSAGE_UNSUPPORTED_SHOWING)) {
				mUnsupportedShowing = true;
			}else if (value.equalsIgnoreCase(TrimDialog.DIALOG_MESSAGE_DISTROY_APP)){
				returnToInvoker();
			}
			break;
			// back confirm
		case TrimDialog.DIALOG_EXIT_APP:
			// Negative discards the changes and leaves, positive trims, and neutral resumes
			// interrupted playback.
			if (result == DialogInterface.BUTTON_NEGATIVE) {
				boolean KILL_PROCESS_ON_MULTIWINDOW = true;
				if ((KILL_PROCESS_ON_MULTIWINDOW == true) && (((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode() == false)) {
					Log.e(TAG, "**** frog () mIsActivityFinishing true");
					mIsActivityFinishing = true;
				}

				releaseDecoderInuseAndWait();
				returnToInvoker();
			}
			else if (result == DialogInterface.BUTTON_POSITIVE) {
				trimButtonClicked();
			} else if (result == DialogInterface.BUTTON_NEUTRAL && mPreviewState == VIDEOVIEW_STATE_INTURRUPTED) {
				doPlayPauseAction();
			}
			break;
		case TrimDialog.DIALOG_HELP:
			// Records the first run so showHelpDialog does not show the help again.
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPref.edit();
			edit.putBoolean("RanBefore", true);
			edit.commit();
			break;

		}
	}

	private void setupUIComponents() {
		mControlLayout = (RelativeLayout)findViewById(R.id.control_layout);
		mPlayButton = findViewById(R.id.btn_play);
		mPauseButton = findViewById(R.id.btn_pause);
		mDoubleSeekBar = (DoubleSeekBar)findViewById(R.id.double_seekbar);
		DoubleSeekBarListener doubleSeekBarListener = new DoubleSeekBarListener();
		mDoubleSeekBar.setOnDoubleSeekBarListener(doubleSeekBarListener);

		mVideoView = (CustomVideoView)findViewById(R.id.full_video);
		mVideoView.setFocusable(false);
		VideoSurfaceListener videoSurfaceListener = new VideoSurfaceListener();
		mVideoView.setOnSurfaceListener(videoSurfaceListener);

		VideoViewListener videoViewListener = new VideoViewListener();
		mVideoView.setOnErrorListener(videoViewListener);
		mVideoView.setOnPreparedListener(videoViewListener);
		mVideoView.setOnCompletionListener(videoViewListener);

		mPlayButton.setNextFocusDownId(R.id.left_handle);
		mPauseButton.setNextFocusDownId(R.id.left_handle);
		mDoubleSeekBar.setNextFocusDownId(DoubleSeekBar.HANDLE_ID_LEFT, R.id.right_handle);
		mDoubleSeekBar.setNextFocusUpId(DoubleSeekBar.HANDLE_ID_RIGHT, R.id.left_handle);

		// The number of strip images is derived from the display width, and every thumbnail array
		// is sized by it.
		mNumberOfImages = mDoubleSeekBar.getDisplayedNumberOfImages(mWindowDisplay.getWidth());
	}

	/**
	 * The strip views start in the seek bar, while the zoom views wait until a long press swaps
	 * them in.
	 */
	private void setupUIImageViews() {
		LayoutInflater inflater = getLayoutInflater();

		mIvFullImage = new ImageView[1];
		mIvFullImage[0] = (ImageView)findViewById(R.id.full_image);
		mVideoView.setImageView(mIvFullImage[0]);

		mIvThumbnails = new ImageView[mNumberOfImages];
		mIvThumbnailsZoom = new ImageView[mNumberOfImages];

		for (int i = 0; i < mNumberOfImages; i++) {
			ImageView image = (ImageView)inflater.inflate(R.layout.view_thumbnail,null);
			mIvThumbnails[i] = image;
			mDoubleSeekBar.addImageViewToLinear(image);
		}

		for (int i = 0; i < mNumberOfImages; i++) {
			ImageView image = (ImageView)inflater.inflate(R.layout.view_thumbnail,null);
			mIvThumbnailsZoom[i] =image;
		}
	}

	/**
	 * Version-name field 7 selects MODEL_TYPE_J and 8 selects MODEL_TYPE_LT03; any other value
	 * ends the activity and returns 0.
	 */
	private int setTargetProject(int id) {
		int project = 0;
		switch (id) {
		case 7:
			project = MODEL_TYPE_J;
			break;

		case 8:
			project = MODEL_TYPE_LT03;
			break;
		default:
			returnToInvoker();
		}
		return project;
	}

	/**
	 * Rebuilds the whole layout, so every view reference and the image count are replaced;
	 * onCreate and onConfigurationChanged both call it. With a null view, onButtonClick does
	 * nothing.
	 */
	public void setupViews() {
		VIDEOVIEW_WIDTH	= mWindowDisplay.getWidth();
		VIDEOVIEW_HEIGHT = mWindowDisplay.getHeight();

		setContentView(R.layout.trim);

		setupUIComponents();
		setupUIImageViews();
		onButtonClick(null);
	}

	private boolean showHelpDialog() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		boolean ranBefore = preferences.getBoolean("RanBefore", false);
		// The help dialog shows until DIALOG_HELP stores RanBefore.
		if (!ranBefore) {
			final int DIALOG_ID_HELP = 6;
			ShowDialog(DIALOG_ID_HELP);
		}
		return ranBefore;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Trim.isTFT_LCD_Device())
			setTheme(R.style.customThemeStyle_TFT);

		// One reusable toast, so a new message replaces the one on screen instead of queueing.
		toastMsg = Toast.makeText(this, null, Toast.LENGTH_SHORT);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		filter.addDataScheme("file");
		registerReceiver(mMediaReceiver, filter);

		PackageManager manager = getPackageManager();
		PackageInfo info;
		try{
			info = manager.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			returnToInvoker();
			return;
		}
		if(info.versionName == null)
			returnToInvoker();
		else {
			// The second field of the version name picks the model and the third is passed to
			// MediaShare. Example: "1.7.3" gives MODEL_TYPE_J and "3".
			final String[] versionNumbers = info.versionName.split("\\.");

			Log.i(TAG, "Trim APP version name: " + info.versionName);

			CURRENT_MODEL_TYPE = setTargetProject(Integer.parseInt(versionNumbers[1]));
			CURRENT_MEDIASHARE_INFORMATION = versionNumbers[2].toString();

			Log.d(Trim.TAG_CYCLE, "==> onCreate");

			Intent intent = getIntent();
			if (intent == null) {
				// Could not find files to trim
				returnToInvoker();
				return;
			}

			// The launching intent must carry a "uri" extra pointing at an existing file; it
			// becomes entry 0.
			Uri fileUri = (Uri) intent.getParcelableExtra("uri");
			if (fileUri != null) {
				mTrimmedFiles[mFileCount] = fileUri.getPath();
				if (!(new File(mTrimmedFiles[mFileCount])).exists()) {
					showToast(R.string.message_fileNotExist, Toast.LENGTH_SHORT);
					returnToInvoker();
					return;
				}
			} else {
				// Could not find files to trim
				returnToInvoker();
				return;
			}

			regPhoneStateListener();
			enableStatusBarOpenByNotification();
			mWindowDisplay = getWindowManager().getDefaultDisplay();

			mCurrentDecoderUser = DECODER_USER_UNKNOWN;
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

			// The rotation key constant is read by reflection. Metadata values 1 to 3 are mapped
			// to degrees; other values, such as 90, are kept as they are.
			if (SUPPORT_VIDEO_ROTATION) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				if (retriever != null) {
					Class<?> cls;
					try {
						cls = Class.forName("android.media.MediaMetadataRetriever");
						Field field = cls.getDeclaredField("METADATA_KEY_VIDEO_ROTATION");
						retriever.setDataSource(mTrimmedFiles[mFileCount]);
						mVideoRotation = Integer.parseInt(retriever.extractMetadata(field.getInt(null)));
					} catch (ClassNotFoundException e) {
						// do nothing
					} catch (NoSuchFieldException e) {
						// do nothing
					} catch (IllegalArgumentException e) {
						// do nothing
					} catch (IllegalAccessException e) {
						// do nothing
					} catch (RuntimeException e) {
						Log.e(TAG, "RuntimeException");
						try {
							retriever.release();
						} catch (IOException ioe) {
							Log.e(TAG, ioe.toString());
						}
						showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
						returnToInvoker();
						return;
					}

					// if video rotate is 1 set it to 90, if it is 2, set it to 180, if it is 3 set it to 270
					if (mVideoRotation == 1) {
						mVideoRotation = 90;
					} else if (mVideoRotation == 2) {
						mVideoRotation = 180;
					} else if (mVideoRotation == 3) {
						mVideoRotation = 270;
					}
					// If parsing fails, mTotalDuration keeps its previous value, 0 on a first
					// create, which refreshAllDisplay ignores.
					String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					try {
						mTotalDuration = Integer.parseInt(duration);
					}catch (NumberFormatException e)
					{
						//do nothing
					}
					try {
						retriever.release();
					} catch (IOException e) {
						Log.e(TAG, e.toString());
					}
				}
			}

			mStorage = new Storage();
			mStorage.setOutDirectory(mTrimmedFiles[mFileCount]);
			if (!mStorage.checkAvaliableLimitMemory()) {
				showToast(R.string.message_notEnoughSpace, Toast.LENGTH_LONG);
				returnToInvoker();
				return;
			}

			// The native library goes under the external cache when storage is mounted or built
			// in, otherwise under Storage.PROJECT_DIR.
			String lib_path = Storage.PROJECT_DIR;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
					|| !Environment.isExternalStorageRemovable()){
				lib_path = getExternalCacheDir().getPath() + "/.trim/";
			}

			titleActionBar = getActionBar();
			if (titleActionBar != null) {
			}
			setupViews();

			mMediaShareApi = new MediaShare(this, CURRENT_MEDIASHARE_INFORMATION);
			if (mMediaShareApi != null && mMediaShareApi.loadLibrary(lib_path)) {
				int returnCode = mMediaShareApi
						.getProperties(
								mTrimmedFiles[mFileCount],
								mInputProperties);
				if (returnCode != 0) {
					final int DIALOG_ID_UNEXPECTED = 4;
					final int DIALOG_ID_UNSUPPORTED = 3;
					if(returnCode == MediaShare.UNSUPPORTED_FILESIZE) {
						ShowDialog(DIALOG_ID_UNSUPPORTED);
					} else {
						ShowDialog(DIALOG_ID_UNEXPECTED);
					}
				} else {
					// For 90° and 270° the source width and height are swapped so the view keeps
					// the displayed aspect ratio.
					if (mVideoRotation == 90 || mVideoRotation == 270) {
						mVideoView.setVideoWidth(mInputProperties.mHeight);
						mVideoView.setVideoHight(mInputProperties.mWidth);
					} else {
						mVideoView.setVideoWidth(mInputProperties.mWidth);
						mVideoView.setVideoHight(mInputProperties.mHeight);
					}
					mVideoView.setIsUpdate(true);
				}
			} else {
				showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
				returnToInvoker();
				return;
			}
		}
	}


	public boolean doPauseAction() { // returns true if playback was paused
		// Pausing sets the state to NONE, so callers that want playback resumed must set
		// INTURRUPTED after this call.
		if (mVideoView != null && isVideoPlaying()) {
			mHandler.removeMessages(MSG_UPDATE_PLAYPAUSE);
			mHandler.removeMessages(MSG_UPDATE_VIDEO_PROGRESS);
			mPreviewState = VIDEOVIEW_STATE_NONE;
			mVideoView.pause();
			mAudioManager.abandonAudioFocus(mAudioFocusListener);
			Message msg = mHandler.obtainMessage();
			msg.what = MSG_UPDATE_PLAYPAUSE;
			msg.arg1 = MSG_ARG_PAUSING_VIDEO;
			mHandler.sendMessage(msg);
			mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_PROGRESS);	// To refresh progress.
			return true;
		}
		return false;
	}

	public void doPlayPauseAction(){
		// While thumbnails or trimming hold the decoder, it retries every 500 ms until
		// mActionWaitWatcherPlay exceeds 10, then gives up and leaves.
		if (((mCurrentDecoderUser & DECODER_USER_THUMBNAIL) == DECODER_USER_THUMBNAIL)
				|| (mCurrentDecoderUser & DECODER_USER_TRIMMING) == DECODER_USER_TRIMMING) {
			// resource is in busy, try again later
			if (mActionWaitWatcherPlay > 10) {
				showToast(R.string.message_notResponding, Toast.LENGTH_SHORT);
				returnToInvoker();
			} else {
				mActionWaitWatcherPlay++;
				mActionHandler.removeMessages(MSG_ACTION_PLAYVIDEO);
				Message msg = mActionHandler.obtainMessage();
				msg.what = MSG_ACTION_PLAYVIDEO;
				mActionHandler.sendMessageDelayed(msg, 500);
			}
		} else {
			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			int callState = telephonyManager.getCallState();
			// Play is refused during a phone call.
			if (callState != TelephonyManager.CALL_STATE_IDLE) {
				showToast(R.string.during_call, Toast.LENGTH_SHORT);
				return;
			}

			mActionWaitWatcherPlay = 0;

			if (mVideoOnprepared)
			{
				return;
			}

			boolean prepared = false;
			// The first play after a release sets the source and claims the decoder; onPrepared
			// then seeks to the handle and posts the UI update.
			if (mVideoView.getTag() == null) {
				mVideoView.setVideoURI(Uri.fromFile(new File(
						mTrimmedFiles[mFileCount])));
				mVideoView.setTag(mTrimmedFiles[mFileCount]);
				mCurrentDecoderUser |= DECODER_USER_VIDEOPLAYER;
				mVideoOnprepared = true;
				prepared = true;
			}
			if (mDoubleSeekBar != null) {
				mDoubleSeekBar.setUpdateTimeField(DoubleSeekBar.HANDLE_ID_USER);
			}
			if (isVideoPlaying()) {
				doPauseAction();
			} else {
				mPreviewState = VIDEOVIEW_STATE_STARTED;			
				mVideoView.start();			
				mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				// When the source was already loaded, the UI update is posted here because
				// onPrepared will not fire again.
				if (!prepared) {
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_UPDATE_PLAYPAUSE;
					msg.arg1 = MSG_ARG_PLAYING_VIDEO;
					mHandler.sendMessage(msg);
					mHandler.sendEmptyMessage(MSG_UPDATE_VIDEO_PROGRESS);	// To refresh progress.
				}
			}
		}
	}
	private void rotateButtonClicked() {
		if(mVideoView != null && mIvFullImage[0] != null) {
			// Cycles the view through 0, 90, 180 and 270 degrees; a rotation counts as a change
			// for Done and for the back confirmation.
			if(mVideoView.getRotation() == 0) {
				mVideoView.setRotation(90);
			} else if(mVideoView.getRotation() == 90) {
				mVideoView.setRotation(180);
			} else if(mVideoView.getRotation() == 180) {
				mVideoView.setRotation(270);
			} else {
				mVideoView.setRotation(0);
			}
			mVideoView.arrangeView();
			updateButtonsEnabled();
		}
	}
	private void trimButtonClicked() {
		// The library must support the source size and type before any name is asked.
		if (!mMediaShareApi.isNullEncordingAvailable(mInputProperties.mWidth
				, mInputProperties.mHeight, mInputProperties.mVideoType)) {
			showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);
		} else {
			int startTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT);
			int endTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);
			if (endTime - startTime < Trim.MINIMUM_DURATION) {
				showToast(R.string.message_shortDuration, Toast.LENGTH_SHORT);
			} else {
				mActionWaitWatcherTrim = 0;
				mOverwriteFilename = false;
				final int ACTION_AUTO_RENAME = 1;
				doChoiceFilenameAction(ACTION_AUTO_RENAME);
			}
		}
	}
	public void onButtonClick(View v) {
		if (v != null) {
			switch(v.getId()) {
			case R.id.btn_trim:
				trimButtonClicked();
				break;

			case R.id.btn_cancel:
				onBackPressed();
				break;

			case R.id.btn_play:
			case R.id.btn_pause:
				int positionStart = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_USER);
				int positionEnd = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);
				// Less than the minimum left before the right handle: no playback, and the handle
				// goes back to the left handle.
				if (positionEnd - positionStart < Trim.MINIMUM_DURATION) {
					mSaveHandlePosition = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT);
					mHandler.sendEmptyMessage(MSG_RESTORE_USER_HANDLE_POS);
					break;
				}
				// Ensure any thumbnails are released
				if (mVideoView.getTag() == null) {
					releaseDecoderInuse(DECODER_USER_VIDEOPLAYER);
					mCurrentDecoderUser |= DECODER_USER_VIDEOPLAYER;
				}

				if (((mCurrentDecoderUser & DECODER_USER_THUMBNAIL) == DECODER_USER_THUMBNAIL)
						|| (mCurrentDecoderUser & DECODER_USER_TRIMMING) == DECODER_USER_TRIMMING) {
					// resource is in busy, try again later
					mActionHandler.removeMessages(MSG_ACTION_PLAYVIDEO);
					Message msg = mActionHandler.obtainMessage();
					msg.what = MSG_ACTION_PLAYVIDEO;
					mActionHandler.sendMessageDelayed(msg, 500);
				} else {
					doPlayPauseAction ();
				}
				break;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(Trim.TAG_CYCLE, "==> onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Only non-smartphone model types rebuild on rotation. Handle times are saved once, where
		// −1 means nothing is saved yet.
		if ((Trim.CURRENT_MODEL_TYPE & Trim.GUI_BASE_SMARTPHONE) == 0) {
			if (getActionBar() != null) {
				invalidateOptionsMenu();
			}
			mThumbnail_mask_in_count = 0;
			mDoubleSeekBar.clearLongPress(false);
			if (mSaveLeftBarTime < 0) {
				mSaveLeftBarTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_LEFT);
				mSaveRightBarTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_RIGHT);
				mSaveUserBarTime = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_USER);
			}

			// During a trim only the layout is rebuilt; mIsConfigChanged makes the
			// progress-dismiss handler run this method again once the trim ends.
			if ((mCurrentDecoderUser & Trim.DECODER_USER_TRIMMING) == Trim.DECODER_USER_TRIMMING) {
				mIsConfigChanged = true;
				setupViews();
			} else {
				mIsConfigChanged = false;
				releaseDecoderInuseAndWait();
				setupViews();
				if(mVideoRotation == 0 || mVideoRotation == 180) {
					mVideoView.setVideoWidth(mInputProperties.mHeight);
					mVideoView.setVideoHight(mInputProperties.mWidth);
				} else  {
					mVideoView.setVideoWidth(mInputProperties.mWidth);
					mVideoView.setVideoHight(mInputProperties.mHeight);
				}
				mVideoView.setIsUpdate(false);
				int startTime = 0, endTime = 0, newUserBarTime = 0;
				// Saved times, if any, are restored after refreshAllDisplay, which resets the
				// handles.
				if (mSaveLeftBarTime > -1) {
					startTime = mSaveLeftBarTime;
					endTime = mSaveRightBarTime;
					newUserBarTime = mSaveUserBarTime;
				}

				refreshAllDisplay(mTrimmedFiles[mFileCount]);
				if (mUnsupportedShowing == false && startTime > -1) {
					mDoubleSeekBar.restoreHandleState(startTime, endTime, newUserBarTime);
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu exists only with an action bar, and Done starts disabled until
		// updateButtonsEnabled enables it.
		if (titleActionBar != null) {
			getMenuInflater().inflate(R.menu.menu, menu);
			mMenuItemDone = menu.findItem(R.id.item_done);
			setMenuItemDoneEnable(false);
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.item_rotate:
			rotateButtonClicked();
			break;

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

	@Override
	protected void onDestroy() {
		Log.d(TAG_CYCLE,"==> onDestroy");
		// Unregisters what onCreate registered and waits for the decoder to be freed.
		unregisterReceiver(mMediaReceiver);
		unregPhoneStateListener();
		releaseDecoderInuseAndWait();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Log.d(Trim.TAG_CYCLE, "==> onPause");
		// Undoes what onResume set up (observer and three receivers) and frees the decoder.
		mObserver.stopWatching();
		doPauseAction();
		unregisterReceiver(mAudioReceiver);
		unregisterReceiver(mVideoCapabilityReceiver);
		unregisterReceiver(mAlarmReceiver);
		releaseDecoderInuseAndWait();
		if (mDoubleSeekBar != null) {
			mDoubleSeekBar.clearLongPress(false);
		}
		overridePendingTransition(0,0);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG_CYCLE,"==> onRestart");

		// A restart caused by a new intent is a full refresh; any other restart resumes thumbnails
		// from where they stopped.
		if (mNewIntent) {
			mNewIntent = false;
			mRestart = false;
		} else {
			mRestart = true;
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG_CYCLE, "==> onStart");

		super.onStart();

		// Tells onResume to rebuild the whole display unless this is a plain restart.
		mRefeshdisplay = true;
		mIsActivityFinishing = false;
	}


	@Override
	public void onResume() {
		Log.d(Trim.TAG_CYCLE, "==> onResume");
		boolean endTrim = false;

		// Without both permissions the activity finishes with RESULT_LOST_PERMISSION.
		int write_perm = ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		int state_perm = ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE");
		if (write_perm == PackageManager.PERMISSION_GRANTED && state_perm == PackageManager.PERMISSION_GRANTED) {
			if (!(new File(mTrimmedFiles[mFileCount])).exists()) {
				endTrim = true;
				showToast(R.string.message_fileNotExist, Toast.LENGTH_SHORT);
			}
		} else {
			Intent intent = new Intent();
			setResult(EntryActivity.RESULT_LOST_PERMISSION, intent);
			finish();
		}

		// Ends the activity if the current file is moved or deleted while shown.
		mObserver = new FileObserver(mTrimmedFiles[mFileCount]) {
			@Override
			public void onEvent(int event, String path) {

				if (event == FileObserver.MOVE_SELF
						|| event == FileObserver.DELETE_SELF) {
					// the file is deleted or moved
					showToast(R.string.message_fileNotExist, Toast.LENGTH_SHORT);
					returnToInvoker();
				}

			}
		};
		mObserver.startWatching();

		IntentFilter audioFilter = new IntentFilter();
		audioFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		audioFilter.addAction(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		registerReceiver(mAudioReceiver, audioFilter);

		mIsMultiWindowError = false;
		IntentFilter videoCapabilityfilter = new IntentFilter();
		videoCapabilityfilter.addAction("android.intent.action.VIDEOCAPABILITY");
		registerReceiver(mVideoCapabilityReceiver, videoCapabilityfilter);

		IntentFilter alarm_filter = new IntentFilter();
		alarm_filter.addAction(ALARM_ALERT_STARTED_ACTION);
		alarm_filter.addAction(ALARM_ALERT_STOPPED_ACTION);
		registerReceiver(mAlarmReceiver, alarm_filter);

		if (mUnsupportedShowing == false && endTrim == false) {
			// A restart resumes the strip from mThumbnail_mask_in_count. A resume without onStart
			// takes the same path. A first start or a new intent rebuilds everything.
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
			} else if (!mRefeshdisplay && !mNewIntent) {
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
			} else {
				refreshAllDisplay(mTrimmedFiles[mFileCount]);
				mNewIntent = false;
			}
		}
		if (mDoubleSeekBar != null)
			mDoubleSeekBar.updateGrayScale();
		mRefeshdisplay = false;
		// First-run help only on the listed devices, and never while the unsupported dialog shows.
		if (mUnsupportedShowing == false && Trim.is_MODEL_T_devices()) {
			showHelpDialog();
		}
		super.onResume();
		// Leaving for a missing file is deferred until after super.onResume.
		if (endTrim)
			returnToInvoker();
	}

	/**
	 * Refreshes all the display items for the given file
	 */

	public void refreshAllDisplay(String filePath) {
		// Skipped during a trim. Otherwise the properties are reloaded, the handles reset to the
		// full range and the main frame and the whole strip are requested again.
		if (mMediaShareApi.getTrimmingStatus() != MediaShare.STATUS_TRIMMING_RUNNING) {
			int nRet = mMediaShareApi.getProperties(filePath, mInputProperties);
			if (nRet != 0) {
				final int DIALOG_ID_UNEXPECTED = 4;
				final int DIALOG_ID_UNSUPPORTED = 3;
				if (nRet == MediaShare.UNSUPPORTED_FILESIZE) {
					ShowDialog(DIALOG_ID_UNSUPPORTED);
				} else {
					ShowDialog(DIALOG_ID_UNEXPECTED);
				}
			} else {
				if (mInputProperties.mDurationMillis < Trim.MINIMUM_DURATION) {
					showToast(R.string.message_tooSmallFile, Toast.LENGTH_SHORT);
					returnToInvoker();
				} else {
					RemoveDialog();
					mThumbnail_mask_in_count = 0;
					mPreviewState = VIDEOVIEW_STATE_NONE;
					mSaveLeftBarTime = -1;
					mSaveRightBarTime = -1;
					mSaveUserBarTime = -1;
					mDoubleSeekBar.setStartTime(0);
					// Example: the library reports 10500 ms and the metadata 10000 ms, so the
					// range ends at 10000.
					if (mTotalDuration > 0 && mTotalDuration < mInputProperties.mDurationMillis) {
						mInputProperties.mDurationMillis = mTotalDuration;
					}
					mDoubleSeekBar.setEndTime(mInputProperties.mDurationMillis);
					mDoubleSeekBar.refreshDisplay();
					clearThumbnailImage(THUMBNAIL_MASK_ALL);
					updateButtonsEnabled();

					mThumbnailOffset = 0;
					startThumbnailTask(THUMBNAIL_MASK_MAIN | THUMBNAIL_MASK_TN);
					if (mThumbnailTask != null) {
						mThumbnailTask.mNeedLoopRestart = true;
					}
				}
			}
		}
	}


	private void setMenuItemDoneEnable(boolean enable) {
		if(mMenuItemDone != null) {
			mMenuItemDone.setEnabled(enable);
		}
	}

	@Override
	public void onStop() {
		Log.d(Trim.TAG_CYCLE,"==> onStop");
		sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_STARTED"));

		// Counts the leading strip images that hold a bitmap. Example: with 10 images and the
		// first 6 filled, restart extracts only images 6 to 9.
		if (mIvThumbnails != null && mThumbnail_mask_in_count < mNumberOfImages) {
			mThumbnail_mask_in_count = 0;
			for (int i = 0; i < mNumberOfImages; i++) {
				if (null == mIvThumbnails[i].getDrawable()) {
					break;
				}
				if (((BitmapDrawable)mIvThumbnails[i].getDrawable()).getBitmap() == null) {
					break;
				}
				mThumbnail_mask_in_count++;
			}
		}

		releaseDecoderInuseAndWait();
		mPreviewState = VIDEOVIEW_STATE_NONE;
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG_CYCLE,"==> onNewIntent");
		if (intent != null) {
			Uri fileUri = (Uri) intent.getParcelableExtra("uri");
			if (fileUri != null) {
				String filePath = fileUri.getPath();
				// A new URI replaces the current file; metadata and properties are reloaded, and
				// on success setIntent and mNewIntent make onRestart and onResume rebuild the
				// display.
				if (!mTrimmedFiles[mFileCount].equals(filePath)) {
					mTrimmedFiles[mFileCount] = filePath;

					mStorage.setOutDirectory(mTrimmedFiles[mFileCount]);
					// A file without these metadata keeps none of the previous file's values.
					mVideoRotation = 0;
					mTotalDuration = 0;
					if (SUPPORT_VIDEO_ROTATION) {
						MediaMetadataRetriever retriever = new MediaMetadataRetriever();
						if (retriever != null) {
							Class<?> cls;
							try {
								cls = Class.forName("android.media.MediaMetadataRetriever");
								Field field = cls.getDeclaredField("METADATA_KEY_VIDEO_ROTATION");
								retriever.setDataSource(mTrimmedFiles[mFileCount]);
								mVideoRotation = Integer.parseInt(retriever.extractMetadata(field.getInt(null)));
							} catch (ClassNotFoundException e) {
								// do nothing
							} catch (NoSuchFieldException e) {
								// do nothing
							} catch (IllegalArgumentException e) {
								// do nothing
							} catch (IllegalAccessException e) {
								// do nothing
							}

							// if video rotate is 1 set it to 90, if it is 2, set it to 180, if it is 3 set it to 270
							if (mVideoRotation == 1) {
								mVideoRotation = 90;
							} else if (mVideoRotation == 2) {
								mVideoRotation = 180;
							} else if (mVideoRotation == 3) {
								mVideoRotation = 270;
							}

							String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							try {
								mTotalDuration = Integer.parseInt(duration);
							}catch (NumberFormatException e)
							{
								 //do nothing
							}
							try {
								retriever.release();
							} catch (IOException e) {
								Log.e(TAG, e.toString());
							}
						}
					}

					mUnsupportedShowing = false;
					int nRet = mMediaShareApi
							.getProperties(
									mTrimmedFiles[mFileCount],
									mInputProperties);
					if (nRet != 0) {
						final int DIALOG_ID_UNEXPECTED = 4;
						final int DIALOG_ID_UNSUPPORTED = 3;

						if(nRet == MediaShare.UNSUPPORTED_FILESIZE) {
							ShowDialog(DIALOG_ID_UNSUPPORTED);
						} else {
							ShowDialog(DIALOG_ID_UNEXPECTED);
						}
						// On failure the old thumbnails are cleared and the seek bar shows the
						// range of the properties just read.
						clearThumbnailImage(THUMBNAIL_MASK_ALL);
						mDoubleSeekBar.setStartTime(0);
						mDoubleSeekBar.setEndTime(mInputProperties.mDurationMillis);
						mDoubleSeekBar.refreshDisplay();
					} else {
						if (mVideoRotation == 90 || mVideoRotation == 270)
						{
							mVideoView.setVideoWidth(mInputProperties.mHeight);
							mVideoView.setVideoHight(mInputProperties.mWidth);
						}
						else
						{
							mVideoView.setVideoWidth(mInputProperties.mWidth);
							mVideoView.setVideoHight(mInputProperties.mHeight);
						}
						if(mVideoView != null) {
							mVideoView.setIsUpdate(true);
							mVideoView.setRotation(0);
							mVideoView.arrangeView();
							mVideoView.invalidate();
						}

						setIntent(intent);
						mNewIntent = true;
					}
				}
			} else {
				returnToInvoker();
			}
		} else {
			returnToInvoker();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG,"onWindowFocusChanged() hasFocus=" + hasFocus);
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus == true) {
			// Fullscreen immersive mode is reapplied each time the window regains focus.
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	public void onBackPressed() {
		// With changes pending, running playback is paused as INTURRUPTED and the exit
		// confirmation asks first.
		if (isModifiedAppValues()) {
			if (mPreviewState == VIDEOVIEW_STATE_STARTED) {
				doPauseAction();
				mPreviewState = VIDEOVIEW_STATE_INTURRUPTED;
			}
			final int DIALOG_ID_BACK = 5;
			ShowDialog(DIALOG_ID_BACK);
		} else {
			boolean KILL_PROCESS_ON_MULTIWINDOW = true;
			if ((KILL_PROCESS_ON_MULTIWINDOW == true) && (((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode() == false)) {
				Log.e(TAG, "**** frog () mIsActivityFinishing true");
				mIsActivityFinishing = true;
			}
			releaseDecoderInuseAndWait();
			returnToInvoker();
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return titleActionBar != null;
	}

	public void showToast(int id, int duration_len) {
		toastMsg.setDuration(duration_len);
		toastMsg.setText(id);
		toastMsg.show();
	}

	public void showToast(CharSequence msg, int duration_len) {
		toastMsg.setDuration(duration_len); 
		toastMsg.setText(msg);
		toastMsg.show();
	}


	/**
	 * Runs the delayed retries. MSG_ACTION_THUMBNAIL polls every 100 ms until the released task
	 * has been destroyed, then starts a new one.
	 */
	private final Handler mActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mIsActivityFinishing) {
				switch (msg.what) {
				case MSG_ACTION_THUMBNAIL:
					if (null == mThumbnailTask) {
						mThumbnailTask = new ThumbnailTask();
						mThumbnailTask.execute();
						mThumbnail_released = false;
					} else {
						if (mThumbnailTask.mIsReleased == true || mThumbnail_released == true) {
							mActionHandler.removeMessages(MSG_ACTION_THUMBNAIL);
							msg = mActionHandler.obtainMessage();
							msg.what = MSG_ACTION_THUMBNAIL;
							mActionHandler.sendMessageDelayed(msg, 100);
						}
					}
					break;
				case MSG_ACTION_PLAYVIDEO:
					doPlayPauseAction();
					break;
				case MSG_ACTION_TRIMMING:
					doTrimmingAction(msg.arg1, msg.arg2);
					break;
				}
			}
		}
	};

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mIsActivityFinishing) {
				switch (msg.what) {
				case MSG_DIALOG_PROGRESS:
					setProgressDialogValue(msg.arg1);
					break;

				case MSG_REFRESH_DISPLAY:
					// During a trim the refresh message re-posts itself with no delay until the
					// trimming bit clears.
					if ((mCurrentDecoderUser & DECODER_USER_TRIMMING) == DECODER_USER_TRIMMING) {
						msg = obtainMessage(MSG_REFRESH_DISPLAY);
						mHandler.sendMessage(msg);
					} else {
						refreshAllDisplay(mTrimmedFiles[mFileCount]);
					}
					break;

				case MSG_UPDATE_VIDEO_PROGRESS:
					// Keeps the user handle following playback every 500 ms while playing and not
					// dragging.
					if (setVideoProgress() > -1) {
						if (!mDragging && mVideoView.isPlaying()) {
							msg = obtainMessage(MSG_UPDATE_VIDEO_PROGRESS);
							mHandler.sendMessageDelayed(msg, 500);
						}
					}
					break;

				case MSG_UPDATE_PLAYPAUSE:
					resolveUpdatePlayPauseMessage(msg.arg1);
					break;

				case MSG_RESTORE_USER_HANDLE_POS:
					// Moves the handle back and reloads the main frame for that time.
					mDoubleSeekBar.moveUserHandleTo(mSaveHandlePosition, true);
					mThumbnailOffset = mDoubleSeekBar.getTimeMillis(DoubleSeekBar.HANDLE_ID_USER);
					startThumbnailTask(Trim.THUMBNAIL_MASK_MAIN);
					break;

				case MSG_SHOW_KEYPAD:
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput( mEditTextName, InputMethodManager.SHOW_IMPLICIT );
					break;
				}
			}
		}
	};
	/**
	 * Only the file path column is requested; computeNewFilename reads it as column 0.
	 */
	static final String[] MEDIA_VIDEO_PROJECTION = {MediaStore.Video.VideoColumns.DATA};

	/**
	 * Dismisses the dialog under the "dialog" tag and drops mDialog.
	 */
	public void RemoveDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			((DialogFragment)prev).dismissAllowingStateLoss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		mDialog = null;
	}

	/**
	 * Only one dialog is kept under the "dialog" tag: any previous one is dismissed and the id is
	 * passed to TrimDialog in its arguments.
	 */
	public void ShowDialog(int dialogId) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			Log.d(TAG,"prev.getTag()=" + prev.getTag());
			((DialogFragment)prev).dismissAllowingStateLoss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		mDialog = new TrimDialog();
		Bundle arg = new Bundle();
		arg.putInt("id", dialogId);
		mDialog.setArguments(arg);
		mDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Same as ShowDialog(int), and also passes the suggested file name.
	 */
	public void ShowDialog(int dialogId, String filename) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			((DialogFragment)prev).dismissAllowingStateLoss();
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		mDialog = new TrimDialog();
		Bundle arg = new Bundle();
		arg.putInt("id", dialogId);
		arg.putString("filename", filename);
		mDialog.setArguments(arg);
		mDialog.show(getFragmentManager(), "dialog");
	}
}
