/*
 * Connects the app's server client, its local database, shared preferences and the GlobalState
 * singleton for sign-in, two-factor setup, form library and dispatch sync, and the form instance
 * lifecycle. Each instance call opens its own DBAdapter and closes it in finally, and most methods
 * log failures and return null, false, 0 or an empty list instead of throwing. Online sign-in
 * saves menu flags and the user record, which offline sign-in later reads back; library syncs
 * compare server lists with local tables by id while GlobalState.loadingDispatches is held true. A
 * form instance is started with a media directory and a database row, saved under a display-mask
 * name, and submitted as SUBMITTED, or kept as SYNC when sending fails. Static helpers build
 * content types and report paths, and two AsyncTasks download media and PDF reports.
 */
package com.sydadex.fastfield.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.sydadex.fastfield.PDFReportActivity;
import com.sydadex.fastfield.R;
import com.sydadex.fastfield.data.DBAdapter;
import com.sydadex.fastfield.data.GoogleAuthenticatorResult;
import com.sydadex.fastfield.fieldmodels.DataSource;
import com.sydadex.fastfield.fieldmodels.DeviceInfo;
import com.sydadex.fastfield.fieldmodels.Field;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupRemoteFieldData;
import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperApiClient;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.GatekeeperResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

public class LibraryUtils {
	
	private static final String LOG_TAG = LibraryUtils.class.getSimpleName();
	
	/**
	 * Context behind every database, preferences and system-service call. authenticate() casts it
	 * to Activity for the single-sign-on checks, so those paths need an instance built from an
	 * Activity; a plain application context ends in ClassCastException there.
	 */
	private Context mContext;

    public LibraryUtils(Context context) {
    	mContext = context;
    }
    
    
    /**
     * Reports whether any location source is switched on. From KitKat on, the LOCATION_MODE
     * setting decides and a missing setting counts as off. On older releases the setting holding
     * the comma-separated list of allowed providers is read instead, and a blank or null list
     * counts as off.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else {
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !Utilities.stringIsBlank(locationProviders);
        }
    }
    
    
    /**
     * Status codes for authentication outcomes. Within this class only NO_CONNECTION and
     * LIMITED_CONNECTION are raised, by the connectivity checks that run before the online server
     * calls; they travel as the status of a GatekeeperException.
     */
    public static final int AUTHENTICATE_NO_CONNECTION = 1000;
    public static final int AUTHENTICATE_LIMITED_CONNECTION = 1001;
    public static final int AUTHENTICATE_SERVER_ERROR = 1002;
    public static final int AUTHENTICATE_USERNAME_PASSWORD_INVALID = 1003;
    public static final int AUTHENTICATE_OTHER = 1004;
    public static final int AUTHENTICATE_REFUSED = 1005;
    public static final int AUTHENTICATE_USER_DISABLED = 1006;
    public static final int AUTHENTICATE_ACCOUNT_INACTIVE = 1007;
	/**
	 * Result codes that authenticate() compares with the server result. When the code equals one
	 * of these three, the login counts as unfinished: no menu flags, preferences, custom menu file
	 * or local user record are written, and the result is returned for the caller to handle.
	 */
	public static int ACCOUNT_NEED_TWOFACTOR = 409;
	public static int ACCOUNT_NEED_TWOFACTOR_SETUP = 408;
	public static int ACCOUNT_PASSWORD_EXPIRED = 410;
    public static final int AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR = 1008;
	public static final int AUTHENTICATE_ACCOUNT_TWOFACTOR_ERROR = 1009;
    public static final int AUTHENTICATE_ACCOUNT_PASSWORD_EXPIRED = 1010;
	public static final int AUTHENTICATE_ACCOUNT_NEED_TWOFACTOR_SETUP = 1011;
	public static final int AUTHENTICATE_REGION = 1020;
	/**
	 * Byte count below which DownloadAndViewPDFTask treats a downloaded report as failed. For
	 * example a 1500-byte body returns null and never opens the viewer, while 2000 bytes or more
	 * passes.
	 */
	public static final int MIN_PDF_SIZE = 2000;
    
    /**
     * Asks the server for a remote lookup's values, posting the body built by buildRemoteLookup
     * together with the account id. Returns null when no network is reported, or when building the
     * body or the client call throws; in that case the exception message is only logged.
     */
    public HashMap<String, String> remoteLookup(LookupField field, int accountId) {
    	HashMap<String, String> dataSource = null;
    	String remoteData = "";
    	
    	if (Utilities.isNetworkAvailable() == true) {
            Utilities.logInfo("LibraryUtils:remoteLookup","Remote lookup for " + field.getMappingName());
			String message="";
			try {
				remoteData = buildRemoteLookup(field);
				dataSource = GatekeeperApiClient.getInstance().retrieveRemoteLookup(field, remoteData, accountId);
			} catch (Exception ex) {
				message = ex.getMessage();
				Utilities.logError(LOG_TAG, "remoteLookup() : error getting remote lookup: " + message);
			}
    	}
    	
    	return dataSource;
    }
    
    /**
     * Builds the request body by hand: the mapping name plus a searchMappings array with one
     * searchField/searchValue pair per remote field mapping. Field keys and values are escaped as
     * JSON string content; the mapping name is inserted as it is.
     */
    private static String buildRemoteLookup(LookupField field) {
    	StringBuilder strBuilder = new StringBuilder();
    	// One-based position of the current mapping, compared with the list size so only the last
    	// object omits its trailing comma. With three mappings, items 1 and 2 close with "}," and
    	// item 3 closes with "}", which keeps the array valid JSON.
    	int nCount = 1;
    	
    	strBuilder.append("{");
    	strBuilder.append("    \"mappingName\" : \"");
    	strBuilder.append(field.getMappingName());
    	strBuilder.append("\",");
    	strBuilder.append("    \"searchMappings\" :");
    	strBuilder.append("    [");
    	// A null mapping list still yields a well-formed body whose searchMappings array is empty.
    	if (field.getRemoteFieldMappings() != null) {
            for (LookupRemoteFieldData data : field.getRemoteFieldMappings()) {
                strBuilder.append("        {");
                strBuilder.append("            \"searchField\" : \"");
                strBuilder.append(escapeJson(data.getFieldKey()));
                strBuilder.append("\",");
                strBuilder.append("            \"searchValue\" : \"");
                strBuilder.append(escapeJson(data.getValue()));
                strBuilder.append("\"");
                if (nCount < field.getRemoteFieldMappings().size())
                    strBuilder.append("        },");
                else
                    strBuilder.append("        }");
                nCount++;

            }
        }
    	strBuilder.append("    ]");
    	strBuilder.append("}");
    	return strBuilder.toString();
    }

    /**
     * Reuses JSONObject.quote for the escaping rules and then strips the two quote marks it wraps
     * around the result, leaving only the escaped content for insertion between quotes the caller
     * has already written. String.valueOf turns a null value into the text null rather than
     * failing.
     */
    private static String escapeJson(Object value) {
    	String quoted = JSONObject.quote(String.valueOf(value));
    	return quoted.substring(1, quoted.length() - 1);
    }
    
    /**
     * Fetches the lookup and global list definitions for the account. Returns null when no network
     * is reported or the client call throws, after logging the account id with the message.
     */
    public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) {
    	AuthenticateResult authenticateResult=null;
    	if (Utilities.isNetworkAvailable() == true) {
            Utilities.logInfo("LibraryUtils:retrieveLookupGlobalListDefinitions","Retrieving lookup and global lists, accountId: " + accountId);
	    	try {
	    		authenticateResult = GatekeeperApiClient.getInstance().retrieveLookupGlobalListDefinitions(accountId);
	    	} catch (Exception ex) {
                Utilities.logError("LibraryUtils:retrieveLookupGlobalListDefinitions error for account " + accountId, ex.getMessage());
	    	}
    	}
    	
    	return authenticateResult;
    }
    
    /**
     * Returns the region URL the server gives for prodUrl, or an empty string in offline mode or
     * on any error. This is gated on GlobalState.workOffline, not on the live network check that
     * the lookup calls above use.
     */
    public String getRegion(String prodUrl) {
    	String regionUrl="";
    	if (!GlobalState.getInstance().workOffline){
            Utilities.logInfo("LibraryUtils:getRegion","Getting region");
	    	try {
	    		regionUrl = GatekeeperApiClient.getInstance().getRegion(prodUrl);
                Utilities.logInfo("LibraryUtils:getRegion","Region PROD URL : " + regionUrl);
	    	} catch(Exception ex) {
	    		String message = ex.getMessage();
				Utilities.logError(LOG_TAG, "getRegion() : Error getting region " + message);
	    	}
    	}
		return regionUrl;
    }
    
    /**
     * Reads the two-factor settings endpoint and wraps its status code and JSON data in an
     * AuthenticateResult. Any exception, including a null result from httpGet reaching getCode(),
     * ends in a remote log entry and a null return.
     */
    public AuthenticateResult twoFactorSetting() {
    	AuthenticateResult result=null;
    	try {    				
			GatekeeperResult results = GatekeeperApiClient.getInstance().httpGet(GatekeeperApiClient.getBaseUrl()+ "api/tfa", "twoFactorSetting");
			result = new AuthenticateResult(results.getCode(), results.getData());

		} catch (Exception ex) {
			Utilities.logRemote("LibraryUtils, twoFactorSetting()"," Exception = " + ex.getMessage());
		} 
    	return result;
    }
    
    /**
     * Posts the entered code as a query parameter with an empty body. Success needs a non-null
     * result whose status is 201 or below; any other status, or an exception, gives false.
     */
    public Boolean validateGoogleAuthenticator(String code){   	       
    	Boolean result = false;
    	GatekeeperResult results;    	    		
    	try {    		
			results = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl()+ "/api/tfa/ga/validate?code="+ code, "POST", "", "validateGoogleAuthenticator");
			if (results != null && results.getCode() <= 201) {				
				result = true;
			}			
    	} catch (Exception ex) {
            Utilities.logRemote("LibraryUtils, validateGoogleAuthenticator()"," Exception = " + ex.getMessage());
		} 
		return result;
    }
    
    /**
     * Removes the authenticator-app method on the server; true only when the server answers with a
     * status of 201 or below, false on any other status or an exception.
     */
    public Boolean deleteGoogleAuthenticator(){
    	Boolean result = false;
    	GatekeeperResult results;
    	try {
    		results = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + "api/tfa/ga", "deleteGoogleAuthenticator");
    		if (results != null && results.getCode() <= 201) {
    			result = true;
    		}
        } catch (Exception ex) {
        	Utilities.logRemote("LibraryUtils, deleteGoogleAuthenticator()"," Exception = " + ex.getMessage());
        } 
    	return result;
    }
    
    /**
     * Removes the stored backup codes on the server, with the same 201-or-below success rule;
     * errors are logged remotely and give false.
     */
    public Boolean deleteBackupCodes() {
		Boolean result = false;
		GatekeeperResult results;
		try {
			results = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + "api/tfa/backupcodes", "deleteBackupCodes");
			if (results != null && results.getCode() <= 201) {
				result = true;
			}
		} catch (Exception ex) {
			Utilities.logRemote("LibraryUtils, deleteGoogleAuthenticator()"," Exception = " + ex.getMessage());
		}
		return result;
	}
    
    /**
     * Requests fresh authenticator setup data by POST and wraps the returned JSON in a
     * GoogleAuthenticatorResult. Returns null on a status above 201, a null result or an
     * exception.
     */
    public GoogleAuthenticatorResult getGoogleAuthenticator() {
    	GoogleAuthenticatorResult result = null;
    	GatekeeperResult results;      	    		
    	try {    		
			results = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl()+ "api/tfa/ga", "POST", "", "getGoogleAuthenticator");
			if (results != null && results.getCode() <= 201) {
				result = new GoogleAuthenticatorResult(results.getData());
			}
		} catch (Exception ex) {
			Utilities.logRemote("LibraryUtils, getGoogleAuthenticator()"," Exception = " + ex.getMessage());
		} 
    	return result;
    }
    
    /**
     * Removes the SMS two-factor method on the server; true only for a status of 201 or below.
     */
    public Boolean deleteSMSAuthentication(){
    	Boolean result = false;
    	GatekeeperResult results;
    	try {
    		results = GatekeeperApiClient.getInstance().httpDelete(GatekeeperApiClient.getBaseUrl() + "api/tfa/sms", "deleteSMSAuthentication");
    		if (results != null && results.getCode() <= 201) {
    			result = true;
    		}
        } catch (Exception ex) {
        	Utilities.logRemote("LibraryUtils, deleteSMSAuthentication()"," Exception = " + ex.getMessage());
        } 
    	return result;
    }
    
    /**
     * Registers the phone number for SMS codes. The number is URL-encoded with the platform
     * default charset before going into the query, so a value such as "+1 555" travels as
     * "%2B1+555". Same success rule as the other two-factor calls.
     */
    public Boolean validateSMSPhoneNumber(String number){
    	Boolean result = false;
    	GatekeeperResult results;
    	try {
    		results = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/sms?number="+ URLEncoder.encode(number), "POST", "", "validateSMSPhoneNumber");
    		if (results != null && results.getCode() <= 201) {
    			result = true;
    		}
        } catch (Exception ex) {
        	Utilities.logRemote("LibraryUtils, validateSMSPhoneNumber()"," Exception = " + ex.getMessage());
        } 
    	return result;
    }
    
    /**
     * Checks an SMS code sent as a query parameter; true only when the server answers with a
     * status of 201 or below.
     */
    public Boolean validateSMSCode(String code){
    	Boolean result = false;
    	GatekeeperResult results;
    	try {
    		results = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/sms/validate?code="+ code, "POST", "", "validateSMSCode");
    		if (results != null && results.getCode() <= 201) {
    			result = true;
    		}
        } catch (Exception ex) {
        	Utilities.logRemote("LibraryUtils, validateSMSPhoneNumber()"," Exception = " + ex.getMessage());
        } 
    	return result;
    }
    
    /**
     * Asks the server to generate new backup codes and returns the "codes" field of the response
     * data as text. optString gives an empty string when that field is missing; null comes back on
     * a status above 201, missing data or an exception.
     */
    public String generateBackupCodes() {
    	String codes = null;
    	GatekeeperResult results;
    	try {
    		results = GatekeeperApiClient.getInstance().httpPostOrPut(GatekeeperApiClient.getBaseUrl() + "api/tfa/backupcodes", "POST", "", "validateSMSCode");
    		if (results != null && results.getCode() <= 201) {
    			if (results.getData() != null) {
    				codes = results.getData().optString("codes");
    			}
    			
    		}
        } catch (Exception ex) {
        	Utilities.logRemote("LibraryUtils, generateBackupCodes()"," Exception = " + ex.getMessage());
        } 
    	return codes;
    }

    /**
     * Used to authenticate user.
     */
	public AuthenticateResult authenticate(String userName, String password, String twoFactorCode) throws GatekeeperException {
        // Two paths chosen by GlobalState.workOffline. Online: checks connectivity and throws
        // GatekeeperException with NO_CONNECTION or LIMITED_CONNECTION, authenticates with the
        // server, and on a finished login copies menu flags into GlobalState and preferences,
        // refreshes the custom menu file and stores the user in the local db. Offline: looks the
        // user up in the db, puts its session back on the client and restores menu flags from
        // preferences. Exceptions from the server authenticate call propagate; offline failures
        // return null.
        Utilities.logRemoteDebug(LOG_TAG, "=== DEBUG === authenticate() entry");
		AuthenticateResult authResult=null;
		String strMessage="";
		int nMessage = 0;

        if (!GlobalState.getInstance().workOffline) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork == null) {
                nMessage = AUTHENTICATE_NO_CONNECTION;
                strMessage = "No connectivity to internet";
                throw new GatekeeperException(strMessage, nMessage);
            } else if (!activeNetwork.isConnected()) {
                nMessage = AUTHENTICATE_LIMITED_CONNECTION;
                strMessage = "Limited or no connectivity to internet";
                throw new GatekeeperException(strMessage, nMessage);
            } else {
                Utilities.logRemoteDebug("LibraryUtils:authenticate", "=== DEBUG === Using network login");
                // The single-sign-on choice is read from the Activity; this cast is outside any
                // try, so a non-Activity context throws out of the method.
                boolean autoLogin = Utilities.isSingleSignOn((Activity) mContext);
                try {
                    authResult = GatekeeperApiClient.getInstance().authenticate(userName, password, twoFactorCode, autoLogin);
                } catch (GatekeeperException gkEx) {
                    throw gkEx;
                }

                // A null result, or one carrying one of the three unfinished-login codes, skips
                // all of the state handling below and is returned unchanged.
                if (authResult!=null && authResult.getCode() != ACCOUNT_NEED_TWOFACTOR && authResult.getCode() != ACCOUNT_NEED_TWOFACTOR_SETUP && authResult.getCode() != ACCOUNT_PASSWORD_EXPIRED) {
                    //-- Successful authentication
                    GlobalState.getInstance().formsMenuHidden = authResult.isFormsMenuHidden();
                    GlobalState.getInstance().libraryMenuHidden = authResult.isLibraryMenuHidden();
                    GlobalState.getInstance().inBoxMenuHidden = authResult.isInBoxMenuHidden();
                    GlobalState.getInstance().syncMenuHidden = authResult.isSyncMenuHidden();
                    GlobalState.getInstance().submittedMenuHidden = authResult.isSubmittedMenuHidden();
                    GlobalState.getInstance().kioskMenuHidden = authResult.isKioskMenuHidden();
                    GlobalState.getInstance().switchAccountsMenuHidden = authResult.isSwitchAccountsMenuHidden();
                    GlobalState.getInstance().defaultDateFormat = authResult.getDefaultDateFormat();
                    GlobalState.getInstance().customMenuFile = authResult.getCustomMenuFile();
					GlobalState.getInstance().customMenuVersion = authResult.getCustomMenuVersion();
					// A custom menu version of 0 clears the file name in GlobalState, so later
					// checks see no custom menu for this login.
					if (GlobalState.getInstance().customMenuVersion == 0) {
						GlobalState.getInstance().customMenuFile = "";
					}


                    // Menu flags and the date format are keyed by user id and the custom menu
                    // settings by account id, e.g. "12_syncMenuHidden" and "7_customMenuFile"; the
                    // offline branch reads these same keys back.
                    SharedPreferences prefs = mContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString("loginUser", authResult.getUserName());
                    editor.putBoolean(authResult.getUserId() + "_formsMenuHidden", authResult.isFormsMenuHidden());
                    editor.putBoolean(authResult.getUserId() + "_libraryMenuHidden", authResult.isLibraryMenuHidden());
                    editor.putBoolean(authResult.getUserId() + "_inBoxMenuHidden", authResult.isInBoxMenuHidden());
                    editor.putBoolean(authResult.getUserId() + "_syncMenuHidden", authResult.isSyncMenuHidden());
                    editor.putBoolean(authResult.getUserId() + "_submittedMenuHidden", authResult.isSubmittedMenuHidden());
                    editor.putBoolean(authResult.getUserId() + "_kioskMenuHidden", authResult.isKioskMenuHidden());
                    editor.putBoolean(authResult.getUserId() + "_switchAccountsMenuHidden", authResult.isSwitchAccountsMenuHidden());
                    editor.putString(authResult.getUserId() + "_defaultDateFormat", authResult.getDefaultDateFormat());

					// Custom menu values saved earlier for this account, defaulting to an empty
					// name and version -1 when nothing was saved.
					String prefCustomMenuFile = prefs.getString(authResult.getAccountId() + "_customMenuFile", "");
					int prefCustomMenuInt = prefs.getInt(authResult.getAccountId() + "_customMenuVersion", -1);

					// Only a positive server version touches the stored menu. If the server result
					// has a blank file name while a saved name exists, the saved values are reset.
					// Otherwise the file is fetched when nothing is saved, the saved version is
					// lower, or the saved file is missing from the custom menu directory. Example:
					// saved version 3, server version 4 with a file name, so the preferences get 4
					// and the file is downloaded.
					if (GlobalState.getInstance().customMenuVersion > 0) {
						if ((Utilities.stringIsBlank(authResult.getCustomMenuFile()) && !Utilities.stringIsBlank(prefCustomMenuFile))) {
							//-- Clear the saved custom menu settings
							editor.putString(authResult.getAccountId() + "_customMenuFile", "");
							editor.putInt(authResult.getAccountId() + "_customMenuVersion", -1);
						} else if ((!Utilities.stringIsBlank(authResult.getCustomMenuFile()) && Utilities.stringIsBlank(prefCustomMenuFile))
								|| (!Utilities.stringIsBlank(authResult.getCustomMenuFile()) && !Utilities.stringIsBlank(prefCustomMenuFile)
								&& prefCustomMenuInt < GlobalState.getInstance().customMenuVersion)
								|| (!Utilities.stringIsBlank(authResult.getCustomMenuFile()) && !Utilities.fileExists(Utilities.customMenuStorageDirectory(), prefCustomMenuFile))) {

							editor.putString(authResult.getAccountId() + "_customMenuFile", authResult.getCustomMenuFile());
							editor.putInt(authResult.getAccountId() + "_customMenuVersion", authResult.getCustomMenuVersion());

							String mediaDownloadDirectory = Utilities.customMenuStorageDirectory();

							// The file name comes from the server, so it must resolve inside the
							// download directory; a name such as "../x.json" is rejected and only
							// logged.
							if (isInsideDirectory(mediaDownloadDirectory, GlobalState.getInstance().customMenuFile)) {
								String downloadUrl = "";
								// Errors in the URL lookup and in the download are each logged
								// separately, and neither one stops the login.
								try {
									downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(GlobalState.getInstance().customMenuFile);
								} catch (GatekeeperException amazonEx) {
									Utilities.logException(amazonEx);
									Utilities.logError("AmazonDownloadFileTask - authenticate():mediaAmazonDownloadUrl() - custom menu url", amazonEx.getMessage());
								}

								try {
									GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, mediaDownloadDirectory, GlobalState.getInstance().customMenuFile);
								} catch (GatekeeperException amazonEx) {
									Utilities.logException(amazonEx);
									Utilities.logError("AmazonDownloadFileTask - authenticate():mediaDownloadFile() - custom menu file ", amazonEx.getMessage());
								}
							} else {
								Utilities.logError(LOG_TAG, "authenticate() : invalid custom menu file name " + GlobalState.getInstance().customMenuFile);
							}

						}
					}

                    // apply() updates the in-memory preferences at once and writes them to disk in
                    // the background.
                    editor.apply();

                    //-- Persist user data to local db
                    DBAdapter db = new DBAdapter(mContext);
                    try {
                        db.open();
                        // For single sign-on the stored name is the one the server returned,
                        // otherwise the name the user typed; the offline branch later looks users
                        // up by this stored name.
                        String noPasswordUserName = "";
                        if (Utilities.isSingleSignOn((Activity) mContext))
                            noPasswordUserName = authResult.getUserName();
                        else
                            noPasswordUserName = userName;
                        // Saves the password together with the session token and its expiry, which
                        // the offline branch needs for userLogin and for restoring the session.
                        // Database errors here are swallowed, so the online result is still
                        // returned.
                        db.userPersist(authResult.getUserId(),
                                authResult.getAccountId(),
                                noPasswordUserName,
                                password,
                                authResult.getFirstName(),
                                authResult.getLastName(),
                                authResult.getSessionToken(),
                                authResult.getSessionExpiration()
                        );
                    } catch (Exception e1) {
                    } finally {
                        db.close();
                    }
                }
            }
        } else {
            //-- Try offline authentication against the local db
            if (Utilities.isSingleSignOn((Activity) mContext)) {
                Utilities.logInfo("LibraryUtils:authenticate", "Single Signon Offline Mode");
                // In single-sign-on mode the offline lookup matches on the user name only; the
                // password argument takes no part in it.
                DBAdapter db = new DBAdapter(mContext);
                try {
                    db.open();
                    authResult = db.userLoginNoPassword(userName);
                    if (authResult != null) {
                        // Puts the saved session token and expiry back on the shared client, so
                        // later server calls reuse that session.
                        GatekeeperApiClient.getInstance().setCredentials(authResult.getSessionToken(), authResult.getSessionExpiration());
                    }
                } catch (Exception ex) {
                    //result=null. Indicates error
                } finally {
                    db.close();
                }
            } else {
                // Password path: the local db must hold a record saved by an earlier online login
                // for userLogin to match.
                Utilities.logInfo("LibraryUtils:authenticate", "Using local db login");
                DBAdapter db = new DBAdapter(mContext);
                try {
                    db.open();
                    authResult = db.userLogin(userName, password);
                    if (authResult != null) {
                        GatekeeperApiClient.getInstance().setCredentials(authResult.getSessionToken(), authResult.getSessionExpiration());
                    }
                } catch (Exception ex) {
                    //result=null. Indicates error
                } finally {
                    db.close();
                }
            }

            // No matching offline user, or a database error; GlobalState keeps its previous menu
            // values.
            if (authResult == null) {
                return null;
            }
            //-- Set menu visibility based on last saved offline state
            SharedPreferences prefs = mContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
            // Defaults apply when no online login for this user was saved on the device: the
            // forms, inbox, sync and submitted menus are shown, while the library, kiosk and
            // switch-accounts menus are hidden.
            GlobalState.getInstance().formsMenuHidden = prefs.getBoolean(authResult.getUserId() + "_formsMenuHidden", false);
            GlobalState.getInstance().libraryMenuHidden = prefs.getBoolean(authResult.getUserId() + "_libraryMenuHidden", true);
            GlobalState.getInstance().inBoxMenuHidden = prefs.getBoolean(authResult.getUserId() + "_inBoxMenuHidden", false);
            GlobalState.getInstance().syncMenuHidden = prefs.getBoolean(authResult.getUserId() + "_syncMenuHidden", false);
            GlobalState.getInstance().submittedMenuHidden = prefs.getBoolean(authResult.getUserId() + "_submittedMenuHidden", false);
            GlobalState.getInstance().kioskMenuHidden = prefs.getBoolean(authResult.getUserId() + "_kioskMenuHidden", true);
            GlobalState.getInstance().switchAccountsMenuHidden = prefs.getBoolean(authResult.getUserId() + "_switchAccountsMenuHidden", true);
            GlobalState.getInstance().defaultDateFormat = prefs.getString(authResult.getUserId() + "_defaultDateFormat", "");
			// Same zero-version rule as the online branch. A missing saved version reads as -1,
			// which keeps the saved file name.
			GlobalState.getInstance().customMenuFile = prefs.getString(authResult.getAccountId() + "_customMenuFile", "");
			GlobalState.getInstance().customMenuVersion = prefs.getInt(authResult.getAccountId() + "_customMenuVersion", -1);
			if (GlobalState.getInstance().customMenuVersion == 0) {
				GlobalState.getInstance().customMenuFile = "";
			}
        }

        return authResult;
	}
	
	/**
	 * True when the local db holds the form; any database error reads as false.
	 */
	public Boolean formExists(int formId) {
		Boolean result = false;
    	DBAdapter db = new DBAdapter(mContext);
    	try {	    
    		db.open();    		
    		result = db.formExists(formId);    		    		
    	} catch (Exception e) {
    		//-- Indicates result=false
    	} finally {
    		db.close();
    	}
    	return result;
	}
	
	/**
	 * Empties the local form library and dispatch tables, then removes the download cache
	 * directory. A database error stops neither the directory delete nor the log entry.
	 */
	public void clearCache() {
		DBAdapter db = new DBAdapter(mContext);
		
		try {
			db.open();
			db.formLibraryDeleteAll();
			db.formDispatchDeleteAll();
		} catch (Exception ex) {
		} finally {
			db.close();	
		}
		
		//Delete the cache directory and files
		File downloadCacheDir = new File(Utilities.downloadCacheStorageDirectory());
		Utilities.deleteDirectory(downloadCacheDir);
		Utilities.logRemote("User Action","clearCache(): User has chosen to CLEAR CACHE");
	}

	/**
	 * Deletes global lists and lookup lists in two separate open/close rounds on one adapter, so a
	 * failure in the first round does not prevent the second.
	 */
	public void deleteGlobalAndLookupLists() {
        Utilities.logRemote("User Action","deleteGlobalAndLookupLists(): User has chosen to DELETE ALL GLOBAL AND LOOKUP LISTS");
        try {
            DBAdapter db = new DBAdapter(mContext);
            try {
                db.open();
                db.deleteGlobalLists();
            } catch (Exception e) {
                Utilities.logError(LOG_TAG, "deleteGlobalAndLookupLists() : Error deleting Global Lists " + e.getMessage());
            } finally
            {
                db.close();
            }
            try {
                db.open();
                db.deleteLookupLists();
            } catch (Exception e) {
                Utilities.logError(LOG_TAG, "deleteGlobalAndLookupLists() : Error deleting Lookup Lists " + e.getMessage());
            } finally {
                db.close();
            }
        } catch (Exception ex) {
            Utilities.logError(LOG_TAG, "deleteGlobalAndLookupLists() : Error deleting Lists " + ex.getMessage());
        }
        Utilities.logRemote("User Action","deleteGlobalAndLookupLists(): User has chosen to DELETE ALL GLOBAL AND LOOKUP LISTS - Completed");
    }
	
	/**
	 * Removes the download cache and media directories from storage; this method makes no
	 * DBAdapter call.
	 */
	public void deleteDatabase() {	
		//Delete the cache directory and files
		File downloadCacheDir = new File(Utilities.downloadCacheStorageDirectory());
		Utilities.deleteDirectory(downloadCacheDir);
		
		//Delete the media directory
		File mediaCacheDir = new File(Utilities.mediaStorageDirectory());
		Utilities.deleteDirectory(mediaCacheDir);
		
		Utilities.logRemote("User Action","deleteDatabase(): User has chosen to DELETE DATABASE");
	}
	
	/**
	 * Used to upload form media files to Amazon S3, or to the media post override URL if one is set.
	 */
	public Boolean saveFormMedia(int accountId, JSONObject dataPacket, Form form, String mediaFileName, int nCount, int fileTotal) throws GatekeeperException  {	
		// The method returns true or throws: a missing file logs an error and raises
		// GatekeeperException, and failures from either upload path propagate to the caller.
		Boolean result = true;

		// A blank override URL selects the server-managed upload, which receives the account id
		// and data packet; a non-blank one posts the file straight to the override URL.
		String postOverrideUrl = Utilities.retrieveMediaPostOverrideUrl(mContext.getApplicationContext());

		File fileUpload = new File(form.mediaDirectory(), mediaFileName);
		if (fileUpload.exists()) {
			if (Utilities.stringIsBlank(postOverrideUrl)) {
				GatekeeperApiClient.getInstance().mediaAmazonUploadFile(accountId, dataPacket, form.mediaDirectory(), mediaFileName, GatekeeperApiClient.UploadFileType.MEDIA,false);
			} else {
				SubmissionUtils.directPostFormMedia(form.mediaDirectory(), mediaFileName, postOverrideUrl);
			}
			Utilities.logRemote(LOG_TAG,"saveFormMedia() : File Upload Success " + nCount + " of " + fileTotal + " : " + fileUpload.getPath());
		} else {
			Utilities.logError(LOG_TAG,"saveFormMedia() : Form Media Not Found for upload: " + fileUpload.getPath());
			throw new GatekeeperException("Form Media Not Found for upload for file " + fileUpload.getPath());
		}
		
		return result;
	}
	
	/**
	 * Maps a file's extension, compared in lowercase, to a MIME type, defaulting to image/jpeg for
	 * unknown or missing extensions. "Report.PDF" gives application/pdf, and "photo." has an empty
	 * extension and gives image/jpeg.
	 */
	public static String getContentType(String fileName) {
		String result = "image/jpeg";
		int extensionPos = fileName.lastIndexOf('.');
		int slashPos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		String extension = "";
		// A dot only counts when it comes after the last forward or back slash. For "dir.v2/file"
		// the dot is at 3 and the slash at 6, so the extension stays empty.
		if (extensionPos > slashPos) {
			extension = fileName.substring(extensionPos + 1);
		}
		extension = extension.toLowerCase();
		switch (extension) {
			case "doc":
			case "dot":
				result = "application/msword";
				break;
			case "docx":
				result = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
				break;
			case "dotx":
				result = "application/vnd.openxmlformats-officedocument.wordprocessingml.template";
				break;
			case "docm":
				result = "application/vnd.ms-word.document.macroEnabled.12";
				break;
			case "dotm":
				result = "application/vnd.ms-word.template.macroEnabled.12";
				break;
			case "xls":
			case "xlt":
			case "xla":
				result = "application/vnd.ms-excel";
				break;
			case "xlsx":
				result = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
				break;
			case "xltx":
				result = "application/vnd.openxmlformats-officedocument.spreadsheetml.template";
				break;
			case "xlsm":
				result = "application/vnd.ms-excel.sheet.macroEnabled.12";
				break;
			case "xltm":
				result = "application/vnd.ms-excel.template.macroEnabled.12";
				break;
			case "xlam":
				result = "application/vnd.ms-excel.addin.macroEnabled.12";
				break;
			case "xlsb":
				result = "application/vnd.ms-excel.sheet.binary.macroEnabled.12";
				break;
			case "ppt":
			case "pot":
			case "pps":
			case "ppa":
				result = "application/vnd.ms-powerpoint";
				break;
			case "pptx":
				result = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
				break;
			case "potx":
				result = "application/vnd.openxmlformats-officedocument.presentationml.template";
				break;
			case "ppsx":
				result = "application/vnd.openxmlformats-officedocument.presentationml.slideshow";
				break;
			case "ppam":
				result = "application/vnd.ms-powerpoint.addin.macroEnabled.12";
				break;
			case "pptm":
				result = "application/vnd.ms-powerpoint.presentation.macroEnabled.12";
				break;
			case "potm":
				result = "application/vnd.ms-powerpoint.template.macroEnabled.12";
				break;
			case "ppsm":
				result = "application/vnd.ms-powerpoint.slideshow.macroEnabled.12";
				break;
			case "pdf":
				result = "application/pdf";
				break;
			case "bmp":
				result = "image/bmp";
				break;
			case "png":
				result = "image/png";
				break;
			case "mp4":
				result = "video/mp4";
				break;
			case "3gp":
				result = "video/3gpp";
				break;
		}
		return result;
	}
	
	/**
	 * Used to register for push notifications.
	 */
	public Boolean registerPushNotificationToken(String deviceToken) throws GatekeeperException {
		// The token is placed between quotes in a one-field JSON body. Only an exact 200 counts as
		// registered, unlike the 201-or-below rule of the two-factor calls; client exceptions
		// propagate to the caller.
		Boolean result = false;
		String url = GatekeeperApiClient.getBaseUrl()+ "api/pushnotifications/deviceregister";
		String body = "{ \"registrationId\" : \"" + deviceToken + "\" }";
		
		GatekeeperResult results = GatekeeperApiClient.getInstance().httpPostOrPut(url, "POST", body, "registerPushNotificationToken");
		
		if (results!=null && results.getCode() == 200) {
			result = true;
	    }
		
		return result;
	}
		
	/**
	 * Used to save form values to remote server.
	 */
	public Boolean saveFormDataResult(JSONObject dpRoot, Form form, boolean isSendAfterBackground, Activity activity, int accountId, int userId) throws GatekeeperException {
		// Submits the form and updates local state. On a true server status the form becomes
		// SUBMITTED, the submission counter goes up and true is returned. A false status returns
		// false with no local change. Any exception saves the form as SYNC for a later send unless
		// isSendAfterBackground is set, and is then rethrown wrapped in GatekeeperException.
		Boolean result = true;
		String strMessage = "";
		JSONObject formValues;
		
		try {	
			//-- Build form values for submission
			form.setSubmissionTimeStamp(new DateTime().withZone(DateTimeZone.getDefault()).toString());
			formValues = form.formValuesToJSONObject(form, activity);
			// A non-blank data post override URL redirects the submission; formResultCreate
			// receives it along with the account and user ids.
			String submitUrl = Utilities.retrieveDataPostOverrideUrl(mContext);
            boolean successStatus = GatekeeperApiClient.getInstance().formResultCreate(form, dpRoot, formValues, submitUrl,accountId,userId);
            if (successStatus) {
            	Utilities.logRemote(LOG_TAG, "saveFormDataResult : formResultCreate SUCCESS");
            	
            	//Once a form result is saved to the override URL, send customer submit
            	if (!Utilities.stringIsBlank(submitUrl)) {	
            		try {
                        // A failure of this tracking call is only logged and leaves the submission
                        // counted as successful.
                        GatekeeperApiClient.getInstance().trackCustomerSubmit(form);
                    } catch (Exception ex) {
            			Utilities.logError(LOG_TAG,"saveFormDataResult(), trackCustomerSubmit failed: " + ex.getMessage());
                    }
            	}
            	
    			//-- Changed form status to submitted
            	if (GlobalState.getInstance().kioskMode) {
                    // saveFormInstanceToLocalDb returns early in kiosk mode, so the submitted copy
                    // is written as a new kiosk instance with its own submission id.
                    createFormInstanceKiosk(form, FormStatus.SUBMITTED);
                } else {
        			//-- Do local save
					GlobalState.getInstance().isSubmitted = true;
                    // isSubmitted is set before the save. saveFormInstanceToLocalDb only writes
                    // when GlobalState.currentForm is set and not read-only.
                    saveFormInstanceToLocalDb(form, FormStatus.SUBMITTED);
				}
    			
    			//-- Increment submission counter
    			if (mContext != null) {
                    SharedPreferences prefs = mContext.getSharedPreferences(GlobalState.getInstance().getStorageDirectoryName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Pre-increment updates the shared counter and then persists the new value; a
                    // total of 41 becomes 42 in both GlobalState and preferences.
                    int totalSubmissions = ++GlobalState.getInstance().totalSubmissions;
                    editor.putInt("totalSubmissions", totalSubmissions);
                    editor.apply();
                }
            	
        	} else {
        		//-- Result failed
                Utilities.logError(LOG_TAG, "saveFormDataResult() : status from formResultCreate() is FALSE");
				result = false;
    		}
		} catch (Exception ex) {
			// Background resends skip the local SYNC save and the log entry; in every case the
			// exception is rethrown.
			if (!isSendAfterBackground) {
            	//-- Keep the form locally for a later sync
            	GlobalState.getInstance().isSubmitted = false;
                DBAdapter db = new DBAdapter(mContext);
                try {
                    db.open();
                    saveFormInstanceToLocalDb(form, FormStatus.SYNC);
                } catch (Exception e) {
                    Utilities.logError(LOG_TAG,"saveFormDataResult() : saveFormInstanceToLocalDb() failed during exception catch: " + e.getMessage());
                } finally {
                    db.close();
                }
            	strMessage = ex.getMessage();
                Utilities.logError(LOG_TAG,"saveFormDataResult() error: " + strMessage);
            }
			throw new GatekeeperException(ex);
		}
		
		return result;
	}
	
	/**
	 * Removes the instance's media directory first and then its db row. The row delete swallows
	 * its own errors, and the closing log line is written even when deletion failed.
	 */
	public void deleteFormInstance(String formId) {
		try {
			File dataFileDir = new File(Utilities.mediaStorageDirectory(), formId);
			Utilities.deleteDirectory(dataFileDir);
			DBAdapter db = new DBAdapter(mContext);
		    try {
		        db.open();
		        db.formInstanceDelete(formId);
		    } catch (Exception e) {
		    } finally {
		        db.close();
		    }
		} catch (Exception ex) {
			Utilities.logError(LOG_TAG,"deleteFormInstance() : Error deleting form " + formId + ", " + ex.getMessage());
		}
		Utilities.logRemote(LOG_TAG,"deleteFormInstance() : Deleting form " + formId + " from FormInstance Table");
	}

	/**
	 * The path is recomputed from the form's current display mask rendering, so the file removed
	 * is the one matching the form's present field values.
	 */
	public static void deleteFormReportPdf(Form form) {
		if (form != null) {
			String pdfFilePath = getPdfReportFilePath(form);
			if(pdfFilePath != null){
				Utilities.deleteFile(pdfFilePath);
			}
		}
	}
	
	/**
	 * Before counting SUBMITTED forms, expired ones are pruned when the retention period is zero
	 * or more and the app is online, so the count already reflects that deletion. A negative
	 * retention turns pruning off; database errors give 0.
	 */
	public long retrieveFormInstanceCountByStatus(FormStatus status){
    	//-- Delete expired Submitted forms
    	if (status == FormStatus.SUBMITTED && 
    			GlobalState.getInstance().daysToKeepSubmittedForms > -1 && 
    			!GlobalState.getInstance().workOffline) {
			deleteExpiredSubmittedForms();
		}
    	long statusCount  = 0;
    	
    	DBAdapter db = new DBAdapter(mContext);
    	try {	    
    		db.open();
    		statusCount = db.formInstanceCountByStatus(status);    		
    	} catch (Exception e) {
    	} finally {
    		db.close();
    	}
    	return statusCount;
    }
	
	/**
	 * Delete old submitted forms based on system settings.
	 */
	public void deleteExpiredSubmittedForms(){
		// Retention 0 deletes every submitted form. Otherwise a form goes once the whole days
		// since its updatedAt reach the retention: with retention 7, a form updated six days and
		// 23 hours ago stays, and one hour later it is deleted. Each form has its own try, so one
		// bad date only skips that form.
		ArrayList<FormSimple> list = null;
		
		DBAdapter db = new DBAdapter(mContext);
    	try {
    		db.open();
    		list = db.formInstanceSimpleListByStatus(FormStatus.SUBMITTED, false);    		
    	} catch (Exception e) {
    		//-- Indicates error. Control back to caller
    	} finally {
    		db.close();
    	}
    	if (list != null && list.size()>0) {
    		for (FormSimple form : list) {
            	try {
            		if (GlobalState.getInstance().daysToKeepSubmittedForms == 0) {
                		deleteFormInstance(form.getInstanceId());	
                		Utilities.logRemote(LOG_TAG,"deleteExpiredSubmittedForms() : Deleting Expired form " + form.getInstanceId() + ", " + form.getFormName() + " from FormInstance Table");
                    } else {                       	
                    	//-- Delete expired submitted forms
                    	String updatedAt = form.getUpdatedAt();
                    	// updatedAt must match yyyy-MM-dd HH:mm:ss and is read in the device's
                    	// default zone; any other format throws and is logged for that form alone.
                    	DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                    	DateTime formUpdatedDate = formatter.parseDateTime(updatedAt);
                    	DateTime today = DateTime.now();
                    	int daysDue = Days.daysBetween(formUpdatedDate, today).getDays();
                    	if (daysDue >= GlobalState.getInstance().daysToKeepSubmittedForms) {			
                    		deleteFormInstance(form.getInstanceId());	
                    		Utilities.logRemote(LOG_TAG,"deleteExpiredSubmittedForms() : Deleting Expired form " + form.getInstanceId() + ", " + form.getFormName() + " from FormInstance Table");
                    	}
                    }
                } catch (Exception e) {
                	Utilities.logError(LOG_TAG,"deletedExpiredSubmittedForms() : " + e.getMessage());
                }
            }
    	} 		    	
	}
	
	/**
	 * Refreshes the library groups from the server first, which does nothing offline, then counts
	 * the groups stored locally. Any error returns the count reached so far, normally 0.
	 */
	public long retrieveLibraryGroupCount(){
    	long statusCount  = 0;
    	try {
    		returnLibraryGroup();
        	
        	DBAdapter db = new DBAdapter(mContext);
        	try {	    
        		db.open();
    			statusCount = db.libraryGroupCount();    		    		    			
        	} catch (Exception e) {
        	} finally {
        		db.close();
        	}
        	return statusCount;
		} catch (Exception e) {
			return statusCount;
		}
    }

    /**
     * Counts the dispatches stored locally; database errors give 0, and other failures are logged
     * with "Null Pointer" standing in for a missing message.
     */
    public long retrieveFormDispatchCount(android.os.AsyncTask task) {
        long dispatchCount = 0;
        try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				dispatchCount = db.formDispatchCount();
			} catch (Exception ex) {
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
			String exceptionText = ex.getMessage() != null ? ex.getMessage() : "Null Pointer";
			Utilities.logError("retrieveFormDispatchCount() ", exceptionText);
		}

        return dispatchCount;
    }

    /**
     * Lists instances with the given status from the local db. A database error returns null,
     * which differs from the empty list a successful query with no rows would give.
     */
    public ArrayList<FormSimple> retrieveFormInstancesByStatus(FormStatus status, Boolean isReference){
    	ArrayList<FormSimple> list = null;
    	
    	DBAdapter db = new DBAdapter(mContext);
    	try {	    
    		db.open();
    		list = db.formInstanceSimpleListByStatus(status, isReference);    		
    	} catch (Exception e) {
    		//-- Indicates error. Control back to caller
    	} finally {
    		db.close();
    	}
    	return list;
    }

	/**
	 * Same as the overload above with an extra text filter handed to the db query.
	 */
	public ArrayList<FormSimple> retrieveFormInstancesByStatus(FormStatus status, Boolean isReference, String filter){
		ArrayList<FormSimple> list = null;

		DBAdapter db = new DBAdapter(mContext);
		try {
			db.open();
			list = db.formInstanceSimpleListByStatus(status, isReference, filter);
		} catch (Exception e) {
			//-- Indicates error. Control back to caller
		} finally {
			db.close();
		}
		return list;
	}
    
    /**
     * Loads the deserialized Form for an instance id, or null when the row is missing or the read
     * fails.
     */
    public Form retrieveFormInstanceForm(String instanceId){
    	Form form = null;
    	
    	DBAdapter db = new DBAdapter(mContext);
    	try {	    
    		db.open();
    		form = db.formInstanceGet(instanceId);
    	} catch (Exception e) {
    		//-- Indicates error. Control back to caller
    	} finally {
    		db.close();
    	}
    	return form;
    }
    
    /**
     * Anonymous-dispatch form stored locally under the token; null on any error.
     */
    public Form retrieveLocalAnonDispatchForm(String anonDispatchToken) {
    	DBAdapter db = new DBAdapter(mContext);
		try {
			db.open();
			return db.getAnonDispatchForm(anonDispatchToken);
        } catch (Exception ex) {
        	return null;
        } finally {
            db.close();
        }
    }
    
    /**
     * Raw stored JSON of an instance; copySubmittedForm rewrites instance ids in this text before
     * rebuilding a Form from it.
     */
    public String retrieveFormInstanceString(String instanceId){
    	String formString = null;
    	
    	DBAdapter db = new DBAdapter(mContext);
    	try {	    
    		db.open();
    		formString = db.formInstanceGetString(instanceId);
    	} catch (Exception e) {
    		//-- Indicates error. Control back to caller
    	} finally {
    		db.close();
    	}
    	
    	return formString;
    }

	/**
	 * Start a new form with a new instance ID and save it to local device db.
	 */
    public void startFormInstance(Form currentForm) {
		// Always asks for a fresh submission id.
		startFormInstance(currentForm, true);
	}

	/**
	 * Start a new form. If reusing an existing instance ID then you can pass in false for procName.
	 */
	public void startFormInstance(Form currentForm, boolean procName) {
		//-- Create a unique form identifier, and setup form to store data given the current storage directory
		if (procName)
			currentForm.setSubmissionId(Utilities.createUniqueFormIdentifier());
		// The instance directory is the media storage directory plus the submission id; media for
		// the instance lives there, as copySubmittedForm and workflowAndAnonDispatchInit rely on.
		String formInstanceDirectory = Utilities.mediaStorageDirectory() + "/" + currentForm.getSubmissionId();
		File formInstanceDirFile = new File(formInstanceDirectory);
		if (!formInstanceDirFile.exists()) {
			formInstanceDirFile.mkdirs();
		}

		//pre-load fields for list view...
		currentForm.setDisplayMaskNameBase(currentForm.getFormName());
		//--  Save this new form instance in its initial state
		if (!GlobalState.getInstance().kioskMode) {
			// Kiosk mode writes no initial row; a kiosk instance gets its row from
			// createFormInstanceKiosk only when it is submitted.
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				db.formInstanceAdd(currentForm);
			} catch (Exception e) {
			} finally {
				db.close();
			}
		}

		//-- Finally, store form in global state so can access from any activity across app
		GlobalState.getInstance().currentForm = currentForm;
	}
    
    /**
	 * Create a new kiosk form instance with a new instance ID and save it to local device db with the given status.
	 */
    public void createFormInstanceKiosk(Form currentForm, FormStatus formStatus) {
		//-- Create a unique form identifier, and setup form to store data given the current storage directory
		currentForm.setSubmissionId(Utilities.createUniqueFormIdentifier());
		// Always a new id, even if the form already had one, so each kiosk submission becomes its
		// own row.
		String formInstanceDirectory = Utilities.mediaStorageDirectory() + "/" + currentForm.getSubmissionId();
		new File(formInstanceDirectory).mkdirs();
		//-- Evaluate form display mask and pre-load fields that needed for list views	
		if (Utilities.stringIsBlank(currentForm.getDisplayMaskNameBase())) {
			currentForm.setDisplayMaskNameBase(currentForm.getFormName());
		}        
		// The rendered display mask decides the list name. A non-empty value makes the name
		// base~value, keeping only the text before any earlier tilde, so name "Inspection~Old"
		// with mask "Site 4" becomes "Inspection~Site 4". An empty value resets the name to the
		// display mask base.
		String displayMaskValue = currentForm.renderFormDisplayMask();
		if (displayMaskValue.length() > 0) {
			//-- form rendered per display mask, overwrite current form display mask value and update form name value
			currentForm.setDisplayMaskValue(displayMaskValue); 
			
			//-- ~ separates the form name from the mask value, so keep only the part before it
			String currentFormName = currentForm.getFormName();
			String formName = (currentFormName.contains("~")) ? currentForm.getFormName().split("~")[0] : currentFormName;		 			
			currentForm.setFormName(String.format("%s~%s", formName, displayMaskValue));			
		} else {
			//-- use form level display mask as default
			currentForm.setFormName(currentForm.getDisplayMaskNameBase());
		}
		//--  Save this new form instance in its initial state
		DBAdapter db = new DBAdapter(mContext);
		// Unlike saveFormInstanceToLocalDb, the row is added with an explicit status; database
		// errors are swallowed.
		try {
			db.open();			
			db.formInstanceAdd(currentForm, formStatus);
		} catch (Exception e) {			
		} finally {
			db.close();
		}
		
		//-- Finally, store form in global state so can access from any activity across app
		GlobalState.getInstance().currentForm = currentForm;    		
	}
    
    public void saveFormInstanceToLocalDb(Form form, FormStatus status) {
		// Writes the given form with the given status, but only outside kiosk mode and while
		// GlobalState.currentForm is set and not read-only; the guard reads currentForm while the
		// row written is for form.
		if (!GlobalState.getInstance().kioskMode && GlobalState.getInstance().currentForm != null && !GlobalState.getInstance().currentForm.getReadonly()) {	
			if (form != null) {
				DBAdapter db = new DBAdapter(mContext);
				try {
					db.open();	
					//-- Evaluate form display mask and pre-load fields that needed for list views					
					if (Utilities.stringIsBlank(form.getDisplayMaskNameBase())) {
						form.setDisplayMaskNameBase(form.getFormName());
					}
					// Same naming rule as createFormInstanceKiosk, so a form saved twice with mask
					// "Site 4" keeps one "~Site 4" suffix rather than stacking them.
					String displayMaskValue = form.renderFormDisplayMask();
					if (displayMaskValue.length() > 0) {
						//-- form rendered per display mask, overwrite current form display mask value and update form name value
						form.setDisplayMaskValue(displayMaskValue);
						
						//-- ~ separates the form name from the mask value, so keep only the part before it
						String currentFormName = form.getFormName();
						String formName = (currentFormName.contains("~")) ? form.getFormName().split("~")[0] : currentFormName;	 
						form.setFormName(String.format("%s~%s", formName, displayMaskValue));						
					} else {
						//-- use form level display mask as default
						form.setFormName(form.getDisplayMaskNameBase());
					}
	
					//-- Update the existing form instance, or add it if it is new
					if (db.formExists(form.getSubmissionId())) {
						db.formInstanceUpdate(form, status);
						db.changeFormInstanceStatus(status, form.getSubmissionId());
					} else {
						db.formInstanceAdd(form);
					}	
				} catch (Exception ex) {		
					
				} finally {
					db.close();
				}
			} else {
				Utilities.logError(LOG_TAG, "saveFormInstanceToLocalDb - Form is NULL!!!");
			}
		}
	}
    
    /**
     * Version of the form on the server; any error gives 0, the same value the library lookup
     * below returns on failure.
     */
    public int getFormVersionFromServer(int formId) {
    	int version = 0;
    	String formIdString = String.valueOf(formId);
    	try {
    		version = GatekeeperApiClient.getInstance().formVersionRetrieveById(formIdString);
    	} catch(Exception e) {
    		String message = e.getMessage();
    		Utilities.logError(LOG_TAG, "Error in getFormVersionFromServer " + message);
    	}
		return version;
    }
    
    /**
     * Version stored in the local library for the current user; 0 when missing or on error.
     */
    public int getFormVersionFromLibrary(int formId) {
    	int version = 0;
    	DBAdapter db = new DBAdapter(mContext);
    	try {
			db.open();
			version = db.getFormVersionFromLibrary(formId,GlobalState.getInstance().currentUserId);
		} catch(Exception e) {
		 	String message = e.getMessage();
			Utilities.logError(LOG_TAG, "Error in getFormVersionFromLibrary " + message);
		}			
		finally {
			db.close();
		}
		return version;
    }
    
    public Form retrieveLibraryForm(int formId){
    	Form form = null;
    	
    	DBAdapter db = new DBAdapter(mContext);
    	try {	    
    		db.open();
    		// Looks the form up for the current user only, so another user's library copy is not
    		// returned.
    		form = db.formLibraryGet(formId, GlobalState.getInstance().currentUserId);
    	} catch (Exception e) {
    		//-- Indicates error. Control back to caller
    	} finally {
    		db.close();
    	}
    	return form;
    }
    
    /**
     * Turns a dispatch into a working instance: keeps a submission id that is already set, creates
     * the media directory, then deletes the dispatch row before adding the instance row, so the
     * dispatch no longer appears among the local dispatches.
     */
    public void startFormDispatchInstance(Form currentForm) {
		//-- Create a unique form identifier, and setup form to store data given the current storage directory
		if (Utilities.stringIsBlank(currentForm.getSubmissionId())) {
			currentForm.setSubmissionId(Utilities.createUniqueFormIdentifier());
		}	
		String formInstanceDirectory = Utilities.mediaStorageDirectory() + "/" +currentForm.getSubmissionId();
		new File(formInstanceDirectory).mkdirs();
		
		//  Save this new form instance in its initial state
		DBAdapter db = new DBAdapter(mContext);
		try {
			db.open();
			db.formDispatchDelete(currentForm.getDispatchId());
			db.formInstanceAdd(currentForm);
		} catch (Exception e) {
		} finally {
			db.close();
		}
		
		//-- Finally, store form dispatch in global state so can access from any activity across app
		GlobalState.getInstance().currentForm = currentForm;
	}
    
    public Form retrieveDispatchFormByReferenceId(String referenceId) {
		Form dispatchForm = null;
		int dispatchId;
		DBAdapter db = new DBAdapter(mContext);
		try {
			db.open();
			// Resolves the reference id to a dispatch id for the current user and then loads that
			// dispatch; null when either step fails.
			dispatchId = db.getDispatchIdByReferenceId(referenceId,GlobalState.getInstance().currentUserId);
			dispatchForm = db.formDispatchGet(dispatchId);
		} catch (Exception ex) {
		} finally {
			db.close();
		}
		return dispatchForm;
	}
    
    public Form retrieveDispatchForm(int dispatchId) {
		Form dispatchForm = null;
		DBAdapter db = new DBAdapter(mContext);
		try {
			db.open();
			// Database errors are swallowed and give null.
			dispatchForm = db.formDispatchGet(dispatchId);
		} catch (Exception ex) {
		} finally {
			db.close();
		}
		return dispatchForm;
	}
    
    public Form retrieveRemoteAnonDispatchForm(String anonDispatchToken, TaskProgressDialog dialog) {
		Form anonForm = null;
		try {
		    // Same connectivity checks as authenticate, but here the thrown exceptions are caught
		    // by this method's own handler, so every failure ends as a log entry and a null
		    // return.
		    Utilities.logRemoteDebug(LOG_TAG, "=== DEBUG === retrieveRemoteAnonDispatchForm() entry");
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated the same as having no active network.
            NetworkInfo activeNetwork = cm!=null?cm.getActiveNetworkInfo():null;

			if (activeNetwork == null) {
				int nMessage = AUTHENTICATE_NO_CONNECTION;
				String strMessage = "No connectivity to internet";
				throw new GatekeeperException(strMessage, nMessage);
			} else if (!activeNetwork.isConnected()) {
				int nMessage = AUTHENTICATE_LIMITED_CONNECTION;
				String strMessage = "Limited or no connectivity to internet";
				throw new GatekeeperException(strMessage, nMessage);
			}
			//-- Retrieve Anon Dispatch form. Anon session should be created already
		    anonForm = GatekeeperApiClient.getInstance().formAnonDispatchRetrieve(anonDispatchToken);
		    // A fetched form gets a submission id if it has none, then workflowAndAnonDispatchInit
		    // creates its directory and downloads its media.
		    if (anonForm != null) {
				//-- anon dispatch form is structured same as workflow form, so re-use workflow initialization of the form
                if (Utilities.stringIsBlank(anonForm.getSubmissionId())) {
					anonForm.setSubmissionId(Utilities.createUniqueFormIdentifier());
				}
		    	workflowAndAnonDispatchInit(anonForm, dialog);
		    }
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:retrieveRemoteAnonDispatchForm(), Exception, anonymous token =  " + anonDispatchToken, ex.getMessage());
		} 
		return anonForm;
	}
    
    public AuthenticateResult authenticateAnonDispatch(String anonDispatchToken) {
		AuthenticateResult anonResult = null;
		try {
            // Opens an anonymous session for the token. Offline, or on any failure, the exception
            // is logged and null is returned.
            Utilities.logRemoteDebug(LOG_TAG, "=== DEBUG === AuthenticateAnonDispatch() entry");
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm!=null?cm.getActiveNetworkInfo():null;

			if (activeNetwork == null) {
				int nMessage = AUTHENTICATE_NO_CONNECTION;
				String strMessage = "No connectivity to internet";
				throw new GatekeeperException(strMessage, nMessage);
			} else if (!activeNetwork.isConnected()) {
				int nMessage = AUTHENTICATE_LIMITED_CONNECTION;
				String strMessage = "Limited or no connectivity to internet";
				throw new GatekeeperException(strMessage, nMessage);
			} else {
				anonResult = GatekeeperApiClient.getInstance().getAnonymousSession(anonDispatchToken);
		    }
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:AuthenticateAnonDispatch(), error checking if anon dispatch token valid, anonymous token =  " + anonDispatchToken, ex.getMessage());
		} 
		return anonResult;
	}
    
    public String getRemoteAnonDispatchStatus(String anonDispatchToken) {
		String anonDispatchStatus = null;
		try {
            // Server-side status text for an anonymous dispatch; null when there is no connection
            // or the call fails.
            Utilities.logRemoteDebug(LOG_TAG, "=== DEBUG === AuthenticateAnonDispatch() entry");
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm!=null?cm.getActiveNetworkInfo():null;

			if (activeNetwork == null) {
				int nMessage = AUTHENTICATE_NO_CONNECTION;
				String strMessage = "No connectivity to internet";
				throw new GatekeeperException(strMessage, nMessage);
			} else if (!activeNetwork.isConnected()) {
				int nMessage = AUTHENTICATE_LIMITED_CONNECTION;
				String strMessage = "Limited or no connectivity to internet";
				throw new GatekeeperException(strMessage, nMessage);
			} else {
				anonDispatchStatus = GatekeeperApiClient.getInstance().getAnonDispatchStatus(anonDispatchToken);
		    }
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:getRemoteAnonDispatchStatus(), error checking anon dispatch status, anonymous token =  " + anonDispatchToken, ex.getMessage());
		} 
		return anonDispatchStatus;
	}
    
    public Boolean formDispatchInProgress(String formId) {
		// Two nested try blocks: the inner one catches database errors, the outer one anything
		// thrown while creating the adapter; both only log, leaving false.
		Boolean result = false;
		try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				result = db.formDispatchInProgress(formId);
			} catch (Exception ex) {
				Utilities.logException(ex);
                Utilities.logError("Library:formDispatchInProgress(), error checking if dispatch is in progress", ex.getMessage());
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:formDispatchInProgress(), error checking if dispatch is in progress", ex.getMessage());
		}
		return result;
	}
    
    public Boolean formDispatchInProgressRef(String referenceId) {
		// Same as formDispatchInProgress but keyed by reference id for the current user.
		Boolean result = false;
		try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				result = db.formDispatchRefInProgress(referenceId,GlobalState.getInstance().currentUserId);
			} catch (Exception ex) {
				Utilities.logException(ex);
                Utilities.logError("Library:formDispatchInProgressRef(), error checking if dispatch referenceId is in progress", ex.getMessage());
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:formDispatchInProgressRef(), error checking if dispatch is in progress", ex.getMessage());
		}
		return result;
	}
    
    public FormStatus getLocalFormStatusByRefId(String referenceId) {
    	// Local status of the form carrying this reference id; null when none exists or on error.
    	FormStatus result = null;
		try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				result = db.getFormStatusByRefId(referenceId);
			} catch (Exception ex) {
				Utilities.logException(ex);
                Utilities.logError("Library:getLocalFormStatusByRefId(), error checking local form status: ", ex.getMessage());
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:getLocalFormStatusByRefId(), error checking local form status: ", ex.getMessage());
		}
		return result;
	}
    
    public String getFormDispatchInProgressInstanceId(String formId) {
    	// Instance id of the in-progress dispatch for this form and the current user; null when
    	// none or on error.
    	String formInstanceId = null;
		try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				formInstanceId = db.getFormDispatchInProgressInstanceId(formId,GlobalState.getInstance().currentUserId);
			} catch (Exception ex) {
				Utilities.logException(ex);
                Utilities.logError("Library:getFormDispatchInProgressFormId(), error getting form id for dispatch in progress", ex.getMessage());
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:getFormDispatchInProgressFormId(), error getting form id for dispatch in progress", ex.getMessage());
		}
		return formInstanceId;
	}
    
    public String getFormDispatchRefInProgressInstanceId(String referenceId) {
		// Same lookup as above but keyed by reference id.
		String formInstanceId = null;
		try {
			DBAdapter db = new DBAdapter(mContext);
			try {
				db.open();
				formInstanceId = db.getFormDispatchRefInProgressInstanceId(referenceId,GlobalState.getInstance().currentUserId);
			} catch (Exception ex) {
				Utilities.logException(ex);
                Utilities.logError("Library:getFormDispatchRefInProgressInstanceId(), error getting form id for dispatch in progress", ex.getMessage());
			} finally {
				db.close();
			}
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:getFormDispatchRefInProgressInstanceId(), error getting form id for dispatch in progress", ex.getMessage());
		}
		return formInstanceId;
	}
    
    public Boolean formDispatchRecall(int dispatchId) {
		// Deletes any in-progress local copy first and ignores errors there, then asks the server
		// to recall. The result reflects only the server call, false on GatekeeperException, and
		// the local copy is already gone even when the recall fails.
		Boolean success = true;
		//Delete local copy of dispatch if it exists, then ask server to recall
		DBAdapter db = null;
		try {
			db = new DBAdapter(mContext);
			db.open();
			db.formDispatchDeleteInProgress(dispatchId);
		} catch (Exception ex) {
			//ignore
		} finally {
			if (db !=null)
				db.close();
		}
		try {
			success = GatekeeperApiClient.getInstance().formDispatchRecall(dispatchId);
		} catch (GatekeeperException gex) {
			//Log and report the failed recall
			success = false;
			Utilities.logInfo("syncAndReturnFormDispatchLibrary", gex.getMessage());
		}
		return success;
	}
    
    private void workflowAndAnonDispatchInit(Form form, TaskProgressDialog progressDialog) {
		//-- Create the form instance directory given the current storage directory
    	String formInstanceDirectory = Utilities.mediaStorageDirectory() + "/" + form.getSubmissionId();
		new File(formInstanceDirectory).mkdirs();
		
		//-- Pre-load any fields that have media values
		String downloadUrl;
		ArrayList<String> mediaFileList = form.formMediaFiles();
		if (mediaFileList!=null && mediaFileList.size()>0) {
			int fileTotal = mediaFileList.size();
			progressDialog.startCounting(fileTotal, "Downloading " + fileTotal + " Media Files");

			//-- Loop through media data files and download form media from Amazon S3
			int nCount = 0;
			for (String mediaFileName : mediaFileList) {
				nCount++;
				progressDialog.updateProgressMessage("Downloading " + nCount + " of " + fileTotal + " Media Files");
				// Each name from the form must resolve inside the instance directory; one that
				// escapes it, such as "../other/x.jpg", is skipped. A failed URL lookup also skips
				// the file, while a failed download is logged and the loop moves on.
				if (!isInsideDirectory(formInstanceDirectory, mediaFileName)) {
					Utilities.logError("Library:workflowAndAnonDispatchInit(), invalid media file name", mediaFileName);
					continue;
				}
				//-- Get the Amazon download URL
				try {
					downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(mediaFileName);
				} catch (GatekeeperException ex) {
					Utilities.logException(ex);
                    Utilities.logError("Library:workflowAndAnonDispatchInit(), mediaAmazonDownloadUrl", ex.getMessage());
					continue;
				}
				//-- Download file from Amazon S3
				try {
					GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, formInstanceDirectory, mediaFileName);
				} catch (GatekeeperException ex) {
					Utilities.logException(ex);
                    Utilities.logError("Library:workflowAndAnonDispatchInit(), mediaDownloadFile", ex.getMessage());
				}
			}
			// Puts back the message that was shown before counting began.
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
		}

		//-- If this submission already exists locally, remove it. The check runs in a separate
		//-- transaction so the local copy is removed regardless of earlier failures
		boolean alreadySubmitted = false;
		try {
			DBAdapter dbCheck = new DBAdapter(mContext);
			try {
				dbCheck.open();	
				alreadySubmitted = dbCheck.formInstanceExists(form.getSubmissionId());
			} catch (Exception e) {			
			} finally {
				dbCheck.close();
			}
			if (alreadySubmitted) {
				try {
					dbCheck.open();
					dbCheck.formInstanceDelete(form.getSubmissionId());	
				} catch (Exception e) {			
				} finally {
					dbCheck.close();
				} 
				Utilities.logRemote("LibraryUtil:workflowAndAnonDispatchInit", "Form dispatch caused deletion of submmitted form " + form.getSubmissionId()
							+ ", " + form.getFormName() + " from FormInstance Table");
			}	
		} catch (Exception ex) {
			Utilities.logException(ex);
            Utilities.logError("Library:workflowAndAnonDispatchInit(), delete submission issue", ex.getMessage());
		}
	}
    
    private void syncToLocalFormDispatchLibrary(ArrayList<FormDispatch> dispatchForms,
												TaskProgressDialog progressDialog) {
		//-- Sync remote and local form library tables
		DBAdapter db = new DBAdapter(mContext);
		// Mirrors the server dispatch list into the local dispatch table, skipping dispatches
		// already in progress locally. loadingDispatches stays true for the whole run and is reset
		// in finally. Each dispatch added is downloaded, prepared, reported OnDevice to the server
		// and stored.
		try {
			db.open();
			GlobalState.getInstance().loadingDispatches = true;
			long localDispatchCount = db.formDispatchCount();
			ArrayList<Integer> inProgressDispatchIds = db.formDispatchInProgressIds();

			// With local rows present the sets are compared by dispatch id. Example: remote 5, 6
			// and 7 with 6 in progress, local rows 5 and 8; the filtered remote set is 5 and 7, so
			// 8 is deleted, 7 is downloaded and 5 is kept.
			if (localDispatchCount > 0) {
				//-- Remote dispatches that are not already in progress
				LinkedHashMap<Integer, FormDispatch> fdsFiltered = new LinkedHashMap<Integer, FormDispatch>();
				for (FormDispatch fdRemote : dispatchForms) {
					if (!inProgressDispatchIds.contains(fdRemote.getDispatchId()))
						fdsFiltered.put(fdRemote.getDispatchId(), fdRemote);				
				}
				
				LinkedHashMap<Integer, FormDispatch> fdsLocal = new LinkedHashMap<Integer, FormDispatch>();
				for (FormDispatch fdLocal : db.formDispatchList()) {
					fdsLocal.put(fdLocal.getDispatchId(), fdLocal);
				}
				
				//-- Remove local forms from library if they have been deleted remotely
				for (Integer formIdLocal : fdsLocal.keySet()) {
					if (!fdsFiltered.containsKey(formIdLocal)) {
						db.formDispatchDelete(formIdLocal);
						Utilities.logInfo("LibraryUtils:syncToLocalFormDispatchLibrary", "Dispatch Deleted: " + fdsLocal.get(formIdLocal).getFormName());
					}
				}
				
				//-- Add new forms into local library
				Form form;
				FormDispatch formDispatchRemote;
				for (Integer formIdRemote : fdsFiltered.keySet()) {
					if (!fdsLocal.containsKey(formIdRemote)) {	
						formDispatchRemote = fdsFiltered.get(formIdRemote);
						if (progressDialog !=null && formDispatchRemote != null) {
							progressDialog.updateProgressMessage("Loading dispatch form '" + formDispatchRemote.getFormName() + "' v. " + formDispatchRemote.getVersion());
						}
						// In this branch a null form is skipped without a log entry, and an
						// exception ends the whole sync through the outer catch; the branch below
						// catches errors per dispatch instead.
						form = GatekeeperApiClient.getInstance().formDispatchRetrieveById(formIdRemote,true);
						if (form != null) {	
							//-- Set up the form instance directory and download files defined in form
							if (!Utilities.stringIsBlank(form.getSubmissionId())) {
								workflowAndAnonDispatchInit(form, progressDialog);
							}
							//-- Once we know form is downloaded update its status field (anon dispatch status for anon launches)
							try {
                                // Anonymous launches report through the launch token instead of
                                // the user's dispatch id. A failed status update is logged and the
                                // form is still stored.
                                if (GlobalState.getInstance().isAnonDispatchLaunch) {
                                    GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().launchToken, "OnDevice");
                                } else {
                                    GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().currentUserId,form.getDispatchId(),"OnDevice");
                                }
                            } catch (Exception ex) {
                                Utilities.logError(LOG_TAG, ex.getMessage());
                            }
							db.formDispatchAdd(form);		
							Utilities.logInfo("LibraryUtils:syncToLocalFormDispatchLibrary", " Form Added: " + form.getFormName());
						}
					} 
				}
				
			} else {
				//-- Add new forms into local library
	        	for (FormDispatch fdRemote : dispatchForms) {      
	        		try {	        		
	        			if (!inProgressDispatchIds.contains(fdRemote.getDispatchId())) {
	        				if (progressDialog !=null) {
								progressDialog.updateProgressMessage("Loading dispatch form '" + fdRemote.getFormName() + "' v. " + fdRemote.getVersion());
							}
							Form form = GatekeeperApiClient.getInstance().formDispatchRetrieveById(fdRemote.getDispatchId(),true);
							if (form != null) {
								//-- Set up the form instance directory and download files defined in form
								if (!Utilities.stringIsBlank(form.getSubmissionId())) {
									workflowAndAnonDispatchInit(form, progressDialog);
								}
								//-- Once we know form is downloaded update its status field
								try {
                                    if (GlobalState.getInstance().isAnonDispatchLaunch) {
                                        GatekeeperApiClient.getInstance().updateFormAnonDispatchStatus(GlobalState.getInstance().launchToken, "OnDevice");
                                    } else {
                                        GatekeeperApiClient.getInstance().updateFormDispatchStatus(GlobalState.getInstance().currentUserId,form.getDispatchId(),"OnDevice");
                                    }
                                } catch (Exception ex) {}
								db.formDispatchAdd(form);
								Utilities.logInfo("LibraryUtils", "syncToLocalFormDispatchLibrary(), Dispatch Form Added: " + form.getFormName());
							} else {
								Utilities.logError("LibraryUtils", "syncToLocalFormDispatchLibrary(), Dispatch Form Null : " + fdRemote.getFormName());
							}
	        			} else {
	        				Utilities.logInfo("LibraryUtils", "syncToLocalFormDispatchLibrary(), Already In-Progess: " + fdRemote.getDispatchId());
	        			}
	        		} catch (Exception e) {
	        			Utilities.logError("LibraryUtils", "syncToLocalFormDispatchLibrary(), Exception : " + e.getMessage());
	        		}
	        	}			
			}			
			
		} catch (Exception e) {
			Utilities.logError(LOG_TAG, "syncToLocalFormDispatchLibrary() : " + e.getMessage());
		} finally {
			GlobalState.getInstance().loadingDispatches = false;
			db.close();
		}
	}
    
    public int syncAndReturnFormDispatchLibrary(TaskProgressDialog progressDialog) {
		Utilities.logInfo("LibraryUtils", "syncAndReturnFormDispatchLibrary");
		// Returns 0 on success or when no network is reported, otherwise the status code of the
		// GatekeeperException from fetching the list; errors inside the local sync are logged
		// there and never reach this result.
		int errorID = 0;
		if (Utilities.isNetworkAvailable()) {
			try {
				ArrayList<FormDispatch> dispatchForms = GatekeeperApiClient.getInstance().formDispatchListRetrieve();		
	    		syncToLocalFormDispatchLibrary(dispatchForms,progressDialog);
	    	} catch (GatekeeperException ex) {
	    		errorID = ex.getStatusCode();
				Utilities.logInfo("syncAndReturnFormDispatchLibrary", ex.getMessage());
	    	}
		}
		
		return errorID;
	}
    
    public ArrayList<FormDispatch> loadLocalFormDispatchLibrary(String filter) {
    	// A non-blank filter is passed to the db query; on error the empty list created here is
    	// returned.
    	ArrayList<FormDispatch> dispatchForms = new ArrayList<FormDispatch>();
    	DBAdapter db = new DBAdapter(mContext);
    	try {
			db.open();			
			if (!Utilities.stringIsBlank(filter))
				dispatchForms = db.formDispatchList(filter);
			else 
				dispatchForms = db.formDispatchList();		
		} catch (Exception e) {
		 	String message = e.getMessage();
			Utilities.logError(LOG_TAG, message);
		}			
		finally {
			db.close();
		}
		return dispatchForms;
	}
    
    public ArrayList<Integer> loadInProgressFormDispatchIds() {
    	// Ids of dispatches already in progress locally; an empty list on error.
    	ArrayList<Integer> inProgressDispatchIds = new ArrayList<Integer>();
    	DBAdapter db = new DBAdapter(mContext);
    	try {
			db.open();	
			inProgressDispatchIds = db.formDispatchInProgressIds();
		} catch (Exception e) {
		}			
		finally {
			db.close();
		}
		return inProgressDispatchIds;
	}
    
    /**
     * used to retrieve library group forms from server and save to db.
     */
    public int returnLibraryGroup() {
		Utilities.logInfo("LibraryUtils", "returnLibraryGroup");
		// Groups are stored only when the server returns at least one and createLibraryGroupTables
		// reports true, so an empty server list leaves the stored groups as they were. Server
		// errors return the exception's status code and are logged only while a user is signed in
		// (currentUserId not -1).
		int errorID = 0;
		
		if (Utilities.isNetworkAvailable()) {					
			try {
				ArrayList<LibraryGroup> groups = GatekeeperApiClient.getInstance().libraryGroupListRetrieve();
				
				if (groups != null && groups.size()>0) {
		    		DBAdapter db = null;
		        	try {		
		        		db = new DBAdapter(mContext);
		        		try {
		        			db.open();						
		        			if (db.createLibraryGroupTables()) {						
			    				db.insertLibraryGroups(groups, GlobalState.getInstance().currentUserId, GlobalState.getInstance().currentAccountId);
			    			}
		        		} finally {
		        			db.close();
		        		}		        		
			    	} catch (Exception ex) {
			    		String message = ex.getMessage();
			    		Utilities.logError(LOG_TAG, "Error in returnLibraryGroup " + message);
			    	}
				}			
			} catch (GatekeeperException ex) {
				//-- Invalid session exception needs to show in UI
				if (GlobalState.getInstance().currentUserId != -1) {
					Utilities.logError(LOG_TAG, "returnLibraryGroup() : " + ex.getMessage());
				}
				errorID = ex.getStatusCode();
			}
		}
		return errorID;
	}
    
    /**
     * used to retrieve forms from server and save to db.
     */
    public int syncAndReturnLibraryGroup(int groupId, TaskProgressDialog progressDialog) {
		Utilities.logInfo("LibraryUtils", "syncAndReturnLibraryGroup");
		int errorID = 0;
		
		if (Utilities.isNetworkAvailable()) {					
			try {
				ArrayList<FormSimple> forms = GatekeeperApiClient.getInstance().libraryGroupRetrieve(groupId);
				// Replaces the group's form membership, then syncs with localLibraryOnly false, so
				// forms that belong only to other groups stay in the local library.
				if (forms!=null) {
					insertLibraryGroupForms(groupId, forms);
					syncToLocalFormLibrary(forms, false, progressDialog);								
				}
			} catch (GatekeeperException ex) {
				//-- Invalid session exception needs to show in UI
				if (GlobalState.getInstance().currentUserId != -1) {
					Utilities.logError(LOG_TAG, "syncAndReturnFormLibrary() : " + ex.getMessage());
				}
				errorID = ex.getStatusCode();
			}
		}
		return errorID;
	}
    
    public void insertLibraryGroupForms(int libraryGroupId, ArrayList<FormSimple> forms) {
    	// Replace, not merge: the group's existing rows are deleted before the new ones are
    	// inserted. A null or empty list leaves the old rows in place.
    	if (forms != null && forms.size()>0) {
    		DBAdapter db = new DBAdapter(mContext);
        	try {
        		db.open();
        		db.deleteLibraryGroupForms(libraryGroupId);
        		db.insertLibraryGroupForms(forms, libraryGroupId);        		
        	} catch (Exception e) {
    			String message = e.getMessage();
        		Utilities.logError(LOG_TAG, "Error in insertLibraryGroupForms " + message);
        	} finally {
        		db.close();
        	}        	
    	}
    }
    
    /**
     * used to retrieve forms from server and save to db.
     */
    public int syncAndReturnFormLibrary(TaskProgressDialog progressDialog) {
		Utilities.logInfo("LibraryUtils", "syncAndReturnFormLibrary");
		int errorID = 0;
		
		if (Utilities.isNetworkAvailable()) {					
			try {
				ArrayList<FormSimple> forms = GatekeeperApiClient.getInstance().formSimpleListRetrieve();
				// Full library sync: localLibraryOnly is true, so local forms missing from the
				// server list are deleted.
				syncToLocalFormLibrary(progressDialog, forms);									
			} catch (GatekeeperException ex) {
				//-- Invalid session exception needs to show in UI
				if (GlobalState.getInstance().currentUserId != -1) {
					Utilities.logError(LOG_TAG, "syncAndReturnFormLibrary() : " + ex.getMessage());
				}
				errorID = ex.getStatusCode();
			}
		}
		return errorID;
	}
    
    public Boolean changeFormInstanceStatus(FormStatus status, String submissionId) {
    	// Sets the stored status of one instance; false with a log entry on a database error.
    	Boolean result = false;
    	DBAdapter db = new DBAdapter(mContext);
    	try {
			db.open();	
			result = db.changeFormInstanceStatus(status, submissionId);
		} catch (Exception e) {
			String message = e.getMessage();
    		Utilities.logError(LOG_TAG, "Error in changeFormInstanceStatus " + message);
		}			
		finally {
			db.close();
		}
		return result;
	}
	
    /**
     * Used to return local forms that are available.
     */
    public ArrayList<FormSimple> loadLocalFormLibrary(String filter) {
    	// The filter text is trimmed before the query; a blank filter lists every local form.
    	ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
    	DBAdapter db = new DBAdapter(mContext);
    	try {
			db.open();			
			if (!Utilities.stringIsBlank(filter)) {
				forms = db.formLibrarySimpleList(filter.trim());
			} else {
				forms = db.formLibrarySimpleList();
			}			
		} catch (Exception e) {
			String message = e.getMessage();
    		Utilities.logError(LOG_TAG, "Error in loadLocalFormLibrary " + message);
		}			
		finally {
			db.close();
		}
		return forms;
	}
    
    /**
     * Used to return forms within a library group that are available.
     */
    public ArrayList<FormSimple> loadLocalLibraryGroupForms(int libraryGroupId) {
    	// Forms that belong to one library group; the empty list created here is returned on
    	// error.
    	ArrayList<FormSimple> forms = new ArrayList<FormSimple>();
    	DBAdapter db = new DBAdapter(mContext);
    	try {
	    	db.open();	
	    	forms = db.formLibrarySimpleList(libraryGroupId);
    	} catch (Exception e) {
    		Utilities.logError(LOG_TAG, "loadLocalLibraryGroupForms() : " + e.getMessage());
        } finally {
            db.close();
        }
    	return forms;
    }

	
	/**
	 * Used to return library groups for library view.
	 */
	public ArrayList<LibraryGroup> loadLocalLibraryGroup() {
		// Stored library groups; the empty list created here is returned on error.
		ArrayList<LibraryGroup> libraryGroups = new ArrayList<LibraryGroup>();
		DBAdapter db = new DBAdapter(mContext);
		try {
			db.open();
			libraryGroups = db.libraryGroupList();			
		} catch (Exception e) {
			Utilities.logError(LOG_TAG, "loadLocalLibraryGroup() : " + e.getMessage());
		} finally {
			db.close();
		}
		return libraryGroups;
	}
	
	private void syncToLocalFormLibrary(TaskProgressDialog progressDialog, ArrayList<FormSimple> forms){
		// Fixes localLibraryOnly to true for the full library sync.
		syncToLocalFormLibrary(forms, true, progressDialog);
	}

	/**
	 * Resolves both paths canonically, which removes ".." and follows symbolic links, then checks
	 * that the target starts with the base path plus a separator. "photos/../a.jpg" resolves to
	 * base/a.jpg and passes, while "../x" fails. A null name returns true and an IOException
	 * returns false.
	 */
	private static boolean isInsideDirectory(String directory, String fileName) {
		if (fileName == null) {
			return true;
		}
		try {
			File base = new File(directory).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			String basePath = base.getPath();
			// The added separator keeps a sibling such as /data/media2 from matching the base
			// /data/media.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Downloads one media file off the main thread. data[0] is the file name and data[1] the
	 * target directory, both cast to String. Returns false when the name escapes the directory or
	 * the URL lookup or download fails; a null URL skips the download and still returns true.
	 */
	public static class AmazonDownloadFileTask extends AsyncTask<Object, String, Boolean> {
		@Override
		protected Boolean doInBackground(Object... data) {
			Boolean status = false;
			String mediaFileName;
			String downloadUrl;

			mediaFileName = (String) data[0];
			String mediaDownloadDirectory = (String) data[1];

			if (!isInsideDirectory(mediaDownloadDirectory, mediaFileName)) {
				Utilities.logError("LibraryUtils:AmazonDownloadFileTask - invalid media file name ", mediaFileName);
				return status;
			}

			// -- Get the Amazon download URL
			try {
				downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(mediaFileName);
			} catch (GatekeeperException ex) {
				Utilities.logException(ex);
				Utilities.logError("LibraryUtils:AmazonDownloadFileTask - mediaAmazonDownloadUrl ", ex.getMessage());
				return status;
			}
			if (downloadUrl != null) {
				// -- Download file from Amazon S3
				try {
					GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, mediaDownloadDirectory, mediaFileName);
				} catch (GatekeeperException ex) {
					Utilities.logException(ex);
					Utilities.logError("LibraryUtils:AmazonDownloadFileTask - mediaDownloadFile", ex.getMessage());
					return status;
				}
			}
			return true;
		}
	}

	public void downloadMedia(Field field) {
	    // Picks the cache by field type: DocumentViewer fields go to the download cache and
	    // InlinePhoto fields to the inline photo cache, while any other type leaves the directory
	    // empty. The field's default value is the media file name. Each step only logs its errors,
	    // so the download still runs after a failed URL lookup.
	    String downloadUrl="";
	    String downloadDirectory = "";

	    //-- Handle caching of files downloaded for preview based on whether doc viewer or photo field
		if (field.getFieldType().equalsIgnoreCase("DocumentViewer")) {
			downloadDirectory = Utilities.downloadCacheStorageDirectory();
		} else if (field.getFieldType().equalsIgnoreCase("InlinePhoto")) {
			downloadDirectory = Utilities.inlinePhotosCacheStorageDirectory();
		}

		if (!isInsideDirectory(downloadDirectory, field.getDefaultValue())) {
			Utilities.logError(LOG_TAG, "downloadMedia() : invalid media file name " + field.getDefaultValue());
			return;
		}

		//-- Get the Amazon download URL
		try {
			downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrl(field.getDefaultValue());
		} catch (GatekeeperException ex) {
			Utilities.logException(ex);
			Utilities.logError("AmazonDownloadFileTask - PhotoStatic:setDisplayValue() - mediaAmazonDownloadUrl", ex.getMessage());
		}

		//-- Download file from Amazon S3
		try {
			GatekeeperApiClient.getInstance().mediaDownloadFile(downloadUrl, downloadDirectory, field.getDefaultValue());
		} catch (GatekeeperException ex) {
			Utilities.logException(ex);
			Utilities.logError("AmazonDownloadFileTask - PhotoStatic:setDisplayValue() - mediaDownloadFile ", ex.getMessage());
		}
	}

	private void syncToLocalFormLibrary(ArrayList<FormSimple> forms, boolean localLibraryOnly,
										TaskProgressDialog progressDialog){
		//-- Sync remote and local form library tables
		DBAdapter db = new DBAdapter(mContext);
		// Compares the server form list with the local library by form id. Local forms missing on
		// the server are deleted only when localLibraryOnly is true; forms on both sides are
		// replaced by a fresh download when versions differ; server-only forms are downloaded and
		// added. progressDialog is required: it is used without a null check, including in
		// finally.
		try {
			GlobalState.getInstance().loadingDispatches = true;
			db.open();
			//-- Build remote lookup list
			LinkedHashMap<Integer, FormSimple> fsRemoteLookup = new LinkedHashMap<Integer, FormSimple>();
			for (FormSimple fs : forms) {
				fsRemoteLookup.put(fs.getFormId(), fs);
			}
			
			//-- Build local lookup list
			ArrayList<FormSimple> fsListLocal = db.formLibrarySimpleList();
			LinkedHashMap<Integer, FormSimple> fsLocalLookup = new LinkedHashMap<Integer, FormSimple>();
			for (FormSimple fsLocal : fsListLocal) {
				fsLocalLookup.put(fsLocal.getFormId(), fsLocal);
			}
			
			//-- Remove local forms from library if they have been deleted remotely
			for (Integer formIdLocal : fsLocalLookup.keySet()) {
				//-- Local form no longer exists on remote library, delete from local device
				if (!fsRemoteLookup.containsKey(formIdLocal)) {
					//-- Handles case where form is deleted on hosted FastField library
					//-- so we do want to delete from user's phones. If this method however
					//-- is used for library group syncs where a library group set changes, then
					//-- we do not want to delete other local lib group forms
					if (localLibraryOnly) {
						db.formLibraryDelete(formIdLocal);
						Utilities.logInfo("LibraryUtils:syncToLocalFormLibrary", "From Deleted: " + fsLocalLookup.get(formIdLocal).getFormName());
					}
				} else {
					FormSimple fsCompareRemote = fsRemoteLookup.get(formIdLocal);
					FormSimple fsCompareLocal = fsLocalLookup.get(formIdLocal);
					
					//-- Server side form version is different than local copy - download updated form
					if (fsCompareLocal.getVersion() != fsCompareRemote.getVersion()) {
						Form form = GatekeeperApiClient.getInstance().formRetrieveById(String.valueOf(fsCompareRemote.getFormId()),true);
						db.formLibraryDelete(fsCompareLocal.getFormId());
						db.formLibraryAdd(form);
						form.setFormDef(null);
						Utilities.logInfo("LibraryUtils:syncToLocalFormLibrary", "From Updated: " + form.getFormName());
					} 
				}
			}

			// The bar counts every remote form, including those handled above, and moves by one
			// for each remote id in the loop below.
			progressDialog.startCounting(fsRemoteLookup.size(),"Syncing " + fsRemoteLookup.size() + " Forms...");

			//-- Add new forms into local library (called from Form Library for New Forms and also from 'Form Groups Library')
			Form form = null;
			for (Integer formIdRemote : fsRemoteLookup.keySet()) {
				if (!fsLocalLookup.containsKey(formIdRemote)) {
					form = GatekeeperApiClient.getInstance().formRetrieveById(String.valueOf(formIdRemote),true);
					db.formLibraryAdd(form);		
					
					//-- Check if need to preload any media because need cached version for preview
					if (Constants.PRELOAD_MEDIA && (form.getFormDef().contains("fieldType\":\"DocumentViewer") || form.getFormDef().contains("fieldType\":\"InlinePhoto"))) {
						try {
							ArrayList<Field> fields = new Form(new JSONObject(form.getFormDef())).preLoadFields();
							if (fields != null) {
								int mediaCount = 1;
								for (Field field : fields) {
									//-- Check if media already exists in cache
									if (!Utilities.isCached(field.getDefaultValue(), field.getFieldType())) {
										progressDialog.updateProgressMessage("Loading " + mediaCount + " of "+ fields.size() +" Offline Media Files...");
										downloadMedia(field);
										mediaCount++;
									}
								}
								progressDialog.updateProgressMessage("Syncing " + fsRemoteLookup.size() + " Forms...");
							}
						} catch (Exception ex) {
							Utilities.logError(LOG_TAG, "syncToLocalFormLibrary() error downloading media: " + ex.getMessage());
						}
					}

					//-- Free up form def to release memory before moving to next form, we already stored in local db
					form.setFormDef(null);

					Utilities.logInfo("LibraryUtils:syncToLocalFormLibrary", "Form Added: " + form.getFormName());
				}
				progressDialog.incrementProgressBy(1);
			}				
		} catch (Exception ex) {
			Utilities.logError(LOG_TAG, "syncToLocalFormLibrary() : " + ex.getMessage());
		} finally {
			progressDialog.stopCounting(progressDialog.getLastNonCountingMessage());
			db.close();
			GlobalState.getInstance().loadingDispatches = false;
		}
	}
    
    public ArrayList<DataSource> getLookupListDataSources(Field field) {
    	ArrayList<DataSource> dataSourceList = null;
    	
    	// Returns null when the field has no lookup list id or the query fails.
    	if (field != null && !Utilities.stringIsBlank(field.getLookupListId())) {    		
	    	DBAdapter db = new DBAdapter(mContext);
	    	try {
				db.open();	
				// Always four slots in a fixed order (name, filter key, score, value), with null
				// for each column the field leaves blank; a field naming only name and value gives
				// [name, null, null, value].
				ArrayList<String> columnNames = new ArrayList<String>();
				if (!Utilities.stringIsBlank(field.getNameColumn())) {
					columnNames.add(field.getNameColumn());
				} else {
					columnNames.add(null); 
				}
				if (!Utilities.stringIsBlank(field.getFilterKeyColumn())) {
					columnNames.add(field.getFilterKeyColumn());
				} else {
					columnNames.add(null); 
				}
				if (!Utilities.stringIsBlank(field.getScoreColumn())) {
					columnNames.add(field.getScoreColumn());
				} else {
					columnNames.add(null); 
				}
				if (!Utilities.stringIsBlank(field.getValueColumn())) {
					columnNames.add(field.getValueColumn());
				} else {
					columnNames.add(null); 
				}
					
				dataSourceList = db.getLookupListValues(field.getLookupListId(), columnNames);
			} catch (Exception ex) {
				Utilities.logError(LOG_TAG, "getLookupListDataSources() : " + ex.getMessage());
			} finally {
				db.close();
			}
    	}
		
		return dataSourceList;
    }
        	
    public ArrayList<DataSource> getDataSources(String fileName) {
    	ArrayList<DataSource> dataSourceList = null; 
    	
    	DBAdapter db = new DBAdapter(mContext);
    	try {
			db.open();	
			// Reads a global list from the local db by its file name; null on error.
			dataSourceList = db.getGlobalListValues(fileName);
		} catch (Exception ex) {
			Utilities.logError(LOG_TAG, "GlobalLists, getDataSources(), listId = " + fileName + " : " + ex.getMessage());
		} finally {
			db.close();
		}
		
		return dataSourceList;
    }
    
    public ArrayList<DataSource> getDataSourceRemote(String key, String value, 
		String extKey, String filterKey) throws GatekeeperException {
		ArrayList<DataSource> dataSourceList = new ArrayList<DataSource>();
		// Each object in the response's dataSource array becomes one DataSource and non-objects
		// are skipped. A missing array gives an empty list; a status other than 200 throws with
		// the server's error.
		GatekeeperResult results = GatekeeperApiClient.getInstance().httpGetExternal(key, "getDataSourceRemote()");
		if (results.getCode() == 200) {		
			JSONArray arr = results.getData().optJSONArray("dataSource");
			if (arr != null) {
				int len = arr.length();
				for (int i = 0; i < len; i++) {
					JSONObject obj = arr.optJSONObject(i);
					if (obj != null) {
						DataSource ds = new DataSource(obj);
						dataSourceList.add(ds);
					}
				}
			}
		} else { 
			throw new GatekeeperException(results.getError());
		}
		return dataSourceList;
	}

    /**
     * Case-insensitive exact match on the filter value, and entries with no filter value never
     * match. Filter "north" keeps "North" but not "North East".
     */
    public static ArrayList<DataSource> filterList(ArrayList<DataSource> data, String filterValue) {
		ArrayList<DataSource> dataList = new ArrayList<DataSource>();
		for (DataSource ds : data) {
			if (ds.getFilterValue() != null && ds.getFilterValue().equalsIgnoreCase(filterValue))
				dataList.add(ds);
		}
		return dataList;
	}

    /**
     * Downloads a global list file through its media URL and parses one DataSource per line.
     * Returns null when the URL lookup or opening the stream fails, and the lines read so far when
     * parsing fails midway.
     */
    public ArrayList<DataSource> loadFile(String fileName) {
   		BufferedReader reader = null;
        InputStream in = null;
    	ArrayList<DataSource> dataSourceList = null;
    	try {
     		// Amazon link
			String downloadUrl = GatekeeperApiClient.getInstance().mediaAmazonDownloadUrlJSON(fileName);
     		URL url = new URL(downloadUrl);
   			in = new BufferedInputStream(url.openStream());
   			try {
	   			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				dataSourceList = new ArrayList<DataSource>();
	    		String line;
				while ((line=reader.readLine())!=null) {
					// Each line is split on raw commas, so a comma inside a value must arrive as
					// "&#44;", and the escapes are undone only after the split. Example:
					// "North&#44; East,NE,Zone1,4.5" gives name "North, East", value "NE", filter
					// "Zone1" and number 4.5. String.split drops trailing empty fields, so "A,B,,"
					// sets only name and value. Columns past the fourth are ignored.
					String[] data = line.split(",");
					DataSource ds = new DataSource();
					int len = data.length;
					int column = 0;
					for (int i=0; i < len; i++) {	
						String colValue = data[i].replace("&#44;",",");
						colValue = colValue.replace("&#148;","\"");
						colValue = colValue.replace("&#146;","'");
						colValue = colValue.replace("&#9;","\t");		
						colValue = colValue.replace("&#92;","\\");
						colValue = colValue.replace("&#10;","\n");
						colValue = colValue.replace("&#13;","\r");	
						if (column == 0) { 
							ds.setName(colValue);
						}
						else if (column == 1) {
							ds.setValue(colValue);
						}
						else if (column == 2) {
							ds.setFilterValue(colValue);
						}
						else if (column == 3) {
							// A non-numeric fourth column gives 0 instead of dropping the line, so
							// "A,B,C,n/a" still yields an entry.
							try {
								ds.setNumberValue(Double.parseDouble(colValue));
							} catch (Exception e) {
								//number not valid
								ds.setNumberValue(0);
							}
						}
						column += 1;
					}			
					dataSourceList.add(ds);
				}
			} catch (Exception ex) {
	            Utilities.logError(LOG_TAG, "loadFile() : Exception loading Global List file " + fileName + " " + ex.getMessage());
			} finally {
				try {
					in.close();
	            	if (reader != null)
	            		reader.close();
	        	} catch (Exception ex) {
	                Utilities.logError(LOG_TAG, ex.getMessage());
	        	}
			}
		} catch (Exception ex) {
            Utilities.logError(LOG_TAG, "loadFile() : Error Downloading Global List File data " + fileName + " " + ex.getMessage());
		}
		
		return dataSourceList;
	}

	/**
	 * True only for an existing regular file at path.
	 */
	public boolean isErrorFile(String path) {
		File file = new File(path);
	    return file.exists() && !file.isDirectory();
	}

	/**
	 * Reads an integer from the first line and subtracts 2, stopping at 0: a stored 5 gives 3 and
	 * a stored 1 gives 0. A missing, empty or non-numeric file gives 0, and a stored zero or
	 * negative value is returned as it is.
	 */
	public int getErrorFileCount(String path) {
		BufferedReader reader = null;
		int count = 0;
		try {			
			// read the stored count from the first line
			reader = new BufferedReader(new FileReader(path));
			String linecount = reader.readLine();
			count = Integer.parseInt(linecount);
		} catch (Exception ex) {
        } finally {
			try {
				reader.close();	
			} catch (Exception ex) {
			}
		}
		if (count > 0) {			
			count = count - 2;		//Subtract 2 from the stored count, never going below zero
			if (count < 0)
				count = 0;			
		}
		return count;
	}
	
	/**
	 * Creates the file if needed and overwrites it with nCount as decimal text with no newline,
	 * the form getErrorFileCount reads back; writing 5 here later reads as 3 there. Every failure
	 * is ignored.
	 */
	public void createErrorFile(int nCount, String path) {		
		try {
			File file = new File(path);
			
			if (!file.exists() && !file.isDirectory()) {
				file.createNewFile();
			} 
			if (!file.exists()) {
				return;				//Could not create file so bail
			}
		} catch(Exception ex) {
			System.out.print("");
			return;
		}
		//Write count to file, replacing previous contents
		BufferedWriter output = null;
		try {
		    File file = new File(path);
		    output = new BufferedWriter(new FileWriter(file, false));		    
		    output.write(Integer.toString(nCount));
		} catch ( Exception e ) {	
		} 
		finally {
		  if ( output != null )  {
			  try {
				  output.flush();  
			  	  output.close();
			  } catch (Exception e) {			  
			  }
			  
		  }
		}
	}
	
	/**
	 * Deletes the file at path if it is a regular file; errors are ignored.
	 */
	public void deleteErrorFile(String path) {
		File file = new File(path);
		if (file.exists() && !file.isDirectory()) {			
			try {		
				file.delete();
			} catch (Exception ex) {				
			}
		}	
	}
	
	public DeviceInfo getDeviceInfo(Activity activity) {
		DeviceInfo devInfo = new DeviceInfo();
		// Fills the DeviceInfo step by step; an exception returns it filled up to that point.
		try {
			//App and version info
			devInfo.setAppName(activity.getString(R.string.app_name));
			devInfo.setAppVersion(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
			
			//Device details
			devInfo.setDevice(android.os.Build.DEVICE);
			devInfo.setSdkInt(android.os.Build.VERSION.SDK_INT);
			devInfo.setRelease(android.os.Build.VERSION.RELEASE);
			devInfo.setIncremental(android.os.Build.VERSION.INCREMENTAL);
			devInfo.setBrand(android.os.Build.BRAND);
			devInfo.setManufacturer(android.os.Build.MANUFACTURER);
			devInfo.setModel(android.os.Build.MODEL);
			devInfo.setProduct(android.os.Build.PRODUCT);
			
			//Disk stats
		    long size = Environment.getExternalStorageDirectory().getUsableSpace();
		    if (size > 0)
		    	devInfo.setFreeDiskMb(size / (1024 * 1024)); 
		    size = Environment.getExternalStorageDirectory().getTotalSpace();
		    if (size > 0)
		    	devInfo.setTotalDiskMb(size / (1024 * 1024)); 
		    
		    //Memory stats
		    Runtime runtime = Runtime.getRuntime(); 
		    devInfo.setTotalMemoryMb(runtime.totalMemory() / (1024 * 1024));
		    devInfo.setFreeMemoryMb(runtime.freeMemory() / (1024 * 1024));  
			
		} 
		catch(Exception ex) {			
		}
		
		return devInfo;
	}


	/**
	 * Makes sure the media directory exists and holds an empty .nomedia file. If the directory
	 * cannot be created, the file is not attempted.
	 */
	public static void createNoMediaFile() {
		try {
			//-- Create blank .nomedia file so file manager doesn't pick up media files and show in gallery
			File storagePathFile = new File(Utilities.mediaStorageDirectory());
			boolean directoryCreated = storagePathFile.exists();
			if (!directoryCreated) {
				directoryCreated = storagePathFile.mkdirs();
			}
			File nomedia = new File(Utilities.mediaStorageDirectory(), ".nomedia");
			if (!nomedia.exists() && directoryCreated) {
				nomedia.createNewFile();
			}
		} catch (IOException ex) {
			Log.e(LOG_TAG, "createNoMediaFile: ", ex);
		}
	}

    public static void deleteNoMediaFile() {
        try {
            // The path is built from the external storage root and the storage directory name; any
            // error is ignored.
            File blankNoMediaFile = new File(Environment.getExternalStorageDirectory() + "/"
                    + GlobalState.getInstance().getStorageDirectoryName(), ".nomedia");
            if (blankNoMediaFile.exists()) {
                blankNoMediaFile.delete();
            }
        } catch (Exception e) { }
    }
 
	/**
	 * Writes data to dir/fileName, replacing an existing file by deleting and recreating it. Only
	 * the last directory level is created (mkdir), so with a missing parent the write fails and is
	 * logged.
	 */
	public static void writeToFile(String data, String dir, String fileName) {
		FileWriter fw = null;
		BufferedWriter bw = null;
		
		try {			
			//Check if directory exists; create it if not
			File dirFile = new File(dir);
			if (!dirFile.exists()) {
				dirFile = new File(dir);
                dirFile.mkdir();
			}	
			File file = new File(dir + "/" + fileName);	    
		    if (!file.exists() && !file.isDirectory()) {
		    	file.createNewFile();    
		    } else if (file.exists()) {
		    	file.delete();
		    	file.createNewFile();
		    }
			if (file.exists()) {				
				try {
					fw = new FileWriter(file, false);
				    bw = new BufferedWriter(fw);
				    bw.write(data);
				} catch ( Exception e ) {
					Utilities.logError(LOG_TAG, e.getMessage());
				} finally {
				  if ( bw != null )  {
					  bw.flush();
					  bw.close();
				  }
				  if ( fw != null )  {
					  fw.close();
				  }
				}						
			}
		} catch (Exception ex) {
			Utilities.logError(LOG_TAG, ex.getMessage());
		}
	}
	
	/**
	 * Gives the view focus and, when no part of it shows inside the scroll view's bounds, posts a
	 * smooth scroll to the view's bottom edge through a Handler on the calling thread's looper.
	 */
	public static void scrollToView(final ScrollView scrollViewParent, final View view) {
		view.requestFocus();
		Rect scrollBounds = new Rect();
		scrollViewParent.getHitRect(scrollBounds);
		if (!view.getLocalVisibleRect(scrollBounds)) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					scrollViewParent.smoothScrollTo(0, view.getBottom());
				}
			});
		}
	}
	
	/**
	 * Clones a submitted form into a new working instance: loads its Form and raw JSON, swaps the
	 * old instance id for a new one throughout the JSON text, optionally copies data files,
	 * rebuilds GlobalState.currentForm from the new JSON and saves it through startFormInstance
	 * with the new id kept. Errors at each stage are logged.
	 */
	public void copySubmittedForm(FormSimple submittedForm, Boolean currentRecord, TaskProgressDialog callingDialog) {		
		if(submittedForm != null){			
			try{				
				callingDialog.updateProgressMessage("Copying Submitted to New Form...");
				
				//-- Deserialize form def to form object stored on local device db, do this BEFORE any JSON manipulation
				Form savedForm = retrieveFormInstanceForm(submittedForm.getInstanceId());	
				//-- Get serialized JSON data from local device
				String fullJson = retrieveFormInstanceString(submittedForm.getInstanceId());
				//-- Replace old forms instance ID with new copy
				String oldInstanceId = submittedForm.getInstanceId();
				String updatedInstanceId = Utilities.createUniqueFormIdentifier();
				// Plain text replacement, so every occurrence changes, including media file names
				// that embed the id; the copied files are renamed the same way below, so those
				// references match.
				String newJson = fullJson.replace(oldInstanceId, updatedInstanceId);
				
				//-- Copy data files local device from current form instance directory to new directory
				String currentFormInstanceDirectory = Utilities.mediaStorageDirectory() + "/" + oldInstanceId;
				String copyFormInstanceDirectory = Utilities.mediaStorageDirectory() + "/" + updatedInstanceId;
				new File(copyFormInstanceDirectory).mkdirs();								
				File[] files = new File(currentFormInstanceDirectory).listFiles();
				if(files != null){
					try{
						//-- Local files are only copied for a copied current record
						ArrayList<String> filesToCopy = new ArrayList<String>();					
						// Files are copied only for currentRecord; .marker and .json files and
						// signature images are skipped, and the old id inside a file name is
						// replaced, so "abc_photo1.jpg" becomes "xyz_photo1.jpg" when the ids are
						// abc and xyz.
						if (currentRecord) {  
							//-- Need to identify the signature files so we don't copy them across
							ArrayList<String> signatureMediaFiles = savedForm.formSignatureMediaFiles();
							for(File file : files){
								String fileName = file.getName();
								//-- Skip file markers and json files (already read into memory above)
								if (!fileName.endsWith(".marker") && !fileName.endsWith(".json") && !signatureMediaFiles.contains(fileName)) {
									callingDialog.updateProgressMessage("Copying Data File " + file.getName()+"...");
									String copyFileName = fileName.replace(oldInstanceId, updatedInstanceId);
									//Copy current file into the new instance directory
									File dstFile = new File(copyFormInstanceDirectory,copyFileName);
									dstFile.createNewFile();
									Utilities.copyFile(file, dstFile);	
								}
							}
						}
					}
					catch(Exception ex){
						Utilities.logException(ex);
						Utilities.logError("LibraryUtils.copySubmittedForm - copying files", ex.getMessage());
					}
				}
				
				//-- Create form object from newly modified JSON
				try {
					// A copied current record keeps its media but drops signatures; otherwise all
					// media references are cleared. Workflow stages are removed in both cases. If
					// parsing fails, currentForm keeps its earlier value and startFormInstance
					// still runs on it.
					GlobalState.getInstance().currentForm = new Form(new JSONObject(newJson));
					//-- For copied current record always start new submission with no signatures
					if (currentRecord) {
						GlobalState.getInstance().currentForm.clearSignatureFormMediaFiles();
					} else {
						GlobalState.getInstance().currentForm.clearFormMediaFiles();
					}					
					if(GlobalState.getInstance().currentForm.getWorkflow() != null
						&& GlobalState.getInstance().currentForm.getWorkflow().getStages() != null){
						//-- Clear out the previous workflow stage data
						GlobalState.getInstance().currentForm.getWorkflow().setStages(null);
					}
				}
				catch(Exception ex){
					Utilities.logException(ex);
					Utilities.logError("LibraryUtils.copySubmittedForm - creating new form from JSON", ex.getMessage());
				}
				//- create new form instance will create/save instance to local device db for new form
				startFormInstance(GlobalState.getInstance().currentForm, false);
			}
			catch(Exception ex){
				Utilities.logException(ex);
				Utilities.logError("LibraryUtils.copySubmittedForm - error copying form", ex.getMessage());
			}
		}
	}
	
	/**
	 * System-wide memory snapshot; without an ActivityManager the MemoryInfo comes back with its
	 * default zero values.
	 */
	public ActivityManager.MemoryInfo getAvailableMemory() {
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		if (activityManager != null) { 
			activityManager.getMemoryInfo(mi); 
		}
		return mi; 
	} 
	
	/**
	 * The path is the external storage root, then the storage directory name, then the file name
	 * plus ".pdf". Without a display reference mask the name is the submission id. With one it is
	 * the rendered mask, slashes replaced by underscores, followed by the first 8 characters of
	 * the id: mask "Site/4" and id "a1b2c3d4e5" give "Site_4a1b2c3d4.pdf". Null only for a null
	 * form.
	 */
	public static String getPdfReportFilePath(Form form) {
		String filePath = null;
		if(form != null) {
			String instanceId = form.getSubmissionId();
			if(form.getDisplayReferenceMask()!= null && form.getDisplayReferenceMask().trim().length() > 0) {				
				String maskValue = form.renderFormDisplayMask();				
				maskValue = maskValue.replaceAll("/","_");
				
				instanceId = instanceId.substring(0, instanceId.length() < 8 ? instanceId.length() : 8);
				instanceId = maskValue + instanceId;
			}
			filePath = Environment.getExternalStorageDirectory() + "/" + GlobalState.getInstance().getStorageDirectoryName() + String.format("/%s.pdf", instanceId);
		}
		return filePath;
	}
	
	/**
	 * Same path, but null unless a file already exists there.
	 */
	public static String getPdfReportFilePathIfExists(Form form) {
		String result = null;
		File reportFile = null;
		String filePath = getPdfReportFilePath(form);
		if(filePath != null) {
			reportFile = new File(filePath);
		}
		if (reportFile != null && reportFile.exists()){
			result = reportFile.getPath();
		}
		return result;
	}


	/**
	 * Generates the report on the server for the Form in params[0], saves it at
	 * getPdfReportFilePath and opens PDFReportActivity on success. onPostExecute reads
	 * GlobalState.pdfGenerated rather than the returned path. The activity is held weakly, so
	 * nothing is shown once it is gone, and the dialog is skipped while it is finishing.
	 */
	public static class DownloadAndViewPDFTask extends AsyncTask<Object, String, String> {
		
		private String mMediaPath = null;
		private WeakReference<Activity> callingActivity=null;
		private TaskProgressDialog progressDialog=null;
		
		public DownloadAndViewPDFTask(Activity activity, TaskProgressDialog dialog) {
			progressDialog=dialog;
			callingActivity = new WeakReference<Activity>(activity);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (callingActivity.get() != null && !callingActivity.get().isFinishing()) {
				progressDialog.showProgress("Downloading PDF Report...");
			}
		}
		
		@Override
		protected String doInBackground(Object... params) {
			
			Form form = (Form)params[0];
			// Reset first so that any failure path leaves the flag false for onPostExecute.
			GlobalState.getInstance().pdfGenerated = false;
			int recordedBytes = 0;
			try {
				InputStream inputStream = GatekeeperApiClient.getInstance().generatePDF(form.getSubmissionId());
				if (inputStream != null) {
					mMediaPath = getPdfReportFilePath(form);
					File outLocalFile = new File(mMediaPath);
					// An existing report is deleted so that the copy starts from an empty file.
					if (outLocalFile.exists()) {
						outLocalFile.delete();
						outLocalFile = new File(mMediaPath);
					}
					try {
						recordedBytes = Utilities.copy(inputStream, outLocalFile);
					} finally {
						inputStream.close();
					}
				}
			} catch (GatekeeperException ex) {
				Utilities.logError(LOG_TAG, "downloadPDFTask() " + ex.getMessage());
				return null;
			} catch (Exception ex) {
				Utilities.logException(ex);
				Utilities.logError(LOG_TAG, "downloadPDFTask() " + ex.getMessage());
				return null;
			}

			// A null stream leaves recordedBytes at 0 and fails here; 1999 bytes fails and 2000
			// passes.
			if (recordedBytes < MIN_PDF_SIZE) {
				return null;
			}

			GlobalState.getInstance().pdfGenerated = true;
			// Path and flag are published through GlobalState before returning; the viewer intent
			// reads the path from there.
			GlobalState.getInstance().pdfFilePath = mMediaPath;
			return GlobalState.getInstance().pdfFilePath;
		}
		
		@Override
		protected void onCancelled() {
			if (callingActivity.get() != null && !callingActivity.get().isFinishing()) {
				progressDialog.hideProgress();
			}
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String path) {
			
			if (callingActivity.get() != null && !callingActivity.get().isFinishing()) {
				progressDialog.hideProgress();
			}
			super.onPostExecute(path);
			
			Activity activity = callingActivity.get();
			if (GlobalState.getInstance().pdfGenerated && activity != null) {
				Bundle bundle = new Bundle();
				bundle.putString("pdfFilePath", GlobalState.getInstance().pdfFilePath);
				Intent intent = new Intent(activity.getApplicationContext(), PDFReportActivity.class);
				intent.putExtras(bundle);
				activity.startActivity(intent);
			}
		}
	}

}
