/*
 * Runs a settings screen. It loads stored preferences into switches, saves each change back to
 * SharedPreferences and GlobalState, and offers maintenance and diagnostic actions. Both
 * diagnostic exports first call deleteExistingZipFiles and then build a zip of the media storage
 * tree. The email path zips on the calling thread and attaches the archive through a FileProvider
 * URI. The cloud path passes a target File to PostDeviceDataTask, which zips, uploads and then
 * opens an email naming the bucket and file. The two-factor entry asks for the password and runs
 * AuthenticateTask, which stores its outcome in mAuthenticateError; its onPostExecute hands the
 * dialog to onAuthenticateResult, which opens the setup fragment on success.
 */
package com.sydadex.fastfield;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.SharedProgressDialog;
import com.sydadex.fastfield.utility.Utilities;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Instance state is shared with the nested tasks. AuthenticateTask writes mResult and
 * mAuthenticateError through a weak reference. storageDirectoryName, set in onCreate, names both
 * the folder under external storage and the preferences file.
 */
public class SettingsActivity extends AppCompatActivity implements TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener {

    // Constants
    private static final String TAG = SettingsActivity.class.getSimpleName();
    /**
     * Bucket name passed to the upload-parameter request and repeated in the follow-up email text,
     * so the recipient knows where the file went. Being public and non-final, it can be reassigned
     * by any code before a task reads it.
     */
    public static String DOWNLOAD_BUCKET = "fastfield-device-downloads";

    // Instance Fields
    private AuthenticateResult mResult;
    /**
     * Empty until onCreate copies it from GlobalState. Every path built from it, and every
     * preferences lookup using it, depends on onCreate having run first.
     */
    private String storageDirectoryName = "";
    /**
     * 0 means the last attempt needs no further step. AuthenticateTask resets it to 0, then sets a
     * mapped code, an exception status code or AUTHENTICATE_OTHER, and onAuthenticateResult reads
     * it on the UI thread.
     */
    private int mAuthenticateError = 0;

    /**
     * Runs every step on the calling thread: remove old archives, write a new one named after the
     * current time, then offer it to an email app. An exception from deletion or zipping reaches
     * the outer catch, and no chooser appears.
     */
    public void databaseAndDataEmailClicked(View v) {

        try {

            // Runs before zipping so the folder holds only the archive about to be made, and
            // repeated exports don't pile up there.
            deleteExistingZipFiles();

            Utilities.logInfo("SettingsActivity", "databaseAndDataEmailClicked");

            // The pattern gives year, short month name and day, then hours, minutes and seconds
            // joined by underscores. The month text follows the default locale. With one-second
            // resolution, two exports in the same second share a name, and the second overwrites
            // the first.
            String timestamp = new SimpleDateFormat("yyyyMMMdd_HH_mm_ss").format(Calendar.getInstance().getTime());

            // zipFolder writes to this folder and the attachment File below is built from it, so
            // the two must agree on the folder and the name.
            String filePath = Environment.getExternalStorageDirectory() + "/" + storageDirectoryName;
            String zipFileName = timestamp + ".zip";

            zipFolder(filePath, zipFileName);

            File fileLocation = new File(filePath, zipFileName);

            // An octet-stream type with an EXTRA_STREAM attachment lets the chooser list apps that
            // accept arbitrary files.
            Intent intent = new Intent(Intent.ACTION_SEND);
            try {
                intent.putExtra(Intent.EXTRA_SUBJECT, "Database and Data Dump");
                intent.putExtra(Intent.EXTRA_EMAIL, Constants.SUPPORT_NOTIFICATION);
                intent.putExtra(Intent.EXTRA_CC, Constants.SUPPORT_NOTIFICATION_CC);
                intent.setType("application/octet-stream");
                // getUriForFile needs an authority equal to the package name plus .provider,
                // declared for a FileProvider, and the file must lie under one of its configured
                // paths. Otherwise it throws, and the inner catch only logs the message.
                Uri fileUri = FileProvider.getUriForFile(SettingsActivity.this,
                        getApplicationContext().getPackageName() + ".provider", fileLocation);

                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                startActivity(Intent.createChooser(intent, "Send e-mail"));

            } catch (Exception e) {
                // Only the message is logged here, unlike the outer catch, which also records the
                // exception itself.
                Utilities.logError(TAG, e.getMessage());
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("SettingsActivity", "Exception in databaseAndDataEmailClicked" + e.getMessage());
        }
    }

    /**
     * Looks only at the top level of external storage for a directory whose name matches
     * storageDirectoryName, ignoring case. It deletes regular files directly inside it that end in
     * .zip or .ZIP. Subfolders are not entered, other spellings of the suffix are kept, and a
     * failed delete is only logged.
     */
    private void deleteExistingZipFiles() {
        // Remove any previous zip files from the storage directory
        File file = new File(Environment.getExternalStorageDirectory().toString());
        for (File f : file.listFiles()) {
            if (f.isDirectory()) {
                if (f.getName().equalsIgnoreCase(storageDirectoryName)) {
                    for (File inFile : f.listFiles()) {
                        String filename = inFile.getName();
                        if (inFile.isFile()) {
                            if (filename.endsWith(".zip") || filename.endsWith(".ZIP")) {
                                File deletedFile = new File(inFile.getPath());
                                boolean deleted = deletedFile.delete();
                                if (deleted) {
                                    Log.i("Delete Zipped File", "The file " + filename + "has been successfully deleted");
                                } else {
                                    Log.i("Error Deleting Zip File", "The file " + filename + "Failed to be deleted");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the cleanup and the naming happen on this thread. Zipping and upload run in
     * PostDeviceDataTask, off the UI thread.
     */
    public void databaseAndDataCloudClicked(View v) {

        try {

            deleteExistingZipFiles();

            Utilities.logInfo("SettingsActivity", "databaseAndDataCloudClicked");
            final String timestamp = new SimpleDateFormat("yyyyMMMdd_HH_mm_ss").format(Calendar.getInstance().getTime());
            final String filePath = Environment.getExternalStorageDirectory() + "/" + storageDirectoryName;

            // The name joins account id, user id and timestamp with underscores. For example,
            // account 12 and user 34 give 12_34_ followed by the timestamp and .zip, so exports
            // from different users get different names in the shared bucket.
            String zipFileName = GlobalState.getInstance().currentAccountId + "_" + GlobalState.getInstance().currentUserId + "_" + timestamp + ".zip";

            // The task uses only this File's name. It rebuilds the folder itself from external
            // storage and the storage directory name.
            File fileLocation = new File(filePath, zipFileName);

            // The task holds the activity weakly, so leaving the screen doesn't keep it alive. Its
            // UI callbacks check the reference before using it.
            new PostDeviceDataTask(this).execute(fileLocation);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("SettingsActivity", "Exception in databaseAndDataEmailCloudClicked" + e.getMessage());
        }
    }

    /**
     * Zips the tree at Utilities.mediaStorageDirectory() into zipFolderPath/zipFileName, replacing
     * any file of that name. Because addFolderToZip starts with an empty path, entry names begin
     * with the media folder's own name.
     */
    public void zipFolder(String zipFolderPath, String zipFileName) throws Exception {
        FileOutputStream fos = new FileOutputStream(zipFolderPath + "/" + zipFileName);
        ZipOutputStream zos = new ZipOutputStream(fos);
        try {
            addFolderToZip("", Utilities.mediaStorageDirectory(), zos);
            zos.flush();
        } finally {
            // The nested finally closes the file stream even if closing the zip stream throws.
            // Closing the zip stream also writes the zip's central directory, without which the
            // archive can't be read.
            try {
                zos.close();
            } finally {
                fos.close();
            }
        }
    }

    /**
     * Walks the tree depth-first together with addFolderToZip: a directory recurses back into it,
     * and a regular file becomes one entry named path/name. For /x/media holding a.jpg and
     * sub/b.txt, the entries are media/a.jpg and media/sub/b.txt. Empty directories produce no
     * entry.
     */
    private void addFileToZip(String path, String srcFile, ZipOutputStream zip)
            throws Exception {

        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zip);
        } else {
            // Skip zip files
            if (srcFile.endsWith(".zip") || srcFile.endsWith(".ZIP") || srcFile.endsWith(".Zip")) {
                // Returning here keeps any archive lying in the walked tree out of the new one.
                // Only the three listed spellings of the suffix are caught.
                return;
            }

            // Copies in 1 KB chunks. read returns -1 at end of file, so the > 0 test ends the
            // loop.
            byte[] buf = new byte[1024];
            int len;
            FileInputStream in = new FileInputStream(srcFile);
            try {
                // The entry must be opened before its bytes are written; every write until the
                // next putNextEntry belongs to it.
                zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * An empty path marks the top call, whose children are filed under the folder's name alone.
     * Deeper calls append the folder name to the path they were given. Entries follow the order
     * folder.list() returns, which is not sorted here.
     */
    private void addFolderToZip(String path, String srcFolder, ZipOutputStream zip)
            throws Exception {
        File folder = new File(srcFolder);

        for (String fileName : folder.list()) {

            if (path.equals("")) {
                addFileToZip(folder.getName(), srcFolder + "/" + fileName, zip);
            } else {
                addFileToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
            }
        }
    }

    /**
     * Shows a password prompt whose OK button does not close it. The click handler checks the
     * entry and starts AuthenticateTask, and the prompt stays up until onAuthenticateResult
     * dismisses it on success.
     */
    public void twoFactorAuthenticationClicked(View view) {
        AlertDialog.Builder authenticationDialog = new AlertDialog.Builder(this);
        authenticationDialog.setTitle("Two Factor Authentication Settings");
        authenticationDialog.setNegativeButton("CANCEL", null);
        final EditText password = new EditText(SettingsActivity.this);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        authenticationDialog.setView(password);
        authenticationDialog.setMessage("Please enter your password:");
        // This no-op listener only makes the builder create an OK button; the real handler is
        // attached after show().
        authenticationDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog passwordDialog = authenticationDialog.create();
        passwordDialog.show();
        // getButton returns the button only once the dialog is shown. Replacing its click listener
        // here stops the default close on click, so a wrong password can be reported in place.
        Button saveButton = passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pwd = password.getText().toString();
                String userName = GlobalState.getInstance().currentUserName;
                // Requires at least 5 characters: "abcd" fails this test. A failing or blank
                // password, or a blank stored user name, does nothing, and the dialog stays open
                // with no message.
                if (!Utilities.stringIsBlank(pwd) && pwd.length() > 4) {

                    if (!Utilities.stringIsBlank(userName)) {
                        try {
                            // The result is handled in onAuthenticateResult, which
                            // AuthenticateTask.onPostExecute calls once doInBackground has written
                            // mAuthenticateError.
                            new AuthenticateTask(SettingsActivity.this, passwordDialog, password).execute(userName, pwd, "");
                        } catch (Exception e) {
                            // android.R.id.message is the dialog's own message view, which exists
                            // because setMessage was called on the builder.
                            TextView passwordDialogText = passwordDialog.findViewById(android.R.id.message);
                            passwordDialogText.setText("Error While Validating.  Please try again.");
                            password.setText("");
                        }
                    }
                }
            }
        });
    }

    /**
     * Called only from AuthenticateTask.onPostExecute on the UI thread, after that method has
     * checked that the activity and the password dialog are still usable.
     */
    private void onAuthenticateResult(AlertDialog passwordDialog, EditText password) {
        // Any non-zero code, including the two-factor and expired-password codes, ends up on the
        // "Invalid Authentication" branch.
        if (mAuthenticateError == 0) {
            // The password dialog is closed before the setup fragment opens, so it does not stay
            // behind the fragment.
            passwordDialog.dismiss();
            TwoFactorSetupDialogFragment newFragment;
            newFragment = TwoFactorSetupDialogFragment.newInstance("", "", false);
            newFragment.show(getSupportFragmentManager(), "twoFactorSetupSettings");
        } else {
            TextView passwordDialogText = passwordDialog.findViewById(android.R.id.message);
            passwordDialogText.setText("Invalid Authentication.  Please re-enter your password:");
            password.setText("");
        }
    }

    /**
     * The cache is cleared on the UI thread from the OK handler, with no confirmation afterwards.
     */
    public void clearCacheClicked(View view) {
        AlertDialog.Builder listsDeleteDialog = new AlertDialog.Builder(this);
        listsDeleteDialog.setTitle("Clear Cache?");
        listsDeleteDialog.setNegativeButton("CANCEL", null);
        listsDeleteDialog.setMessage("Are you sure you want to clear form cache? Once deleted you will need an internet connection to refresh these files. This will not remove your forms in-progress");
        listsDeleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LibraryUtils(SettingsActivity.this).clearCache();
            }
        });
        listsDeleteDialog.show();
    }

    /**
     * After deleting the database, starts the home screen as a new task, which moves this app to
     * the background. Nothing here finishes the activity or stops the process.
     */
    public void databaseDeleteClicked(View view) {

        AlertDialog.Builder listsDeleteDialog = new AlertDialog.Builder(this);
        listsDeleteDialog.setTitle("Delete Database?");
        listsDeleteDialog.setNegativeButton("CANCEL", null);
        listsDeleteDialog.setMessage("Are you sure you want to delete the database? Once deleted the app will quit and all data will be lost.");
        listsDeleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new LibraryUtils(SettingsActivity.this).deleteDatabase();

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
        listsDeleteDialog.show();
    }

    /**
     * When OK is tapped, the lists are deleted on the UI thread, then a second dialog confirms the
     * deletion; its OK only closes it.
     */
    public void listsDeleteClicked(View view) {
        AlertDialog.Builder listsDeleteDialog = new AlertDialog.Builder(this);
        listsDeleteDialog.setTitle("Delete All Global and Lookup Lists?");
        listsDeleteDialog.setNegativeButton("CANCEL", null);
        listsDeleteDialog.setMessage("Are you sure you want to delete all Global and Lookup Lists? "
                + "To reload them you will need to logout and log back in while in Online Mode");

        listsDeleteDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Utilities.logInfo("Settings - listsDeleteClicked", "User requesting to delete all global lists and lookup list entries from DB");
                new LibraryUtils(SettingsActivity.this).deleteGlobalAndLookupLists();
                AlertDialog.Builder globalListsDeletedDialog = new AlertDialog.Builder((SettingsActivity.this));
                globalListsDeletedDialog.setTitle("Lists Deleted");
                globalListsDeletedDialog.setMessage("The local Lookup and Global lists have been deleted. "
                        + "To reload them you will need to logout and log back in while in Online Mode");

                globalListsDeletedDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                globalListsDeletedDialog.show();
            }
        });
        listsDeleteDialog.show();
    }

    /**
     * Required by TwoFactorSetupDialogListener. The empty body means a login request from the
     * setup fragment causes no action in this activity.
     */
    @Override
    public void onTwoFactorLoginClick(String userName, String twoFactorCode) {

    }


    /**
     * Each switch is set to its stored value before its listener is attached, so restoring state
     * triggers no write, log or dialog. Each listener then saves with apply(), copies the value
     * into GlobalState and logs it remotely.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every use of storageDirectoryName below and in the click handlers.
        storageDirectoryName = GlobalState.getInstance().getStorageDirectoryName();
        setContentView(R.layout.activity_settings);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Settings");
        }

        TextView txtVersion = findViewById(R.id.txtVersion);
        TextView txtDensity = findViewById(R.id.screenDensity);
        txtDensity.setText("Screen Density : " + Utilities.getDensityName(this));
        txtVersion.setText("Version " + Utilities.getVersionName(this));

        //initialize values
        SharedPreferences prefs = getSharedPreferences(storageDirectoryName, MODE_PRIVATE);

        SwitchCompat offlineSwitch = findViewById(R.id.offlinePicker);
        SwitchCompat syncFormsPickerView = findViewById(R.id.syncFormsPicker);

        // Defaults when a key is missing: autoSyncForms on; offline, debug, mediaVisible and
        // emailOnSubmit off.
        boolean autoSyncForms = prefs.getBoolean("autoSyncForms", true);
        boolean isOffline = prefs.getBoolean("offline", false);

        // GONE removes the two-factor row and its separator from the layout. The row is offered
        // only when not offline and GlobalState reports two-factor for the account.
        if (isOffline || !GlobalState.getInstance().hasTwoFactor) {
            LinearLayout twoFactorLayout = findViewById(R.id.two_factor_layout);
            View twoFactorSep = findViewById(R.id.two_factor_separator);
            twoFactorLayout.setVisibility(View.GONE);
            twoFactorSep.setVisibility(View.GONE);
        }

        syncFormsPickerView.setChecked(autoSyncForms);

        offlineSwitch.setChecked(isOffline);
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() writes to disk asynchronously. GlobalState is updated directly, so the
                // rest of the app sees the new mode without rereading preferences.
                SharedPreferences.Editor prefs = getSharedPreferences(storageDirectoryName, MODE_PRIVATE).edit();
                prefs.putBoolean("offline", isChecked);
                prefs.apply();
                GlobalState.getInstance().workOffline = isChecked;
                Utilities.logRemote("Settings Activity", "User changing offline mode: " + isChecked);


                // The explanatory dialog appears only when offline mode is switched on; switching
                // it off is silent.
                if (isChecked) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                    dialog.setTitle("Working Offline");
                    dialog.setMessage("Working offline is best used when you are in areas with limited Internet coverage. While working offline, you will not receive form/survey updates and your data will be stored locally on your device until you re-establish connectivity.");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.show();
                }
            }
        });

        SwitchCompat debugSwitch = findViewById(R.id.debugPicker);

        boolean isDebug = prefs.getBoolean("debug", false);

        debugSwitch.setChecked(isDebug);
        debugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This listener and the ones after it read the directory name from GlobalState
                // rather than from the field, and use it as the preferences file name.
                SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("debug", isChecked);
                ed.apply();
                GlobalState.getInstance().debug = isChecked;
                Utilities.logRemote("Settings Activity", "User changing debug mode: " + isChecked);
            }
        });

        syncFormsPickerView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("autoSyncForms", isChecked);
                ed.apply();
                GlobalState.getInstance().autoSyncForms = isChecked;
                Utilities.logRemote("Settings Activity", "User changing autoSyncForms mode: " + isChecked);
            }
        });

        SwitchCompat mediaVisibilitySwitch = findViewById(R.id.mediaVisiblePicker);
        boolean mediaVisible = prefs.getBoolean("mediaVisible", false);
        mediaVisibilitySwitch.setChecked(mediaVisible);

        mediaVisibilitySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("mediaVisible", isChecked);
                ed.apply();
                GlobalState.getInstance().mediaVisible = isChecked;
                Utilities.logRemote("Settings Activity", "User changing mediaVisibility mode: " + isChecked);

                // The preference and GlobalState change at once, but the no-media file is deleted
                // or created only from the OK button of the dialog that follows. Closing the
                // dialog another way leaves the file as it was.
                if (isChecked) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                    dialog.setTitle("Making Media Visible to Other Applications");
                    dialog.setMessage("By checking option this you will make all media in the application (photos, video, audio, etc,) available to all other " +
                            "applications on your device. The danger is that if the media is deleted from another application, it will no longer be available. " +
                            "This change will only apply to any new media you may create from this point forward.");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LibraryUtils.deleteNoMediaFile();
                        }
                    });
                    dialog.show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                    dialog.setTitle("Making Media Not Visible to Other Applications");
                    dialog.setMessage("By checking this you will make all media in the application (photos, video, audio, etc,) unavailable to all other " +
                            "applications on your device.  This change will only apply to any new media you may create from this point forward.");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LibraryUtils.createNoMediaFile();
                        }
                    });
                    dialog.show();
                }
            }
        });

        SwitchCompat emailOnSubmitSwitch = findViewById(R.id.emailOnSubmitPicker);
        boolean emailOnSubmit = prefs.getBoolean("emailOnSubmit", false);
        emailOnSubmitSwitch.setChecked(emailOnSubmit);

        emailOnSubmitSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("emailOnSubmit", isChecked);
                ed.apply();
                GlobalState.getInstance().emailOnSubmit = isChecked;
                Utilities.logRemote("SettingsActivity", "User changing emailOnSubmit mode: " + isChecked);

                // Both branches only explain the new mode; their OK buttons run nothing.
                if (isChecked) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                    dialog.setTitle("User will be prompted for email address(es) when submitting forms");
                    dialog.setMessage("By checking this option, you will be prompted to enter email address(es) when submitting your forms." +
                            " A PDF of the completed form will then be sent to the specified email address(es)." +
                            " Please be aware that with this option checked you will" +
                            " ONLY be able to submit forms while online from" +
                            " the In-Progress folder (forms will NOT be moved to the Sync folder)");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SettingsActivity.this);
                    dialog.setTitle("User WILL NOT be prompted for email address(es) when submitting forms");
                    dialog.setMessage("By checking this option you will no longer be prompted to enter email address(es) when submitting forms");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home id belongs to the up arrow enabled in onCreate; it just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.action_log_exception) {
            // Fabric.with starts Crashlytics before the static setters run. The setters attach
            // account id, user id and user name to the report that follows.
            Fabric.with(this, new Crashlytics());

            GlobalState globalState = GlobalState.getInstance();

            Crashlytics.setUserIdentifier("Account Id = " + globalState.currentAccountId);

            Crashlytics.setInt("account_id", globalState.currentAccountId);
            Crashlytics.setUserName("User Id : " + globalState.currentUserId);
            Crashlytics.setUserEmail(globalState.currentUserName);

            Throwable testException = new Throwable("Crashlytics test non-fatal exception call.");

            // Logged as non-fatal: the app keeps running, and the report carries the identity set
            // above.
            Crashlytics.logException(testException);
            return true;
        }

        // Same identity setup as the non-fatal test, followed by a deliberate crash to exercise
        // fatal reporting.
        if (id == R.id.action_force_crash) {
            Fabric.with(this, new Crashlytics());

            GlobalState globalState = GlobalState.getInstance();

            Crashlytics.setUserIdentifier("Account Id = " + globalState.currentAccountId);

            Crashlytics.setInt("account_id", globalState.currentAccountId);
            Crashlytics.setUserName("User Id : " + globalState.currentUserId);
            Crashlytics.setUserEmail(globalState.currentUserName);

            Crashlytics.getInstance().crash(); // Force a crash
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onPreExecute shows the shared progress dialog. doInBackground zips and uploads, publishing a
     * message for each name it zips. onPostExecute hides the dialog, then either opens an email
     * chooser naming the uploaded file or shows a failure alert. filename is written in
     * doInBackground and read in onPostExecute.
     */
    private static class PostDeviceDataTask extends AsyncTask<Object, String, Boolean> {

        // Fields
        private final WeakReference<SettingsActivity> settingsActivity;
        private String filename = "";
        /**
         * A singleton, so this task only shows, updates and hides it, and it may be the same
         * instance other screens use.
         */
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();


        PostDeviceDataTask(SettingsActivity settingsActivity) {
            this.settingsActivity = new WeakReference<>(settingsActivity);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread and shows only the first value; each publishProgress call in
            // this task passes exactly one.
            progressDialog.updateProgressMessage(values[0]);
        }

        /**
         * Same archive layout and closing order as zipFolder, but the walk also skips .apk names
         * and reports progress.
         */
        private void zipFolderCloud(String zipFolderPath, String zipFileName) throws Exception {
            FileOutputStream fos = new FileOutputStream(zipFolderPath + "/" + zipFileName);
            ZipOutputStream zos = new ZipOutputStream(fos);
            try {
                addFolderToZipCloud("", Utilities.mediaStorageDirectory(), zos);
                zos.flush();
            } finally {
                try {
                    zos.close();
                } finally {
                    fos.close();
                }
            }
        }

        /**
         * Mirrors addFileToZip: directories recurse back into addFolderToZipCloud, and each
         * regular file is copied in 1 KB chunks into one entry named path/name.
         */
        private void addFileToZipCloud(String path, String srcFile, ZipOutputStream zip) throws Exception {

            File folder = new File(srcFile);
            if (folder.isDirectory()) {
                addFolderToZipCloud(path, srcFile, zip);
            } else {
                // Skip zip files
                if (srcFile.endsWith(".zip") || srcFile.endsWith(".ZIP") || srcFile.endsWith(".Zip")) {
                    return;
                }

                byte[] buf = new byte[1024];
                int len;
                FileInputStream in = new FileInputStream(srcFile);
                try {
                    zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                    while ((len = in.read(buf)) > 0) {
                        zip.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
        }

        /**
         * Filters names case-insensitively before recursing, so a folder whose name ends in .zip
         * or .apk is skipped whole, not just such files. Entry names follow the same scheme as
         * addFolderToZip, for example media/sub/b.txt.
         */
        private void addFolderToZipCloud(String path, String srcFolder, ZipOutputStream zip) throws Exception {
            File folder = new File(srcFolder);

            for (String fileName : folder.list()) {
                if (!fileName.toLowerCase().endsWith(".zip") && !fileName.toLowerCase().endsWith(".apk")) {
                    if (path.equals("")) {
                        // One message for each accepted name, directories included, so the
                        // progress text follows the walk.
                        this.publishProgress("Zipping file " + fileName + "...");
                        addFileToZipCloud(folder.getName(), srcFolder + "/" + fileName, zip);
                    } else {
                        this.publishProgress("Zipping file " + fileName + "...");
                        addFileToZipCloud(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the dialog only if the activity still exists and is not finishing, since
            // showProgress was given that activity.
            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing())
                progressDialog.hideProgress();
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before background work begins, using the activity passed at
            // construction.
            progressDialog.showProgress(settingsActivity.get(), "Starting Zip Processing...");
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                File fileLocation = (File) params[0];
                String filePath = Environment.getExternalStorageDirectory() + "/" + GlobalState.getInstance().getStorageDirectoryName();

                // A null argument skips the work, is logged, and still returns true, so filename
                // stays empty in the email text.
                if (fileLocation != null) {
                    filename = fileLocation.getName();

                    this.publishProgress("Zipping files for " + GlobalState.getInstance().getStorageDirectoryName() + "...");
                    zipFolderCloud(filePath, filename);
                    this.publishProgress("Uploading Zip file to Cloud...This may take several minutes depending on your connection speed and file size.");
                    // Requests upload parameters for this name with a zip content type and the
                    // bucket, then uploads filePath/filename with them. An exception from zipping
                    // or uploading lands in the catch, and the task returns false.
                    JSONObject amazonParams = GatekeeperApiClient.getInstance().mediaAmazonUploadAuthParams(filename, "application/zip", false, DOWNLOAD_BUCKET);
                    GatekeeperApiClient.getInstance().mediaAmazonUploadFileOriginal(amazonParams, filePath, filename);
                } else {
                    Utilities.logError("SettingActivity", "databaseAndDataCloudClicked() : Application Zip file Not Found for upload");
                }
            } catch (Exception e) {
                Utilities.logError("SettingActivity", "databaseAndDataCloudClicked() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Hidden first so neither the chooser nor the alert opens beneath a visible progress
            // dialog.
            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing())
                progressDialog.hideProgress();

            if (result) {
                // Upload succeeded, launch email intent for manual delivery step
                Intent intent = new Intent(Intent.ACTION_SEND);
                // message/rfc822 steers the chooser toward email apps. Nothing is attached; the
                // text only names the bucket and the file.
                intent.setType("message/rfc822");

                intent.putExtra(Intent.EXTRA_SUBJECT, "Database and Data Dump to Cloud");
                intent.putExtra(Intent.EXTRA_EMAIL, Constants.SUPPORT_NOTIFICATION);
                intent.putExtra(Intent.EXTRA_CC, Constants.SUPPORT_NOTIFICATION_CC);
                intent.putExtra(Intent.EXTRA_TEXT, "The zip file for the user " + GlobalState.getInstance().currentUserName
                        + " has been placed in the bucket " + DOWNLOAD_BUCKET + " with the name " + filename);
                SettingsActivity activity = settingsActivity.get();
                if (activity != null) {
                    activity.startActivity(Intent.createChooser(intent, "Send e-mail"));
                }
            } else if (settingsActivity.get() != null && !settingsActivity.get().isFinishing()) {
                Utilities.logError(TAG, "Database and Data Dump to Cloud result false. Displaying error dialog to user.");
                // Not cancelable, so only its OK button closes it.
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(settingsActivity.get());
                dlgAlert.setCancelable(false);
                dlgAlert.setTitle("Upload Failed");
                dlgAlert.setMessage("Error uploading diagnostic data to the cloud. Please verify device connectivity to the internet and try again.");
                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing to do, closes when OK clicked
                    }
                });
                dlgAlert.show();
            }
        }
    }

    /**
     * Checks the typed password with LibraryUtils.authenticate on a background thread and writes
     * mResult and mAuthenticateError straight into the activity. onPostExecute ignores its result
     * argument and lets onAuthenticateResult read mAuthenticateError instead. The dialog and its
     * entry are held strongly for that hand-back.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult> {

        // Fields
        private final WeakReference<SettingsActivity> settingsActivity;
        private SharedProgressDialog progressDialog = SharedProgressDialog.getInstance();
        // The password dialog and its entry, handed back to onAuthenticateResult.
        private final AlertDialog passwordDialog;
        private final EditText password;


        AuthenticateTask(SettingsActivity settingsActivity, AlertDialog passwordDialog, EditText password) {
            this.settingsActivity = new WeakReference<>(settingsActivity);
            this.passwordDialog = passwordDialog;
            this.password = password;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            Utilities.logRemoteDebug("SettingsActivity", "=== DEBUG === AuthenticateTask:doInBackground()");

            // Reset first so a code left from an earlier attempt can't carry over into this one.
            settingsActivity.get().mAuthenticateError = 0;
            String userName = (String) params[0];
            // This local holds the typed text and, inside this method, hides the EditText field of
            // the same name.
            String password = (String) params[1];
            String twoFactorCode = (String) params[2];

            try {
                LibraryUtils libraryUtils = new LibraryUtils(settingsActivity.get());
                Utilities.logRemoteDebug("StartActivity", "=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()");
                settingsActivity.get().mResult = libraryUtils.authenticate(userName, password, twoFactorCode);
                // Only three result codes become non-zero: two-factor code needed, two-factor
                // setup needed, and password expired. Every other code counts as success and
                // leaves 0.
                if (((settingsActivity.get().mResult).getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR)) {
                    Utilities.logRemoteDebug("StartActivity", "=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_NEED_TWOFACTOR + " - Need Two Factor code");
                    // user is valid, but two-factor is needed
                    settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR;
                } else if ((settingsActivity.get().mResult.getCode()) == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
                    Utilities.logRemoteDebug("StartActivity", "=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP + " - Need Two Factor Setup");
                    settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP;
                } else if ((settingsActivity.get().mResult.getCode()) == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
                    Utilities.logRemoteDebug("StartActivity", "=== DEBUG === AuthenticateTask() - " + LibraryUtils.ACCOUNT_PASSWORD_EXPIRED + " code, password expired");
                    settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED;
                } else {
                    // user is valid, no need for two factor authentication and password has NOT expired
                    settingsActivity.get().mAuthenticateError = 0;
                }

                Utilities.logRemoteDebug("StartActivity", "=== DEBUG === AuthenticateTask() doInBackground() - after authenticate()");

            } catch (GatekeeperException e) {
                // The exception's status code becomes the error as it is; only 0 would be treated
                // as success by onAuthenticateResult.
                settingsActivity.get().mAuthenticateError = e.getStatusCode();
                if (Utilities.stringIsBlank(e.getErrorMessage())) {
                    e.getMessage();
                }
            } catch (Exception e) {
                // Any other failure maps to AUTHENTICATE_OTHER.
                settingsActivity.get().mAuthenticateError = LibraryUtils.AUTHENTICATE_OTHER;
            }
            // Returns whatever mResult holds; after an exception that is an earlier attempt's
            // value or null, and onPostExecute does not read it.
            return settingsActivity.get().mResult;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            // The result is shown only while the activity is alive, not finishing and has not saved
            // its state (showing the setup dialog then would throw); otherwise the password dialog
            // stays open for another OK. A second OK's result finds the dialog already closed by
            // the first, so the setup dialog opens once.
            if (settingsActivity.get() != null && !settingsActivity.get().isFinishing()
                    && !settingsActivity.get().getSupportFragmentManager().isStateSaved() && passwordDialog.isShowing())
                settingsActivity.get().onAuthenticateResult(passwordDialog, password);
        }
    }

}
