/*
 * Builds one of several dialogs chosen by the "id" argument: filename entry, trim progress,
 * unsupported-file notice, exit confirmation and full-screen help. The hosting activity must
 * implement DialogListener, which onAttach casts it to, and button presses, cancels and dismisses
 * report back through it with a dialog id. The filename dialog filters typed text for forbidden
 * characters, emoji and length, disables OK for blank names, and lets the listener decide whether
 * the dialog closes. mDialogId is set in onCreateDialog and later read by dismiss, onCancel and
 * setProgress.
 */
package com.drataza.trimapp.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drataza.trimapp.R;
import com.drataza.trimapp.util.EmojiList;

public class TrimDialog extends DialogFragment {
	private final String TAG = "TrimDialog";
	/**
	 * These values are passed as the "id" argument to pick the branch in onCreateDialog and are
	 * echoed back to the listener.
	 */
	public static final int DIALOG_FILENAME = 1;
	public static final int DIALOG_PROGRESS = 2;
	public static final int DIALOG_UNSUPPORTED_FILESIZE = 3;
	public static final int DIALOG_UNSUPPORTED_TYPE = 4;
	public static final int DIALOG_EXIT_APP = 5;
	public static final int DIALOG_HELP = 6;

	/**
	 * Message strings sent as the third argument of onDialogMessage by the unsupported-file
	 * dialog.
	 */
	public static final String DIALOG_MESSAGE_UNSUPPORTED_SHOWING = "Unsupported showing";
	public static final String DIALOG_MESSAGE_DISTROY_APP = "Distroy Appcition";

	static final int MAX_FILENAME_LENGTH = 50;
	/**
	 * Each entry is a single character; the input filter compares only charAt(0) of each.
	 */
	static final String[] mInvalidFileNameChar = { "\\", "/", ":",
			"*", "?", "\"", "<", ">", "|", "\n" };

	private DialogListener mDialogListener;
	Dialog mDialog;

	private int mDialogId;
	private EditText mEditTextName;

	/**
	 * Lets LengthFilter do the truncation and only adds a toast when an edit would overflow; one
	 * Toast is created up front and reused for every overflow.
	 */
	private class FilenameLengthFilter extends InputFilter.LengthFilter {
		private Toast msg = null;

		public FilenameLengthFilter() {
			super(MAX_FILENAME_LENGTH);
			// getActivity() must be non-null here, which holds because the filter is built in
			// onCreateDialog after onAttach.
			msg = Toast.makeText(getActivity(), null, Toast.LENGTH_SHORT);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// keep is the room left after the edit: max minus the text kept from dest minus the
			// inserted length; with max 50, a 48-character name, nothing replaced and 5 inserted,
			// keep is 50 - 48 - 5 = -3, so the toast shows and super keeps only 2 characters.
			int keep = getMax() - (dest.length() - (dend - dstart)) - (end - start);
			if (keep < 0) {
				msg.setText(R.string.message_maximum);
				msg.show();
			}
			return super.filter(source, start, end, dest, dstart, dend);
		}

	}

	/**
	 * The character filter runs before the length filter, so rejected text never reaches the
	 * length check.
	 */
	private InputFilter[] getEditTextFilter() {
		return new InputFilter[] {
				new InputFilter() {
					// Rejects the whole insertion if it contains emoji or any forbidden character,
					// returning the text it would replace so the field stays unchanged; returning
					// source accepts the input as typed.
					@Override
					public CharSequence filter(CharSequence source,
							int start, int end, Spanned dest, int dstart,
							int dend) {

						/* Input EMOJI character */
						if (EmojiList.hasEmojiString(source) == false) {
							for (int i = 0; i < source.length(); i++) {
								for (int j = 0; j < mInvalidFileNameChar.length; j++) {
									if ((mInvalidFileNameChar[j].charAt(0) == source
											.charAt(i))) {
										Toast.makeText(
												getActivity(),
												R.string.message_invalidCharacter,
												Toast.LENGTH_SHORT).show();
										return dest.subSequence(dstart, dend).toString();
									}
								}
							}
						} else {
							Toast.makeText(
									getActivity(),
									R.string.message_invalidCharacter,
									Toast.LENGTH_SHORT).show();
							return dest.subSequence(dstart, dend).toString();
						}

						return source;
					}

				}, new FilenameLengthFilter()
		};
	}

	public interface DialogListener {
		void onDialogMessage(int id, int which, String message);

		boolean onDialogCheckFileName(String output_filename);

		void onDialogCancel(int diaId);

		void onDialogDismess(int diaId);
	}

	@Override
	public void dismiss() {
		// The listener is told before the fragment is removed, using the id recorded in
		// onCreateDialog.
		mDialogListener.onDialogDismess(mDialogId);
		super.dismiss();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the activity does not implement DialogListener.
		mDialogListener = (DialogListener) activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		mDialogListener.onDialogCancel(mDialogId);
		super.onCancel(dialog);
	}

	/**
	 * @fn getDialogId()
	 * @return mDialogId (Now the Dialog id)
	 */
	public int getDialogId() {
		return mDialogId;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set; an id with no matching case, including the 0 returned for a
		// missing key, reaches default and returns a null dialog.
		int id = getArguments().getInt("id");
		Log.d(TAG, "onCreateDialog id=" + id);
		mDialogId = id;
		String saveAsFileName = getArguments().getString("filename");
		Dialog dialog = null;
		switch (id) {
		case DIALOG_FILENAME:
			// The theme wrapper makes the inflated layout use the alert dialog style.
			final View view = LayoutInflater.from(
					new ContextThemeWrapper(
						getActivity(),
						R.style.AppAlertDialogTheme))
					.inflate(R.layout.dialog_rename, null);
			mEditTextName = (EditText) view
					.findViewById(R.id.edit_filename);
			mEditTextName.setText(saveAsFileName);
			// Selecting the suggested name lets the first keystroke replace it.
			mEditTextName.selectAll();
			// Filters are set after setText, so the initial name is not checked by them.
			mEditTextName.setFilters(getEditTextFilter());
			mEditTextName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// button1 is the positive button; a name that is empty after trimming disables
					// it.
					String name = new String(s + "");
					name = name.trim();
					if (TextUtils.isEmpty(name)) {
						// define entry button as unusable
						getDialog().findViewById(android.R.id.button1).setEnabled(false);
					} else {
						getDialog().findViewById(android.R.id.button1).setEnabled(true);
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					// Do nothing
				}
				@Override
				public void afterTextChanged(Editable s) {
					// Do nothing
				}
			});
			// The long press is consumed only for a field tagged "no_title" whose IME options
			// allow extract UI while in landscape; otherwise default handling runs.
			mEditTextName.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (mEditTextName.getTag() != null
							&& mEditTextName.getTag().equals("no_title")) {
						if ((mEditTextName.getImeOptions() & EditorInfo.IME_FLAG_NO_EXTRACT_UI) == 0) {
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								return true;
							}
						}
					}
					return false;
				}
			});
			AlertDialog.Builder saveBuilder = new AlertDialog.Builder(getActivity());
			saveBuilder.setView(view);
			// No listener is given here because a builder button would close the dialog on every
			// click; the real handler is attached in onShow, once getButton can return the button.
			saveBuilder.setPositiveButton(
					android.R.string.ok, null);
			saveBuilder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getDialog().dismiss();
					mDialogListener.onDialogMessage(
							DIALOG_FILENAME,
							which, null);
				}
			});
			mDialog = saveBuilder.create();
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					Button b = ((AlertDialog)mDialog).getButton(AlertDialog.BUTTON_POSITIVE);
					b.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// The dialog closes only when the listener accepts the trimmed name,
							// but onDialogMessage is sent either way with that name.
							if(mDialogListener.onDialogCheckFileName(mEditTextName.getText().toString()
									.trim())){
								mDialog.dismiss();
							}
							mDialogListener.onDialogMessage(
									DIALOG_FILENAME,
									DialogInterface.BUTTON_POSITIVE,
									mEditTextName.getText().toString().trim());
						}
					});
				}
			});
			mDialog.setTitle(R.string.title_saveas);
			// Keeps the soft keyboard up whenever the dialog shows.
			mDialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			dialog = mDialog;
			break;
		case DIALOG_PROGRESS:
			// A horizontal bar with a null number format, so no count text appears; setProgress
			// drives it later.
			mDialog = new ProgressDialog(getActivity());
			((ProgressDialog) mDialog)
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setTitle(R.string.title_trimfile);
			mDialog.setCanceledOnTouchOutside(false);
			((ProgressDialog) mDialog).setProgressNumberFormat(null);
			((AlertDialog) mDialog).setButton(
					DialogInterface.BUTTON_NEGATIVE,
					getResources().getString(
							android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							// Cancel reports DIALOG_PROGRESS directly rather than the stored id.
							mDialogListener.onDialogCancel(DIALOG_PROGRESS);
						}
					});
			dialog = mDialog;
			break;
		case DIALOG_UNSUPPORTED_TYPE:
		case DIALOG_UNSUPPORTED_FILESIZE:
			int messageId = 0;
			if (id == DIALOG_UNSUPPORTED_FILESIZE) {
				messageId = R.string.message_tooLargeFile;
			} else {
				messageId = R.string.message_unsupportedFile;
			}
			// The listener is notified while the dialog is being built, before it is shown.
			mDialogListener.onDialogMessage(
					id, 0, DIALOG_MESSAGE_UNSUPPORTED_SHOWING);
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.title_unabletotrimfile)
					.setMessage(messageId)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									// Both unsupported variants report DIALOG_UNSUPPORTED_TYPE
									// with the destroy message when OK is pressed.
									mDialogListener.onDialogMessage(
											DIALOG_UNSUPPORTED_TYPE,
											0,
											DIALOG_MESSAGE_DISTROY_APP);
									dialog.dismiss();
								}
							}).create();
			break;

		case DIALOG_EXIT_APP:
			// All three buttons forward which (neutral, negative or positive), so the listener
			// tells cancel, discard and save apart by that value.
			dialog = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.message_stop_trimming)
					.setMessage(R.string.message_save_your_changes_or_discard_them)
					.setNeutralButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									mDialogListener.onDialogMessage(
											DIALOG_EXIT_APP, which, null);
								}
							})
					.setNegativeButton(R.string.button_discard,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									mDialogListener.onDialogMessage(
											DIALOG_EXIT_APP, which, null);
								}
							})
					.setPositiveButton(R.string.button_save,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									mDialogListener.onDialogMessage(
											DIALOG_EXIT_APP, which, null);
								}
							}).create();
			break;

		case DIALOG_HELP:
			// A full-screen translucent dialog without a title that shows the help layout.
			mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.help_layout);
			View helpExit = mDialog.findViewById(R.id.help_exit);
			helpExit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the exit view's id as which, then closes the dialog.
					mDialogListener.onDialogMessage(
							DIALOG_HELP,
							R.id.help_exit,
							null);
					mDialog.dismiss();
				}
			});
			dialog = mDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	public void setProgress(int progress) {
		// mDialog is a ProgressDialog only for the progress id, so the cast is guarded; other
		// dialogs ignore progress.
		if (mDialogId == TrimDialog.DIALOG_PROGRESS) {
			((ProgressDialog) mDialog).setProgress(progress);
		}
	}
}
