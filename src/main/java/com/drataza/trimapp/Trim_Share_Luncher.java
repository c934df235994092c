/*
 * Takes a video file path from the "uri" extra, reads its rotation and duration, then on resume
 * checks permissions, free space and the native MediaShare library before deciding how to trim. If
 * the "option" extra equals TrimUIOption or the clip is longer than LINITED_DURATION plus 100 ms,
 * the work is handed to Trim_Share and its result is passed back unchanged. Otherwise the whole
 * clip is trimmed straight away into a timestamped placeholder file behind a progress dialog.
 * TrimmingListener callbacks end in releaseTrimming, whose dismiss of the dialog makes
 * ProgressDialogListener keep or delete the output and call returnToInvoker. The mTrimmedFiles
 * slot at mFileCount, mOnTrimmingFile and the finishing flags are the state these paths share.
 */
package com.drataza.trimapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Toast;

import com.drataza.trimapp.util.MediaShare;
import com.drataza.trimapp.util.Storage;
import com.drataza.trimapp.util.Support;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.NumberFormat;

/**
 * Single-screen activity; all state lives in instance fields and lasts only for one run of the
 * trim flow.
 */
public class Trim_Share_Luncher extends Activity {
    public static final boolean LOG_VIEW = false;
    public static final String TAG = "TrimApp_Share_Luncher";
    /**
     * Value of the "option" extra that always sends the clip to the Trim_Share screen, whatever
     * its length.
     */
    public static final String TrimUIOption = "PostProcessedTrim";
    /**
     * Base name that every successful trim is renamed to, so each new result replaces the previous
     * one in the output directory.
     */
    private static final String OUTPUT_FILENAME = "photoring_temp";
    public static final String OUTPUT_EXT = ".mp4";

    public static boolean SUPPORT_MULT_ORIENTATION = false;
    public static boolean SUPPORT_VIDEO_ROTATION = true;

    /**
     * Clips up to 15100 ms are trimmed directly, because onResume adds a 100 ms tolerance; a 15101
     * ms clip goes to Trim_Share.
     */
    public static final int LINITED_DURATION = 15000; // 15sec

    /**
     * Bit flags combined in mCurrentDecoderUser; only the TRIMMING bit is set and cleared in this
     * class.
     */
    static final int DECODER_USER_UNKNOWN = 0;
    static final int DECODER_USER_THUMBNAIL = 1;
    static final int DECODER_USER_TRIMMING = 2;
    static final int DECODER_USER_VIDEOPLAYER = 4;

    /**
     * Ids for the managed showDialog/onCreateDialog mechanism; onCreateDialog builds only the
     * PROGRESS and the two UNSUPPORTED ids.
     */
    static final int DIALOG_FILENAME = 1;
    static final int DIALOG_PROGRESS = 2;
    static final int DIALOG_CHOICE_FILENAME = 3;
    static final int DIALOG_UNSUPPORTED_FILESIZE = 4;
    static final int DIALOG_UNSUPPORTED_TYPE = 5;

    static final String[] mInvalidFileNameChar = {
            "\\", "/", ":", "*", "?", "\"", "<", ">", "|", "\n"
    };

    static final int MSG_DIALOG_PROGRESS = 100;

    /**
     * Capacity of mTrimmedFiles.
     */
    public static final int MAXIMUM_FILE_COUNT = 100;
    static final String[] MEDIA_VIDEO_PROJECTION = new String[] {
            MediaStore.Video.Media.DATA
    };

    static final int MAX_FILENAME_LENGTH = 50;

    /**
     * Built by onCreateDialog on the first showDialog(DIALOG_PROGRESS) and set back to null by
     * releaseTrimming; onResume treats a showing instance as a trim still running.
     */
    private ProgressDialog mProgressDialog_V19;
    private AlertDialog mFilenameDialog;
    private EditText mEditTextName;
    private NumberFormat mProgressPercentFormat;
    private Storage mStorage;

    /**
     * mTrimmingSuccess decides in onDismiss whether the output file is kept; mTrimmingDone decides
     * whether returnToInvoker reports RESULT_OK with a file URI.
     */
    private boolean mTrimmingSuccess;
    private boolean mTrimmingDone;
    /**
     * Path of the empty placeholder created in requestTrimming; on completion it is renamed, on
     * failure onDismiss deletes it.
     */
    private String mOnTrimmingFile;
    /**
     * Rotation in degrees, 0, 90, 180 or 270 after the mapping in onCreate.
     */
    private int mVideoRotation;
    private int mCurrentDecoderUser;
    private int mTotalDuration = 0;
    private String mUIOption;
    /**
     * Set right before finish() so that an onResume arriving afterwards does not start the flow
     * again; onStart clears it.
     */
    private boolean mIsFinishing = false;
    private int mFileCount;
    /**
     * Slot 0 holds the input path; after a successful rename mFileCount is incremented and the
     * next slot holds the output, so mTrimmedFiles[mFileCount] then names the result.
     */
    private final String[] mTrimmedFiles = new String[MAXIMUM_FILE_COUNT];
    /**
     * Third dot-separated part of versionName, e.g. "1.2.3" gives "3"; passed to the MediaShare
     * constructor.
     */
    public static String CURRENT_MEDIASHARE_INFORMATION;
    private MediaShare mMediaShareApi;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toastMsg = null;
    public final TrimmingListener mTrimmingListener = new TrimmingListener();
    public final ProgressDialogListener mProgressListener = new ProgressDialogListener();
    private final MediaShare.MediaShareProperties mInputProperties = new MediaShare.MediaShareProperties();
    /**
     * Becomes true once Trim_Share is launched; it blocks the direct trim in onResume and makes
     * the listener callbacks ignore late events.
     */
    private boolean mIsActivityFinishing = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any early exit because the failure paths below call showToast.
        toastMsg = Toast.makeText(this, null, Toast.LENGTH_SHORT);

        // AndroidManifest.xmlにversionName記載してあるので、それを取得する
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            returnToInvoker();
            return;
        }
        if (packageInfo.versionName == null) {
            returnToInvoker();
            return;
        }
        // versionName needs at least three dot-separated parts, since split[2] is read without a
        // length check.
        String split[] = packageInfo.versionName.split("\\.");
        Log.i(TAG, "Trim APP version name: " + packageInfo.versionName);
        CURRENT_MEDIASHARE_INFORMATION = split[2].toString();

        Log.d(TAG, "==> onCreate");

        // A missing intent, a missing "uri" extra or a file that does not exist all end in
        // returnToInvoker, which reports RESULT_CANCELED because mTrimmingDone is still false.
        Intent intent = getIntent();

        if (intent != null) {
            Uri uri = intent.getParcelableExtra("uri");
            if (uri != null) {
                mTrimmedFiles[mFileCount] = uri.getPath();
                mUIOption = intent.getStringExtra("option");
                File outputfile = new File(mTrimmedFiles[mFileCount]);
                if (!outputfile.exists()) {
                    showToast(R.string.message_fileNotExist, Toast.LENGTH_SHORT);
                    returnToInvoker();
                    return;
                }
            } else {
                returnToInvoker();
                return;
            }
        } else {
            returnToInvoker();
            return;
        }

        // Percent format with no decimals, e.g. 0.456 is shown as "46%".
        mProgressPercentFormat = NumberFormat.getPercentInstance();
        mProgressPercentFormat
                .setMaximumFractionDigits(0);

        mVideoRotation = 0;
        if (SUPPORT_VIDEO_ROTATION) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            if (mmr != null) {
                try {
                    // The rotation key constant is read by reflection. A missing or non-numeric
                    // rotation value makes parseInt throw NumberFormatException, which is an
                    // IllegalArgumentException, so it is swallowed silently and the rotation stays
                    // 0. Only other RuntimeExceptions end the activity.
                    Class<?> clsMediaMetadataRetriever = Class
                            .forName("android.media.MediaMetadataRetriever");
                    Field field = clsMediaMetadataRetriever
                            .getDeclaredField("METADATA_KEY_VIDEO_ROTATION");
                    mmr.setDataSource(mTrimmedFiles[mFileCount]);
                    mVideoRotation = Integer.parseInt(mmr.extractMetadata(field
                            .getInt(null)));
                } catch (ClassNotFoundException e) {
                } catch (NoSuchFieldException e) {
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (RuntimeException e) {
                    Log.e(TAG, "RuntimeException");
                    try {
                        mmr.release();
                    } catch (IOException ioe) {
                        Log.e(TAG, ioe.toString());
                    }
                    showToast(R.string.message_unexpectedError,
                            Toast.LENGTH_SHORT);
                    returnToInvoker();
                    return;
                }

                // Codes 1 to 3 become degrees; any other value, such as 90, is kept as it is.
                if (mVideoRotation == 1) {
                    mVideoRotation = 90;
                } else if (mVideoRotation == 2) {
                    mVideoRotation = 180;
                } else if (mVideoRotation == 3) {
                    mVideoRotation = 270;
                }

                // A duration that cannot be parsed leaves mTotalDuration at 0; onResume overwrites
                // it from the library properties anyway.
                String duration = mmr
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                try {
                    mTotalDuration = Integer.parseInt(duration);
                } catch (NumberFormatException e) {

                }
                try {
                    mmr.release();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Strips the directory and the last extension, e.g. "/sdcard/v/clip.a.mp4" gives "clip.a". A
     * path ending in '/' keeps its directory part, and ".hidden" is returned whole because a dot
     * at index 0 is not treated as an extension.
     */
    static public String getFileTitle(String fullpath) {

        int index = fullpath.lastIndexOf('/');
        if (0 <= index && index + 1 < fullpath.length())
            fullpath = fullpath.substring(index + 1);

        index = fullpath.lastIndexOf('.');
        if (0 < index)
            return fullpath.substring(0, index);

        return fullpath;
    }

    /**
     * Accepts only names of exactly title + 4 characters + ".mp4". For title "clip" and
     * "clip_012.mp4" (length 12), removing "clip" leaves "_012.mp4"; its dot is at index 4, so
     * "012" is returned. The three characters are not checked to be digits, and null means no
     * match.
     */
    public static String getFileTitleNumber(String filename, String title) {
        int length = title.length() + 4 + OUTPUT_EXT.length();
        if (filename.length() == length) {
            String temp = filename.replace(title, "");
            int index = temp.lastIndexOf('.');
            if (index == 4) {
                temp = temp.substring(0, index);
                if (temp.startsWith("_", 0)) {
                    temp = temp.substring(1);
                    return temp;
                }
            }
        }
        return null;
    }

    /**
     * Used from the UI thread and the trim callbacks alike; only the duration and the text change
     * on the shared Toast.
     */
    public void showToast(int resId, int duration) {
        toastMsg.setDuration(duration);
        toastMsg.setText(resId);
        toastMsg.show();
    }

    /**
     * Passes the Trim_Share result code and data unchanged to this activity's caller. The flag is
     * set here because onActivityResult runs after onStart has cleared it and before onResume, so
     * onResume sees it and does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode = "+requestCode+ " resultCode = " +resultCode);
        setResult(resultCode, data);
        mIsFinishing = true;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
    }

    /**
     * Every branch calls super.onResume(), which Android requires. The branches are tried in
     * order: missing permission, trim still running, finishing, and then the normal start.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        int storagePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int phonePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        // Losing either permission ends the activity with RESULT_LOST_PERMISSION and skips
        // returnToInvoker, so no TRIMAPP_RESULT broadcast is sent.
        if ((storagePermission != PackageManager.PERMISSION_GRANTED) || (phonePermission != PackageManager.PERMISSION_GRANTED)) {
            Intent intent = new Intent();
            setResult(EntryActivity.RESULT_LOST_PERMISSION, intent);
            releaseTrimming();
            super.onResume();
            finish();
        } else if (mProgressDialog_V19 != null && mProgressDialog_V19.isShowing()) {
            Log.d(TAG,"trim is progressing");
            super.onResume();
        } else if (mIsFinishing){
            Log.d(TAG,"trim is finishing");
            super.onResume();
        } else {
            mStorage = new Storage();
            mStorage.setOutDirectoryForPhotoring();
            // Not enough free space ends the activity before the library is loaded.
            if (!mStorage.checkAvaliableLimitMemory()) {
                showToast(R.string.message_notEnoughSpace, Toast.LENGTH_LONG);
                returnToInvoker();
                super.onResume();
            } else {
                // Libraryの展開先ディレクトリを次の順番で選択する
                // 1. 内部ストレージの可変領域(SDカード)
                // 2. 非可変領域
                String externalStoragePath = Storage.PROJECT_DIR;
                String libDir;
                // The external cache dir gets a ".trim/" subfolder when storage is mounted or not
                // removable; otherwise the project directory is used.
                if (Environment.MEDIA_MOUNTED.equals(Environment
                        .getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
                    libDir =  getExternalCacheDir().getPath() + "/" + ".trim" + "/";
                } else {
                    libDir = externalStoragePath;
                }
                mMediaShareApi = new MediaShare(this,CURRENT_MEDIASHARE_INFORMATION);
                if (mMediaShareApi != null && mMediaShareApi.loadLibrary(libDir)) {
                    // A non-zero result gets a specific toast for an oversized file and a generic
                    // one for everything else.
                    int rtn = mMediaShareApi.getProperties(
                            mTrimmedFiles[mFileCount], mInputProperties);
                    if (rtn != 0) {
                        if (rtn == MediaShare.UNSUPPORTED_FILESIZE) {
                            showToast(R.string.message_tooLargeFile,
                                    Toast.LENGTH_SHORT);
                        } else {
                            showToast(R.string.message_unsupportedFile,
                                    Toast.LENGTH_SHORT);
                        }
                        releaseTrimming();
                        returnToInvoker();
                        super.onResume();
                    } else {
                        Log.d(TAG,"Trim UI option="+mUIOption);
                        mTotalDuration = mInputProperties.mDurationMillis;
                        Log.d(TAG, "mTotalDuration" + mTotalDuration);
                        boolean isActivityStart = false;
                        // With no option and a 20000 ms clip, 20000 > 15100, so Trim_Share is
                        // started with request code 200. A 10000 ms clip with no option is trimmed
                        // directly.
                        isActivityStart = ((mUIOption != null) && (mUIOption.equalsIgnoreCase(TrimUIOption))) ? true : false;
                        isActivityStart |= (mTotalDuration > (LINITED_DURATION+100) ) ? true:false;

                        if (isActivityStart) {
                            Intent intent = new Intent(Trim_Share_Luncher.this,
                                    Trim_Share.class);
                            intent.putExtra("uri",
                                    Uri.fromFile(new File(
                                            mTrimmedFiles[mFileCount])));
                            startActivityForResult(intent, 200);
                            mIsActivityFinishing = true;
                            // The trimming session is released here because Trim_Share does the
                            // actual work and its result comes back through onActivityResult.
                            mMediaShareApi.releaseTrimming();
                        }
                        // Reached with the flag false only when Trim_Share was not launched in
                        // this call.
                        if (mIsActivityFinishing == false) {
                            mIsActivityFinishing = false;
                            requestFileNameDialog();

                        }
                        super.onResume();
                    }
                } else {
                    showToast(R.string.message_unexpectedError, Toast.LENGTH_SHORT);
                    releaseTrimming();
                    returnToInvoker();
                    super.onResume();
                }
            }
        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();
        // Runs after super.onStart so that every return to the foreground starts with the flag
        // clear; onActivityResult may set it again before onResume.
        mIsFinishing = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        Dialog dialog = null;
        int messageId;
        switch (id) {
            case DIALOG_PROGRESS:
                // Built only once per activity by the managed dialog mechanism; releaseTrimming
                // drops this reference after dismissing it.
                mProgressDialog_V19 = new ProgressDialog(this);
                mProgressDialog_V19
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog_V19.setTitle(R.string.message_trimming);
                mProgressDialog_V19.setCanceledOnTouchOutside(false);
                // A null number format hides the "n/max" text, leaving only the percentage.
                mProgressDialog_V19.setProgressNumberFormat(null);

                // The Cancel button goes through the same onCancel as the back key, so both stop a
                // running trim the same way.
                mProgressDialog_V19.setButton(
                        AlertDialog.BUTTON_NEGATIVE,
                        getResources().getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                mProgressListener.onCancel(dialog);
                            }
                        });

                mProgressDialog_V19
                        .setOnCancelListener(mProgressListener);
                mProgressDialog_V19
                        .setOnDismissListener(mProgressListener);

                return mProgressDialog_V19;
            case DIALOG_UNSUPPORTED_FILESIZE:
            case DIALOG_UNSUPPORTED_TYPE:
                // One dialog body serves both ids; OK and cancel both end the activity with
                // RESULT_CANCELED.
                messageId = (id == DIALOG_UNSUPPORTED_FILESIZE ? R.string.message_tooLargeFile : R.string.message_unsupportedFile);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.title_unabletotrimfile)
                        .setMessage(messageId)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        returnToInvoker(); // 動画サイズ超過時のダイアログのOKが押された場合にも対応
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        returnToInvoker(); // 動画サイズ超過時のダイアログのキャンセルが押された場合にも対応
                                    }
                                }).create();
                return dialog;
            default:
                break;
        }
        return null;
    }

    /**
     * The do/while(false) works as a block that can be left with break: each failed check shows a
     * toast and skips the trim.
     */
    public void requestTrimming(String outputDir, String filename) {
                boolean errFlag = false;
                do {
                    File outputFile = null;
                    if (errFlag == false) {
                        String valid = filename.trim();
                        // A name made only of spaces is rejected, since it is empty after trim().
                        if (TextUtils.isEmpty(valid)) {
                            showToast(R.string.message_nameEmpty,
                                    Toast.LENGTH_SHORT);
                            errFlag = true;
                            break;
                        }
                    }
                    if (errFlag == false) {
                        // outputDir must end with a separator because it is joined directly, e.g.
                        // "/out/" + "trimmed_123" + ".mp4".
                        String outputDirFile = outputDir + filename;
                        outputFile = new File(outputDirFile + OUTPUT_EXT);
                        if (outputFile.exists()) {
                            showToast(R.string.message_alreadyExistsFile,
                                    Toast.LENGTH_SHORT);
                            errFlag = true;
                            break;
                        }
                        try {
                            // Creates the empty placeholder that reserves the name; onDismiss
                            // deletes it if the trim does not succeed.
                            outputFile.createNewFile();
                        } catch (IOException e) {
                            Log.e(TAG, "createNewFile()\n" + e.toString());
                            showToast(R.string.message_unexpectedError,
                                    Toast.LENGTH_SHORT);
                            errFlag = true;
                            break;
                        } catch (SecurityException e) {
                            Log.e(TAG, "createNewFile()\n" + e.toString());
                            showToast(R.string.message_securityException,
                                    Toast.LENGTH_SHORT);
                            errFlag = true;
                            break;
                        }
                    }
                    if (errFlag == false) {
                        if (mFilenameDialog != null
                                && mFilenameDialog.isShowing())
                            mFilenameDialog.dismiss();

                        mOnTrimmingFile = outputFile.getPath();
                        mCurrentDecoderUser |= DECODER_USER_TRIMMING;
                        // The dialog must exist before doTrimmingAction, because that method only
                        // starts when the dialog is null or showing.
                        showDialog(DIALOG_PROGRESS);
                        if (mProgressDialog_V19 != null) {
                            mProgressDialog_V19.setProgress(0);
                        }
                        // Always trims the full clip, from 0 to the duration reported by
                        // getProperties.
                        doTrimmingAction(0,
                                mInputProperties.mDurationMillis);
                    }
                } while (false);

    }

    private void doTrimmingAction(int bebingTime, int endTime) {
        boolean callprogressSetting = false;
        // Starts only when no dialog has been created yet or when it is on screen; an existing
        // dialog that is hidden skips the call.
        callprogressSetting = (null == mProgressDialog_V19) || (mProgressDialog_V19.isShowing())? true:false;
        if (callprogressSetting) {
            String inputFile = mTrimmedFiles[mFileCount];
            String outputFile = mOnTrimmingFile;
            mCurrentDecoderUser |= DECODER_USER_TRIMMING;
            mTrimmingSuccess = false;
            Log.d(TAG, "bebingTime="+bebingTime+ "endTime="+mTotalDuration);
            int rtn = mMediaShareApi.startTrimming(inputFile, outputFile,
                    mVideoRotation, 1992294L,
                    bebingTime, endTime, mTrimmingListener);

            // A non-zero return maps to a specific message; stopTrimming then dismisses the
            // dialog, and onDismiss deletes the placeholder and returns RESULT_CANCELED.
            if (rtn != 0) {
                if (rtn == MediaShare.UNEXPECTED_ARGUMENT) {
                    stopTrimming(R.string.message_unexpectedData);
                } else if (rtn == MediaShare.UNSUPPORTED_INPUT) {
                    stopTrimming(R.string.message_unsupportedFile);
                } else {
                    stopTrimming(R.string.message_trimmingFail);
                }
            }
        }
    }

    /**
     * Dismissing a showing dialog fires ProgressDialogListener.onDismiss, which calls
     * returnToInvoker, so a call made while the dialog is showing also ends the activity.
     */
    private void releaseTrimming() {
        if (mMediaShareApi != null) {
            mMediaShareApi.releaseTrimming();
        }
        mCurrentDecoderUser &= ~DECODER_USER_TRIMMING;

        if (mProgressDialog_V19 != null && mProgressDialog_V19.isShowing()) {
            mProgressDialog_V19.dismiss();
            mProgressDialog_V19 = null;
        }
    }

    /**
     * No dialog is shown: the name is "trimmed_" followed by the current time in milliseconds, and
     * trimming starts at once in the storage output directory.
     */
    private void requestFileNameDialog() {
        String outputFileName = "trimmed_"
        		+ String.valueOf(System.currentTimeMillis());

        requestTrimming(mStorage.OUTPUT_DIR, outputFileName);
    }

    /**
     * The result is RESULT_OK with the URI of mTrimmedFiles[mFileCount] only after a completed
     * trim; otherwise it is RESULT_CANCELED. The TRIMAPP_RESULT broadcast is sent in both cases.
     */
    private void returnToInvoker() {
        Intent data = new Intent();

        if (mTrimmingDone) {
            data.setData(Uri.fromFile(new File(mTrimmedFiles[mFileCount])));
            setResult(Activity.RESULT_OK, data);
        } else {
            setResult(Activity.RESULT_CANCELED, data);
        }
        sendBroadcast(new Intent("intent.action.TRIMAPP_RESULT"));
        mIsFinishing = true;
        finish();
    }

    /**
     * Wired to the progress dialog; cancelling stops a running trim, and every dismissal finishes
     * the activity.
     */
    private class ProgressDialogListener implements
            DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            // Acts only while the library reports a running trim, so a cancel after completion or
            // after an error changes nothing.
            if (mMediaShareApi.getTrimmingStatus() == MediaShare.STATUS_TRIMMING_RUNNING) {
                stopTrimming(R.string.message_trimmingCancel);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // After a successful rename, mFileCount already points at the output, so the path
            // logged here is the result file.
            if (mTrimmingSuccess) {
                Log.d(TAG, "trimming_success file path="
                        + mTrimmedFiles[mFileCount]);
            } else {
                if (mOnTrimmingFile != null) {
                    File outputFile = new File(mOnTrimmingFile);
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                }
            }
            returnToInvoker();
        }
    }
    /**
     * resId 0 means no toast, for callers such as onTrimError that show their own message.
     */
    private void stopTrimming(int resId) {
        mTrimmingSuccess = false;
        releaseTrimming();
        if (resId != 0) {
            showToast(resId, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Callbacks from MediaShare; every path except progress updates ends in releaseTrimming and
     * therefore in returnToInvoker through the dialog dismissal.
     */
    public class TrimmingListener implements MediaShare.MediaShareTrimListener {
        @Override
        public void onTrimProgress(int unused, int percent) {
            if (!mIsActivityFinishing) {
                if (mProgressDialog_V19 != null) {
                    // ProgressDialog's default maximum is 100, so the percent value can be set
                    // directly.
                    mProgressDialog_V19.setProgress(percent);
                }
            }
        }

        @Override
        public void onTrimWarning(int warn, int msg) {
            if (!mIsActivityFinishing) {
                stopTrimming(R.string.message_warning_code);
                releaseTrimming();
            }
        }

        @Override
        public void onTrimCompletion(int msg) {
            // The flags are set before the rename so that returnToInvoker, reached through
            // releaseTrimming and then onDismiss, reports RESULT_OK.
            mTrimmingDone = true;
            mTrimmingSuccess = true;
            // Despite its name, this is the trimmed placeholder written by the library; it is
            // renamed to the fixed photoring_temp.mp4.
            File inputFilePath = new File(mOnTrimmingFile);
            File outPutFile = new File(mStorage.OUTPUT_DIR + OUTPUT_FILENAME
                    +OUTPUT_EXT);
            // The previous result is removed first so the rename does not collide with an existing
            // file.
            if (outPutFile.exists()) {
                Support.deleteFile(getApplicationContext(), outPutFile);
            }
            boolean renamed = inputFilePath.renameTo(outPutFile);
            if (renamed) {
                // The counter is moved before releaseTrimming, so returnToInvoker returns the
                // renamed path, e.g. slot 1 = ".../photoring_temp.mp4".
                mFileCount++;
                mTrimmedFiles[mFileCount] = outPutFile.getPath();
                File outputFile = new File(mTrimmedFiles[mFileCount]);
                Support.registerFile(Trim_Share_Luncher.this, outputFile);
                // The media scanner broadcast makes the new file visible to other apps; the second
                // broadcast announces the result with its URI.
                Intent intent = new Intent(
                        "android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                        Uri.fromFile(outputFile));
                sendBroadcast(intent);

                Intent intentBrod = new Intent(
                        "android.intent.action.RESULT_FROM_TRIM_SHARE",
                        Uri.fromFile(outputFile));
                sendBroadcast(intentBrod);

                releaseTrimming();
            } else {
                // A failed rename clears both flags and reports the failure through onTrimError;
                // that call is skipped once Trim_Share has been launched.
                if (inputFilePath != null && outPutFile.exists()) {
                    outPutFile.delete();
                }
                mTrimmingDone = false;
                mTrimmingSuccess = false;
                onTrimError(0, -1);
            }
        }

        @Override
        public void onTrimError(int type, int msg) {
            if (!mIsActivityFinishing) {
                // Passes 0 so that stopTrimming shows no toast and only the message chosen below
                // appears; onDismiss then deletes the placeholder.
                stopTrimming(0);
                if (msg == MediaShare.ERROR_LOW_MEMORY) {
                    showToast(R.string.message_notEnoughSpace, Toast.LENGTH_SHORT);
                } else if (msg == MediaShare.UNSUPPORTED_INPUT) {
                    showToast(R.string.message_unsupportedFile, Toast.LENGTH_SHORT);

                } else {
                    showToast(R.string.message_trimmingFail, Toast.LENGTH_SHORT);
                }
            }
        }
    }
}
