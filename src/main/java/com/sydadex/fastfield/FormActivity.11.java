package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ScrollView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.sydadex.fastfield.fieldmodels.ErrorType;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fields.FieldListener;
import com.sydadex.fastfield.fields.SectionListener;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;

public class FormActivity extends AppCompatActivity implements FieldListener, SectionListener {

	private static final String TAG = FormActivity.class.getSimpleName();

	private LinkedHashMap<String, View> mFormFields;

	private ScrollView mFormScrollView;

	private SharedProgressDialog progressDialog;

	private Field missingField;
	private ErrorType errorType;
	private String errorFileName;
	private String errorMediaDirectory;
	/**
	 * In direct post forms when there is an error, this message is displayed
	 */
	private String exceptionMsg;
	private boolean isDirectPostAccount;

	/** Session error dialogs are only shown while this is set. */
	private boolean isActivityRunning;

	/**
	 * Delivers a submit result on the UI thread. True runs the success flow; false reports the
	 * failure using the activity's errorType, errorFileName, errorMediaDirectory and exceptionMsg,
	 * so those must be set before a false result arrives.
	 */
	private static class SubmitFormResultTask extends AsyncTask<Object, String, Boolean> {
		//Reference to avoid leak
		private final WeakReference<FormActivity> formActivity;
		private SharedProgressDialog progressDialog;

		/**
		 * The progress dialog is shared with the activity and is passed on to DownloadPDFTask when
		 * a PDF is emailed.
		 */
		SubmitFormResultTask(FormActivity activity, SharedProgressDialog progressDialog) {
			this.formActivity = new WeakReference<FormActivity>(activity);
			this.progressDialog = progressDialog;
		}

		@Override
		protected void onPostExecute(final Boolean value) {
			if (value) {
				Intent i = null;
				boolean isDoReturnToUrl = false;
				boolean isIntentSafe = false;
				if (GlobalState.getInstance().isReturnToURLOnSubmit && GlobalState.getInstance().currentForm != null) {
					String submissionId = GlobalState.getInstance().currentForm.getSubmissionId();
					i = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalState.getInstance().returnUrl + "?SubmissionId=" + submissionId));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The URL is opened only if some installed activity can handle it, because
					// startActivity throws ActivityNotFoundException when none can.
					List list = formActivity.get().getPackageManager().queryIntentActivities(i, 0);
					if(list.size() > 0){
						isIntentSafe = true;
					}
					isDoReturnToUrl = true;

					GlobalState.getInstance().isReturnToURLOnSubmit = false;
				}

				if (formActivity.get() != null && !formActivity.get().isFinishing()) {
					progressDialog.hideProgress();
				}

				// Copies for the anonymous listeners below. The variable i is assigned twice, so
				// the listeners cannot capture it directly.
				final boolean finalize = isDoReturnToUrl;
				final boolean finalize1 = isIntentSafe;
				final Intent finalIntent = i;

				// After finish() here, isFinishing() is true, so the check before the email dialog
				// returns early. Anonymous dispatch launches therefore never see the email prompt,
				// and they skip the kiosk check and return URL in that branch too.
				if (GlobalState.getInstance().isAnonDispatchLaunch) {
					GlobalState.getInstance().currentForm = null;
					formActivity.get().finish();

					Intent refreshIntent = new Intent();
					refreshIntent.setClass(formActivity.get().getBaseContext(), AnonymousDispatchCompleteActivity.class);
					refreshIntent.putExtra("Status", "Success");
					formActivity.get().startActivity(refreshIntent);
				}

				if (GlobalState.getInstance().emailOnSubmit) {
					AlertDialog.Builder builder = new AlertDialog.Builder(formActivity.get());
					builder.setTitle("Email PDF");
					builder.setMessage("In your device settings you have elected to email a PDF of this report. Would you like to do so now?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								DownloadPDFTask downloadTask = new DownloadPDFTask(formActivity.get(), progressDialog);
								// get() blocks the calling thread, here the dialog click on the UI
								// thread, until the PDF task finishes. A null path skips the email
								// but still runs the finally block.
								String filePath = downloadTask.execute().get();
								if (filePath != null) {

									File file = new File(filePath);

									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.putExtra(Intent.EXTRA_SUBJECT
										,"Form PDF for " + GlobalState.getInstance().currentForm.getFormName());

									emailIntent.setType("application/octet-stream");
									String fileProviderName = formActivity.get().getApplicationContext().getPackageName()
										+ ".provider";

									// The authority must equal the FileProvider authority declared
									// for this package, "<packageName>.provider". Otherwise
									// getUriForFile throws and the email is skipped.
									Uri fileUri =
										FileProvider.getUriForFile(formActivity.get(), fileProviderName, file);

									emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
									formActivity.get().startActivity(Intent.createChooser(emailIntent, "Send e-mail"));
								}
							} catch (Exception e) {
								// A failed PDF email is ignored; the flow continues below
							} finally {
								// This runs whether the email was sent, skipped or failed, so the
								// kiosk check and return URL happen in every case.
								formActivity.get().stopAndCheckKiosk();
								if (finalize && finalize1) {
									GlobalState.getInstance().currentForm = null;
									formActivity.get().startActivity(finalIntent);
								}
							}
						}
					});

					// Cancel follows the same path as the finally block above, without the PDF.
					builder.setNegativeButton("Cancel Email", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							formActivity.get().stopAndCheckKiosk();
							if (finalize && finalize1) {
								GlobalState.getInstance().currentForm = null;
								formActivity.get().startActivity(finalIntent);
							}
						}
					});

					// Returning here also skips stopAndCheckKiosk and the return URL launch for
					// this result.
					if (formActivity.get().isFinishing()) {
						return;
					}
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					formActivity.get().stopAndCheckKiosk();
					if (isDoReturnToUrl && isIntentSafe) {
						if (formActivity.get() != null) {
							GlobalState.getInstance().currentForm = null;

							formActivity.get().startActivity(i);
						}
					}
				}
			} else {

				if (formActivity.get() != null && !formActivity.get().isFinishing()) {
					progressDialog.hideProgress();
				}

				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(formActivity.get());
				errorBuilder.setCancelable(false);
				String clientExceptionMsg = "";

				// A server exception message replaces the default texts below only for direct post
				// accounts, and only when it is not blank.
				if(!Utilities.stringIsBlank(formActivity.get().exceptionMsg) && formActivity.get().isDirectPostAccount) {
					clientExceptionMsg = formActivity.get().exceptionMsg;
				}

				// A null errorType throws NullPointerException in this enum switch.
				switch (formActivity.get().errorType) {

					case MEDIA:
						File file = new File(formActivity.get().errorMediaDirectory, formActivity.get().errorFileName);
						// A MEDIA error whose file still exists is not a missing-media problem. It
						// goes to the general submit error and logout path below.
						if (file.exists() == false) {
							formActivity.get().missingField = GlobalState.getInstance().currentForm
								.findMissingMedia(formActivity.get().errorFileName);
							if (formActivity.get().missingField != null) {

								String msg = "The media file for the field \"" + formActivity.get().missingField.getFieldName()
									+ " : " + formActivity.get().missingField.getFieldType()
									+ "\" cannot be found. This is usually because the photo, video, etc. was manually deleted. \n" +
									"Please fix this by re-capturing the missing media.";
								Utilities.logError("Form Submit Error", msg);
								errorBuilder.setTitle("Form Submit Error");
								errorBuilder.setMessage(msg);
								errorBuilder
									.setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Scrolls to the field that owns the missing media so
											// it can be captured again. getTop() is read when the
											// runnable runs, 30 ms after the click.
											final View field = formActivity.get().mFormFields.get(formActivity.get().missingField.getFieldKey());
											if (field != null) {
												formActivity.get().mFormScrollView.postDelayed(new Runnable() {
													@Override
													public void run() {
														formActivity.get().mFormScrollView.scrollTo(0, field.getTop());
													}
												}, 30);
											}
										}
									});
							} else {
								String message = "The media file \"" + formActivity.get().errorFileName
									+ "\" cannot be found. The form field associated with this media cannot be found either.  Please contact support for assistance with this problem";
								Utilities.logError("Form Submit Error", message);
								errorBuilder.setTitle("Form Submit Error");
								errorBuilder.setMessage(message);
								errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									// With no field to fix, the form is dropped and the activity
									// closes.
									public void onClick(DialogInterface dialog, int whichButton) {
										GlobalState.getInstance().currentForm = null;
										formActivity.get().finish();
									}
								});
							}

							if (!formActivity.get().isFinishing()) {
								errorBuilder.create().show();
							}

						} else {
							if (Utilities.stringIsBlank(clientExceptionMsg)) {
								// The enum name appears in the text. In this branch it always
								// reads "Form submit error. MEDIA."
								clientExceptionMsg = "Form submit error. " + formActivity.get().errorType + ". This could possibly be related to slow or no internet connectivity, or your application has been idle too long and " +
									"your session has expired (you need to log back in).  When you have better connectivity or have re-logged in, attempt to submit again." +
									" The form will start submitting from where it left off. \n If the problem persists contact support.";
							}

							Utilities.logError(FormActivity.TAG, clientExceptionMsg);
							forceInvalidSessionLogout("Form Submit Error", clientExceptionMsg);
						}
						break;
					case DIRECT_POST:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The Direct Post username/password configured on your account is incorrect or the Direct Post site is currently unavailable.  " +
								"Please check your account settings in the online web portal or check with your account administrator. You will now be logged out so new configuration can be loaded once the account settings are corrected.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Direct Post: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Direct Post", clientExceptionMsg);
						break;
					case CLIENT_PROTOCOL_AUTH:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form cannot be submitted due to an authentication error. Please confirm you are not logged into another device. "
								+ "Please try again after a new login.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Authentication, Session Invalidated: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Authentication, Session Invalidated", clientExceptionMsg);
						break;
					case AUTHENTICATION:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form cannot be submitted due to an authentication error. "
								+ "Please confirm you are not logged into another device and try to login again.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Authentication: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Authentication", clientExceptionMsg);
						break;
					case SESSION_BAD:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form cannot be submitted due to an authentication error. "
								+ "Please confirm you are not logged into another device and try to login again.";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Session Bad: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Session", clientExceptionMsg);
						break;
					case FORM_DATA:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form submission has failed to submit the form data. Please verify that the device has connectivity and login again "
								+ "and attempt to resubmit the form. [FA - Form Data]";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Form Data: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Form Data", clientExceptionMsg);
						break;
					case OTHER:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again "
								+ "and attempt to resubmit the form. [FA - Other]";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Other: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Unknown", clientExceptionMsg);
						break;
					default:
						if (Utilities.stringIsBlank(clientExceptionMsg)) {
							clientExceptionMsg = "The form submission has failed with an unknown error. Please verify that the device has connectivity and login again "
								+ "and attempt to resubmit the form. [FA - Unknown]";
						}
						Utilities.logError(FormActivity.TAG, "Error Submitting Form - Default: " + clientExceptionMsg);
						forceInvalidSessionLogout("Error Submitting Form - Default", clientExceptionMsg);
						break;
				}
			}
		}

		/**
		 * Shows a dialog that logs the user out once confirmed
		 *
		 * @param title dialog title, a default is used when blank
		 * @param message dialog message, a default is used when blank
		 */

		private void forceInvalidSessionLogout(String title, String message) {
			// The dialog cannot be cancelled, so OK is the only way out. OK starts StartActivity
			// with type "logout" and closes this activity.
			AlertDialog.Builder errorBuilder = new AlertDialog.Builder(formActivity.get());
			errorBuilder.setCancelable(false);
			errorBuilder.setTitle(Utilities.stringIsBlank(title) ? "Session Invalid" : title);
			errorBuilder.setMessage(Utilities.stringIsBlank(message) ?
				"Your session has timed out. Please login again to continue working on your forms." :
				message);
			errorBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.putExtra("type", "logout");
					intent.setClass(formActivity.get().getBaseContext(), StartActivity.class);
					formActivity.get().startActivity(intent);
					formActivity.get().finish();
				}
			});

			// When the activity is finishing or not running, no dialog is shown and no logout
			// happens for this error.
			if (!formActivity.get().isFinishing() && formActivity.get().isActivityRunning) {
				AlertDialog alert = errorBuilder.create();
				alert.show();
			}
		}
	}

	/**
	 * Saves the current form to the local database as IN_PROGRESS. Kiosk mode, no current form, a
	 * read-only form or an already submitted form skip the save.
	 */
	private static class SaveFormInstanceTask extends AsyncTask<Object, String, Boolean> {
		//To avoid leak:
		private final WeakReference<Context> context;

		SaveFormInstanceTask(Context context) {
			this.context = new WeakReference<Context>(context);
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				if (GlobalState.getInstance().kioskMode || GlobalState.getInstance().currentForm == null ||
					GlobalState.getInstance().currentForm.getReadonly() || GlobalState.getInstance().isSubmitted) {
					// Always true: a skipped save and a failed save both report success, and
					// failures only reach the logs.
					return true;
				}
				LibraryUtils libraryUtils = new LibraryUtils(context.get());
				libraryUtils
					.saveFormInstanceToLocalDb(GlobalState.getInstance().currentForm, FormStatus.IN_PROGRESS);
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logRemote("FormActivity", "SaveFormInstanceTask.doInBackground(), GlobalState.getInstance =  " + GlobalState.getInstance() + " , " + (GlobalState.getInstance() != null ? GlobalState.getInstance().currentForm : "currentForm = null ") + " : " + e.getMessage());
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean value) {
			try {
				if (GlobalState.getInstance().kioskMode || GlobalState.getInstance().currentForm == null ||
					GlobalState.getInstance().currentForm.getReadonly()) {
					Utilities.logInfo("FormActivity", "Readonly mode or Kiosk Mode - Form Instance NOT Saved");
				} else {
					Utilities.logInfo("FormActivity", "Form Instance Saved");
				}
			} catch (Exception e) {
				Utilities.logException(e);
				Utilities.logRemote("FormActivity", "SaveFormInstanceTask.onPostExecute() GlobalState.getInstance =  " + GlobalState.getInstance() + " , " + (GlobalState.getInstance() != null ? GlobalState.getInstance().currentForm : "currentForm = null ") + " : " + e.getMessage());
			}
		}
	}

}
