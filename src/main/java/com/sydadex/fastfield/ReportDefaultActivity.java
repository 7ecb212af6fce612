/*
 * Shows a downloaded PDF report in an embedded viewer, read from the "pdfFilePath" extra. When the
 * path is blank or no file exists there, it shows an error message in place of the viewer and
 * stops.
 */
package com.sydadex.fastfield;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.joanzapata.pdfview.PDFView;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;

/**
 * Shows a submission's PDF report inside the app, for when no PDF viewer app could open it
 * (PDFReportActivity's fallback). The "pdfFilePath" extra is the downloaded report.
 */
public class ReportDefaultActivity extends AppCompatActivity {
    private static final String TAG = "ReportDefaultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_default);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Form Report");
        }

        String pdfFilePath = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pdfFilePath = extras.getString("pdfFilePath");
        }

        // The blank check comes first so a File is never built from a null path; the existence
        // check covers a download that was deleted or never written.
        if (Utilities.stringIsBlank(pdfFilePath) || !new File(pdfFilePath).exists()) {
            Utilities.logError(TAG, "Report not found: " + pdfFilePath);
            TextView message = findViewById(R.id.reportMessage);
            message.setText("The report could not be shown. Please try again, and if the problem persists contact customer support.");
            message.setVisibility(View.VISIBLE);
            // Hiding the viewer leaves only the message on screen.
            findViewById(R.id.reportPdfView).setVisibility(View.GONE);
            return;
        }

        Utilities.logInfo(TAG, "Showing report: " + pdfFilePath);
        // Reached only when the file exists; it opens on page 1 with the minimap hidden.
        PDFView pdfView = findViewById(R.id.reportPdfView);
        pdfView.fromFile(new File(pdfFilePath))
                .defaultPage(1)
                .showMinimap(false)
                .load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply closes the viewer; no result is set.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
