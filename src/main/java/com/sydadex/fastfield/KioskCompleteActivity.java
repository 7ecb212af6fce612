/*
 * Shows the screen that follows a finished kiosk form and lets the user start a fresh copy of the
 * configured kiosk form. A button click runs a background task with the kiosk form id from
 * GlobalState. The task loads that form, stamps its creation time, registers a new form instance
 * and opens FormActivity. One SharedProgressDialog is shown while the task runs and hidden when it
 * ends, when it is cancelled or when the activity is destroyed. The back button is swallowed so
 * the user cannot leave the screen that way.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/*
* Completion screen of kiosk mode. It lets the user start a new instance of the
* configured kiosk form and blocks the back button.
* */
public class KioskCompleteActivity extends AppCompatActivity {

    /**
     * The dialog comes from SharedProgressDialog.getInstance() rather than being built here; the
     * task hides it, and onDestroy hides it too.
     */
    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    public void startNewKioskFormClick(View v)
    {
        Utilities.logInfo("KioskCompleteActivity", "Starting new kiosk form");
        // The id is the task's only parameter; doInBackground casts params[0] to Integer, so
        // kioskFormId must box to an Integer.
        new LoadFormByIdentifierTask(this, progressDialog).execute( GlobalState.getInstance().kioskFormId );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kiosk_complete);
    }

    @Override
    protected void onDestroy()
    {
        // Hides the dialog when the activity goes away, so a dialog shown for this activity is not
        // left on screen after it is destroyed.
        if(progressDialog != null)
        {
            progressDialog.hideProgress();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Do nothing. this will prevent the back button from doing anything inside of kiosk mode
    }

    private static class LoadFormByIdentifierTask extends AsyncTask<Object, String, Form>
    {
        /**
         * A weak reference keeps a pending task from holding a destroyed activity in memory, so
         * each callback has to call get() and cope with null.
         */
        private final WeakReference<KioskCompleteActivity> kioskCompleteActivity;
        private static final String LOG_TAG = LoadFormByIdentifierTask.class.getSimpleName();
        private SharedProgressDialog progressDialog;

        LoadFormByIdentifierTask(KioskCompleteActivity kioskCompleteActivity, SharedProgressDialog progressDialog)
        {
            this.kioskCompleteActivity = new WeakReference<>(kioskCompleteActivity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onCancelled()
        {
            if(kioskCompleteActivity.get() != null)
            {
                if (!kioskCompleteActivity.get().isFinishing()) {
                    this.progressDialog.hideProgress();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.showProgress(kioskCompleteActivity.get(), "Loading Forms...");
        }

        @Override
        protected Form doInBackground(Object... params) {

            int formId = (Integer)params[0];

            try {
                Form retrievedForm = new LibraryUtils(kioskCompleteActivity.get()).retrieveLibraryForm(formId);

                // The creation stamp is the current time in the device's default zone;
                // DateTime.toString() writes it in ISO 8601 form with the zone offset.
                DateTime now = new DateTime();
                now = now.withZone(DateTimeZone.getDefault());

                retrievedForm.setCreationTimeStamp( now.toString() );

                return retrievedForm;
            }
            catch (Exception ex)
            {
                Utilities.logException(ex);
                Utilities.logError(LOG_TAG, "in KioskCompleteActivity: "+ex.getMessage());
            }

            // Null tells onPostExecute that loading failed; it then only hides the dialog and
            // stays on this screen.
            return null;
        }

        @Override
        protected void onPostExecute(Form form)
        {
            KioskCompleteActivity activity = kioskCompleteActivity.get();
            // If the activity has been collected, nothing is done, including hiding the dialog.
            if(activity == null)
            {
                return;
            }

            if(form == null && !activity.isFinishing())
            {
                this.progressDialog.hideProgress();
            }

            if(form != null)
            {

                // FormActivity is started with no extras, so the new instance is handed over only
                // through startFormInstance, which runs before the intent is sent.
                new LibraryUtils( activity ).startFormInstance(form);

                Intent formIntent = new Intent(activity, FormActivity.class);

                if(!activity.isFinishing())
                {
                    this.progressDialog.hideProgress();
                }

                activity.startActivity(formIntent);
            }

        }

    }
}
