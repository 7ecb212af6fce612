/*
 * Hosts the detail pane for the menu section whose index is in GlobalState.menuSelectedPosition.
 * The action bar title comes from that section. On first creation the activity adds a
 * LibraryGroupFragment for the libraries section, or a LibraryDetailFragment for any other
 * section, and passes the item_id extra along. Each resume shows or hides the offline banner. The
 * report button looks up the form instance named by the button's tag. It then opens a stored PDF
 * in PDFReportActivity or downloads it with DownloadAndViewPDFTask, and the home action closes the
 * screen.
 */
package com.sydadex.fastfield;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

/**
 * An activity representing a single Library detail screen.
 */
public class LibraryDetailActivity extends AppCompatActivity {

    private static final String TAG = "LibraryDetailActivity";
    private TaskProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_detail);

        // The handler is bound to the main looper, so anything TaskProgressDialog posts through it
        // runs on the UI thread, even when a background task updates the dialog.
        Handler mHandler = new Handler(Looper.getMainLooper());
        progressDialog = new TaskProgressDialog(mHandler, this);

        // set the toolbar title based on the selected menu section
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The switch has no default branch, so a section value not listed leaves the title the
            // action bar already had.
            switch (GlobalState.getInstance().menuSelectedPosition) {
                case Constants.MENU_INBOX:
                    actionBar.setTitle("Form Inbox");
                    break;
                case Constants.MENU_LIBRARIES:
                    actionBar.setTitle("Libraries");
                    break;
                case Constants.MENU_ALL_FORMS:
                    actionBar.setTitle("All Forms");
                    break;
                case Constants.MENU_IN_PROGRESS:
                    actionBar.setTitle("In-Progress");
                    break;
                case Constants.MENU_SYNC:
                    actionBar.setTitle("Ready To Sync");
                    break;
                case Constants.MENU_SUBMITTED:
                    actionBar.setTitle("Submitted");
                    break;
                case Constants.MENU_KIOSK:
                    actionBar.setTitle("Kiosk Mode");
                    break;
            }
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {

            //depending on which menu section is current decide which list type to show
            if(GlobalState.getInstance().menuSelectedPosition != Constants.MENU_LIBRARIES) {

                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                Bundle arguments = new Bundle();
                // The item id defaults to 0 when the launching intent carries no item_id extra.
                arguments.putInt("item_id",
                        getIntent().getIntExtra("item_id", 0));
                LibraryDetailFragment fragment = new LibraryDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.library_detail_container, fragment)
                        .commit();
            }
            else{
                Bundle arguments = new Bundle();
                // ARG_ITEM_ID is the same "item_id" key the other branch reads, so both fragments
                // take their id from the same extra.
                arguments.putInt(LibraryGroupFragment.ARG_ITEM_ID,
                        getIntent().getIntExtra(LibraryGroupFragment.ARG_ITEM_ID, 0));
                LibraryGroupFragment fragment = new LibraryGroupFragment();
                fragment.setArguments(arguments);

                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.library_detail_container, fragment)
                        .commit();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();


        // show the bottom notification indicator for offline mode so that the user is aware of being in such
        RelativeLayout bottomOfflineNotification = findViewById(R.id.bottomOfflineDetailActivity);
        if(bottomOfflineNotification != null) {

            // This is checked on every resume rather than in onCreate because workOffline can
            // change while another screen is in front.
            if (GlobalState.getInstance().workOffline) {
                bottomOfflineNotification.setVisibility(View.VISIBLE);
            } else {
                bottomOfflineNotification.setVisibility(View.GONE);
            }
        }
    }


    public void onShowFormReportClick(View v)
    {
        // The report button must be an ImageButton whose tag holds the form identifier; any other
        // view type makes this cast throw.
        String formIdentifier = ((ImageButton) v).getTag().toString();

        LibraryUtils utils = new LibraryUtils(this);

        Form form = utils.retrieveFormInstanceForm(formIdentifier);

        // A null path means no PDF report is stored locally for this form.
        String reportPath = LibraryUtils.getPdfReportFilePathIfExists(form);
        // When no local report exists, or the activity is finishing, the download task handles the
        // report; otherwise the stored file opens directly.
        if(reportPath == null || isFinishing()) {
            // With no form instance for the identifier, nothing happens and no error is shown.
            if (form != null) {
                try {
                    new LibraryUtils.DownloadAndViewPDFTask(this, progressDialog).execute(form);
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError("LibraryDetailActivity", "onShowFormReportClick: " + e.getMessage());
                }
            }
        }
        else
        {

            Bundle b = new Bundle();
            // PDFReportActivity receives the file through the "pdfFilePath" key in the extras
            // bundle.
            b.putString("pdfFilePath", reportPath);
            Intent reportIntent = new Intent(getApplicationContext(), PDFReportActivity.class);

            reportIntent.putExtras(b);

            startActivity(reportIntent);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home or up arrow just finishes this activity, so the previous screen comes back.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
