/*
 * Entry screen that decides between skipping the login, showing the login form, and logging out.
 * onCreate restores settings, and then either logs out or handles the launch link: anonymous
 * dispatch links go straight on, and other links or notification taps set GlobalState flags. A
 * session that is still valid goes straight to the library. Otherwise the form is shown, and
 * AuthenticateTask logs in on a background thread. It writes the shared fields mResult and
 * mAuthenticateError, which processAuthenticateResult reads on the UI thread to pick success, a
 * two-factor or password dialog, or an error alert. Success runs LoadFormSimpleListingStartTask,
 * whose openLibrary ends the flow.
 */
package com.sydadex.fastfield;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.crashlytics.android.Crashlytics;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.Notification;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.LoadLookupGlobalLists;
import com.sydadex.fastfield.utility.TaskProgressDialog;
import com.sydadex.fastfield.utility.Utilities;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * The launcher and the screen every logout returns to (extra "type" = "logout"). It restores the
 * saved settings, logs the user in online, offline or by single sign-on, turns launch links and
 * notification taps into the GlobalState flags LibraryListActivity.checkRemoteOpen reads, and
 * loads the account's lists, forms, libraries and dispatches before the library opens.
 */
public class StartActivity extends AppCompatActivity implements TwoFactorDialogFragment.TwoFactorDialogListener,
        TwoFactorSetupDialogFragment.TwoFactorSetupDialogListener {
    private static final String TAG = "StartActivity";

    // Hosts of the launch links, <scheme>://<host>/<token>?<parameters>
    private static final String ANON_DISPATCH = "anondispatch";
    /**
     * The link hosts are compared case-insensitively; ANON_DISPATCH is handled before the others
     * and needs no login.
     */
    private static final String LAUNCH_DISPATCH = "dispatch";
    private static final String LAUNCH_DISPATCH_REF = "dispatchref";
    private static final String LAUNCH_OPEN_FORM = "openform";
    private static final String LAUNCH_INBOX = "inbox";
    /**
     * Query parameter holding the address to return to after a submit; it is never used as a
     * prefilled field.
     */
    private static final String RETURN_URL = "returnUrl";

    private Handler progressHandler = new Handler();
    /**
     * One dialog is shared by both tasks, so onDestroy can hide whichever is showing.
     */
    private TaskProgressDialog progressDialog = new TaskProgressDialog(this.progressHandler, this);

    private EditText mUserNameEdit;
    private EditText mPasswordEdit;
    private EditText mServerUrlEdit;

    // Written by AuthenticateTask, read on the UI thread once it is done
    private AuthenticateResult mResult;
    /**
     * 0 means success; any other value is a LibraryUtils AUTHENTICATE_* code or a status code
     * taken from a GatekeeperException.
     */
    private int mAuthenticateError = 0;
    /**
     * Server text, shown only for error codes that showLoginError has no text of its own for.
     */
    private String mAuthenticateErrorMessage = "";
    /**
     * The values last sent to authenticate, passed to the two-factor dialogs so they can log in
     * again; for single sign-on the name holds the session token and the password is empty.
     */
    private String mLoginUserName = "";
    private String mLoginPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utilities.logInfo(TAG, "onCreate");

        // Runs on every path, logout and launches included, because the offline flag and server
        // address read below come from it.
        restoreSettings();

        GlobalState gs = GlobalState.getInstance();
        Intent intent = getIntent();
        if ("logout".equalsIgnoreCase(intent.getStringExtra("type"))) {
            // After a logout any launch data is ignored and the login form is shown.
            logout();
        } else {
            Uri data = intent.getData();
            // Anonymous dispatch links are passed on before any login check, and this screen
            // closes.
            if (data != null && ANON_DISPATCH.equalsIgnoreCase(data.getHost())) {
                Intent anonIntent = new Intent(Intent.ACTION_VIEW, data, this, AnonymousDispatchCompleteActivity.class);
                startActivity(anonIntent);
                finish();
                return;
            }

            // True for the four link hosts, or for a notification tap that carries a MessageType
            // extra.
            if (isLaunchRequest(intent)) {
                // A link that arrives while a form is open is not followed, so the open form keeps
                // its data.
                if (gs.currentForm != null) {
                    Intent alertIntent = new Intent(this, AlertNotificationActivity.class);
                    alertIntent.putExtra("type", "form_already_open");
                    alertIntent.putExtra("title", "A Form Is Already Open");
                    alertIntent.putExtra("message", "Save or close the open form, then open the link again.");
                    startActivity(alertIntent);
                    finish();
                    return;
                }
                // Flags are set even when no one is logged in; they stay in GlobalState through
                // the login and are read once the library opens.
                setLaunchFlags(intent);
            }

            // Still logged in: the library takes the launch flags, after the terms while they are
            // not accepted. Online, a dispatch launch syncs the dispatches first, since
            // checkRemoteOpen looks in the device's table.
            if (gs.isLoggedIn && (gs.workOffline || GatekeeperApiClient.getInstance().isSessionTokenValid())) {
                // Offline there is nothing to sync, so the library opens at once.
                if (!gs.workOffline && (gs.isDispatchLaunch || gs.isDispatchRefLaunch)) {
                    new LoadFormSimpleListingStartTask(this, this.progressDialog).execute();
                } else {
                    LoadFormSimpleListingStartTask.openLibrary(this);
                }
                // The login form is never built on this path.
                return;
            }
        }

        setContentView(R.layout.activity_start);

        // Same preferences file as restoreSettings and the rest of the app, named after the
        // storage directory.
        SharedPreferences prefs = getSharedPreferences(gs.getStorageDirectoryName(), MODE_PRIVATE);

        mUserNameEdit = findViewById(R.id.start_username);
        mPasswordEdit = findViewById(R.id.start_password);
        mServerUrlEdit = findViewById(R.id.start_server_url);
        mUserNameEdit.setText(prefs.getString("loginUser", ""));
        // Shows the saved server address, which is blank when none was set.
        mServerUrlEdit.setText(gs.prodUrl);

        SwitchCompat offlineSwitch = findViewById(R.id.start_work_offline);
        offlineSwitch.setChecked(gs.workOffline);
        offlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved at once so the next restoreSettings picks it up, and set in GlobalState
                // for the login about to happen.
                SharedPreferences.Editor editor = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE).edit();
                editor.putBoolean("offline", isChecked);
                editor.apply();
                GlobalState.getInstance().workOffline = isChecked;
                Utilities.logRemote(TAG, "User changing offline mode: " + isChecked);
            }
        });

        Button loginButton = findViewById(R.id.start_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClicked();
            }
        });

        Button ssoButton = findViewById(R.id.start_sso_login);
        // The single sign-on button appears only when Utilities.isSingleSignOn says so.
        ssoButton.setVisibility(Utilities.isSingleSignOn(this) ? View.VISIBLE : View.GONE);
        ssoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the typed address before the sign-on starts, as the login button does.
                saveServerUrl();
                ssoLogin();
            }
        });

        Button forgotButton = findViewById(R.id.start_forgot_password);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed address is stored first here too, so the reset request uses it.
                saveServerUrl();
                PasswordResetDialogFragment.newInstance(mUserNameEdit.getText().toString().trim(),
                        "Enter the user name (email) of your account. An email will be sent to it explaining how to reset your password.")
                        .show(getSupportFragmentManager(), "passwordResetDialog");
            }
        });
    }

    /**
     * Settings saved by this screen and SettingsActivity, the device identity sent with every
     * login, the AccountId columns older databases lack, and the app's external folder.
     */
    private void restoreSettings() {
        GlobalState gs = GlobalState.getInstance();
        SharedPreferences prefs = getSharedPreferences(gs.getStorageDirectoryName(), MODE_PRIVATE);
        // Defaults for a first start: online, auto sync on, debug and media visibility off, no
        // server address.
        gs.workOffline = prefs.getBoolean("offline", false);
        gs.autoSyncForms = prefs.getBoolean("autoSyncForms", true);
        gs.debug = prefs.getBoolean("debug", false);
        gs.mediaVisible = prefs.getBoolean("mediaVisible", false);
        gs.emailOnSubmit = prefs.getBoolean("emailOnSubmit", false);
        gs.totalSubmissions = prefs.getInt("totalSubmissions", 0);
        gs.prodUrl = prefs.getString("prodUrl", "");

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, so an empty string is used in its place.
        gs.deviceId = androidId != null ? androidId : "";
        gs.deviceDescription = Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;

        DBAdapter db = new DBAdapter(this);
        try {
            db.open();
            // These calls run on every start; an exception stops the rest of them, is logged, and
            // start-up carries on, and close runs either way.
            db.addAccountId();
            db.addAccountIdToFormInstance();
            db.addAccountIdToFormLibrary();
            db.addAccountIdToFormDispatch();
            db.addAccountIdToLibraryGroup();
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError(TAG, "restoreSettings() : " + e.getMessage());
        } finally {
            db.close();
        }

        // The app's folder on external storage holds the data dumps and the PDF reports, whose
        // writers build its path by hand and expect it to exist.
        Utilities.tempCacheDirectory();
    }

    private void logout() {
        Utilities.logInfo(TAG, "logout");
        GlobalState gs = GlobalState.getInstance();
        // Clearing the authorization makes isSessionTokenValid fail, so the next onCreate shows
        // the login form.
        GatekeeperApiClient.getInstance().clearAuthorization();
        // Every login and launch flag is reset so nothing from the previous session, such as a
        // pending link, is acted on after the next login.
        gs.isLoggedIn = false;
        gs.hasTwoFactor = false;
        gs.currentPassword = "";
        gs.currentForm = null;
        gs.kioskMode = false;
        gs.kioskFormId = 0;
        gs.launchToken = null;
        gs.isDispatchLaunch = false;
        gs.isDispatchRefLaunch = false;
        gs.isOpenFormLaunch = false;
        gs.isOpenInBox = false;
        gs.isNotification = false;
        gs.isReturnToURLOnSubmit = false;
        gs.openFormFields = null;

        // Set by the SSO logout prompt so the next single sign-on starts without the old session
        if (gs.clearCookies) {
            CookieManager.getInstance().removeAllCookies(null);
            gs.clearCookies = false;
        }
    }

    private boolean isLaunchRequest(Intent intent) {
        Uri data = intent.getData();
        // The host is checked for null before it is compared.
        if (data != null && data.getHost() != null) {
            String host = data.getHost();
            // The anonymous dispatch host is not listed, because onCreate has already sent it on.
            return host.equalsIgnoreCase(LAUNCH_DISPATCH) || host.equalsIgnoreCase(LAUNCH_DISPATCH_REF)
                    || host.equalsIgnoreCase(LAUNCH_OPEN_FORM) || host.equalsIgnoreCase(LAUNCH_INBOX);
        }
        // A tapped push notification starts the launcher with its data as extras
        return intent.getExtras() != null && intent.getExtras().containsKey("MessageType");
    }

    /**
     * Called only after isLaunchRequest returned true, so with no link data the extras hold a
     * notification.
     */
    private void setLaunchFlags(Intent intent) {
        GlobalState gs = GlobalState.getInstance();
        Uri data = intent.getData();

        if (data != null) {
            String host = data.getHost();
            // The token is the last path segment, e.g. a link to host openform with path /ABC
            // gives "ABC".
            String token = data.getLastPathSegment();
            Utilities.logInfo(TAG, "Launch link : " + host + ", " + token);

            if (host.equalsIgnoreCase(LAUNCH_DISPATCH)) {
                gs.isDispatchLaunch = true;
                gs.launchToken = token;
            } else if (host.equalsIgnoreCase(LAUNCH_DISPATCH_REF)) {
                gs.isDispatchRefLaunch = true;
                gs.launchToken = token;
            } else if (host.equalsIgnoreCase(LAUNCH_OPEN_FORM)) {
                gs.isOpenFormLaunch = true;
                gs.launchToken = token;
                // Every other query parameter prefills the field of that key
                gs.openFormFields = new HashMap<>();
                // E.g. a query of Name=Jo&returnUrl=x gives openFormFields {Name: Jo}, and x
                // becomes the return address below.
                for (String fieldKey : data.getQueryParameterNames()) {
                    if (!fieldKey.equals(RETURN_URL)) {
                        gs.openFormFields.put(fieldKey, data.getQueryParameter(fieldKey));
                    }
                }
            } else {
                // The remaining link host, inbox, only opens the inbox; its token is not kept.
                gs.isOpenInBox = true;
            }

            // A return address is honoured for every link type, not only openform.
            String returnUrl = data.getQueryParameter(RETURN_URL);
            if (!Utilities.stringIsBlank(returnUrl)) {
                gs.isReturnToURLOnSubmit = true;
                gs.returnUrl = returnUrl;
            }
        } else {
            // Only String extras are copied into the payload; other types are dropped.
            HashMap<String, String> payload = new HashMap<>();
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    payload.put(key, (String) value);
                }
            }

            Notification notification = new Notification(payload);
            // Only Dispatch messages set flags; any other message type leaves them all false, so
            // the library opens normally.
            if ("Dispatch".equalsIgnoreCase(notification.getMessageType())) {
                gs.isNotification = true;
                gs.notificationUser = notification.getUserName();
                // An auto-open message with a dispatch id opens that dispatch just as a dispatch
                // link would; any other Dispatch message only opens the inbox.
                if (notification.getAutoOpenBoolean() && !Utilities.stringIsBlank(notification.getDispatchId())) {
                    gs.isDispatchLaunch = true;
                    gs.launchToken = notification.getDispatchId();
                } else {
                    gs.isOpenInBox = true;
                }
            }
        }
    }

    /**
     * The server address is a setting: every call goes to GatekeeperApiClient.getBaseUrl(), which
     * uses it when it is not blank.
     */
    private void saveServerUrl() {
        // Trimmed but otherwise stored as typed; a blank value may later be filled for this
        // session by AuthenticateTask's region lookup.
        String serverUrl = mServerUrlEdit.getText().toString().trim();
        GlobalState.getInstance().prodUrl = serverUrl;
        SharedPreferences.Editor editor = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE).edit();
        editor.putString("prodUrl", serverUrl);
        editor.apply();
    }

    private void loginClicked() {
        Utilities.hideKeyBoard(this);
        saveServerUrl();

        boolean singleSignOn = Utilities.isSingleSignOn(this);
        // Online single sign-on ignores the typed name and password and goes to the sign-on page.
        if (singleSignOn && !GlobalState.getInstance().workOffline) {
            ssoLogin();
            return;
        }

        String userName = mUserNameEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        // Offline single sign-on finds the user by name alone
        if (Utilities.stringIsBlank(userName) || (!singleSignOn && Utilities.stringIsBlank(password))) {
            showAlert("Missing Information", "Please enter your user name and password.");
            return;
        }

        // Cleared before each attempt; loginSucceeded sets it again from an online result.
        GlobalState.getInstance().hasTwoFactor = false;
        // Parameters are name, password and two-factor code; null means no code is sent.
        new AuthenticateTask(this, this.progressDialog).execute(userName, password, null);
    }

    /**
     * Shows the sign-on page; when it returns to the SSO return URL, the session token it carries
     * logs the user in.
     */
    private void ssoLogin() {
        SharedPreferences prefs = getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
        // A sign-on address saved by an earlier single sign-on login takes priority over the
        // default one.
        String ssoUrl = prefs.getString("ssoUrl", "");
        if (Utilities.stringIsBlank(ssoUrl)) {
            ssoUrl = GlobalState.getInstance().getSingleSignOnUrl();
        }
        // The sign-on page sends the user back to this address with the session token
        final String returnUrl = GlobalState.getInstance().getSsoReturnUrl();
        // The return address is added as one more parameter: "&" when the address already has a
        // query, e.g. one ending "?org=5", and "?" otherwise.
        ssoUrl = ssoUrl + (ssoUrl.contains("?") ? "&" : "?") + "returnUrl=" + Uri.encode(returnUrl);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Single Sign-On");
        builder.setView(webView);
        builder.setNegativeButton("CANCEL", null);
        // The dialog is shown before the client is set and the page loaded; CANCEL simply closes
        // it.
        final AlertDialog ssoDialog = builder.show();

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any address that starts with the return address ends the sign-on, and the dialog
                // is closed first.
                if (!Utilities.stringIsBlank(returnUrl) && url.startsWith(returnUrl)) {
                    ssoDialog.dismiss();
                    String sessionToken = Uri.parse(url).getQueryParameter("sessionToken");
                    if (Utilities.stringIsBlank(sessionToken)) {
                        showAlert("Single Sign-On Failed", "The sign-on page did not return a session. Please try again.");
                    } else {
                        GlobalState.getInstance().hasTwoFactor = false;
                        // The session token is sent as the user name with an empty password, so
                        // loginSucceeded later takes the user's name from the server result.
                        new AuthenticateTask(StartActivity.this, progressDialog).execute(sessionToken, "", null);
                    }
                    return true;
                }
                // Every other address loads in the same WebView, so the whole sign-on stays inside
                // the dialog.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(ssoUrl);
    }

    private static int errorForResult(AuthenticateResult result) {
        // Maps the three result codes that need another step to their AUTHENTICATE_* values; any
        // other result code counts as success and gives 0.
        if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            return LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR;
        } else if (result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
            return LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP;
        } else if (result.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
            return LibraryUtils.AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED;
        }
        return 0;
    }

    private void processAuthenticateResult() {
        // 0 logs in, the three follow-up codes open dialogs, and every other code shows an alert.
        switch (mAuthenticateError) {
            case 0:
                loginSucceeded();
                break;
            case LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR:
                // The dialog gets the credentials so it can log in again with a code; its answer
                // comes back through onTwoFactorClick.
                TwoFactorDialogFragment.newInstance(mLoginUserName, mLoginPassword, mResult.getHasGA(), mResult.getHasSMS(), mResult.getHasBU())
                        .show(getSupportFragmentManager(), "twoFactorDialog");
                break;
            case LibraryUtils.AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP:
                // After setup the dialog calls onTwoFactorLoginClick, which runs the login again.
                TwoFactorSetupDialogFragment.newInstance(mLoginUserName, mLoginPassword, true)
                        .show(getSupportFragmentManager(), "twoFactorSetupDialog");
                break;
            case LibraryUtils.AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED:
                PasswordResetDialogFragment.newInstance(mLoginUserName,
                        "Your password has expired. Enter the user name (email) of your account and an email will be sent to it explaining how to set a new password.")
                        .show(getSupportFragmentManager(), "passwordResetDialog");
                break;
            default:
                showLoginError();
        }
    }

    private void showLoginError() {
        String message;
        switch (mAuthenticateError) {
            case LibraryUtils.AUTHENTICATE_NO_CONNECTION:
                message = "You do not currently have connectivity to the Internet. Check your connection, or turn on Work Offline, and try again.";
                break;
            case LibraryUtils.AUTHENTICATE_LIMITED_CONNECTION:
                message = "You have limited or no connectivity to the Internet. Check your connection, or turn on Work Offline, and try again.";
                break;
            case LibraryUtils.AUTHENTICATE_SERVER_ERROR:
                message = "The server could not complete the login. Please try again later.";
                break;
            case LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID:
                message = GlobalState.getInstance().workOffline
                        ? "The user name or password does not match the last online login on this device."
                        : "The user name or password is not correct. Please try again.";
                break;
            case LibraryUtils.AUTHENTICATE_REFUSED:
                message = "The login was refused. Contact your account administrator.";
                break;
            case LibraryUtils.AUTHENTICATE_USER_DISABLED:
                message = "This user has been disabled. Contact your account administrator.";
                break;
            case LibraryUtils.AUTHENTICATE_ACCOUNT_INACTIVE:
                message = "This account is not active. Contact your account administrator.";
                break;
            case LibraryUtils.AUTHENTICATE_ACCOUNT_TWOFACTOR_ERROR:
                message = "The two factor authentication code could not be verified. Please log in again.";
                break;
            case LibraryUtils.AUTHENTICATE_OTHER:
                message = "The server could not be reached. Check the server address and your connection and try again.";
                break;
            default:
                // Any other code the server sends comes with its own text
                message = Utilities.stringIsBlank(mAuthenticateErrorMessage)
                        ? "The login could not be completed. Please try again." : mAuthenticateErrorMessage;
        }
        // The code and the server text are logged, whichever message is shown.
        Utilities.logError(TAG, "Login error " + mAuthenticateError + " : " + mAuthenticateErrorMessage);
        showAlert("Login Failed", message);
    }

    private void showAlert(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    private void loginSucceeded() {
        GlobalState gs = GlobalState.getInstance();
        AuthenticateResult result = mResult;

        gs.currentUserId = result.getUserId();
        gs.currentAccountId = result.getAccountId();
        // An online login names the user (for single sign-on the typed name is a session token);
        // a login read from the device keeps the name as typed.
        gs.currentUserName = !Utilities.stringIsBlank(result.getUserName()) ? result.getUserName() : mLoginUserName;
        // Kept until logout clears it.
        gs.currentPassword = mLoginPassword;
        // A missing part counts as empty and the trim removes the space, e.g. "Ann" and null give
        // "Ann".
        gs.fullName = ((result.getFirstName() != null ? result.getFirstName() : "") + " " + (result.getLastName() != null ? result.getLastName() : "")).trim();
        gs.isLoggedIn = true;
        // Every login ends kiosk mode and drops the previous user's custom menus.
        gs.kioskMode = false;
        gs.customMenus = null;
        Utilities.logInfo(TAG, "Logged in user " + gs.currentUserId + ", account " + gs.currentAccountId);

        // Crash reports are tagged with the account and user, except in dev mode.
        if (!Constants.DEV_MODE) {
            Crashlytics.setUserIdentifier("Account Id = " + gs.currentAccountId);
            Crashlytics.setInt("account_id", gs.currentAccountId);
            Crashlytics.setUserName(gs.currentUserName);
        }

        // The account settings below come only with an online login
        if (!gs.workOffline) {
            gs.hasTwoFactor = result.getHasTwoFactor();
            gs.daysToKeepSubmittedForms = result.getDaysToKeepSubmittedForms();

            // Direct-post accounts send submissions and media to their own URLs
            DataPostOverride override = result.getDataPostOverride();
            // Both override URLs are saved on every online login.
            Utilities.saveDataPostOverrideUrl(this, override.getDataPostURLOverride());
            Utilities.saveMediaPostOverrideUrl(this, override.getMediaPostURLOverride());
            // Credentials are kept only for basic authentication; any other method clears all
            // three fields.
            if (override.getDataPostSecurityMethod() != null
                    && override.getDataPostSecurityMethod().equalsIgnoreCase(AuthenticateResult.BASIC_AUTH)) {
                gs.dataPostSecurityMethod = override.getDataPostSecurityMethod();
                gs.dataPostUserName = override.getDataPostUserName();
                gs.dataPostPassword = override.getDataPostPassword();
            } else {
                gs.dataPostSecurityMethod = null;
                gs.dataPostUserName = null;
                gs.dataPostPassword = null;
            }
            // A blank key is stored as null.
            gs.dataPostAPIKey = Utilities.stringIsBlank(override.getDataPostAPIKey()) ? null : override.getDataPostAPIKey();

            // Kept per user, like the acceptance, for the start task and offline logins
            SharedPreferences prefs = getSharedPreferences(gs.getStorageDirectoryName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The key carries the user id, e.g. "42_termsUrl" for user 42; openLibrary reads it.
            editor.putString(String.format("%s_termsUrl", gs.currentUserId), result.getTermsUrl());
            editor.apply();

            // Push notification registration happens only after an online login.
            new FastFieldFirebaseInstanceIDService().registerDeviceForNotification(prefs);
        }

        // Runs after offline logins too; its doInBackground returns at once when offline.
        new LoadFormSimpleListingStartTask(this, this.progressDialog).execute();
    }

    @Override
    public void onTwoFactorClick(AuthenticateResult result) {
        // The dialog hands on its last result: a login, a code still refused, or none at all
        mResult = result;
        // No result, or one still asking for a code, ends in the two-factor error alert; any other
        // result is mapped as usual, so an expired password still reaches its dialog.
        if (result == null || result.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            mAuthenticateError = LibraryUtils.AUTHENTICATE_ACCOUNT_TWOFACTOR_ERROR;
        } else {
            mAuthenticateError = errorForResult(result);
        }
        processAuthenticateResult();
    }

    @Override
    public void onTwoFactorLoginClick(String userName, String password) {
        // Two factor is set up now, so this login asks for a code
        new AuthenticateTask(this, this.progressDialog).execute(userName, password, null);
    }

    @Override
    protected void onDestroy() {
        // Hides a dialog that a task may still be showing, so it does not outlive this screen.
        if (this.progressDialog != null) {
            this.progressDialog.hideProgress();
        }
        super.onDestroy();
    }

    /**
     * The parameters are name, password and two-factor code, passed as Objects and cast to String.
     * The task writes the activity's result fields on the background thread, and onPostExecute has
     * processAuthenticateResult read them; the returned result itself is not used there.
     */
    private static class AuthenticateTask extends AsyncTask<Object, String, AuthenticateResult> {
        private final WeakReference<StartActivity> startActivity;
        private TaskProgressDialog progressDialog;

        AuthenticateTask(StartActivity startActivity, TaskProgressDialog progressDialog) {
            this.startActivity = new WeakReference<>(startActivity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress("Logging in...");
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            StartActivity activity = startActivity.get();
            String userName = (String) params[0];
            String password = (String) params[1];
            String twoFactorCode = (String) params[2];

            // Clears the previous attempt so a stale error or result cannot carry over.
            activity.mResult = null;
            activity.mAuthenticateError = 0;
            activity.mAuthenticateErrorMessage = "";
            activity.mLoginUserName = userName;
            activity.mLoginPassword = password;

            GlobalState gs = GlobalState.getInstance();
            try {
                LibraryUtils libraryUtils = new LibraryUtils(activity);
                boolean singleSignOn = Utilities.isSingleSignOn(activity);

                // With no server address set, the user's region names the server
                if (Utilities.stringIsBlank(gs.prodUrl) && !gs.workOffline && !singleSignOn) {
                    String region = libraryUtils.getRegion(userName);
                    if (!Utilities.stringIsBlank(region)) {
                        gs.prodUrl = region;
                    }
                }

                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - before authenticate()");
                // A null result is treated as a wrong user name or password.
                activity.mResult = libraryUtils.authenticate(userName, password, twoFactorCode);
                if (activity.mResult == null) {
                    activity.mAuthenticateError = LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID;
                } else {
                    activity.mAuthenticateError = errorForResult(activity.mResult);
                }

                // A single sign-on user's own sign-on page is kept for the next login
                if (activity.mAuthenticateError == 0 && singleSignOn && !gs.workOffline) {
                    try {
                        String ssoUrl = GatekeeperApiClient.getInstance().retrieveSSOUrl(String.valueOf(activity.mResult.getUserId()));
                        if (!Utilities.stringIsBlank(ssoUrl)) {
                            SharedPreferences.Editor editor = activity.getSharedPreferences(gs.getStorageDirectoryName(), MODE_PRIVATE).edit();
                            editor.putString("ssoUrl", ssoUrl);
                            editor.apply();
                        }
                    } catch (GatekeeperException e) {
                        Utilities.logError(TAG, "retrieveSSOUrl() : " + e.getMessage());
                    }
                }
                Utilities.logRemoteDebug(TAG, "=== DEBUG === AuthenticateTask() doInBackground() - after authenticate(), error " + activity.mAuthenticateError);
            } catch (GatekeeperException e) {
                // No status means no answer from the server at all
                activity.mAuthenticateError = e.getStatusCode() != 0 ? e.getStatusCode() : LibraryUtils.AUTHENTICATE_OTHER;
                activity.mAuthenticateErrorMessage = e.getErrorMessage();
            } catch (Exception e) {
                // An offline login with no matching user ends here
                Utilities.logException(e);
                activity.mAuthenticateError = gs.workOffline ? LibraryUtils.AUTHENTICATE_USERNAME_PASSWORD_INVALID : LibraryUtils.AUTHENTICATE_OTHER;
                activity.mAuthenticateErrorMessage = e.getMessage();
            }
            return activity.mResult;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            StartActivity activity = startActivity.get();
            // A finishing activity skips the result handling altogether.
            if (activity != null && !activity.isFinishing()) {
                progressDialog.hideProgress();
                activity.processAuthenticateResult();
            }
        }
    }

    /**
     * Loads the account's lists, forms, libraries and dispatches, then opens the terms while the
     * user has not accepted them, else the library. Also run by LibraryListActivity after an
     * account switch.
     */
    public static class LoadFormSimpleListingStartTask extends AsyncTask<Object, String, Integer> {
        private static final String LOG_TAG = LoadFormSimpleListingStartTask.class.getSimpleName();

        private final WeakReference<Activity> activity;
        private TaskProgressDialog progressDialog;

        public LoadFormSimpleListingStartTask(Activity activity, TaskProgressDialog progressDialog) {
            this.activity = new WeakReference<>(activity);
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.showProgress("Loading Forms...");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.updateProgressMessage(values[0]);
        }

        @Override
        protected Integer doInBackground(Object... params) {
            int errorCode = 0;
            Activity context = this.activity.get();
            // Offline, or with the activity gone, nothing is loaded and 0 is returned;
            // onPostExecute still opens the library when the activity is alive.
            if (context == null || GlobalState.getInstance().workOffline) {
                return errorCode;
            }

            try {
                LibraryUtils libraryUtils = new LibraryUtils(context);

                publishProgress("Loading Global and Lookup Lists...");
                // The steps run in order: lists, forms, libraries, dispatches. An exception in any
                // step skips the rest, is logged, and the library still opens.
                new LoadLookupGlobalLists(context).loadLists(progressDialog);

                publishProgress("Loading Forms...");
                // Only the form sync reports an error code; the other steps report nothing.
                errorCode = libraryUtils.syncAndReturnFormLibrary(progressDialog);

                publishProgress("Loading Libraries...");
                libraryUtils.returnLibraryGroup();

                // Dispatch links are opened from the local dispatch table
                publishProgress("Loading Form Dispatches...");
                libraryUtils.syncAndReturnFormDispatchLibrary(progressDialog);
            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(LOG_TAG, "doInBackground() : " + e.getMessage());
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            Activity context = this.activity.get();
            if (context == null || context.isFinishing()) {
                return;
            }
            progressDialog.hideProgress();
            // A sync error is only logged and does not stop the library from opening.
            if (errorCode != 0) {
                Utilities.logError(LOG_TAG, "Form library sync error " + errorCode);
            }
            openLibrary(context);
        }

        /** Opens the terms while the user has not accepted them, else the library. */
        static void openLibrary(Activity context) {
            SharedPreferences prefs = context.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), MODE_PRIVATE);
            int userId = GlobalState.getInstance().currentUserId;
            // Both keys carry the user id, e.g. "42_termsAccepted". The terms screen opens only
            // when they are not accepted and a terms URL was saved.
            boolean termsAccepted = prefs.getBoolean(String.format("%s_termsAccepted", userId), false);
            String termsUrl = prefs.getString(String.format("%s_termsUrl", userId), "");

            Intent intent = new Intent();
            if (!termsAccepted && !Utilities.stringIsBlank(termsUrl)) {
                intent.setClass(context, TermsActivity.class);
                intent.putExtra("mTermsUrl", termsUrl);
            } else {
                intent.setClass(context, LibraryListActivity.class);
                // After an account switch the old library screen gives way to the new one
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(intent);

            // Other callers are not finished here.
            if (context instanceof StartActivity) {
                context.finish();
            }
        }
    }
}
