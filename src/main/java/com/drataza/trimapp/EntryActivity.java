/*
 * Holds a trim request until two runtime permissions, storage writing and phone state, are
 * granted, then forwards it to a trimming screen and relays that screen's result to the caller.
 * onResume drives the flow. With both permissions granted it launches the trim screen chosen by
 * the intent action. Otherwise checkPermissions chooses between the system permission prompt and a
 * rationale dialog that can open the app's settings page. A stored preference remembers across
 * launches that a prompt was shown, while isRequestingPermission and mIsFinishing stop the resume
 * and result callbacks from acting while a prompt is open or after finish has been called.
 */
package com.drataza.trimapp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class EntryActivity extends Activity {
    public static final String TAG = "Trim_Entry";

    private static final String PREFERENCE = "com.drataza.trimapp.pref";
    /**
     * Preference key that becomes true once a system prompt has been issued; this class only ever
     * writes true to it.
     */
    private static final String REQUESTED = "reguestedPermission";

    private static final int REQUEST_APP_SETTINGS = 101;
    private static final int REQUEST_PERMISSION_POPUP = 100;
    private static final int REQUEST_TRIM = 102;

    /**
     * A trim screen returning this code is not relayed; the activity stays open so the next
     * onResume checks the permissions again.
     */
    public static final int RESULT_LOST_PERMISSION = 200;

    /**
     * True from issuing a system prompt until its callback arrives; while it is set, trim results
     * are dropped instead of forwarded.
     */
    private boolean isRequestingPermission = false;
    /**
     * Set once finish is requested outside lock task mode so onResume does nothing more; onStart
     * clears it.
     */
    private boolean mIsFinishing = false;
    private RationaleAlertDialog mRationaleAlertDialog;

    /**
     * The choice depends on the system rationale hint and the stored flag. With a hint and a prior
     * prompt, or no hint and no prior prompt, the system prompt is shown. The other two
     * combinations show the rationale dialog, so a prompt that was asked before and now gets no
     * hint leads to the dialog.
     */
    private void checkPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            if (getRequestedPermission()) {
                requestPermissions();
            } else {
                showRationaleDialog();
            }
        } else {
            if (getRequestedPermission()) {
                showRationaleDialog();
            } else {
                requestPermissions();
            }
        }
    }

    /**
     * Returns false when the preference file is unavailable or the key was never written, which
     * means the first launch asks the system directly.
     */
    private boolean getRequestedPermission() {
        SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE, MODE_PRIVATE);
        boolean result = false;

        if (pref != null)
            result = pref.getBoolean(REQUESTED, false);

        Log.d(TAG, "getRequestedPermission : " + result);
        return result;
    }

    /**
     * Asks only for the permissions still missing, in a single prompt. All three prompts share
     * REQUEST_PERMISSION_POPUP, so onRequestPermissionsResult must accept either one or two
     * results.
     */
    private void requestPermissions() {
        Log.d(TAG, "requestPermissions");
        Log.d(TAG, "WRITE_EXTERNAL_STORAGE : " + ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
        Log.d(TAG, "READ_PHONE_STATE : " + ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE));

        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        && (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                REQUEST_PERMISSION_POPUP);
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_PERMISSION_POPUP);
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                REQUEST_PERMISSION_POPUP);
        } else {
            // Both permissions are already granted, so neither flag changes and no callback will
            // follow.
            return;
        }

        setRequestedPermission(true);
        isRequestingPermission = true;
    }

    /**
     * Reports cancellation to the caller with an empty intent.
     */
    private void returnToInvoker() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);

        // In lock task mode the flag stays false, so a later onResume is not suppressed.
        if (!((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode())
            mIsFinishing = true;

        finish();
    }

    private void setRequestedPermission(boolean value) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        Log.d(TAG, "setRequestedPermission : " + value);

        pref = getApplication().getSharedPreferences(PREFERENCE, MODE_PRIVATE);
        editor = pref.edit();
        editor.putBoolean(REQUESTED, value);
        // commit writes synchronously, so the flag is stored before the next resume reads it.
        editor.commit();
    }

    private void showRationaleDialog() {
        // Only one dialog is kept, so the previous one is closed before its replacement is built.
        if (mRationaleAlertDialog != null) {
            mRationaleAlertDialog.dismiss();
            mRationaleAlertDialog = null;
        }

        // The dialog type tells which permissions are still missing
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mRationaleAlertDialog = new RationaleAlertDialog(this, RationaleAlertDialog.ALLOW_REQUEST_STORAGE_PHONE);
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mRationaleAlertDialog = new RationaleAlertDialog(this, RationaleAlertDialog.ALLOW_REQUEST_STORAGE);
        } else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mRationaleAlertDialog = new RationaleAlertDialog(this, RationaleAlertDialog.ALLOW_REQUEST_PHONE);
        } else {
            // Both permissions are granted and no dialog is needed; mRationaleAlertDialog stays
            // null.
            return;
        }

        mRationaleAlertDialog.setOnRationaleAlertDialogListener(new RationaleAlertDialog.OnRationaleAlertDialogListener() {
            @Override
            public void doClose() {
                // Checking isFinishing keeps a close that arrives after finish from setting the
                // result and finishing a second time.
                if (!isFinishing())
                    returnToInvoker();
            }

            @Override
            public void goSetting() {
               startManagePermissionsActivity();
            }
        });

        mRationaleAlertDialog.show();
    }

    /**
     * Requires a "uri" extra and passes it on together with the optional "option" extra, which may
     * be null, using the same keys. For example, action TRIM_SHARE with a uri starts
     * Trim_Share_Luncher, while an unknown action or a missing uri cancels.
     */
    private void showTrimScreen() {
        Intent intent = getIntent();

        if (intent != null) {
            Log.d(TAG, "trim starts with : " + intent.getAction());

            Uri uri = intent.getParcelableExtra("uri");
            if (uri == null) {
                returnToInvoker();
                return;
            }

            Log.d(TAG, "uri : " + uri);
            String option = intent.getStringExtra("option");
            if (option != null)
                Log.d(TAG, "option : " + option);

            Log.d(TAG, "WRITE_EXTERNAL_STORAGE : " + ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
            Log.d(TAG, "READ_PHONE_STATE : " + ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE));

            if ("android.intent.action.TRIM".equals(intent.getAction())) {
                Intent trimIntent = new Intent(getApplicationContext(), Trim.class);

                trimIntent.putExtra("uri", uri);
                trimIntent.putExtra("option", option);
                startActivityForResult(trimIntent, REQUEST_TRIM);
            } else if ("android.intent.action.TRIM_SHARE".equals(intent.getAction())) {
                Intent trimIntent = new Intent(getApplicationContext(), Trim_Share_Luncher.class);

                trimIntent.putExtra("uri", uri);
                trimIntent.putExtra("option", option);
                startActivityForResult(trimIntent, REQUEST_TRIM);
            } else {
                returnToInvoker();
                return;
            }
        } else {
            // Finishes without calling setResult, so the caller gets whatever result was already
            // set.
            finish();
        }
    }

    private void startManagePermissionsActivity() {
        Log.d(TAG, "startManagePermissionsActivity");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());

        intent.setData(uri);
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode : " + requestCode + " resultCode : " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Nothing is done here; the onResume that follows returning from settings checks the
            // permissions again.
            case REQUEST_APP_SETTINGS:
                break;

            case REQUEST_TRIM:
                // Staying open lets onResume run the permission check again instead of passing the
                // child's result upward.
                if (isRequestingPermission || RESULT_LOST_PERMISSION == resultCode)
                    break;

                setResult(resultCode, data);

                if (!((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE)).isInLockTaskMode())
                    mIsFinishing = true;

                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_PERMISSION_POPUP:

            // Only a full grant keeps the activity open. For example, {granted, denied} cancels,
            // {granted} continues, and an empty array, as in an interrupted prompt, also cancels.
            if (!((grantResults.length == 2) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                && !((grantResults.length == 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)))
                returnToInvoker();

            break;

            default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every callback, including unrelated request codes, so trim results are
        // forwarded again.
        isRequestingPermission = false;

        return;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including a return from the trim screen or the settings page, so
        // each path re-enters here.
        if (mIsFinishing)
            Log.d(TAG, "onResume is called while activitiy is finishing");
        else if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            showTrimScreen();

            // A rationale dialog left open from an earlier check is no longer needed once both
            // permissions are granted.
            if (null != mRationaleAlertDialog) {
                mRationaleAlertDialog.dismiss();
                mRationaleAlertDialog = null;
            }
        } else {
            checkPermissions();
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();

        // A restarted activity resets the finishing guard so the flow runs again.
        mIsFinishing = false;
    }
}
