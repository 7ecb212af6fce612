/*
 * Lets a user turn three two-factor methods on and off against a server: Google Authenticator, set
 * up from a secret and QR image and confirmed with a typed code; an SMS phone number, confirmed
 * with a texted code; and backup codes. onCreateDialog looks up the views, wires every checkbox
 * and button, and starts a settings fetch. Each user action starts one background task, and its
 * onPostExecute calls a matching on… handler that updates the flags mGoogleCode, mSmsCode and
 * isBackupCodesActive and changes which views are visible. In login mode the backup section is
 * hidden, and a Login button, enabled by loginReady after a successful code check, passes the
 * stored credentials to the host activity through TwoFactorSetupDialogListener.
 */
package com.sydadex.fastfield;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.hbb20.CountryCodePicker;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.lang.ref.WeakReference;

/**
 * Dialog for turning Google Authenticator, SMS and backup-code two-factor methods on and off. Each
 * change is sent to the server by a background task whose result the dialog applies when the
 * task finishes. When opened from login, it also offers a Login button that hands the credentials
 * back to the host.
 */
public class TwoFactorSetupDialogFragment extends DialogFragment {

    /**
     * Copied from the fragment arguments in onCreateDialog. They are used only to hand back to the
     * host, unchanged, when Login is pressed.
     */
    private String mUserName;
    private String mPassword;
    /**
     * Shown only in login mode. It starts disabled at half alpha, and loginReady is the only place
     * that enables it.
     */
    private Button login;

    /**
     * The host activity must implement this. onAttach casts the context to it and rethrows the
     * cast failure with a clearer message.
     */
    public interface TwoFactorSetupDialogListener {
        void onTwoFactorLoginClick(String userName, String password);
    }

    // Use this instance of the interface to deliver action events
    private TwoFactorSetupDialogListener mListener;

    /**
     * True once the server reports Google Authenticator as active, or once a code validates in
     * this dialog. When the box is unchecked, the code asks the server to remove the method only
     * while this is true; otherwise it just hides the unfinished setup.
     */
    private Boolean mGoogleCode = false;
    /**
     * The SMS counterpart of mGoogleCode. When its box is unchecked, this flag chooses between the
     * server removal prompt and simply hiding the section.
     */
    private Boolean mSmsCode = false;
    /**
     * Set from the server in onTwoFactorSettings and cleared by backupAuthenticationUnChecked.
     * onTwoFactorSettings is also the only place that reads it.
     */
    private Boolean isBackupCodesActive = false;
    /**
     * Only onTwoFactorSettings sets this. smsTextAuthenticationChecked appends it after the masked
     * prefix of the verified number.
     */
    private String mSmsLastFour = "";

    /**
     * One container per method. Hiding a container hides all of that method's controls at once,
     * and the UnChecked helpers rely on this.
     */
    private LinearLayout mGoogleAuthLayout;
    private LinearLayout mSMSTextLayout;
    private LinearLayout mBackupCodesLayout;

    /**
     * These boxes react through click listeners, not checked-change listeners. As a result, the
     * setChecked calls made by result handlers and confirm dialogs change the tick without running
     * the click logic again.
     */
    private CheckBox mGoogleAuthCheckBox;
    private CheckBox mSMSCheckBox;
    private CheckBox mBackupCodeCheckBox;
    /**
     * Set from the newInstance argument. It selects login mode, which hides the backup section,
     * shows Login and renames the close button to Cancel.
     */
    private Boolean mFromLogin = false;

    /**
     * The SMS flow has two steps. Submit sends the phone number; once the number is accepted, the
     * code field and its validate button appear for the texted code.
     */
    private Button mSMSTxtSubmitBtn;
    private EditText mSMSTextCodeEdit;
    private Button mGenerateBackupCodesBtn;

    /**
     * The validate button stays disabled until the code field holds at least six characters. See
     * the watcher in onCreateDialog.
     */
    private EditText mGoogleAuthCodeEdit;
    private Button mGoogleAuthValidateBtn;
    private Button mSMSTextValidateBtn;

    /**
     * The invalid and error texts also show failed task launches and offline messages, so each
     * section reports its own problems in place.
     */
    private TextView mGoogleAuthValidTxt;
    private TextView mGoogleAuthInvalidTxt;
    private TextView mSMSTextValidTxt;
    private TextView mSMSTextErrorTxt;
    private TextView mBackupCodesTxt;
    private TextView mBackupCodesMsg;
    private TextView mBackupTextErrorTxt;
    /**
     * Registered with mCountryCodePicker, which joins this number with the chosen country prefix
     * in getFullNumberWithPlus.
     */
    private EditText mEditTextCarrierNumber;
    private CountryCodePicker mCountryCodePicker;
    private TextView mSmsTitle;
    /**
     * Holds the Google code entry row. It is visible while setup is in progress and hidden once
     * the method is active.
     */
    private LinearLayout mGoogleAuthCodeLayout;


    /**
     * onGoogleAuthenticator fills the secret text and QR image. These views and the step texts are
     * shown only during setup.
     */
    private TextView mGoogleAuthStep1Txt;
    private TextView mGoogleAuthStep2Txt;
    private TextView mGoogleAuthStep3Txt;
    private ImageView mGoogleQRCode;
    private TextView mGoogleCodeTxt;



    /**
     * Create a new instance of the dialog and return it
     *
     * @param userName user name
     * @param password password
     * @param fromLogin whether the dialog is opened from the login screen
     * @return TwoFactorSetupDialogFragment
     */
    public static TwoFactorSetupDialogFragment newInstance(String userName, String password, boolean fromLogin) {
        // The values go into the arguments Bundle, so they are kept when the system recreates the
        // fragment. onCreateDialog reads them back under the same three keys.
        TwoFactorSetupDialogFragment fragment = new TwoFactorSetupDialogFragment();
        Bundle args = new Bundle();
        args.putString("userName", userName);
        args.putString("password", password);
        args.putBoolean("fromLogin", fromLogin);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreateDialog, so mListener is set before the Login button can be pressed.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the TwoFactorSetupDialogListener so we can send events to the host
            mListener = (TwoFactorSetupDialogListener) context;
        } catch (ClassCastException e) {
            Utilities.logException(e);
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement TwoFactorSetupDialogListener");
        }
    }

    /**
     * Builds the dialog from its layout, looks up each view, attaches the listeners, then applies
     * login or settings mode. Listeners may use views that are looked up later in this method,
     * such as mBackupTextErrorTxt, because they only run after the method returns.
     */
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        // Without arguments, the credentials stay null and mFromLogin stays false, so the dialog
        // opens in settings mode.
        if (getArguments() != null) {
            mUserName = getArguments().getString("userName");
            mPassword = getArguments().getString("password");
            mFromLogin = getArguments().getBoolean("fromLogin");
        }

        //Get two factor settings
        try {
            // onTwoFactorSettings sets the flags from the server when the task finishes, before it
            // chooses any view state from them. A failed request gives a null result.
            new TwoFactorTask(getActivity(), this).execute();
        } catch (Exception ex) {
            Utilities.logRemote("SettingsActivity", "twoFactorSetting error ");
            Utilities.logError("SettingsActivity", "twoFactorSetting error " + ex.getMessage());
        }

        // The settings task above starts before any view is looked up. This works because
        // onPostExecute is posted to the main thread, and it cannot run until this method has
        // returned and the fields below are assigned.
        final AppCompatDialog dialog = new AppCompatDialog(getActivity());

        dialog.setContentView(R.layout.dialog_setup_two_factor);
        dialog.setTitle("Two Factor Setup");
        // Back presses and outside touches do not close the dialog. It closes only through the
        // Cancel/Done button or Login.
        setCancelable(false);

        mGoogleAuthLayout = dialog.findViewById(R.id.google_auth_layout);
        mGoogleAuthCodeLayout = dialog.findViewById(R.id.google_auth_code_layout);
        mSMSTextLayout = dialog.findViewById(R.id.sms_text_layout);
        mBackupCodesLayout = dialog.findViewById(R.id.backup_codes_layout);

        mGoogleAuthCheckBox = dialog.findViewById(R.id.google_auth_setup);
        // When the click listener runs, the box already shows its new state. isChecked therefore
        // tells whether the user is starting setup or removing the method.
        mGoogleAuthCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoogleAuthCheckBox.isChecked()) {
                    try {
                        // onGoogleAuthenticator receives the secret and QR image and switches the
                        // section to its setup steps.
                        new GetGoogleAuthenticatorTask(getActivity(), TwoFactorSetupDialogFragment.this).execute();
                    } catch (Exception e) {
                        // If the task cannot be started, the box stays ticked and the error
                        // appears in the Google section.
                        mGoogleAuthCheckBox.setChecked(true);
                        mGoogleAuthInvalidTxt.setText("Error getting Google Authenticator two factor setup information");
                        mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Removing an active method needs confirmation. The click has already cleared
                    // the box, so NO or a cancel ticks it again.
                    if (mGoogleCode) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("Remove Google Authenticator?");

                        // set negative button: No message
                        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mGoogleAuthCheckBox.setChecked(true);
                            }
                        });
                        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mGoogleAuthCheckBox.setChecked(true);
                            }
                        });
                        alertDialogBuilder.setMessage("Are you sure you wish to remove Two Factor support for Google Authenticator? You will no longer be able to authenticated with a Google Authenticator code.");
                        // set positive button: Yes message
                        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // onRemoveGoogleAuthenticator updates the dialog once the
                                    // server answers.
                                    new RemoveGoogleAuthenticatorTask(getActivity(), TwoFactorSetupDialogFragment.this).execute();
                                } catch (Exception e) {
                                    mGoogleAuthCheckBox.setChecked(true);
                                    mGoogleAuthInvalidTxt.setText("Error deleting Google Authenticator two factor setup");
                                    mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // show returns at once. The server call happens only later, in the YES
                        // handler.
                        alertDialogBuilder.show();

                    } else {
                        // The method is not active yet, so only the setup views are hidden and
                        // nothing is sent to the server.
                        googleAuthenticationUnChecked();
                    }

                }
            }
        });

        mSMSCheckBox = dialog.findViewById(R.id.sms_text_setup);
        mSMSCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSMSCheckBox.isChecked()) {
                    // Ticking only reveals the phone entry. Nothing goes to the server until
                    // Submit is pressed.
                    mSMSTextLayout.setVisibility(View.VISIBLE);
                } else {
                    // The server removal prompt appears only when SMS is active. Otherwise the
                    // section below is hidden.
                    if (mSmsCode) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("Remove SMS Phone Number?");

                        // set negative button: No message
                        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // NO and cancel undo the untick, because the click has already
                                // cleared the box.
                                mSMSCheckBox.setChecked(true);
                            }
                        });
                        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                mSMSCheckBox.setChecked(true);
                            }
                        });
                        alertDialogBuilder.setMessage("Are you sure you wish to remove Two Factor support for SMS for this phone number? You will no longer be able to authenticated with a SMS code.");
                        // set positive button: Yes message
                        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // onRemoveSMSAuthenticator clears the number and code fields
                                    // on success, or ticks the box again on failure.
                                    new RemoveSMSAuthenticatorTask(getActivity(), TwoFactorSetupDialogFragment.this).execute();
                                } catch (Exception e) {
                                    mSMSCheckBox.setChecked(true);
                                    mSMSTextErrorTxt.setText("Error deleting SMS Authentication for two factor setup");
                                    mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        alertDialogBuilder.show();

                    } else {
                        // Setup was never finished, so hiding the section is enough.
                        mSMSTextLayout.setVisibility(View.GONE);
                    }
                }
            }
        });

        mBackupCodeCheckBox = dialog.findViewById(R.id.backup_code_setup);
        mBackupCodeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking immediately asks the server for a fresh set of codes.
                if (mBackupCodeCheckBox.isChecked()) {
                    // The connectivity check comes first, so that no task starts without a
                    // network.
                    if (Utilities.isNetworkAvailable()) {
                        try {
                            new GenerateBackupCodesTask(getActivity(), TwoFactorSetupDialogFragment.this).execute();
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("TwoFactorSetupDialogFragment", "Exception in setOnClickListener(), mBackupCodeCheckBox : " + ex.getMessage());

                            mBackupTextErrorTxt.setText("Error generating backup codes");
                            mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    } else {
                        mBackupTextErrorTxt.setText("You do not currently have connectivity to the Internet. You cannot delete backup codes without connectivity");
                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                    // Runs for every tick: after a started request, after a failed start, and when
                    // offline.
                    mBackupCodesLayout.setVisibility(View.VISIBLE);
                } else { //Remove backup codes
                    // Removal needs connectivity. Offline, the else branch ticks the box again and
                    // shows the reason.
                    if (Utilities.isNetworkAvailable()) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("Remove Backup Codes?");

                        alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // backupAuthenticationChecked ticks the box again and shows the
                                // section, undoing the click.
                                backupAuthenticationChecked();
                            }
                        });
                        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                backupAuthenticationChecked();
                            }
                        });

                        alertDialogBuilder.setMessage("Are you sure you wish to remove Two Factor support for Backup Codes? You will no longer be able to be authenticated with a backup code.");
                        // set positive button: Yes message
                        alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    new RemoveBackupCodesTask(getActivity(), TwoFactorSetupDialogFragment.this).execute();
                                } catch (Exception ex) {
                                    Utilities.logException(ex);
                                    Utilities.logError("TwoFactorSetupDialogFragment", "Exception in setOnClickListener(), mBackupCodeCheckBox : " + ex.getMessage());

                                    mBackupTextErrorTxt.setText("Error deleting backup codes");
                                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        alertDialogBuilder.show();
                        // show does not wait for an answer. This line therefore hides the section
                        // and clears the box and isBackupCodesActive right away, and NO or cancel
                        // later restore the box and section.
                        backupAuthenticationUnChecked();
                    } else {
                        mBackupTextErrorTxt.setText("You do not currently have connectivity to the Internet. You cannot delete backup codes without connectivity");
                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                        // Puts the tick back, since the click had cleared it but nothing was
                        // removed.
                        backupAuthenticationChecked();
                    }
                }
            }
        });

        mGoogleAuthCodeEdit = dialog.findViewById(R.id.google_auth_code);
        mGoogleAuthValidateBtn = dialog.findViewById(R.id.google_auth_validate);
        // Starts disabled and half transparent. The watcher below enables it once six characters
        // are typed.
        mGoogleAuthValidateBtn.setEnabled(false);
        mGoogleAuthValidateBtn.getBackground().setAlpha(128);
        mGoogleAuthValidTxt = dialog.findViewById(R.id.google_auth_valid);
        mGoogleAuthInvalidTxt = dialog.findViewById(R.id.google_auth_invalid);

        mGoogleAuthStep1Txt = dialog.findViewById(R.id.google_auth_step1);
        mGoogleAuthStep2Txt = dialog.findViewById(R.id.google_auth_step2);
        mGoogleAuthStep3Txt = dialog.findViewById(R.id.google_auth_step3);
        mGoogleQRCode = dialog.findViewById(R.id.google_qr_code);
        mGoogleCodeTxt = dialog.findViewById(R.id.google_code);

        mGoogleAuthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: after typing 12345 the length is 5, so the button stays disabled at
                // alpha 128. A sixth character makes the length 6 and enables it at alpha 255.
                // Longer input also enables it and is sent exactly as typed.
                Boolean enable = (mGoogleAuthCodeEdit.getText().toString().length() >= 6);
                if (enable) {
                    mGoogleAuthValidateBtn.getBackground().setAlpha(255);
                } else {
                    mGoogleAuthValidateBtn.getBackground().setAlpha(128);
                }
                mGoogleAuthValidateBtn.setEnabled(enable);
            }
        });

        mGoogleAuthValidateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the typed code. onValidateGoogleAuth then either marks the method active
                // or shows the invalid-code message.
                if (Utilities.isNetworkAvailable()) {
                    //validate Google Authenticator code
                    try {
                        new ValidateGoogleAuthTask(getActivity(), TwoFactorSetupDialogFragment.this).execute(mGoogleAuthCodeEdit.getText().toString());
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError("TwoFactorSetupDialogFragment", "Exception in setOnClickListener(), googleAuthenticationCheckedValid : " + ex.getMessage());
                        mGoogleAuthInvalidTxt.setText("An error occurred requesting a validating the Authentication Code. Please try again.");
                        mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    mGoogleAuthInvalidTxt.setText("You do not currently have connectivity to the Internet. You cannot request a new authentication code without connectivity");
                    mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
                }
            }
        });


        mCountryCodePicker = dialog.findViewById(R.id.sms_text_ccp);
        mSMSTextValidateBtn = dialog.findViewById(R.id.sms_text_validate);
        mSMSTextCodeEdit = dialog.findViewById(R.id.sms_text_code);
        mSMSTextValidTxt = dialog.findViewById(R.id.sms_text_valid);
        mSMSTextErrorTxt = dialog.findViewById(R.id.sms_text_error);
        mSmsTitle = dialog.findViewById(R.id.sms_title);
        mEditTextCarrierNumber = dialog.findViewById(R.id.editText_carrierNumber);

        // Registering the carrier field lets the picker build the full number with its country
        // prefix. The preference string names countries the picker gives priority, and
        // auto-detection chooses the starting country.
        mCountryCodePicker.registerCarrierNumberEditText(mEditTextCarrierNumber);
        mCountryCodePicker.setCountryPreference("US,UK,NZ,AU");
        mCountryCodePicker.setAutoDetectedCountry(true);

        mSMSTextValidateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isNetworkAvailable()) {
                    //validate Text code
                    String smsCode = mSMSTextCodeEdit.getText().toString();

                    // A blank code is ignored: no task starts and no message appears.
                    if (!Utilities.stringIsBlank(smsCode)) {
                        try {
                            new ValidateSMSCodeTask(getActivity(), TwoFactorSetupDialogFragment.this).execute(smsCode);
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("TwoFactorSetupDialogFragment", "Exception in setOnClickListener(), mSMSTextValidateBtn : " + ex.getMessage());
                            mSMSTextErrorTxt.setText("An error occurred validating the SMS Code provided. Please try again.");
                            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    mSMSTextErrorTxt.setText("You do not currently have connectivity to the Internet. You cannot validate SMS Codes without connectivity");
                    mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        mSMSTxtSubmitBtn = dialog.findViewById(R.id.sms_text_submit);

        mSMSTxtSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isNetworkAvailable()) {
                    //check validation of Phone Number
                    String smsPhoneNumber = mCountryCodePicker.getFullNumberWithPlus();

                    // As with the code field, a blank number is ignored without a message.
                    if (!Utilities.stringIsBlank(smsPhoneNumber)) {
                        try {
                            // On success, onValidateSMSPhoneNumber reveals the code field and
                            // validate button. On failure, it shows an invalid-number message.
                            new ValidateSMSPhoneNumberTask(getActivity(), TwoFactorSetupDialogFragment.this).execute(smsPhoneNumber);
                        } catch (Exception ex) {
                            Utilities.logException(ex);
                            Utilities.logError("TwoFactorSetupDialogFragment", "Exception in setOnClickListener(), mSMSTxtSubmitBtn : " + ex.getMessage());
                            mSMSTextErrorTxt.setText("An error occurred validating the SMS phone number. Please try again.");
                            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    mSMSTextErrorTxt.setText("You do not currently have connectivity to the Internet. You cannot validate SMS Phone Numbers without connectivity");
                    mSMSTextErrorTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        mGenerateBackupCodesBtn = dialog.findViewById(R.id.generate_backup_codes);
        mGenerateBackupCodesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utilities.isNetworkAvailable()) {
                    try {
                        // Each press requests a new set, and onBackupCodes replaces the codes
                        // shown.
                        new GenerateBackupCodesTask(getActivity(), TwoFactorSetupDialogFragment.this).execute();
                    } catch (Exception ex) {
                        Utilities.logException(ex);
                        Utilities.logError("TwoFactorSetupDialogFragment", "Exception in setOnClickListener(), mGenerateBackupCodesBtn : " + ex.getMessage());
                        mBackupTextErrorTxt.setText("Error generating backup codes");
                        mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                    }
                } else {
                    mBackupTextErrorTxt.setText("You do not currently have connectivity to the Internet. You cannot generate backup codes without connectivity");
                    mBackupTextErrorTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        mBackupTextErrorTxt = dialog.findViewById(R.id.backup_text_error);
        mBackupCodesMsg = dialog.findViewById(R.id.backup_codes_txt);
        mBackupCodesTxt = dialog.findViewById(R.id.backup_codes);


        // findViewById returns null when the window has no title view. In that case the centring
        // step is skipped.
        TextView androidTextViewTitle = dialog.findViewById(android.R.id.title);    //Android supplied title
        if (androidTextViewTitle != null)
            androidTextViewTitle.setGravity(Gravity.CENTER);

        Button tfCancel = dialog.findViewById(R.id.two_factor_auth_cancel);
        // if button is clicked, close the custom dialog
        tfCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without calling the host. Only Login reports back.
                dialog.dismiss();
            }
        });

        // The listener passes the argument credentials to the host, which handles the sign-in
        // itself.
        login = dialog.findViewById(R.id.two_factor_auth_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Send the positive button event back to the host activity
                mListener.onTwoFactorLoginClick(mUserName, mPassword);
                dialog.dismiss();
            }
        });

        // The initial state set by onTwoFactorSettings does not call loginReady, so in login mode
        // Login stays disabled until a Google or SMS code is validated in this dialog, even when a
        // method is already active.
        if (mFromLogin) {
            // Backup codes are not offered in login mode.
            mBackupCodeCheckBox.setVisibility(View.GONE);
            mBackupCodesLayout.setVisibility(View.GONE);
            login.setVisibility(View.VISIBLE);
            // Login starts disabled and half transparent, like the Google validate button.
            login.getBackground().setAlpha(128);
            login.setEnabled(false);
            tfCancel.setText("Cancel");
        } else {
            login.setVisibility(View.GONE);
            tfCancel.setText("Done");
        }

        //must return the dialog
        return dialog;
    }

    /**
     * Applies the fetched settings. It copies the four values when a result arrived, then builds
     * each section from the flags. A null result keeps the current flags, which are false at open,
     * so every section drops to its unchecked state. The Google and SMS UnChecked helpers hide
     * their sections but do not untick the boxes.
     */
    private void onTwoFactorSettings(AuthenticateResult twoFAuthenticateResult) {
        //Set variables
        if (twoFAuthenticateResult != null) {
            mGoogleCode = twoFAuthenticateResult.getHasGA();
            mSmsCode = twoFAuthenticateResult.getHasSMS();
            isBackupCodesActive = twoFAuthenticateResult.getHasBU();
            mSmsLastFour = twoFAuthenticateResult.getSmsLastFour();
        }

        // An active method is shown as validated, with its setup steps hidden.
        if (mGoogleCode) {
            mGoogleAuthCheckBox.setChecked(true);
            googleAuthenticationCheckedValid();
        } else {
            googleAuthenticationUnChecked();
        }

        // An active SMS number is shown masked, with every entry control hidden.
        if (mSmsCode) {
            mSMSCheckBox.setChecked(true);
            smsTextAuthenticationChecked();
        } else {
            smsTextAuthenticationUnChecked();
        }

        // Only the box and section are set here. No codes are loaded into the section until
        // Generate is pressed.
        if (isBackupCodesActive) {
            backupAuthenticationChecked();
        } else {
            backupAuthenticationUnChecked();
        }
    }

    /**
     * Fills in the secret text and QR bitmap, then shows the setup steps and code entry. A null
     * result still switches to the setup views, but without a new code or image.
     */
    private void onGoogleAuthenticator(GoogleAuthenticatorResult result) {
        if (result != null) {
            mGoogleCodeTxt.setText(result.getGoogleCode());
            mGoogleQRCode.setImageBitmap(result.getGoogleQRcode());
        }
        googleAuthenticationCheckedNotValid();
    }

    /**
     * On success, the method is marked inactive, the typed code is cleared and the section is
     * hidden. On failure, the box the user cleared is ticked again and the error is shown.
     */
    private void onRemoveGoogleAuthenticator(Boolean response) {
        if (response) {
            mGoogleCode = false;
            mGoogleAuthCodeEdit.setText("");
            googleAuthenticationUnChecked();
        } else {
            mGoogleAuthCheckBox.setChecked(true);
            mGoogleAuthInvalidTxt.setText("Error deleting Google Authenticator two factor setup");
            mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success, both the number and code fields are cleared before the section is reset. On
     * failure, the box is ticked again and the error is shown.
     */
    private void onRemoveSMSAuthenticator(Boolean response) {
        if (response) {
            mSmsCode = false;
            mSMSTextCodeEdit.setText("");
            mEditTextCarrierNumber.setText("");
            smsTextAuthenticationUnChecked();
        } else {
            mSMSCheckBox.setChecked(true);
            mSMSTextErrorTxt.setText("Error deleting SMS Authentication for two factor setup");
            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces any earlier codes in the text view with the new set and hides the error. A blank
     * result shows the generation error instead and leaves any earlier codes on screen.
     */
    private void onBackupCodes(String backupCodes) {
        if (!Utilities.stringIsBlank(backupCodes)) {
            mBackupCodesMsg.setText("Save these backup codes somewhere safe. Each code can only be used once.");
            mBackupCodesMsg.setVisibility(View.VISIBLE);
            mBackupCodesTxt.setText(backupCodes);
            mBackupCodesTxt.setVisibility(View.VISIBLE);
            mBackupTextErrorTxt.setText("");
            mBackupTextErrorTxt.setVisibility(View.GONE);
        } else {
            mBackupTextErrorTxt.setText("Error generating backup codes");
            mBackupTextErrorTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The click listener has already handled the box and the section, so this handler only clears
     * and hides the message, codes and error, or shows the delete error.
     */
    private void onRemoveBackupCodes(Boolean response) {
        if (response) {
            mBackupCodesMsg.setText("");
            mBackupCodesMsg.setVisibility(View.GONE);
            mBackupCodesTxt.setText("");
            mBackupCodesTxt.setVisibility(View.GONE);
            mBackupTextErrorTxt.setText("");
            mBackupTextErrorTxt.setVisibility(View.GONE);
        } else {
            mBackupTextErrorTxt.setText("Error deleting backup codes");
            mBackupTextErrorTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A valid code marks the method active, switches to the validated view and may enable Login.
     * An invalid one leaves the entry visible so the user can try again.
     */
    private void onValidateGoogleAuth(Boolean valid) {
        if (valid) {
            //code is valid
            mGoogleCode = true;
            googleAuthenticationCheckedValid();
            loginReady();
        } else {
            //notify that the code is invalid
            mGoogleAuthInvalidTxt.setText("An invalid Authentication Code was entered. Please try again.");
            mGoogleAuthInvalidTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A valid code marks SMS active, shows the masked number, clears the error and may enable
     * Login.
     */
    private void onValidateSMSCode(Boolean valid) {
        if (valid) {
            mSmsCode = true;
            smsTextAuthenticationChecked();
            mSMSTextErrorTxt.setText("");
            mSMSTextErrorTxt.setVisibility(View.GONE);
            loginReady();

        } else {
            mSMSTextErrorTxt.setText("Invalid SMS code.");
            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only reveals the code step. mSmsCode does not change until the texted code itself validates.
     */
    private void onValidateSMSPhoneNumber(Boolean valid) {
        if (valid) {
            mSMSTextValidateBtn.setVisibility(View.VISIBLE);
            mSMSTextCodeEdit.setVisibility(View.VISIBLE);
            mSMSTextErrorTxt.setText("");
            mSMSTextErrorTxt.setVisibility(View.GONE);
        } else {
            mSMSTextErrorTxt.setText("Invalid SMS phone number.");
            mSMSTextErrorTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing outside login mode. It reads the two checkboxes, not mGoogleCode or mSmsCode,
     * and enables Login at full alpha when either box is ticked; otherwise it disables Login at
     * half alpha.
     */
    private void loginReady() {
        if (mFromLogin) {
            Boolean enable = (mSMSCheckBox.isChecked() || mGoogleAuthCheckBox.isChecked());
            if (enable) {
                login.getBackground().setAlpha(255);
            } else {
                login.getBackground().setAlpha(128);
            }
            login.setEnabled(enable);
        }
    }

    /**
     * Validated view: only the success text remains in the Google section. The steps, secret, QR
     * image and code row are hidden.
     */
    private void googleAuthenticationCheckedValid() {
        mGoogleAuthValidTxt.setVisibility(View.VISIBLE);
        mGoogleAuthInvalidTxt.setVisibility(View.GONE);
        mGoogleAuthStep1Txt.setVisibility(View.GONE);
        mGoogleAuthStep2Txt.setVisibility(View.GONE);
        mGoogleAuthStep3Txt.setVisibility(View.GONE);
        mGoogleCodeTxt.setVisibility(View.GONE);
        mGoogleQRCode.setVisibility(View.GONE);
        mGoogleAuthCodeLayout.setVisibility(View.GONE);
        mGoogleAuthLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Setup view: the steps, secret, QR image and code row are visible, and both status texts are
     * hidden, so any earlier error is cleared.
     */
    private void googleAuthenticationCheckedNotValid() {
        mGoogleAuthValidTxt.setVisibility(View.GONE);
        mGoogleAuthInvalidTxt.setVisibility(View.GONE);
        mGoogleAuthStep1Txt.setVisibility(View.VISIBLE);
        mGoogleAuthStep2Txt.setVisibility(View.VISIBLE);
        mGoogleAuthStep3Txt.setVisibility(View.VISIBLE);
        mGoogleCodeTxt.setVisibility(View.VISIBLE);
        mGoogleQRCode.setVisibility(View.VISIBLE);
        mGoogleAuthCodeLayout.setVisibility(View.VISIBLE);
        mGoogleAuthLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flag and hides the whole section. The tick is left to the caller.
     */
    private void googleAuthenticationUnChecked() {
        mGoogleCode = false;
        mGoogleAuthLayout.setVisibility(View.GONE);
    }

    /**
     * Example: with mSmsLastFour set to 4821, the status reads "Verified and Active :
     * **********4821".
     */
    private void smsTextAuthenticationChecked() {
        mSMSTextValidateBtn.setVisibility(View.GONE);
        mSMSTextCodeEdit.setVisibility(View.GONE);
        mSMSTextErrorTxt.setVisibility(View.GONE);
        mEditTextCarrierNumber.setVisibility(View.GONE);
        mCountryCodePicker.setVisibility(View.GONE);
        mSmsTitle.setVisibility(View.GONE);
        mSMSTxtSubmitBtn.setVisibility(View.GONE);

        mSMSTextValidTxt.setText("Verified and Active : **********" + mSmsLastFour);
        mSMSTextValidTxt.setVisibility(View.VISIBLE);
        mSMSTextLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the section to an empty phone entry with the code step hidden, then hides the whole
     * section. Ticking the box again therefore starts from the number field.
     */
    private void smsTextAuthenticationUnChecked() {
        mSmsCode = false;
        mEditTextCarrierNumber.setText("");
        mEditTextCarrierNumber.setVisibility(View.VISIBLE);
        mSMSTxtSubmitBtn.setVisibility(View.VISIBLE);
        mCountryCodePicker.setVisibility(View.VISIBLE);
        mSmsTitle.setVisibility(View.VISIBLE);
        mSMSTextCodeEdit.setText("");
        mSMSTextCodeEdit.setVisibility(View.GONE);
        mSMSTextErrorTxt.setText("");
        mSMSTextErrorTxt.setVisibility(View.GONE);
        mSMSTextValidateBtn.setVisibility(View.GONE);
        mSMSTextValidTxt.setText("");
        mSMSTextValidTxt.setVisibility(View.GONE);
        mSMSTextLayout.setVisibility(View.GONE);
    }

    /**
     * Ticks the box and shows the section, without starting any request.
     */
    private void backupAuthenticationChecked() {
        mBackupCodeCheckBox.setChecked(true);
        mBackupCodesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the flag, unticks the box and hides the section. setChecked does not fire the click
     * listener, so no removal prompt follows.
     */
    private void backupAuthenticationUnChecked() {
        isBackupCodesActive = false;
        mBackupCodeCheckBox.setChecked(false);
        mBackupCodesLayout.setVisibility(View.GONE);
    }

    /**
     * Each task keeps only weak references to the context and the dialog fragment, so a pending
     * task does not hold the activity. onPostExecute hands the result to the fragment only while
     * it still has its dialog.
     */
    private static class TwoFactorTask extends AsyncTask<Object, String, AuthenticateResult> {
        /**
         * Weak references let the activity and fragment be collected while the request runs, so
         * each get may return null.
         */
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        TwoFactorTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected AuthenticateResult doInBackground(Object... params) {
            // Stays null if the call throws, so a failed fetch reaches onTwoFactorSettings as
            // null.
            AuthenticateResult result = null;
            try {
                result = new LibraryUtils(context.get()).twoFactorSetting();

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "TwoFactorTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return result;
        }

        @Override
        protected void onPostExecute(AuthenticateResult result) {
            // getDialog is null once the fragment has torn down its dialog. In that case the
            // result is dropped instead of being applied to views that are gone.
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onTwoFactorSettings(result);
        }
    }


    /**
     * Both the backup checkbox and the Generate button start this task, and each run asks the
     * server for a new set of codes.
     */
    private static class GenerateBackupCodesTask extends AsyncTask<Object, String, String> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        GenerateBackupCodesTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(Object... params) {
            // Stays null if the call throws, and null is what onBackupCodes then receives.
            String result = null;
            try {
                result = new LibraryUtils(context.get()).generateBackupCodes();

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "GenerateBackupCodesTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Results that arrive after the dialog is gone are dropped, as in every task here.
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onBackupCodes(result);
        }
    }

    /**
     * Takes the typed code as its only parameter.
     */
    private static class ValidateSMSCodeTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        ValidateSMSCodeTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // The cast and the call are both inside the try, so a wrong or missing argument also
            // ends as false.
            boolean result = false;
            try {
                String smsCode = (String) params[0];
                result = new LibraryUtils(context.get()).validateSMSCode(smsCode);
            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "ValidateSMSCodeTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onValidateSMSCode(result);
        }
    }

    /**
     * The parameter is the full number with its plus-prefixed country code, as built by the
     * picker.
     */
    private static class ValidateSMSPhoneNumberTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        ValidateSMSPhoneNumberTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // False for a rejected number and for any exception, so a network failure is shown as
            // an invalid number.
            boolean result = false;
            try {
                String smsPhoneNumber = (String) params[0];
                result = new LibraryUtils(context.get()).validateSMSPhoneNumber(smsPhoneNumber);
            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "ValidateSMSPhoneNumberTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onValidateSMSPhoneNumber(result);
        }
    }

    /**
     * Fetches the setup secret and QR image for the authenticator app.
     */
    private static class GetGoogleAuthenticatorTask extends AsyncTask<Object, String, GoogleAuthenticatorResult> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        GetGoogleAuthenticatorTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected GoogleAuthenticatorResult doInBackground(Object... params) {
            // Null on any exception. onGoogleAuthenticator still switches to the setup views in
            // that case.
            GoogleAuthenticatorResult authenticatorResult = null;
            try {
                authenticatorResult = new LibraryUtils(context.get()).getGoogleAuthenticator();

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "removeGoogleAuthenticator() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return authenticatorResult;
        }

        @Override
        protected void onPostExecute(GoogleAuthenticatorResult result) {
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onGoogleAuthenticator(result);
        }
    }

    /**
     * Removes every backup code on the server. The click listener has already hidden the section.
     */
    private static class RemoveBackupCodesTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        RemoveBackupCodesTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Defaults to false, so a thrown exception shows the delete error.
            Boolean result = false;
            try {

                result = new LibraryUtils(context.get()).deleteBackupCodes();

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "RemoveBackupCodesTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onRemoveBackupCodes(result);
        }
    }

    /**
     * Started only from the YES button of the removal prompt.
     */
    private static class RemoveGoogleAuthenticatorTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        RemoveGoogleAuthenticatorTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // False on an exception as well, which makes onRemoveGoogleAuthenticator tick the box
            // again.
            Boolean result = false;
            try {

                result = new LibraryUtils(context.get()).deleteGoogleAuthenticator();

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "removeGoogleAuthenticator() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onRemoveGoogleAuthenticator(result);
        }
    }

    /**
     * Started only from the YES button of the SMS removal prompt.
     */
    private static class RemoveSMSAuthenticatorTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        RemoveSMSAuthenticatorTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // False on an exception as well, which makes onRemoveSMSAuthenticator tick the box
            // again and show the error.
            Boolean result = false;
            try {

                result = new LibraryUtils(context.get()).deleteSMSAuthentication();

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "RemoveSMSAuthenticatorTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onRemoveSMSAuthenticator(result);
        }
    }

    /**
     * Takes the typed code, at least six characters as the watcher requires, as its only
     * parameter.
     */
    private static class ValidateGoogleAuthTask extends AsyncTask<Object, String, Boolean> {
        private final WeakReference<Context> context;
        private final WeakReference<TwoFactorSetupDialogFragment> fragment;

        ValidateGoogleAuthTask(Context context, TwoFactorSetupDialogFragment fragment) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // False unless the server accepts the code. An exception in the call also leaves it
            // false, which shows the invalid-code message.
            Boolean result = false;
            // The cast sits outside the try, so a non-String argument escapes doInBackground rather
            // than coming back as false.
            String code = (String) params[0];
            try {
                result = new LibraryUtils(context.get()).validateGoogleAuthenticator(code);

            } catch (Exception e) {
                Utilities.logError("TwoFactorSetupDialogFragment", "googleAuthValidateTask() doInBackground : Exception  " + e.getMessage());
                Utilities.logException(e);

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a true result sets mGoogleCode, so a dropped or failed result leaves setup open
            // for another try.
            if (fragment.get() != null && fragment.get().getDialog() != null)
                fragment.get().onValidateGoogleAuth(result);
        }
    }
}
