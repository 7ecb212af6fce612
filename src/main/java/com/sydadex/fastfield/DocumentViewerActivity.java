/*
 * Shows a PDF inside the app, choosing its source from the intent extras: a device-only file in
 * the current form's media directory, a cloud file cached in the download cache directory, or a
 * preloaded file at a given path. onCreate picks one of three loaders. Each loader checks that the
 * name ends with "pdf", resolves mMediaPath and calls viewDocument when the file exists. A cloud
 * file that is not cached is first fetched by a background task, which holds the activity weakly
 * and calls viewDocument back on success. mMediaPath is the state shared by the loaders,
 * viewDocument and the share action.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.joanzapata.pdfview.PDFView;
import com.joanzapata.pdfview.listener.OnLoadCompleteListener;
import com.joanzapata.pdfview.listener.OnPageChangeListener;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import java.io.File;
import java.lang.ref.WeakReference;

public class DocumentViewerActivity extends AppCompatActivity implements OnPageChangeListener,OnLoadCompleteListener {

    private final static String TAG = DocumentViewerActivity.class.getSimpleName();
    /**
     * Starts true and is cleared only when allowDeviceUpload is "true", which sends onCreate to
     * the device-only loader.
     */
    private boolean isPreloadedMediaField = true;
    private PDFView mPdfView;
    private String mMediaKey;
    private String mMediaPath;
    /**
     * Shared singleton dialog; the same instance is handed to the download task and hidden again
     * in onDestroy.
     */
    private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();

    @Override
    protected void onPause() {
        super.onPause();
        Utilities.logInfo("DocumentViewerActivity","onPause");
        // onCreate sets mPdfView on both of its branches, so it is set here; after recycling,
        // finish closes the viewer, so leaving the screen does not return to it.
        mPdfView.recycle();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Document Viewer");
        }

        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {

            // Either value may be null; the branches below decide which one is used.
            mMediaKey = bundle.getString("mediaKey");
            mMediaPath = bundle.getString("mediaPath");
            String allowDeviceUpload = bundle.getString("allowDeviceUpload");

            mPdfView = findViewById(R.id.pdfView);

            // The comparison ignores case, so "TRUE" also selects the device-only path; any other
            // value, or no value, keeps the preloaded flag set.
            if(allowDeviceUpload != null && allowDeviceUpload.equalsIgnoreCase("true")) {
                isPreloadedMediaField = false;
            }

            // For example, key "a.pdf" with allowDeviceUpload "true" goes to the device-only
            // loader; the same key without that flag goes to the cloud loader; an empty or null
            // key falls back to mediaPath.
            if(!isPreloadedMediaField) { // Device only media field
                loadLocalDocumentByMediaKey();
            } else if(mMediaKey != null && !mMediaKey.isEmpty()) { // Show media from cloud
                loadDocumentByMediaKey();
            } else { // Show preloaded media from device
                loadDocumentByMediaPath();
            }

        } else { // Show preloaded media from device
            // With no extras mMediaPath is null, so the exception raised in
            // loadDocumentByMediaPath is caught and logged and no document is shown.
            mPdfView = findViewById(R.id.pdfView);
            loadDocumentByMediaPath();
        }
    }

    /**
     * Builds the path from the current form's media directory plus the key; for example, "a.pdf"
     * becomes "<mediaDirectory>/a.pdf". The file is displayed only if it is already on disk, and a
     * missing file shows nothing. The suffix test is case-sensitive and has no dot, so "x.PDF"
     * opens the invalid-type dialog. A null key throws inside the try and is only logged.
     */
    private void loadLocalDocumentByMediaKey() {

        // Device only media field
        try {
            if(mMediaKey.endsWith("pdf")) {
                mMediaPath = GlobalState.getInstance().currentForm.mediaDirectory() + File.separator + mMediaKey;
                File media = new File(mMediaPath);
                if(media.exists()) { // Show device only media
                    viewDocument();
                }
            } else {
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Checks for a cached copy in the download cache directory first. mMediaPath is set before the
     * download starts and points at the file's target location, so viewDocument can read it once
     * the task succeeds.
     */
    private void loadDocumentByMediaKey() {

        // Show media from cloud
        try {
            if (mMediaKey.endsWith("pdf")) {
                mMediaPath = Utilities.downloadCacheStorageDirectory() + File.separator + mMediaKey;
                File media = new File(mMediaPath);

                if (media.exists()) { // Show media from cloud
                    viewDocument();
                } else { // This is handled by the amazon download file task
                    AmazonDownloadFileTask amazonDownloadFileTask = new AmazonDownloadFileTask(this, progressDialog);
                    // doInBackground reads these by position: index 0 is the media key and index 1
                    // is the target directory.
                    amazonDownloadFileTask.execute(mMediaKey, Utilities.downloadCacheStorageDirectory());
                }
            } else { // Files that are not supported here
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Uses mMediaPath as given; a missing file is logged as an error and leaves the viewer open
     * and empty rather than closing it.
     */
    private void loadDocumentByMediaPath() {

        try {
            if (mMediaPath.endsWith("pdf")) { // Show preloaded media from device
                File media = new File(mMediaPath);
                if (media.exists()) {
                    viewDocument();
                } else { // There should be a media here
                    Utilities.logError(TAG, "Media file not found, but should exist: " + mMediaPath);
                }
            } else { // Files that are not supported here
                showInvalidFileTypeDialogAndExit();
            }
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    /**
     * Opens the file at mMediaPath on page 1 with the minimap off. Callers must set mMediaPath
     * first, and that includes the download task's success path.
     */
    private void viewDocument() {

        try {
            Utilities.logRemote(TAG, "Request to use internal PDF viewer; File: " + mMediaPath);
            File pdfFile = new File(mMediaPath);
            mPdfView.fromFile(pdfFile)
                    .defaultPage(1)
                    .showMinimap(false)
                    .load();
        } catch (Exception e) {
            Utilities.logException(e);
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void loadComplete(int nbPages) {
        Utilities.logInfo(TAG,"PDFViewer loadComplete");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.document_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // There are two switches in sequence: share breaks out of the first and still passes
        // through the second, so it also reaches the superclass call at the end, while home
        // returns early.
        switch (item.getItemId()) {

            case R.id.action_share: {
                try {
                    Intent intentshareFile = new Intent(Intent.ACTION_SEND);
                    File fileWithinMyDir = new File(mMediaPath);
                    // The authority is the package name plus ".provider". It must match a
                    // FileProvider declared for the app, and the file must sit in a path that
                    // provider exposes; otherwise getUriForFile throws and the error is only
                    // logged.
                    Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", fileWithinMyDir);

                    intentshareFile.setType("application/pdf");
                    intentshareFile.putExtra(Intent.EXTRA_STREAM, fileUri);
                    startActivity(intentshareFile);
                } catch (Exception e) {
                    Utilities.logError(TAG, e.getMessage());
                }
                break;
            }
        }

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Non-cancelable dialog whose only exit is OK, which closes the activity; all three loaders
     * use it when the name does not end with "pdf".
     */
    private void showInvalidFileTypeDialogAndExit() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setCancelable(false)
                .setTitle("Cannot Open Document")
                .setMessage("Only PDF files can be previewed.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();

                        DocumentViewerActivity.this.finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        // Hides the shared dialog so that a download still running does not leave it on screen
        // after the activity is gone.
        if(progressDialog != null) {
            progressDialog.hideProgress();
        }

        super.onDestroy();
    }

    /**
     * Downloads a cloud file in the background. onPreExecute shows the shared dialog,
     * doInBackground asks GatekeeperApiClient for a download URL and downloads into the given
     * directory, and onPostExecute reports back. The activity is held through a WeakReference so
     * the task does not keep a closed activity alive.
     */
    private static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {

        private final WeakReference<DocumentViewerActivity> documentViewerActivity;
        private SharedProgressDialog progressDialog;

        AmazonDownloadFileTask(DocumentViewerActivity activity, SharedProgressDialog progressDialog) {
            this.documentViewerActivity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected void onCancelled() {
            // The dialog is hidden only while the activity is still alive and not finishing.
            if (documentViewerActivity.get() != null && !documentViewerActivity.get().isFinishing())
                progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress(documentViewerActivity.get(),"Downloading File...");
        }

        @Override
        protected Boolean doInBackground(Object... params) {

            String downloadUrl = null;
            String mediaKey = (String)params[0];
            String dir = (String)params[1];

            try {
                // A GatekeeperException from either call is logged and turned into a false result.
                downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(mediaKey);
            } catch (GatekeeperException e) {
                Utilities.logException(e);
                Utilities.logError("FormActivity:amazonDownlaodFileTask", e.getMessage());
                return false;
            }
            // A null download URL skips the download and reports false.
            if(downloadUrl != null) {
                try {
                    GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, dir, mediaKey);
                } catch (GatekeeperException e) {
                    Utilities.logException(e);
                    Utilities.logError("FormActivity:amazonDownlaodFileTask", e.getMessage());
                    return false;
                }
            }

            // True means a URL was obtained and the download call returned without throwing;
            // whether the file exists is not checked here.
            return downloadUrl != null;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            // When the activity is still alive, the dialog is hidden and the viewer is loaded from
            // mMediaPath if the download worked; otherwise an error dialog is shown.
            if ((documentViewerActivity.get() != null) && !documentViewerActivity.get().isFinishing()) {
                progressDialog.hideProgress();

                if (success) {
                    // Show media in the internal PDF viewer
                    documentViewerActivity.get().viewDocument();
                } else {
                    // On failure the error dialog leaves the viewer open with no document loaded.
                    new AlertDialog.Builder(documentViewerActivity.get())
                            .setTitle("Cannot Open Document")
                            .setMessage("The document could not be downloaded.")
                            .setPositiveButton("OK", null)
                            .show();
                }
            }
        }
    }
}
