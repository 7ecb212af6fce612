/*
 * Tests login, session and launch-link handling by driving StartActivity and the screens it opens,
 * much as a user would: text is typed into its fields, buttons are clicked, the test waits for
 * background requests, and then it checks the next started activity, the dialogs and the session
 * fields in GlobalState. The server, the test accounts and helpers such as type, waitUntil,
 * awaitBackgroundTasks and acceptTerms are inherited from AppTest. awaitOutcome joins the possible
 * results of a login: a next screen, an error AlertDialog, or a dialog fragment such as a
 * two-factor or password-reset prompt. Tests that stop the server start a new one at their end and
 * store it in the shared server field.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.FormStatus;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.views.AlertNotificationActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** StartActivity driven as a user would, against the stand-in server. */
public class StartActivityTest extends AppTest {
    /**
     * A second test account; the two-factor test expects it to log in with user id 35 and a
     * two-factor prompt.
     */
    private static final String BOB = "bob@acme.test";

    private StartActivity launch(Intent intent) {
        // setup() runs create, start and resume, so the launch intent's link or logout handling
        // has already run when this returns.
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** Types the credentials and the server address, taps Log In and returns the next screen, if any. */
    private Intent logIn(StartActivity activity, String user, String password, String serverUrl) {
        type(activity, R.id.start_username, user);
        type(activity, R.id.start_password, password);
        type(activity, R.id.start_server_url, serverUrl);
        activity.findViewById(R.id.start_login).performClick();
        // Returns null when login ended in an error or a dialog fragment, so callers assert null
        // and then inspect that dialog.
        return awaitOutcome(activity);
    }

    /** Waits for the next screen, an error or a dialog fragment; returns the next screen or null. */
    private Intent awaitOutcome(StartActivity activity) {
        // A one-element array lets the lambda store the started Intent it finds while polling. The
        // poll stops at the first of the three outcomes.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null || loginError() != null
                || activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogFragment
                        && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()));
        return next[0];
    }

    private static AlertDialog loginError() {
        // Only a showing AlertDialog counts, so an error that was dismissed earlier is ignored.
        // This is why tests dismiss an error before trying to log in again.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private static String loginErrorText() {
        // Assumes an error dialog is showing; with none, loginError() returns null and this
        // throws.
        return ((TextView) loginError().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits while a progress dialog shows, as it does while a dialog's request runs in the background. */
    private static Dialog dialogOf(StartActivity activity, String tag) {
        // Looks the fragment up by tag and fails, with the tag as the message, if it is absent;
        // the dialog it returns may still be null.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f.getDialog();
    }

    @Test
    public void onlineLoginLoadsAccountAndOpensLibrary() {
        // Marking the terms accepted for user 34 first lets login go straight to the library.
        acceptTerms(34);
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        Intent next = logIn(activity, JANE, "jane-pass-1", server.baseUrl());

        assertEquals(LibraryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(gs.isLoggedIn);
        assertEquals(34, gs.currentUserId);
        assertEquals(12, gs.currentAccountId);
        assertEquals("Jane Doe", gs.fullName);
        assertEquals(30, gs.daysToKeepSubmittedForms);
        assertEquals(server.baseUrl(), gs.prodUrl);
        // A non-empty local library shows that the form library was downloaded and saved during
        // login.
        assertFalse(new LibraryUtils(activity).loadLocalFormLibrary(null).isEmpty());
        // Device registration is sent after the library screen starts, so it is polled for rather
        // than checked at once.
        waitUntil(() -> !server.deviceRegistrations(JANE).isEmpty());
    }

    @Test
    public void termsShownUntilAccepted() {
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Without acceptTerms the next screen is TermsActivity, and its terms URL is built from
        // the server address typed in.
        Intent next = logIn(activity, JANE, "jane-pass-1", server.baseUrl());
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.baseUrl() + "pages/terms.html", next.getStringExtra("mTermsUrl"));
        // Back on the terms screen, then the app's icon again: the terms once more
        assertEquals(TermsActivity.class.getName(), shadowOf(launch(new Intent(Intent.ACTION_MAIN))).getNextStartedActivity().getComponent().getClassName());

        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, next).setup().get();
        terms.findViewById(R.id.termsAccept).performClick();
        assertEquals(LibraryListActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        // Acceptance is stored per user under a key that starts with the user id.
        assertTrue(gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).getBoolean("34_termsAccepted", false));
    }

    @Test
    public void offlineLoginChecksLastOnlineLogin() {
        acceptTerms(34);
        // typed in another case online; offline the screen offers the server's spelling
        logIn(launch(new Intent(Intent.ACTION_MAIN)), "JANE@acme.test", "jane-pass-1", server.baseUrl());
        server.stop();

        // The "logout" extra keeps the login screen open instead of forwarding an existing
        // session.
        Intent logout = new Intent().putExtra("type", "logout");
        StartActivity activity = launch(logout);
        activity.findViewById(R.id.start_work_offline).performClick();
        assertTrue(gs.workOffline);

        // An empty server address is enough offline. A wrong password is refused against the last
        // online login, and the session stays logged out.
        assertNull(logIn(activity, JANE, "wrong-pass", ""));
        assertTrue(loginErrorText().contains("last online login"));
        assertFalse(gs.isLoggedIn);
        // Dismissed so the next awaitOutcome does not stop at this old error.
        loginError().dismiss();

        Intent next = logIn(activity, JANE, "jane-pass-1", "");
        assertEquals(LibraryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gs.isLoggedIn);
        assertEquals(34, gs.currentUserId);
        server = StubServer.start(0);
    }

    @Test
    public void twoFactorCodeCompletesLogin() {
        acceptTerms(35);
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // This account needs a code, so login stops at the twoFactorDialog and no screen starts.
        assertNull(logIn(activity, BOB, "bob-pass-2", server.baseUrl()));

        Dialog dialog = dialogOf(activity, "twoFactorDialog");
        // The code comes from the server's current TOTP for the account.
        type(dialog, R.id.two_factor_code, server.currentTotpCode(BOB));
        dialog.findViewById(R.id.send_code).performClick();
        // The code is checked on a background task; the dialog closes once it has been accepted
        waitUntil(() -> !dialog.isShowing());

        assertEquals(LibraryListActivity.class.getName(), awaitOutcome(activity).getComponent().getClassName());
        assertTrue(gs.hasTwoFactor);
        assertEquals(35, gs.currentUserId);

        // Settings' Two Factor Authentication checks the password on a background task: the tap
        // returns before the server answers, then Two Factor Setup opens with the method in use
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        button(settings, "Two Factor Authentication").performClick();
        AlertDialog ask = loginError();
        ((EditText) ((ViewGroup) ask.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("bob-pass-2");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The second OK is tapped while the first request is still running. The later check for
        // exactly one fragment shows this second tap does not open another setup dialog.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // a second OK before the answer
        assertTrue(ask.isShowing());
        // The first wait lets the password check finish and close the prompt; the second lets the
        // setup dialog open and fill in.
        awaitBackgroundTasks();
        assertFalse(ask.isShowing());
        awaitBackgroundTasks();
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        DialogFragment setup = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("twoFactorSetupSettings");
        assertTrue(((CompoundButton) setup.getDialog().findViewById(R.id.google_auth_setup)).isChecked());
    }

    @Test
    public void twoFactorSetupThenLogin() {
        acceptTerms(34);
        // With two-factor required but not yet set up, login opens the setup dialog instead of
        // asking for a code.
        server.setTwoFactorRequired(JANE, true);
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNull(logIn(activity, JANE, "jane-pass-1", server.baseUrl()));

        Dialog dialog = dialogOf(activity, "twoFactorSetupDialog");
        dialog.findViewById(R.id.google_auth_setup).performClick();
        awaitBackgroundTasks();
        type(dialog, R.id.google_auth_code, server.currentTotpCode(JANE));
        dialog.findViewById(R.id.google_auth_validate).performClick();
        // The code is checked on a background task: the tap returns before the server answers
        assertFalse(dialog.findViewById(R.id.two_factor_auth_login).isEnabled());
        awaitBackgroundTasks();
        dialog.findViewById(R.id.two_factor_auth_login).performClick();

        assertEquals(LibraryListActivity.class.getName(), awaitOutcome(activity).getComponent().getClassName());
        assertTrue(gs.isLoggedIn);
    }

    @Test
    public void forgottenAndExpiredPasswordOfferReset() {
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        type(activity, R.id.start_server_url, server.baseUrl());
        type(activity, R.id.start_username, JANE);
        activity.findViewById(R.id.start_forgot_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = dialogOf(activity, "passwordResetDialog");
        // The reset dialog is filled in with the name from the login screen.
        assertEquals(JANE, ((EditText) dialog.findViewById(R.id.username_reset)).getText().toString());
        type(dialog, R.id.username_reset, "nobody@acme.test");
        // An unknown name keeps the dialog open with its error row visible, and no reset request
        // reaches the server.
        dialog.findViewById(R.id.yes_reset).performClick();
        awaitBackgroundTasks();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.password_reset_error_layout).getVisibility());
        assertFalse(server.passwordResetRequests().contains("nobody@acme.test"));

        type(dialog, R.id.username_reset, JANE);
        dialog.findViewById(R.id.yes_reset).performClick();
        awaitBackgroundTasks();
        // A known name is recorded by the server and a confirmation AlertDialog opens; dismissing
        // it keeps it from being read as a login error below.
        assertTrue(server.passwordResetRequests().contains(JANE));
        loginError().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        server.setPasswordExpired(JANE, true);
        // With the password marked expired, a correct login is still refused and the reset dialog
        // opens with an "expired" message.
        assertNull(logIn(activity, JANE, "jane-pass-1", server.baseUrl()));
        TextView message = dialogOf(activity, "passwordResetDialog").findViewById(R.id.reset_message);
        assertTrue(message.getText().toString().contains("expired"));
        assertFalse(gs.isLoggedIn);
    }

    @Test
    public void logoutClearsSessionAndShowsLogin() {
        acceptTerms(34);
        logIn(launch(new Intent(Intent.ACTION_MAIN)), JANE, "jane-pass-1", server.baseUrl());
        assertTrue(GatekeeperApiClient.getInstance().isSessionTokenValid());

        StartActivity activity = launch(new Intent().putExtra("type", "logout"));
        // Logout clears both the app flag and the API client's session token, keeps the user on
        // the login screen, and leaves the user name and server address filled in.
        assertFalse(gs.isLoggedIn);
        assertFalse(GatekeeperApiClient.getInstance().isSessionTokenValid());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(JANE, ((EditText) activity.findViewById(R.id.start_username)).getText().toString());
        assertEquals(server.baseUrl(), ((EditText) activity.findViewById(R.id.start_server_url)).getText().toString());
    }

    @Test
    public void dispatchLinkIsHandedToLibraryAfterLogin() {
        acceptTerms(34);
        int dispatchId = server.dispatchForm(101, JANE, "Please inspect", "REF-9", null);
        // The dispatch id in the path becomes launchToken, and the returnUrl query sets
        // isReturnToURLOnSubmit; both are set before anyone logs in.
        StartActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fieldforms://dispatch/" + dispatchId + "?returnUrl=https://example.test/done")));
        assertTrue(gs.isDispatchLaunch);
        assertEquals(String.valueOf(dispatchId), gs.launchToken);
        assertTrue(gs.isReturnToURLOnSubmit);

        Intent next = logIn(activity, JANE, "jane-pass-1", server.baseUrl());
        assertEquals(LibraryListActivity.class.getName(), next.getComponent().getClassName());
        // checkRemoteOpen reads the dispatch from the local table
        assertNotNull(new LibraryUtils(activity).retrieveDispatchForm(dispatchId));
    }

    @Test
    public void dispatchLinkWhileLoggedInSyncsAndOpensTheNewDispatch() {
        logInAsJane();
        // The dispatch's JSON values prefill the form that opens.
        int dispatchId = server.dispatchForm(101, JANE, "Please inspect", "REF-10", "{\"site_name\": \"Pump Station 9\"}");
        StartActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fieldforms://dispatch/" + dispatchId)));
        // Already logged in, the link skips login and goes through the library list to the form.
        LibraryListActivity list = next(activity, LibraryListActivity.class);
        next(list, FormActivity.class);
        assertEquals("Pump Station 9", gs.currentForm.getField("site_name").getValue());
        // The form opens once, as one instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(1, new LibraryUtils(gs).retrieveFormInstanceCountByStatus(FormStatus.IN_PROGRESS));
    }

    @Test
    public void linkWhileFormOpenShowsAlert() {
        // Any non-null current form counts as open, so a new link is turned away to the alert
        // screen and the open-form launch flag stays false.
        gs.currentForm = new Form();
        StartActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("fieldforms://openform/101?site_name=North")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlertNotificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("form_already_open", next.getStringExtra("type"));
        assertFalse(gs.isOpenFormLaunch);
        // Cleared so later tests in this process do not see an open form.
        gs.currentForm = null;
    }

    @Test
    public void wrongPasswordShowsError() {
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        assertNull(logIn(activity, JANE, "not-her-pass", server.baseUrl()));
        // The exact error text for bad credentials.
        assertEquals("Invalid user name or password.", loginErrorText());
        assertFalse(gs.isLoggedIn);
    }

    @Test
    public void unreachableServerShowsError() {
        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // The address is captured while the server is running, so login is tried against a port
        // that no longer answers.
        String deadUrl = server.baseUrl();
        server.stop();
        assertNull(logIn(activity, JANE, "jane-pass-1", deadUrl));
        assertTrue(loginErrorText().startsWith("The server could not be reached"));
        assertFalse(gs.isLoggedIn);
        server = StubServer.start(0);
    }

    /**
     * Single sign-on as a device has it after an SSO login: the sign-on page retrieveSSOUrl gives is kept
     * in Prefs "ssoUrl". SSO button, sign-on page (its login form posted as the WebView would), then the
     * redirect to the return URL handed to the WebViewClient StartActivity installed.
     */
    private Intent ssoLogIn() throws Exception {
        acceptTerms(34);
        gs.prodUrl = server.baseUrl();
        // The sign-on URL is fetched for user "34" directly and saved in Prefs; the test then
        // checks that the saved "ssoUrl" makes StartActivity show the SSO button.
        String ssoUrl = GatekeeperApiClient.getInstance().retrieveSSOUrl("34");
        gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).edit().putString("ssoUrl", ssoUrl).commit();

        StartActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        View ssoButton = activity.findViewById(R.id.start_sso_login);
        assertEquals(View.VISIBLE, ssoButton.getVisibility());
        type(activity, R.id.start_server_url, server.baseUrl());
        ssoButton.performClick();

        // The SSO dialog's custom panel holds the WebView as its first child; Robolectric records
        // the URL loaded into it.
        WebView page = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        Uri loaded = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The post goes to the page URL with its query removed. Redirects are turned off so the
        // 302 and its Location can be read.
        HttpURLConnection post = (HttpURLConnection) new URL(loaded.buildUpon().clearQuery().build().toString()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The form is sent as UTF-8 URL-encoded fields, with returnUrl copied from the loaded
        // page's query.
        post.getOutputStream().write(("userName=" + Uri.encode(JANE) + "&password=" + Uri.encode(JANE_PASSWORD)
                + "&returnUrl=" + Uri.encode(loaded.getQueryParameter("returnUrl"))).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        // Hands the redirect target to StartActivity's WebViewClient, as the WebView would, which
        // finishes the SSO login.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, post.getHeaderField("Location"));
        return awaitOutcome(activity);
    }

    @Test
    public void singleSignOnLogsInWithPageSession() throws Exception {
        assertEquals(LibraryListActivity.class.getName(), ssoLogIn().getComponent().getClassName());
        assertTrue(gs.isLoggedIn);
        assertEquals(34, gs.currentUserId);
        assertEquals(JANE, gs.currentUserName);
        // An SSO login also leaves a valid API session token.
        assertTrue(GatekeeperApiClient.getInstance().isSessionTokenValid());
    }

    @Test
    public void singleSignOnOfflineFindsUserByName() throws Exception {
        ssoLogIn();
        server.stop();

        StartActivity activity = launch(new Intent().putExtra("type", "logout"));
        activity.findViewById(R.id.start_work_offline).performClick();
        // After an SSO login, the offline login screen fills in the user name and needs no typed
        // password.
        assertEquals(JANE, ((EditText) activity.findViewById(R.id.start_username)).getText().toString());
        activity.findViewById(R.id.start_login).performClick();

        Intent next = awaitOutcome(activity);
        assertEquals(LibraryListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gs.isLoggedIn);
        assertEquals(34, gs.currentUserId);

        // Logout, "Logging Out of SSO", YES: offline mode is off on the login screen and after a restart
        LibraryListActivity library = Robolectric.buildActivity(LibraryListActivity.class, next).setup().get();
        // The logout menu item asks for confirmation, and YES ends the SSO session.
        library.onItemSelected(Constants.MENU_LOGOUT);
        ((AlertDialog) loginError()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StartActivity login = launch(shadowOf(library).getNextStartedActivity());
        assertFalse(((CompoundButton) login.findViewById(R.id.start_work_offline)).isChecked());
        // The default of true makes an absent "offline" key fail this check, so the preference
        // must be written as false.
        assertFalse(gs.getSharedPreferences(gs.getStorageDirectoryName(), 0).getBoolean("offline", true));
        server = StubServer.start(0);
    }
}
