/*
 * Builds a permission rationale dialog whose message names the app in bold and which shows
 * icon-and-label rows for the storage and/or phone permission groups, chosen by the request code
 * given to the constructor. The constructor builds the dialog once, and show() and dismiss() then
 * act on that stored instance. The Cancel button and cancellation call doClose, and the Settings
 * button calls goSetting. Each handler reads the listener field when it fires, so the listener can
 * be set after construction.
 */
package com.drataza.trimapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RationaleAlertDialog {

    /**
     * Callbacks for the caller: doClose runs on the negative button or on cancel, and goSetting
     * runs on the positive button.
     */
    public interface OnRationaleAlertDialogListener {
        void doClose();

        void goSetting();
    }

    /**
     * Request codes choose the rows: 101 fills only the first row with storage, 102 fills only the
     * first row with phone, and 103 puts storage in the first row and phone in the second.
     */
    public static final int ALLOW_REQUEST_STORAGE = 101;
    public static final int ALLOW_REQUEST_PHONE = 102;
    public static final int ALLOW_REQUEST_STORAGE_PHONE = 103;
    private final String TAG = "Trim_Rationale";
    private Activity mParentActivity = null;
    private int mRequiredPermission = ALLOW_REQUEST_STORAGE_PHONE;
    private OnRationaleAlertDialogListener mOnRationaleAlertDialogListener = null;
    private boolean mIsDoNotRemaindAgain = true;
    private AlertDialog mAlertDialog = null;

    public RationaleAlertDialog(Activity parent, int requiredPermission) {
        mParentActivity = parent;
        mRequiredPermission = requiredPermission;
        create(parent);
    }

    /**
     * Returns early on a null activity, leaving mAlertDialog null so that show() and dismiss() do
     * nothing afterwards.
     */
    private void create(final Activity activity) {
        if (activity == null) {
            return;
        }

        // Dismisses and drops a previous dialog that is still showing, so the null check further
        // down builds a fresh one.
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // An empty listener is still passed so the builder adds the button; its real behaviour is
        // attached in onShow.
        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //handled by the click listener set in onShow
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOnRationaleAlertDialogListener != null) {
                    mOnRationaleAlertDialogListener.doClose();
                }
            }
        });

        // With cancelable false, the back key and outside touches do not cancel, so the cancel
        // listener fires only when cancel() is called in code.
        builder.setCancelable(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mOnRationaleAlertDialogListener != null) {
                    mOnRationaleAlertDialogListener.doClose();
                }
            }
        });

        View view = LayoutInflater.from(activity).inflate(R.layout.rationale_layout,
                        null);

        if (view != null) {

            TextView titleTextView = (TextView)view.findViewById(R.id.tv_rationale_msg);
            // Inserts the bold app title into the message format string, and Html.fromHtml turns
            // the tags into styled text.
            titleTextView.setText(Html.fromHtml(
                    String.format(mParentActivity.getString(R.string.permission_samsung_popup),
                            "<b>" +mParentActivity.getString(R.string.title_video_trimmer)+ "</b>")));
            view.setPaddingRelative(0, 0, 0, 0);

            builder.setView(view);

            PackageManager pm = mParentActivity.getPackageManager();
            List<PermissionGroupInfo> permissionGroups =
                    pm.getAllPermissionGroups(2048);
            ImageView iconImageView1 = (ImageView) view.findViewById(R.id.icon1);
            ImageView iconImageView2 = (ImageView) view.findViewById(R.id.icon2);
            TextView title1TextView = (TextView) view.findViewById(R.id.tv1);
            TextView title2TextView = (TextView) view.findViewById(R.id.tv2);

            Drawable icon;
            // Checks every group the package manager reports, and only the storage and phone
            // groups fill rows. If a group is not reported, its row keeps what the layout defines.
            for (PermissionGroupInfo permissionGroup : permissionGroups) {
                if (permissionGroup.name.equals(Manifest.permission_group.STORAGE)) {
                    if (mRequiredPermission == ALLOW_REQUEST_STORAGE_PHONE
                            || mRequiredPermission == ALLOW_REQUEST_STORAGE) {
                        icon = loadItemInfoIcon(permissionGroup);
                        // A null icon means the group has no icon id, or its package or drawable
                        // could not be loaded, so the layout's image stays.
                        if (icon != null) {
                            iconImageView1.setImageDrawable(icon);
                        }
                        title1TextView.setText(permissionGroup.loadLabel(pm));
                    }
                } else if (permissionGroup.name.equals(Manifest.permission_group.PHONE)) {
                    if (mRequiredPermission == ALLOW_REQUEST_STORAGE_PHONE) {
                        icon = loadItemInfoIcon(permissionGroup);
                        if (icon != null) {
                            iconImageView2.setImageDrawable(icon);
                        }
                        title2TextView.setText(permissionGroup.loadLabel(pm));
                    } else if (mRequiredPermission == ALLOW_REQUEST_PHONE) {
                        icon = loadItemInfoIcon(permissionGroup);
                        if (icon != null) {
                            iconImageView1.setImageDrawable(icon);
                        }
                        title1TextView.setText(permissionGroup.loadLabel(pm));
                    }
                }
            }

            // Single-group codes hide the unused second row. A code outside 101 to 103 fills
            // neither row and hides nothing.
            if (mRequiredPermission == ALLOW_REQUEST_STORAGE
                    || mRequiredPermission == ALLOW_REQUEST_PHONE) {
                iconImageView2.setVisibility(View.GONE);
                title2TextView.setVisibility(View.GONE);
            }

            // Builds the dialog only when none is held, which after the dismissal above is always
            // the case.
            if (mAlertDialog == null) {
                mAlertDialog = builder.create();
                mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getButton only returns the button once the dialog is shown, which is why
                        // the listener is attached here. Replacing the button's own click handler
                        // means a press calls goSetting without closing the dialog.
                        Button button = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mOnRationaleAlertDialogListener != null) {
                                    mOnRationaleAlertDialogListener.goSetting();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Looks up a drawable in another package's resources and returns null, rather than throwing,
     * when the package or the resource id is not found.
     */
    public static Drawable loadDrawable(PackageManager pm, String packageName, int drawableId) {
        Drawable drawable = null;
        try {
            Resources res = pm.getResourcesForApplication(packageName);
            drawable = res.getDrawable(drawableId, null);
        } catch (Resources.NotFoundException | PackageManager.NameNotFoundException e) {
        }
        return drawable;
    }

    /**
     * An icon id of zero or less means there is no icon resource, so the lookup is skipped and
     * null is returned.
     */
    private Drawable loadItemInfoIcon(PackageItemInfo itemInfo) {
        return itemInfo.icon > 0 ? loadDrawable(mParentActivity.getPackageManager(),
                itemInfo.packageName, itemInfo.icon) : null;
    }

    /**
     * Does nothing if create() returned before building a dialog.
     */
    public void dismiss() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    public void setOnRationaleAlertDialogListener(OnRationaleAlertDialogListener listener) {
        mOnRationaleAlertDialogListener = listener;
    }

    /**
     * Shows the single instance built in create(). Calling it again re-shows that same dialog
     * without rebuilding it.
     */
    public void show() {
        if (mAlertDialog != null) {
            mAlertDialog.show();
        }
    }
}
