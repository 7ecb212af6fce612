/*
 * Reads a PDF path from the launching intent, tries to open that file in an external viewer
 * through a FileProvider content URI, and stores the outcome in the shared
 * GlobalState.pdfDisplayed flag. onCreate calls displayPDFReport first. If that method shows an
 * error dialog, the activity stays open until OK, whose handler forwards to ReportDefaultActivity
 * and finishes. Otherwise, when no viewer was started, onCreate forwards to ReportDefaultActivity
 * itself, and then it finishes. Both forwarding paths pass GlobalState.pdfFilePath, not the path
 * read from the extras.
 */
package com.sydadex.fastfield;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

public class PDFReportActivity extends AppCompatActivity {
    /**
     * Filled from the "pdfFilePath" extra in onCreate; stays empty when the intent carries no
     * extras.
     */
    String mPdfFilePath = "";
    /**
     * Set by displayPDFReport only when it shows an error dialog, so onCreate returns early and
     * leaves the forwarding and finishing to that dialog's OK button.
     */
    boolean mErrorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras!= null) {
            mPdfFilePath = extras.getString("pdfFilePath");
            // When there are no extras this line is skipped and pdfDisplayed keeps whatever value
            // the shared GlobalState already holds, which then decides the branch below.
            GlobalState.getInstance().pdfDisplayed = displayPDFReport(mPdfFilePath);
        }

        // An error dialog forwards and finishes once the user closes it
        if (mErrorShown) return;

        // PDF could not be shown here, hand the path over to the default report screen
        if (!GlobalState.getInstance().pdfDisplayed) {
            Bundle bundle = new Bundle();
            bundle.putString("pdfFilePath", GlobalState.getInstance().pdfFilePath);
            Intent intent = new Intent(this, ReportDefaultActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
        // Runs on every path without an error dialog (which finishes on OK), so this activity
        // never stays on the back stack.
        finish();
    }

    /**
     * Runs from the OK button of either error dialog and sends GlobalState's path, not
     * mPdfFilePath, to the default report screen.
     */
    private void finishAfterError() {
        Intent intent = new Intent(this, ReportDefaultActivity.class);
        intent.putExtra("pdfFilePath", GlobalState.getInstance().pdfFilePath);
        startActivity(intent);
        finish();
    }

    /**
     * Returns false for a blank path, a missing file, no installed app for the intent, or an
     * exception thrown before the viewer intent is built; each of these makes onCreate fall back
     * to ReportDefaultActivity.
     */
    public boolean displayPDFReport(String pdfFilePath) {
        boolean activityStarted = true;
        boolean success = false;
        Intent activityIntent = null;


        try {
            if (Utilities.stringIsBlank(pdfFilePath)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("FORM PDF REPORT - ERROR");
                builder.setMessage("Error generating PDF report.  Please verify that this form has not been deleted on the server. Try again and if problem persists contact customer support.");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finishAfterError();
                    }
                });
                // Not cancelable, so the dialog can only close through OK; that runs
                // finishAfterError, and without it this activity would stay open with nothing
                // shown.
                builder.setCancelable(false);
                builder.show();
                mErrorShown = true;
            }
            else {
                File file = new File(pdfFilePath);

                if (!file.exists()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("FORM PDF REPORT - GENERATION ERROR");
                    builder.setMessage("Error generating PDF report. Please verify that this form has not been deleted on the server.");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finishAfterError();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                    mErrorShown = true;
                } else {
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared for the app; a file outside its configured paths makes
                    // getUriForFile throw, which the outer catch logs, leaving success false.
                    Uri path = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    activityIntent = new Intent(Intent.ACTION_VIEW);
                    activityIntent.setDataAndType(path, "application/pdf");
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activityIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // lets the viewer read the file
                    success = true;
                }
            }

            // success is set only in the branch that built activityIntent, so it is never null
            // here.
            if (success) {
                try {
                    startActivity(activityIntent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles application/pdf; clearing activityStarted makes the
                    // method return false, so onCreate forwards to ReportDefaultActivity.
                    activityStarted = false;
                } catch (Exception e) {
                    Utilities.logException(e);
                    Utilities.logError("PDFReport", e.getMessage());
                }
            }
        }
        catch (Exception exc2) {
            Utilities.logException(exc2);
            Utilities.logError("PDFReport", exc2.getMessage());
        }

        return success && activityStarted;
    }
}
