/*
 * Wraps the Gatekeeper REST service in a single shared client that holds one session token and its
 * expiry for every request it sends. A set of low-level helpers (GET, DELETE, POST/PUT, an
 * authentication POST and a raw-stream GET) opens an HttpURLConnection against a URL built from
 * getBaseUrl(), adds the session header and, during an anonymous dispatch launch, an encoded
 * launch-token header, then reads the body into JSON and turns any failure into a
 * GatekeeperException. The higher-level methods build each path and body, check the returned code
 * and map the JSON into form, dispatch, lookup, workflow and account models. A session must first
 * come from authenticate(), getAnonymousSession() or setCredentials(); clearAuthorization() drops
 * it. Form submission writes the result JSON and a pending marker to local files and pushes both
 * through signed multipart uploads, unless an override URL sends the data straight to the
 * customer's endpoint instead.
 */
package com.sydadex.fastfield.gatekeeper;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.sydadex.fastfield.data.RemoteLookupAuth;
import com.sydadex.fastfield.fieldmodels.Alert;
import com.sydadex.fastfield.fieldmodels.DataPostOverride;
import com.sydadex.fastfield.fieldmodels.FloatingUserAccount;
import com.sydadex.fastfield.fieldmodels.Form;
import com.sydadex.fastfield.fieldmodels.FormDispatch;
import com.sydadex.fastfield.fieldmodels.FormSimple;
import com.sydadex.fastfield.fieldmodels.GlobalListData;
import com.sydadex.fastfield.fieldmodels.LibraryGroup;
import com.sydadex.fastfield.fieldmodels.LookupData;
import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.WorkflowInfo;
import com.sydadex.fastfield.fieldmodels.WorkflowWrapper;
import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;
import com.sydadex.fastfield.utility.LibraryUtils;
import com.sydadex.fastfield.utility.RuleUtilities;
import com.sydadex.fastfield.utility.SubmissionUtils;
import com.sydadex.fastfield.utility.Utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide client. Its session fields are read by every helper that adds the session header,
 * so the value set by authenticate() or getAnonymousSession() applies to all calls made after it.
 */
@SuppressWarnings("unused")
public class GatekeeperApiClient {
    /**
     * Created by the first getInstance() call and reused after that; the constructor is private,
     * so this is the only way to get an instance.
     */
    private static GatekeeperApiClient instance;

    /**
     * Session token sent as X-Gatekeeper-SessionToken by most request helpers. It is empty until a
     * login or anonymous session sets it, and clearAuthorization() sets it back to empty.
     */
    private String mSessionToken = "";
    /**
     * Expiry of mSessionToken. It is null when there is no session, and isSessionTokenValid()
     * treats null as invalid.
     */
    private Calendar mSessionExpiration = null;

    /**
     * Size threshold in characters. extractFormBody() strips unquoted whitespace only from form
     * bodies longer than this; shorter bodies are returned unchanged.
     */
    private static int MAX_SIZE = 1000000;    // Max size of json string before using Utilities.removeUnquotedWhiteSpaces()

    // Used for getFormAttribute() method
    public static String FORM_START = "\"formJson\":";
    /**
     * Each key constant includes its quotes and trailing colon, so indexOf finds the key itself
     * and not the same word appearing in a value. getFormAttribute() starts reading right after
     * the colon.
     */
    public static String FORM_THUMBNAIL = "\"formThumbnailFileName\":";
    public static String FORM_ID = "\"formId\":";
    public static String FORM_NAME = "\"formName\":";
    public static String UPDATED_AT = "\"updatedAt\":";
    public static String VERSION = "\"version\":";
    /**
     * Same text as FORM_START. extractFormBody() uses FORM_START.
     */
    public static String JSON_FORM = "\"formJson\":";

    // 10 minutes
    private static int TIMEOUT = 600000;

    /**
     * Chooses which set of upload credentials mediaAmazonUploadFile() reads (submission, pending
     * or media) and, for PENDING, which object key it uses.
     */
    public enum UploadFileType {MEDIA, SUBMISSION, PENDING}

    private GatekeeperApiClient() {
        // Private to secure the singleton.
    }

    /**
     * Lazily creates the singleton. Later calls return the same object, so its session state is
     * shared by every caller.
     */
    public static GatekeeperApiClient getInstance() {
        if (GatekeeperApiClient.instance == null) {
            GatekeeperApiClient.instance = new GatekeeperApiClient();
        }
        return GatekeeperApiClient.instance;
    }

    /**
     * Adopts a session obtained elsewhere. The expiration string is parsed as ISO 8601 into
     * mSessionExpiration, which isSessionTokenValid() compares against the current time.
     */
    public void setCredentials(String token, String sessionExpiration) {
        this.mSessionToken = token;
        this.mSessionExpiration = Utilities.parse8601DateString(sessionExpiration);
        Utilities.logRemoteDebug("GatekeeperApiClient, setCredentials()", "=== DEBUG === SessionExpiration string = " + sessionExpiration + ", mSessionExpiration = " + this.mSessionExpiration.getTime().toString());
    }

    /**
     * Chooses the service root in a fixed order: the development host when Constants.DEV_MODE is
     * on, then a non-blank customer prodUrl, then the default host. Callers append paths such as
     * "api/form/..." directly, so the returned value must end with a slash.
     */
    public static String getBaseUrl() {

        if (Constants.DEV_MODE) {
            // As long as I am in DEV mode use the Development link.
            return "https://dev.service.example/";
        }

        // If the customer specified a URL use it.
        if (!Utilities.stringIsBlank(GlobalState.getInstance().prodUrl)) {
            // A prodUrl of "host/api-root" becomes "host/api-root/". Without the added slash,
            // appending "api/..." would merge the last path segment with the endpoint name.
            if (GlobalState.getInstance().prodUrl.endsWith("/")) {
                return GlobalState.getInstance().prodUrl;
            } else {
                return GlobalState.getInstance().prodUrl + "/";
            }
        }

        // If all else fails — just use the base Gate Keeper URL
        return "https://main.service.example/";
    }


    /**
     * Sends a GET and hands back the open response stream instead of reading it. The connection is
     * never disconnected here, so the caller owns the stream and must close it. Only generatePDF()
     * uses this helper.
     */
    private InputStream httpGetInputStream(String urlStr) throws GatekeeperException {
        try {
            URL url = new URL(urlStr);
            Utilities.logRemoteDebug("GatekeeperApiClient, httpGet()", "=== DEBUG ===, urlStr : " + urlStr);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            // getResponseCode() is the call that actually sends the request and waits for the
            // status line.
            final int responseCode = urlConnection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Thrown inside the try, so the catch below logs it and wraps it again in a new
                // GatekeeperException.
                throw new GatekeeperException("GatekeeperApiClient generatePDF() Error!", responseCode);
            }

            // Returned unread. Closing the stream is the only cleanup, because this path has no
            // finally/disconnect.
            return urlConnection.getInputStream();

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "generatePDF() : " + e.getMessage());
            throw new GatekeeperException(e);
        }
    }

    /**
     * Public entry for session-authenticated GETs. It passes isSetup=false to the private
     * overload.
     */
    public GatekeeperResult httpGet(String urlStr, String errorMethod) throws GatekeeperException {
        return httpGet(urlStr, errorMethod, false);
    }

    /**
     * Plain GET that reads the body as a JSON object. It still sends the session header but never
     * the anonymous token header. Any status other than 200, an unreadable body or a body that is
     * not a JSON object ends in a GatekeeperException.
     */
    public GatekeeperResult httpGetExternal(String urlStr, String errorMethod) throws GatekeeperException {
        HttpURLConnection urlConnection = null;
        GatekeeperResult rtn;
        try {
            URL url = new URL(urlStr);
            Utilities.logRemoteDebug("GatekeeperApiClient, httpGet()", "=== DEBUG ===, urlStr : " + urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);

            urlConnection.setConnectTimeout(TIMEOUT); // set timeout to 10 minutes

            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }
                // The no-argument result is filled in by hand: "Success" as the error text, code
                // 200, and the parsed body as data.
                rtn = new GatekeeperResult();
                rtn.setError("Success");
                rtn.setCode(HttpURLConnection.HTTP_OK);
                rtn.setData(new JSONObject(stringBuilder.toString()));
            } else {
                throw new GatekeeperException("GatekeeperApiClient " + errorMethod + " : error!", responseCode);
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", errorMethod + " : " + e.getMessage() + ", url : " + urlStr);
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return rtn;
    }

    /**
     * Shared GET used by most read endpoints. It returns the JSON body wrapped in a
     * GatekeeperResult and throws for any HTTP status other than 200. The connection is
     * disconnected in finally whether the call succeeds or fails.
     */
    private GatekeeperResult httpGet(String urlStr, String errorMethod, boolean isSetup) throws GatekeeperException {
        HttpURLConnection urlConnection = null;
        GatekeeperResult rtn;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);

            // If they launch a form, tell MM to expect an anonymous token ID.
            // Only send token if this is an anon launch (e.g., check to see if anonymous user.)
            if (GlobalState.getInstance().isAnonDispatchLaunch) {
                // The header is added only while GlobalState marks an anonymous dispatch launch.
                // The launch token is sent base64-encoded, the same encoding used in the anonymous
                // URLs elsewhere in this class.
                urlConnection.setRequestProperty("X-TokenId", Utilities.base64Encode(GlobalState.getInstance().launchToken));
            }

            // set timeout to 10 minutes
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            // Sends the request. Statuses such as 404 come back here as a value, so they reach the
            // else branch rather than throwing from this call.
            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    // Lines are joined with '\n' so that line breaks inside the body survive. JSON
                    // accepts them as whitespace between tokens.
                    stringBuilder.append(line).append('\n');
                }

                // isSetup is passed through to the GatekeeperResult constructor. retrieveSSOUrl()
                // is the only caller that sets it to true, and it then reads getSsoUrl() from the
                // result.
                if (isSetup) {
                    rtn = new GatekeeperResult(new JSONObject(stringBuilder.toString()), true);
                } else {
                    rtn = new GatekeeperResult(new JSONObject(stringBuilder.toString()), false);
                }
            } else {
                Utilities.logError("GatekeeperApiClient, httpGet() ", errorMethod + " : Http Response Code = " + responseCode + "Null Result");
                throw new GatekeeperException("GatekeeperApiClient, httpGet() " + errorMethod + " : error!, Http Response code = " + responseCode, responseCode);
            }
        } catch (GatekeeperException ge) {
            Utilities.logException(ge);
            Utilities.logError("GatekeeperApiClient, httpGet() - GateKeepException ", errorMethod + " : " + ge.getMessage());
            throw ge;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient, httpGet() - Exception ", errorMethod + " : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return rtn;
    }

    /**
     * DELETE counterpart of httpGet(). Only a 200 produces a result; any other status, I/O error
     * or non-JSON body ends in a GatekeeperException. It never sends the anonymous token header.
     */
    public GatekeeperResult httpDelete(String urlStr, String errorMethod) throws GatekeeperException {
        HttpURLConnection urlConnection = null;
        GatekeeperResult rtn = null;
        try {
            URL url = new URL(urlStr);
            Utilities.logRemoteDebug("GatekeeperApiClient, httpGet()", "=== DEBUG ===, urlStr : " + urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("DELETE");
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);

            // set timeout to 10 minutes
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            final int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line).append('\n');
                }

                rtn = new GatekeeperResult(new JSONObject(stringBuilder.toString()), false);
            } else {
                Utilities.logError("GatekeeperApiClient, httpDelete() ", errorMethod + " : Http Response Code = " + responseCode + "Null Result");
                throw new GatekeeperException("GatekeeperApiClient, httpDelete() " + errorMethod + " : error!", responseCode);
            }
        } catch (GatekeeperException ge) {
            Utilities.logException(ge);
            Utilities.logError("GatekeeperApiClient, httpDelete() - GateKeepException ", errorMethod + " : " + ge.getMessage());
            throw ge;
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient, httpDelete() - Exception ", errorMethod + " : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return rtn;
    }


    /**
     * Sends postBody as a UTF-8 JSON body using the given method ("POST" or "PUT") and returns the
     * response parsed as a JSON object. The HTTP status is not compared here; callers check
     * getCode() on the result.
     */
    public GatekeeperResult httpPostOrPut(String urlString, String method, String postBody, String errorMethod) throws GatekeeperException {
        HttpURLConnection urlConnection = null;
        GatekeeperResult rtn;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);

            // If they launch a form, tell MM to expect an anonymous token ID.
            // Only send token if this is an anon launch (e.g., check to see if anonymous user.)
            if (GlobalState.getInstance().isAnonDispatchLaunch) {
                urlConnection.setRequestProperty("X-TokenId", Utilities.base64Encode(GlobalState.getInstance().launchToken));
            }

            // Turns off cached responses so that each write reaches the server.
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Special information to let MM know which client is connecting.
            int ver = Utilities.getVersionCode(GlobalState.getInstance().context);
            String name = Utilities.getVersionName(GlobalState.getInstance().context);
            // Identifies the client build in a header. For example, versionCode 42 with
            // versionName "3.1" produces "android-42-3.1".
            urlConnection.setRequestProperty("X-Gatekeeper-Client", "android-" + ver + "-" + name);

            // set timeout to 10 minutes
            urlConnection.setConnectTimeout(TIMEOUT);

            // Request
            urlConnection.setRequestMethod(method);
            urlConnection.setDoInput(true);
            // setDoOutput(true) is required before getOutputStream(); without it the connection
            // refuses to open a request body.
            urlConnection.setDoOutput(true);

            // getOutputStream() connects implicitly, so the method, headers and timeouts must all
            // be set before this line. Setting them afterwards throws.
            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postBody);
            writer.flush();
            writer.close();
            os.close();
            // The connection is already open from getOutputStream(), so connect() has nothing left
            // to do here.
            urlConnection.connect();

            // Response
            StringBuilder stringBuilder = new StringBuilder();
            // For statuses of 400 and above, HttpURLConnection throws IOException from
            // getInputStream(). Such responses therefore reach the catch and become a
            // GatekeeperException rather than a result.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators, unlike the GET helpers. A line break inside
                // a JSON string value would be lost.
                stringBuilder.append(line);
            }
            bufferedReader.close();

            rtn = new GatekeeperResult(new JSONObject(stringBuilder.toString()));

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", errorMethod + " : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return rtn;
    }


    /**
     * POSTs a JSON body and returns the raw response as a string instead of a GatekeeperResult.
     *
     * @param urlString       the url to POST to
     * @param formParamString the post data, as a JSON string
     * @return the response body of the POST call
     * @throws GatekeeperException
     */
    private String httpPostOrPutResponse(String urlString, String formParamString) throws GatekeeperException {
        // Always sends POST and returns the raw body without parsing it. retrieveWorkflowInfo()
        // parses the body and reads its "code" field itself. Errors are logged under the workflow
        // method name, whichever caller is involved.
        HttpURLConnection urlConnection = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            URL url = new URL(urlString);
            Utilities.logRemoteDebug("GatekeeperApiClient, httpGet()", "=== DEBUG ===, urlStr : " + urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");

            // Special information to let MM know which client is connecting.
            int ver = Utilities.getVersionCode(GlobalState.getInstance().context);
            String name = Utilities.getVersionName(GlobalState.getInstance().context);
            urlConnection.setRequestProperty("X-Gatekeeper-Client", "android-" + ver + "-" + name);

            // set timeout to 10 minutes
            urlConnection.setConnectTimeout(TIMEOUT);

            // Request
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(formParamString);
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "retrieveWorkflowInfo() : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Login POST that carries a caller-chosen credential header in place of the session header.
     * authenticate() passes either Basic credentials or an existing session token. It returns the
     * parsed JSON body, and statuses of 400 and above surface as exceptions from getInputStream().
     */
    private GatekeeperResult httpPostAuthenticate(String urlStr, String headerName, String headerValue, String postBody) throws GatekeeperException {
        HttpURLConnection urlConnection = null;
        GatekeeperResult rtn;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection) url.openConnection();
            // For a useSession login, this header is X-Gatekeeper-SessionToken. mSessionToken has
            // just been cleared, so the header value comes from the argument.
            urlConnection.setRequestProperty(headerName, headerValue);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Special information to let MM know which client is connecting.
            int ver = Utilities.getVersionCode(GlobalState.getInstance().context);
            String name = Utilities.getVersionName(GlobalState.getInstance().context);
            urlConnection.setRequestProperty("X-Gatekeeper-Client", "android-" + ver + "-" + name);

            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            // Request
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postBody);
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();

            // Response
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

            rtn = new GatekeeperResult(new JSONObject(stringBuilder.toString()));
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "authenticate() : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return rtn;
    }


    /**
     * POSTs postBody to the lookup field's own remote URL, not the Gatekeeper host, and returns
     * fieldKey to value pairs taken from the response's "resultMappings" array. It returns null
     * when the body is "null" or has no such array, and throws a GatekeeperException when the
     * request fails or the body cannot be parsed.
     */
    public HashMap<String, String> retrieveRemoteLookup(LookupField field, String postBody, int formId) throws GatekeeperException {
        HashMap<String, String> retrieved = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(field.getRemoteUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            // Request
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Basic-auth fields fetch credentials from Gatekeeper on every call. Token-auth fields
            // fetch them only while no RemoteLookupAuth is cached on the field. A failed fetch
            // throws before the request body is sent.
            if (field.isBasicAuth() || (field.isTokenAuth() && field.getRemoteAuth() == null)) {
                field.setRemoteAuth(remoteLookupAuthentication(field.getLookupRemoteId(), formId));
            }

            // The Authorization header is built from the field's own username and password, joined
            // by a colon and base64-encoded with NO_WRAP so that the header value has no line
            // breaks.
            if (field.isBasicAuth() && field.getRemoteAuth() != null) {
                // username and password in BASIC auth is separated by a colon (:)
                String basicAuth = field.getUserName() + ":" + field.getPassword();
                String basicAuthHeaderValue = "Basic " + new String(Base64.encode(basicAuth.getBytes(), Base64.NO_WRAP));
                urlConnection.addRequestProperty("Authorization", basicAuthHeaderValue);
            }

            // Token auth sends a single header whose name and value both come from the field.
            if (field.isTokenAuth() && field.getRemoteAuth() != null) {
                urlConnection.setRequestProperty(field.getTokenAuthKey(), field.getTokenAuthValue());
            }

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postBody);
            writer.flush();
            writer.close();
            os.close();
            urlConnection.connect();

            // Response
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            //close reader
            bufferedReader.close();

            // A body of exactly "null", in any letter case, leaves retrieved null, which tells
            // callers there was no match.
            if (stringBuilder.toString() != null && !stringBuilder.toString().equalsIgnoreCase("null")) {
                String result = stringBuilder.toString();
                // Keeps only the text from the first "{" to the last "}". For example, a body that
                // is a quoted JSON string such as "{\"resultMappings\":[...]}" becomes
                // {\"resultMappings\":[...]}, which the next line then unescapes. A body with no
                // brace throws here and ends in a GatekeeperException.
                result = result.substring(result.indexOf("{"), result.lastIndexOf("}") + 1);
                // In this order: removes the two-character escapes \n, \t and \r, and turns \" into a
                // plain quote. Whitespace stays: the parser takes it between tokens, and string
                // values keep theirs.
                result = result.replaceAll("\\\\n", "").replaceAll("\\\\t", "").replaceAll("\\\\r", "").replace("\\\"", "\"");
                JSONObject jsonObject = new JSONObject(result);
                // optJSONArray returns null when the key is missing or holds something other than
                // an array. In both cases the method returns null.
                JSONArray jsonArray = jsonObject.optJSONArray("resultMappings");
                if (jsonArray != null) {
                    retrieved = new HashMap<>();
                    int length = jsonArray.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            // Missing keys or values become empty strings through optString. When
                            // two mappings share a fieldKey, the later one replaces the earlier
                            // one in the map.
                            retrieved.put(obj.optString("fieldKey"), obj.optString("value"));
                        } catch (Exception e) {
                            Utilities.logException(e);
                            Utilities.logError("GatekeeperApiClient", "retrieveRemoteLookup()) Retrieve : " + field.getMappingName() + ", Exception : " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "retrieveRemoteLookup()) : " + field.getMappingName() + ", Exception : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return retrieved;
    }


    /**
     * Fetches the account's lookup global list definitions and wraps the JSON body in an
     * AuthenticateResult built with the flag set to true.
     */
    public AuthenticateResult retrieveLookupGlobalListDefinitions(int accountId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "retrieveLookupGlobalListDefinitions, account " + accountId);
        GatekeeperResult response = httpGet(getBaseUrl() + "api/account/" + accountId + "/LookupGlobalLists", "retrieveLookupGlobalListDefinitions()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        return new AuthenticateResult(response.getData(), true);
    }

    /**
     * Swaps an anonymous launch token for a session. The token travels base64-encoded in the query
     * string. The returned token and expiry replace any current session, so every later request
     * runs as this anonymous session.
     */
    public AuthenticateResult getAnonymousSession(String anonToken) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "getAnonymousSession");

        GatekeeperResult response = httpGet(getBaseUrl() + "api/sessiontoken?tokenId=" + Utilities.base64Encode(anonToken), "getAnonymousSession()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }
        AuthenticateResult anonSession = new AuthenticateResult(response.getData(), false);
        mSessionToken = anonSession.getSessionToken();
        mSessionExpiration = Utilities.parse8601DateString(anonSession.getSessionExpiration());
        return anonSession;
    }

    /**
     * Reads the status of an anonymous dispatch. It returns an empty string when the response has
     * no "dispatchStatus", because optString defaults to "".
     */
    public String getAnonDispatchStatus(String anonToken) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "getAnonymousSession");

        GatekeeperResult response = httpGet(getBaseUrl() + "api/formdispatchanon/statusretrieve/" + Utilities.base64Encode(anonToken), "getAnonDispatchStatus()");
        // Any code up to 201 counts as success here, while most other readers in this class
        // require exactly 200.
        if (response.getCode() > HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }
        return response.getData().optString("dispatchStatus");
    }

    /**
     * Loads one lookup list, using the anonymous endpoint during an anonymous dispatch launch. A
     * response without a "searchResults" object ends in a GatekeeperException.
     */
    public LookupData retrieveLookupListDefinitionById(String id) throws GatekeeperException {
        GatekeeperResult response;

        Utilities.logInfo("GatekeeperApiClient", "retrieveLookupListDefinitionById");
        if (GlobalState.getInstance().isAnonDispatchLaunch) {
            response = httpGet(getBaseUrl() + "api/lookuplistanon/" + id, "retrieveLookupListDefinitionById()");
        } else {
            response = httpGet(getBaseUrl() + "api/lookuplist/" + id, "retrieveLookupListDefinitionById()");
        }

        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }
        try {
            JSONObject searchResults = response.getData().getJSONObject("searchResults");
            return new LookupData(searchResults);
        } catch (Exception e) {
            throw new GatekeeperException(e);
        }
    }

    /**
     * Downloads every global list and scans them for the one with this listId. It returns null
     * when id is null or when no list matches.
     */
    public GlobalListData retrieveGlobalListById(String id) throws GatekeeperException {
        GlobalListData rtn = null;
        Utilities.logInfo("GatekeeperApiClient", "retrieveGlobalListById");

        if (id != null) {
            GatekeeperResult response = httpGet(getBaseUrl() + "api/globallists", "retrieveGlobalListById()");
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                throw new GatekeeperException(response.getError(), response.getCode());
            }

            try {
                // Find the list matching the id
                JSONArray searchResults = response.getData().getJSONArray("searchResults");
                if (searchResults != null) {
                    int size = searchResults.length();
                    for (int i = 0; i < size; ++i) {
                        JSONObject obj = searchResults.optJSONObject(i);
                        // The comparison ignores case, and the first match wins. A null element
                        // makes obj null, and the resulting exception is wrapped in a
                        // GatekeeperException.
                        if (id.equalsIgnoreCase(obj.getString("listId"))) {
                            rtn = new GlobalListData(obj);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                throw new GatekeeperException(e);
            }
        }
        return rtn;
    }

    /**
     * Anonymous variant that asks for the list by id directly instead of scanning all lists. It
     * returns null without a request when id is null.
     */
    public GlobalListData retrieveAnonymousGlobalListById(String id) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "retrieveGlobalListById");

        if (id != null) {
            GatekeeperResult response = httpGet(getBaseUrl() + "api/globallistanon/" + id, "retrieveGlobalListById()");
            if (response.getCode() != HttpURLConnection.HTTP_OK) {
                throw new GatekeeperException(response.getError(), response.getCode());
            }

            try {
                return new GlobalListData(response.getData().getJSONObject("searchResults"));
            } catch (Exception e) {
                throw new GatekeeperException(e);
            }
        } else {
            return null;
        }
    }

    /**
     * Looks up the routing root for a username on the fixed routing host, ignoring getBaseUrl().
     * It never throws: any failure is logged and leaves the result as an empty string.
     */
    public String getRegion(String userName) {
        String url = "https://main.service.example/api/route?username=" + Uri.encode(userName);
        String region = "";

        try {
            GatekeeperResult response = httpGet(url, "getRegion");
            if (response != null && response.getCode() == HttpURLConnection.HTTP_OK && response.getData() != null) {
                JSONObject result = response.getData();
                region = result.getString("route");

                // Adds a trailing slash so that callers can append paths directly. For example, a
                // route of "region-host" becomes "region-host/". A blank route stays empty.
                if (!Utilities.stringIsBlank(region) && !region.endsWith("/")) {
                    region = region + "/";
                }
            } else {
                Utilities.logError("GatekeeperApiClient", " getRegion() : Http Response Code = " + (response != null ? response.getCode() : "result code null"));
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "getRegion() : " + e.getMessage());
        }
        return region;
    }

    /**
     * Logs in and caches the session. A 200 response stores the token and expiry. The
     * two-factor-required and password-expired codes are returned to the caller as results rather
     * than thrown. The two-factor-setup code caches only a limited token. Any other code throws a
     * GatekeeperException.
     */
    public AuthenticateResult authenticate(String basicAuthUsername, String basicAuthPassword, String authCode, boolean useSession) throws GatekeeperException {
        Utilities.logRemote("GatekeeperApiClient", "Authenticate() - entry ");

        // DEBUG - Clear the Authorization! With Session Token.
        clearAuthorization();

        // Because clearAuthorization() has already run, a failed or non-200 login leaves no usable
        // session behind.
        String headerName;
        String headerValue;
        // With useSession set, the username argument carries a session token and the password is
        // ignored.
        if (!useSession) {
            // HTTP BASIC auth for this request using the username and password.
            String userPass = basicAuthUsername + ":" + basicAuthPassword;
            headerValue = "Basic " + new String(Base64.encode(userPass.getBytes(), Base64.NO_WRAP));
            headerName = "Authorization";
        } else {
            // Assume the username contains a valid session token, use it for authentication
            headerValue = basicAuthUsername;
            headerName = "X-Gatekeeper-SessionToken";
        }

        // The request body always names the device and includes the two-factor code, even when the
        // code is empty.
        String twoFactor = buildTwoFactor(authCode);

        GatekeeperResult response = httpPostAuthenticate(getBaseUrl() + "api/authenticate", headerName, headerValue, twoFactor);
        if (response.getCode() == HttpURLConnection.HTTP_OK) {
            Utilities.logRemoteDebug("GatekeeperApiClient", "=== DEBUG === authenticate() 200 Result");
            AuthenticateResult results = new AuthenticateResult(response.getData(), false);
            mSessionToken = results.getSessionToken();   // Cache the session token for reuse with other API calls.
            String se = results.getSessionExpiration();
            mSessionExpiration = Utilities.parse8601DateString(se);    // Cache the expiration date
            Utilities.logRemoteDebug("GatekeeperApiClient, authenticate()", "=== DEBUG === SessionExpiration string = " + se + ", mSessionExpiration = " + mSessionExpiration.getTime().toString());
            return results;
        }
        // These codes are compared on the result returned by httpPostAuthenticate(). The HTTP
        // layer itself throws for statuses of 400 and above.
        if (response.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR) {
            Utilities.logRemote("GatekeeperApiClient, authenticate()", " ResultCode = " + LibraryUtils.ACCOUNT_NEED_TWOFACTOR + ", " + response.getError());
            return (new AuthenticateResult(response.getCode(), response.getData()));
        } else if (response.getCode() == LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP) {
            Utilities.logRemote("GatekeeperApiClient, authenticate()", " ResultCode = " + LibraryUtils.ACCOUNT_NEED_TWOFACTOR_SETUP + ", " + response.getError());
            AuthenticateResult setupTwoFactor = new AuthenticateResult();
            setupTwoFactor.setCode(response.getCode());
            setupTwoFactor.setSessionToken(response.getData().optString("sessionToken"));
            mSessionToken = response.getData().optString("sessionToken");   // Cache session token but can't use for anything else.
            return setupTwoFactor;
        } else if (response.getCode() == LibraryUtils.ACCOUNT_PASSWORD_EXPIRED) {
            Utilities.logRemote("GatekeeperApiClient, authenticate()", " Password Expired - ResultCode = " + LibraryUtils.ACCOUNT_PASSWORD_EXPIRED + ", " + response.getError());
            return (new AuthenticateResult(response.getCode(), response.getData()));
        }
        // Codes not handled above end here. The session stays cleared.
        Utilities.logError("GatekeeperApiClient, authenticate()", " ResultCode != 200, code = " + response.getCode() + ", Error = " + response.getError());
        throw new GatekeeperException(response.getError(), response.getCode());
    }

    /**
     * Builds the JSON login body from the device id, the device description and the given code,
     * inserting each value between quotes as it stands.
     */
    public static String buildTwoFactor(String authenticationCode) {
        String body;
        body = "{" +
                "    \"deviceId\" : \"" + GlobalState.getInstance().deviceId + "\"," +
                "    \"deviceDescription\" : \"" + GlobalState.getInstance().deviceDescription + "\"," +
                "    \"authCode\" : \"" + authenticationCode + "\"" +
                "}";
        return body;
    }

    /**
     * Fetches credentials for one remote lookup, scoped to the current account, the given form id
     * and the lookup's remote id. Missing credential fields default to empty strings.
     */
    public RemoteLookupAuth remoteLookupAuthentication(String lookupRemoteId, int formId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "remoteLookupAuthentication");
        RemoteLookupAuth rtn;

        try {
            String apiString = "api/account/RemoteLookupAuth?accountid=" + GlobalState.getInstance().currentAccountId + "&formid=" + formId + "&lookupremoteid=" + lookupRemoteId;
            GatekeeperResult response = httpGet(getBaseUrl() + apiString, "remoteLookupAuthentication()");
            if (response.getCode() == HttpURLConnection.HTTP_OK && response.getData() != null) {
                JSONObject data = response.getData();
                try {
                    // If "lookupremoteauth" is missing, optJSONObject returns null and the setter
                    // calls below fail. That failure becomes a GatekeeperException.
                    JSONObject remoteLookupAuthObject = data.optJSONObject("lookupremoteauth");
                    rtn = new RemoteLookupAuth();
                    rtn.setPassword(remoteLookupAuthObject.optString("password", ""));
                    rtn.setUserName(remoteLookupAuthObject.optString("userName", ""));
                    rtn.setTokenAuthKey(remoteLookupAuthObject.optString("tokenAuthKey", ""));
                    rtn.setTokenAuthValue(remoteLookupAuthObject.optString("tokenAuthValue", ""));
                } catch (Exception e) {
                    throw new GatekeeperException(e);
                }
            } else {
                throw new GatekeeperException(response.getError(), response.getCode());
            }
        } catch (Exception e) {
            // Exceptions thrown inside this try, including GatekeeperExceptions created above, are
            // wrapped once more here.
            throw new GatekeeperException(e);
        }
        return rtn;
    }

    /**
     * Requests the PDF report for a result id and returns the open response stream, which the
     * caller must close.
     */
    public InputStream generatePDF(String resultId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "generatePDF");
        return httpGetInputStream(getBaseUrl() + "api/formresult/" + resultId + "/pdfreport");
    }

    /**
     * Recalls a dispatch by recipient id with a PUT request. It returns false without sending
     * anything when the id is zero or negative, returns true when the code is at most 201, and
     * otherwise throws.
     */
    public boolean formDispatchRecall(int recipientId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formDispatchRecall");
        GatekeeperResult response = null;

        boolean rtn = false;
        if (recipientId > 0) {
            JSONObject json = null;
            try {
                json = new JSONObject();
                json.put("dispatchRecipientId", recipientId);
            } catch (Exception e) {
                // ignore
            }

            String url = getBaseUrl() + "api/formdispatch/recall";
            if (json != null) {
                response = httpPostOrPut(url, "PUT", json.toString(), "formDispatchRecall()");
            }

            // The null check covers the case where the JSON could not be built and no request was
            // sent.
            if (response == null || response.getCode() > HttpURLConnection.HTTP_CREATED) {
                throw new GatekeeperException(response == null ? "Result Null" : response.getError());
            }
            rtn = true;
        }
        return rtn;
    }

    /**
     * Lists the user's form dispatches in summary form ("expanded=false"), keeping the server's
     * order. Each element of "forms" becomes a FormDispatch.
     */
    public ArrayList<FormDispatch> formDispatchListRetrieve() throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formDispatchListRetrieve");

        ArrayList<FormDispatch> rtn = new ArrayList<>();

        GatekeeperResult response = httpGet(getBaseUrl() + "api/user/formdispatch" + "?expanded=false", "formDispatchListRetrieve()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        JSONObject data = response.getData();
        JSONArray forms = data.optJSONArray("forms");

        int count = forms.length();
        for (int i = 0; i < count; ++i) {
            rtn.add(new FormDispatch(forms.optJSONObject(i)));
        }

        return rtn;
    }

    /**
     * Calls the same endpoint as formDispatchListRetrieve() and returns only the array length. Its
     * failure exception does not carry the response code.
     */
    public int formDispatchListCount() throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formDispatchListCount");
        GatekeeperResult response = httpGet(getBaseUrl() + "api/user/formdispatch" + "?expanded=false", "formDispatchListCount()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError());
        }
        JSONObject data = response.getData();
        JSONArray forms = data.optJSONArray("forms");
        return forms.length();
    }

    /**
     * Lists the current user's form library groups, using GlobalState.currentUserId in the path.
     * Each element of "formLibraryList" becomes a LibraryGroup.
     */
    public ArrayList<LibraryGroup> libraryGroupListRetrieve() throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "libraryGroupListRetrieve");

        ArrayList<LibraryGroup> rtn = new ArrayList<>();

        GatekeeperResult response = httpGet(getBaseUrl() + "api/user/" + GlobalState.getInstance().currentUserId + "/formlibrarylist", "libraryGroupListRetrieve()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        JSONObject data = response.getData();
        JSONArray forms = data.optJSONArray("formLibraryList");

        int count = forms.length();
        for (int i = 0; i < count; ++i) {
            rtn.add(new LibraryGroup(forms.optJSONObject(i)));
        }

        return rtn;
    }

    /**
     * Lists the forms available to the user in summary form, one FormSimple per element of
     * "forms".
     */
    public ArrayList<FormSimple> formSimpleListRetrieve() throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formSimpleListRetrieve");

        ArrayList<FormSimple> rtn = new ArrayList<>();

        GatekeeperResult response = httpGet(getBaseUrl() + "api/user/form" + "?expanded=false", "formSimpleListRetrieve()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        JSONObject data = response.getData();
        JSONArray forms = data.optJSONArray("forms");

        int count = forms.length();
        for (int i = 0; i < count; ++i) {
            rtn.add(new FormSimple(forms.optJSONObject(i)));
        }

        return rtn;
    }

    /**
     * Lists the forms in one form package, keyed by requestId in the path.
     */
    public ArrayList<FormSimple> libraryGroupRetrieve(int requestId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "libraryGroupRetrieve");

        ArrayList<FormSimple> rtn = new ArrayList<>();

        GatekeeperResult response = httpGet(getBaseUrl() + "api/form/formpackage/" + requestId, "libraryGroupRetrieve()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        JSONObject data = response.getData();
        JSONArray forms = data.optJSONArray("forms");

        int count = forms.length();
        for (int i = 0; i < count; ++i) {
            rtn.add(new FormSimple(forms.optJSONObject(i)));
        }
        return rtn;
    }

    // Full form retrieval for an anonymous dispatch.
    public Form formAnonDispatchRetrieve(String token) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formAnonDispatchRetrieve");

        // The anonymous token is sent base64-encoded in the path. A non-200 response throws
        // without carrying the code.
        GatekeeperResult response = httpGet(getBaseUrl() + "api/formanondispatch/" + Utilities.base64Encode(token), "formAnonDispatchRetrieve()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError());
        }

        JSONObject formDefJson = null;
        try {
            // The form definition is the "formJson" object. The dispatch id, the optional message
            // and updatedAt are copied into it so that Form sees a single object.
            formDefJson = response.getData().getJSONObject("form").getJSONObject("formJson");
            formDefJson.put("dispatchId", response.getData().getJSONObject("form").getInt("id"));
            if (response.getData().getJSONObject("form").has("message")) {
                formDefJson.put("dispatchMessage", response.getData().getJSONObject("form").getString("message"));
            }
            String updatedAt = "";
            try {
                updatedAt = response.getData().getJSONObject("form").getString("updatedAt");
            } catch (JSONException ex) {
                Utilities.logException(ex);
                Utilities.logError("GatekeeperApiClient", "formAnonDispatchRetrieve(): Error parsing formJson, anonToken: " + token);
            }
            formDefJson.put("updatedAt", updatedAt);
            // formDef is a string snapshot of the object taken after the fields above were added.
            // It therefore contains them but not itself.
            formDefJson.put("formDef", formDefJson.toString());
        } catch (JSONException ex) {
            Utilities.logException(ex);
            Utilities.logError("GatekeeperApiClient", "formAnonDispatchRetrieve(), Error parsing formJson:" + "anonToken: " + token);
        }

        Form rtn = new Form(formDefJson);
        rtn.setTokenId(token);
        return rtn;
    }

    // Full form retrieval for a dispatch.
    public Form formDispatchRetrieveById(int id, Boolean includeDef) throws GatekeeperException {
        // Loads a dispatched form and copies the dispatch id, the optional referenceId and
        // message, updatedAt and preview into its formJson. The string formDef copy is added only
        // when includeDef is true.
        Utilities.logInfo("GatekeeperApiClient", "formDispatchRetrieveById:includeFormDef:" + includeDef.toString());
        GatekeeperResult response = httpGet(getBaseUrl() + "api/formdispatch/" + String.valueOf(id), "formDispatchRetrieveById()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError());
        }

        JSONObject formDefJson = null;
        try {
            formDefJson = response.getData().getJSONObject("form").getJSONObject("formJson");
            formDefJson.put("dispatchId", response.getData().getJSONObject("form").getInt("id"));

            if (response.getData().getJSONObject("form").has("referenceId")) {
                formDefJson.put("referenceId", response.getData().getJSONObject("form").getString("referenceId"));
            }
            if (response.getData().getJSONObject("form").has("message")) {
                formDefJson.put("dispatchMessage", response.getData().getJSONObject("form").getString("message"));
            }
            String updatedAt = "";
            boolean preview = false;
            // updatedAt and preview share one try. If "updatedAt" is missing, preview stays false
            // even when the response contains it.
            try {
                updatedAt = response.getData().getJSONObject("form").getString("updatedAt");
                preview = response.getData().getJSONObject("form").getBoolean("preview");
            } catch (JSONException ex) {
                Utilities.logException(ex);
                Utilities.logError("GatekeeperApiClient", "formDispatchRetrieveById(): Error parsing formJson, formId: " + id);
            }
            formDefJson.put("updatedAt", updatedAt);
            formDefJson.put("preview", preview);
            if (includeDef) {
                formDefJson.put("formDef", formDefJson.toString());
            }
        } catch (JSONException ex) {
            Utilities.logException(ex);
            Utilities.logError("GatekeeperApiClient", "formDispatchRetrieveById(), Error parsing formJson:" + "formId: " + id);
        }
        return new Form(formDefJson);

    }

    // Form version retrieval.
    public int formVersionRetrieveById(String id) throws GatekeeperException {
        // Returns the form's current version number. It returns 0 when "data" has no "version",
        // and throws when "data" itself is missing.
        Utilities.logInfo("GatekeeperApiClient", "formVersionRetrieveById");

        GatekeeperResult response = httpGet(getBaseUrl() + "api/form/version/" + id, "formVersionRetrieveById()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError());
        }

        try {
            JSONObject searchResults = response.getData().getJSONObject("data");
            if (searchResults != null) {
                return searchResults.optInt("version");
            } else {
                return 0;
            }
        } catch (Exception e) {
            throw new GatekeeperException(e);
        }
    }

    // Full form retrieval, parsing the raw response text.
    public Form formRetrieveById(String id, Boolean includeDef) throws GatekeeperException {
        // Downloads a full form definition (query v=2) and pulls its fields out by scanning the
        // raw text rather than parsing the whole body as JSON. It throws a GatekeeperException
        // when the download fails or the code is not 200.
        Utilities.logInfo("GatekeeperApiClient", "formRetrieveById:includeFormDef" + includeDef.toString());

        HttpURLConnection urlConnection = null;
        String response;
        int code;
        try {
            URL url = new URL(getBaseUrl() + "api/form/" + id + "?v=2");
            Utilities.logRemoteDebug("GatekeeperApiClient, httpGet()", "=== DEBUG ===, urlStr : " + url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("X-Gatekeeper-SessionToken", mSessionToken);

            // set timeout to 10 minutes
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);

            // The body is read before the status code. For statuses of 400 and above,
            // getInputStream() throws first, so those responses go through the catch.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
            code = urlConnection.getResponseCode();
            response = stringBuilder.toString();
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "formRetrieveById() : " + e.getMessage());
            throw new GatekeeperException(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (code == HttpURLConnection.HTTP_OK && response != null) {
            // parse trunk assuming form body is the last one!
            Form rtn = new Form();
            // The first "formId": in the text must hold an integer. Otherwise Integer.parseInt
            // throws NumberFormatException, which is not converted to a GatekeeperException.
            rtn.setFormId(Integer.parseInt(getFormAttribute(response, FORM_ID)));
            rtn.setFormName(getFormAttribute(response, FORM_NAME));
            // A blank or missing version becomes 0.
            if (!Utilities.stringIsBlank(getFormAttribute(response, VERSION))) {
                rtn.setVersion(Integer.parseInt(getFormAttribute(response, VERSION)));
            } else {
                rtn.setVersion(0);
            }
            rtn.setFormThumbnail(getFormAttribute(response, FORM_THUMBNAIL));
            rtn.setUpdatedAt(getFormAttribute(response, UPDATED_AT));
            // The definition is cut out of the raw text by extractFormBody(), so it keeps its
            // original formatting apart from the whitespace rule for large bodies.
            rtn.setFormDef(extractFormBody(response));
            return rtn;
        } else {
            throw new GatekeeperException("formRetrieveById() Error", code);
        }
    }

    /**
     * Returns the text after the first occurrence of attributeName, up to the next comma, or up to
     * the next "}" when no comma follows. Quotes and braces are removed and the result is trimmed.
     * For example, in {"formId": 42,"formName":"Site"} with FORM_ID, the slice " 42" becomes "42".
     * It returns "" when the key is absent.
     */
    public static String getFormAttribute(String cleanString, String attributeName) {
        int start = cleanString.indexOf(attributeName);
        String rtn = "";
        if (start != -1) {
            int ending = start + attributeName.length();
            start = ending;
            // The value ends at the first comma after the key, even when that comma lies inside a
            // quoted value.
            ending = cleanString.indexOf(",", start);
            if (ending != -1) {
                rtn = cleanString.substring(start, ending);
                rtn = rtn.trim().replaceAll("\"", "");
            } else {
                // Used only when no comma follows, which is normally the last attribute of an
                // object.
                ending = cleanString.indexOf("}", start);
                rtn = cleanString.substring(start, ending);
                rtn = rtn.trim().replaceAll("\"", "");
            }
            if (rtn != null) {
                // Removes any closing braces still in the slice. For example, "Site\"}" becomes
                // "Site" after the quotes have been stripped.
                rtn = rtn.replaceAll(Pattern.quote("}"), "");
                rtn = rtn.trim();
            }
        }
        return rtn;
    }

    /**
     * Counts occurrences of find by measuring how much shorter the string becomes once they are
     * removed. For example, "a{b{" with "{" gives 4 - 2 = 2. A multi-character find gives the
     * count multiplied by its length.
     */
    public static int countCharacter(String value, String find) {
        return value.length() - value.replace(find, "").length();
    }

    /**
     * Cuts the formJson value out of the raw response text by matching braces from the end of the
     * body, relying on formJson being the last value. Bodies longer than MAX_SIZE then have their
     * unquoted whitespace removed.
     */
    public String extractFormBody(String response) {
        // parse trunk assuming form body is the last one!
        int start = response.indexOf(FORM_START);
        start += FORM_START.length();
        String removed = response.substring(0, start);
        // Every "{" before the value opens an object that closes after it, so exactly braces + 1
        // closing braces are counted back from the end.
        int braces = countCharacter(removed, "{");

        int ending = response.length();
        int offset = 0;
        // Worked example: for {"data":{"formJson":{"a":1}}} the prefix holds 2 "{". Walking back
        // stops at the third "}" from the end, which is the one closing formJson, so the substring
        // is {"a":1}.
        while (offset <= braces) {
            char attempt = response.charAt(--ending);
            if (attempt == '}') {
                ++offset;
            }
        }
        // ending points at the matching "}". Adding one makes substring include it.
        ending += 1;
        String rtn = response.substring(start, ending);

        // Large bodies get their unquoted whitespace stripped.
        if( rtn.length() > MAX_SIZE ) {
            rtn = Utilities.removeUnquotedWhiteSpaces( rtn );
        }

        return rtn;
    }


    /**
     * Sets the status of an anonymous dispatch, identified by the base64-encoded token. Any code
     * up to 201 is accepted; anything higher throws.
     */
    public void updateFormAnonDispatchStatus(String token, String newStatusKey) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formDispatchStatus");
        String postBody = "{" +
                "\"tokenId\" : \"" + Utilities.base64Encode(token) + "\"," +
                "\"dispatchStatus\" : \"" + newStatusKey + "\"" +
                "}";
        String url = getBaseUrl() + "api/formdispatchanon/status";
        GatekeeperResult response = null;
        try {
            response = httpPostOrPut(url, "POST", postBody, "updateFormAnonDispatchStatus()");
        } catch (Exception e) {
            throw new GatekeeperException(e);
        }
        if (response.getCode() > HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }
    }

    /**
     * Sets the status of a signed-in user's dispatch. Only code 201 counts as success, so even a
     * 200 result throws.
     */
    public void updateFormDispatchStatus(int userId, int dispatchId, String newStatusKey) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formDispatchStatus");
        String postBody = "{" +
                "\"userId\" : " + userId + "," +
                "\"dispatchId\" : " + dispatchId + "," +
                "\"dispatchStatus\" : \"" + newStatusKey + "\"" +
                "}";
        String url = getBaseUrl() + "api/formdispatch/status";
        GatekeeperResult response = null;
        try {
            response = httpPostOrPut(url, "POST", postBody, "formDispatchStatus()");
        } catch (Exception e) {
            throw new GatekeeperException(e);
        }
        if (response.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }
    }

    /**
     * Returns the whole error body of a failed connection. It returns "" when the body is empty or
     * cannot be read, including when there is no error stream.
     */
    public static String getErrorResponse(HttpURLConnection conn) {
        String response = "";
        try {
            InputStream is = null;
            is = conn.getErrorStream();
            Scanner s = new Scanner(is);
            // The "\A" delimiter matches only the start of input, so next() returns the entire
            // stream as a single token.
            s.useDelimiter("\\A");
            response = s.hasNext() ? s.next() : "";
            is.close();
            s.close();
        } catch (Exception e) {
            // ignore
        }
        return response;
    }

    /**
     * Submits a form result. Without an override URL, it writes and uploads the submission JSON
     * and then a pending marker, and returns true when both succeed. With an override URL, it
     * posts the JSON there and returns the result of that post. Any failure throws a
     * GatekeeperException.
     */
    public Boolean formResultCreate(Form form, JSONObject uploadAuth, JSONObject json, String postOverrideUrl, int accountId, int userId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formResultCreate");

        // Must happen before the uploads. The PENDING branch of mediaAmazonUploadFile() reads the
        // submission id from GlobalState.currentForm.
        GlobalState.getInstance().currentForm = form;

        String postUrl = getBaseUrl() + "api/formresult";
        // A blank override URL, whether null, empty or whitespace, means the normal upload path is
        // used.
        boolean hasOverride = !Utilities.stringIsBlank(postOverrideUrl);
        if (hasOverride) {
            postUrl = postOverrideUrl;
        }
        boolean rtn = true;

        if (!hasOverride) {
            Utilities.logInfo("GatekeeperApiClient", "formResultCreate - NO Post Override");
            try {
                // Write the submission data to the Amazon S3 bucket
                String fileName = accountId + "_" + form.getSubmissionId() + ".json";
                // The local file name follows the form account_submission.json. For example,
                // account 7 and submission "abc" give "7_abc.json". The file is written into the
                // form's media directory, which is where the upload reads it from.
                LibraryUtils.writeToFile(json.toString(), form.mediaDirectory(), fileName);

                Utilities.logRemote("GatekeeperAPIClient", "formResultCreate : Saving JSON " + fileName);

                // The submission is uploaded before the marker. A failure here throws before any
                // marker is written or sent.
                GatekeeperApiClient.getInstance().mediaAmazonUploadFile(accountId, uploadAuth, form.mediaDirectory(), fileName, GatekeeperApiClient.UploadFileType.SUBMISSION, false);

                // Write the pending marker to the Amazon S3 bucket
                String pendingMarkerJson = "{" +
                        " \"accountId\": " + accountId + "," +
                        " \"submissionId\": \"" + form.getSubmissionId() + "\"," +
                        " \"userId\": " + userId + "," +
                        " \"formId\": " + form.getFormId() + "," +
                        " \"dispatchId\": " + form.getDispatchId() +
                        "}";

                String pendingFilename = "pending.marker";
                LibraryUtils.writeToFile(pendingMarkerJson, form.mediaDirectory(), pendingFilename);
                Utilities.logRemote("GatekeeperAPIClient", "formResultCreate : Saving Pending Marker, JSON: " + pendingMarkerJson);

                // The local file is pending.marker, but the PENDING upload stores it under the
                // submission's key using the pending credentials.
                GatekeeperApiClient.getInstance().mediaAmazonUploadFile(accountId, uploadAuth, form.mediaDirectory(), pendingFilename, GatekeeperApiClient.UploadFileType.PENDING, false);

            } catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError("GatekeeperApiClient", "formResultCreate() S3 write : Error HttpClient execute " + e.getMessage());
                throw new GatekeeperException(e);
            }
        } else {
            Utilities.logInfo("GatekeeperApiClient", "formResultCreate - Posting to customer URL : " + postUrl);

            String pdfParamString = json.toString();

            try {
                // With an override URL, no files are written and no upload credentials are used.
                rtn = SubmissionUtils.directPostFormData( pdfParamString, postUrl);
            } catch (Exception e) {
                throw new GatekeeperException(e);
            }
        }
        return rtn;
    }


    /**
     * Asks the service who receives the form next at the given stage. It accepts two response
     * shapes: an object under "data", which may name a field to take the username from or list
     * recipients, and an older shape where "data" is the recipient array itself.
     */
    public WorkflowWrapper retrieveWorkflowInfo(int accountId, int formId, String dispatchStatus) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "retrieveWorkflowInfo");
        Boolean isAnonLaunch = GlobalState.getInstance().isAnonDispatchLaunch;

        String urlString = "api/workflowinfo";
        if (isAnonLaunch) {
            urlString = "api/workflowinfoanonymous";
        }

        String uri = getBaseUrl() + urlString;
        WorkflowWrapper wrapper;

        try {
            JSONObject post = new JSONObject();
            post.put("formId", formId);
            post.put("stage", dispatchStatus);
            post.put("version", 2);

            // Anonymous launches identify themselves in the body, with the account id and the
            // encoded launch token, because they call a separate endpoint.
            if (isAnonLaunch) {
                post.put("AccountId", GlobalState.getInstance().currentAccountId);
                post.put("TokenId", Utilities.base64Encode(GlobalState.getInstance().launchToken));
            }

            // Send up extra alert data - e.g.: "isValidForm" state
            RuleUtilities ruleUtility = new RuleUtilities();
            // Alert triggers are evaluated on GlobalState.currentForm before sending, so
            // currentForm must be set before this call.
            ArrayList<Alert> alerts = GlobalState.getInstance().currentForm.getAlertResults();
            ruleUtility.performAllAlertTriggers(GlobalState.getInstance().currentForm, alerts);
            JSONArray jsonAlerts = ruleUtility.generateAlertJson(alerts);
            if (jsonAlerts != null) {
                post.put("alerts", jsonAlerts);
            }

            // The raw body is parsed here, and its own "code" field decides success, because
            // httpPostOrPutResponse() does no checking.
            String result = httpPostOrPutResponse(uri, post.toString());
            JSONObject json = new JSONObject(result);
            if (json.optInt("code") == HttpURLConnection.HTTP_OK) {
                wrapper = new WorkflowWrapper();

                // Determine if this response is a wrapper or legacy array
                try {
                    // getJSONObject throws when "data" is an array, and that sends control to the
                    // legacy branch in the catch. An exception inside this branch also falls
                    // through to the catch.
                    JSONObject j = json.getJSONObject("data");
                    // If we find the object continue
                    if (j.optBoolean("useFieldForUsername")) {
                        wrapper.setFieldKey(j.optString("fieldKey"));
                        wrapper.setUseFieldForUsername(true);
                    } else {
                        wrapper.setUseFieldForUsername(false);
                        JSONArray recipients = j.optJSONArray("recipients");
                        ArrayList<WorkflowInfo> flow = new ArrayList<>();
                        if (recipients != null) {
                            JSONObject rec;
                            int len = recipients.length();
                            for (int i = 0; i < len; ++i) {
                                rec = recipients.optJSONObject(i);
                                if (rec != null) {
                                    flow.add(new WorkflowInfo(rec));
                                }
                            }
                            wrapper.setRecipients(flow);
                        }
                    }
                } catch (Exception e) {
                    // Else it was the legacy array of recipients
                    ArrayList<WorkflowInfo> flow = new ArrayList<>();
                    // In the legacy shape, "data" is the recipient array. When "data" is an object
                    // instead, optJSONArray returns null and no recipients are set.
                    JSONArray recipients = json.optJSONArray("data");
                    if (recipients != null) {
                        JSONObject rec;
                        int len = recipients.length();
                        for (int i = 0; i < len; ++i) {
                            rec = recipients.optJSONObject(i);
                            if (rec != null) {
                                flow.add(new WorkflowInfo(rec));
                            }
                        }
                        wrapper.setRecipients(flow);
                    }
                }

            } else {
                // Thrown inside the try, so the outer catch wraps it again in another
                // GatekeeperException.
                throw new GatekeeperException(json.optString("error"), json.optInt("code"));
            }
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "retrieveWorkflowInfo()" + e.getMessage());
            throw new GatekeeperException(e);
        }
        return wrapper;
    }

    /**
     * Records that a form was submitted to a customer URL, sending the user, form and dispatch
     * ids. It returns true only for code 201.
     */
    public Boolean trackCustomerSubmit(Form form) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "formResultCreate");
        GatekeeperResult response;
        String url = getBaseUrl() + "api/formresult/tracking";
        try {
            JSONObject json = new JSONObject();
            json.put("userId", GlobalState.getInstance().currentUserId);
            json.put("formId", form.getFormId());
            json.put("dispatchId", form.getDispatchId());
            response = httpPostOrPut(url, "POST", json.toString(), "trackCustomerSubmit()");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "trackCustomerSubmit(), Error postMethod " + e.getMessage());
            throw new GatekeeperException(e);
        }
        if (response.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError());
        }

        return true;
    }

    /**
     * Gets a download URL for a caller-supplied JSON request. The body is parsed and then
     * re-serialized first, so malformed JSON fails before any request is sent. It returns "" when
     * the response has no "downloadUrl".
     */
    public String mediaAmazonDownloadUrlJSON(String postBody) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "mediaAmazonDownloadUrlJSON");
        String url = getBaseUrl() + "api/media/amazon/download";

        if (GlobalState.getInstance().isAnonDispatchLaunch) {
            url = getBaseUrl() + "api/media/amazon/downloadanon";
        }

        GatekeeperResult response;
        try {
            JSONObject json = new JSONObject(postBody);
            response = httpPostOrPut(url, "POST", json.toString(), "mediaAmazonDownloadUrlJSON()");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "mediaAmazonDownloadUrlJSON(), Error postMethod " + e.getMessage());
            throw new GatekeeperException(e);
        }
        if (response.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError());
        }

        // Retrieve the results and pull out the URL for this item.
        JSONObject data = response.getData();
        return data.optString("downloadUrl");
    }

    /**
     * Gets a download URL for a single storage key. Anonymous launches use their own endpoint.
     * Only code 201 is accepted.
     */
    public String mediaAmazonDownloadUrl(String key) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "mediaAmazonDownloadUrl");
        String url = getBaseUrl() + "api/media/amazon/download";

        if (GlobalState.getInstance().isAnonDispatchLaunch) {
            url = getBaseUrl() + "api/media/amazon/downloadanon";
        }

        GatekeeperResult response;
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            response = httpPostOrPut(url, "POST", json.toString(), "mediaAmazonDownloadUrl()");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "mediaAmazonDownloadUrl(), Error postMethod " + e.getMessage());
            throw new GatekeeperException(e);
        }
        if (response.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError());
        }

        // Retrieve the results and pull out the URL for this item.
        JSONObject data = response.getData();
        return data.optString("downloadUrl");
    }

    /**
     * Requests upload parameters for one key, content type, ACL choice and bucket. It returns the
     * "upload" object, or null if the response has none.
     */
    public JSONObject mediaAmazonUploadAuthParams(String key, String contentType, Boolean isPublic, String bucketName) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "mediaAmazonUploadAuthParams");
        String url = getBaseUrl() + "api/media/amazon/upload";
        GatekeeperResult response;
        try {
            JSONObject json = new JSONObject();
            json.put("key", key);
            json.put("contentType", contentType);
            json.put("publicRead", isPublic);
            json.put("bucket", bucketName);
            response = httpPostOrPut(url, "POST", json.toString(), "mediaAmazonUploadAuthParams()");
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "mediaAmazonUploadAuthParams(), Error postMethod " + e.getMessage());
            throw new GatekeeperException(e);
        }
        if (response.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        // Retrieve the results and pull out the upload parameters.
        JSONObject data = response.getData();
        return data.optJSONObject("upload");
    }

    // Returns all pre-generated S3 upload authorization credentials
    // For both Anonymous and Non-Anonymous requests made by the client
    public JSONObject mediaAmazonUploadAuthParamsAll() throws GatekeeperException {
        // Anonymous launches put the encoded launch token in the query string. Any code up to 201
        // is accepted. It returns the "upload" object, or null when it is absent.
        Utilities.logInfo("GatekeeperApiClient", "mediaAmazonUploadAuthParams");
        GatekeeperResult response;

        String wrapper;
        if (GlobalState.getInstance().isAnonDispatchLaunch) {
            wrapper = "?tokenId=" + Utilities.base64Encode(GlobalState.getInstance().launchToken);
            response = httpGet(getBaseUrl() + "api/uploadauth_v4_anondispatch/" + wrapper, "mediaAmazonUploadAuthParamsAll()");
        } else {
            wrapper = "";
            response = httpGet(getBaseUrl() + "api/uploadauth_v4" + wrapper, "mediaAmazonUploadAuthParamsAll()");
        }
        if (response.getCode() > HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        // Retrieve the results and pull out the upload parameters.
        JSONObject data = response.getData();
        return data.optJSONObject("upload");
    }

    // Write the submission form data up to the S3 bucket.
    public void mediaAmazonUploadFile(int accountId, JSONObject upload, String directory, String fileName, UploadFileType whichFile, boolean isPublic) throws GatekeeperException {
        // Uploads a local file with a signed multipart POST. The field set is chosen by whichFile:
        // the submission, pending or media credentials from the upload object. The object key
        // defaults to the file name.
        String key = fileName;
        Utilities.logRemote("GatekeeperAPIClient", "Entering mediaAmazonUploadFile : File " + whichFile + ", FileName = " + fileName);

        String uploadUrl;
        String accessKey;
        String policy;
        String signature;
        String contentType;
        String region;
        switch (whichFile) {
            case SUBMISSION:
                uploadUrl = upload.optString("submissionUrl");
                accessKey = upload.optString("submissionAccessKey");
                policy = upload.optString("submissionPolicy");
                signature = upload.optString("submissionSignature");
                contentType = "application/json";
                region = upload.optString("submissionRegion");
                // No file name switch. no contentype switch. it will be JSON
                break;
            // PENDING uses the submission's own key, built from accountId and
            // GlobalState.currentForm's submission id. The marker therefore lands under the same
            // name as the submission, but through the pending credentials.
            case PENDING:
                uploadUrl = upload.optString("pendingUrl");
                accessKey = upload.optString("pendingAccessKey");
                policy = upload.optString("pendingPolicy");
                signature = upload.optString("pendingSignature");
                contentType = "application/json";
                region = upload.optString("pendingRegion");

                // The marker is stored under the submission's name
                key = accountId + "_" + GlobalState.getInstance().currentForm.getSubmissionId() + ".json";
                break;
            default:
                uploadUrl = upload.optString("mediaUrl");
                accessKey = upload.optString("mediaAccessKey");
                policy = upload.optString("mediaPolicy");
                signature = upload.optString("mediaSignature");
                contentType = upload.optString("contentType");
                // Fall back to the file's own type when Gatekeeper gave none.
                if (Utilities.stringIsBlank(contentType)) {
                    contentType = LibraryUtils.getContentType(fileName);
                }
                region = upload.optString("mediaRegion");
                break;
        }

        // Only two ACL values are sent here: "private" by default and "public" when isPublic is
        // set.
        String acl = "private";
        if (isPublic) {
            acl = "public";
        }
        // The file is checked before any network call, so a missing file throws without contacting
        // the upload URL.
        File file = new File(directory, fileName);
        if (!file.exists()) {
            Utilities.logError("GatekeeperApiClient", "mediaAmazonUploadFile(), file not created ");
            Log.e("GatekeeperApiClient", "mediaAmazonUploadFile(), file not created ");
            throw new GatekeeperException("GatekeeperApiClient, mediaAmazonUploadFile(), file not created ");
        }

        try {
            // Let's define our form field parameters to add...
            MultiPartUtility multipart = new MultiPartUtility(uploadUrl, "UTF-8", false, null, null, null);
            // Form fields are added in this order, and the file part is added last.
            multipart.addFormField("Content-Type", contentType);
            multipart.addFormField("Policy", policy);
            multipart.addFormField("key", key);
            multipart.addFormField("acl", acl);

            // The date is today's date in UTC, formatted yyyyMMdd. The credential scope and
            // X-Amz-Date both use this same string, so the two always name the same day.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            formatter.setTimeZone(new SimpleTimeZone(SimpleTimeZone.UTC_TIME, "UTC"));
            String date = formatter.format(new Date());
            // The credential scope has the form accessKey/yyyyMMdd/region/s3/aws4_request, as used
            // by AWS Signature Version 4. The policy and signature come ready-made from the upload
            // object.
            String cred = accessKey + "/" + date + "/" + region + "/s3/aws4_request";
            multipart.addFormField("X-Amz-Signature", signature);
            multipart.addFormField("X-Amz-Credential", cred);
            // The timestamp is midnight of the scope day, written as yyyyMMddT000000Z.
            multipart.addFormField("X-Amz-Date", date + "T000000Z");
            multipart.addFormField("x-amz-meta-uuid", "14365123651274");
            multipart.addFormField("x-amz-server-side-encryption", "AES256");
            multipart.addFormField("X-Amz-Algorithm", "AWS4-HMAC-SHA256");
            multipart.addFormField("x-amz-meta-tag", "");
            multipart.addFilePart("file", file);

            // The status is examined only when finish() returns non-null. A status of 300 or above
            // throws here, and the catch below then replaces that exception with one that carries
            // only a message.
            if (multipart.finish() != null && multipart.getResponseCode() >= 300) {
                Utilities.logRemote("GatekeeperAPIClient", "mediaAmazonUploadFile : StatusCode = " + multipart.getResponseCode() + ",Reason = " + multipart.getResponseMessage() + ", FileName = " + fileName);
                Utilities.logError("GatekeeperApiClient", "mediaAmazonUploadFile() : StatusCode = " + multipart.getResponseCode() + ", Reason = " + multipart.getResponseMessage() + " Media Upload Failed ");
                throw new GatekeeperException("HTTP Error  mediaAmazonUploadFile() - HttpResponseException - Media Upload Failed , Reason = " + multipart.getResponseMessage(), multipart.getResponseCode());
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "mediaAmazonUploadFile() : Error uploading file : " + fileName + ", Exception : " + e.getMessage());
            throw new GatekeeperException("HTTP Error - mediaAmazonUploadFile() : Error uploading file : " + fileName + ", Exception : " + e.getMessage());
        }
    }

    // Original upload method that uses 'pre-made' keys and policy.
    public void mediaAmazonUploadFileOriginal(JSONObject upload, String directory, String fileName) throws GatekeeperException {
        // Uploads a file using parameters that are all taken as given from the upload object,
        // including the key and ACL. The signature fields are the older AWSAccessKeyId, policy and
        // signature set.
        String uploadUrl = upload.optString("url");
        String key = upload.optString("key");
        String contentType = upload.optString("contentType");
        String accessKey = upload.optString("accessKey");
        String policy = upload.optString("policy");
        String signature = upload.optString("signature");
        String acl = upload.optString("acl");

        File file = new File(directory, fileName);

        try {
            // Let's define our form field parameters to add...
            MultiPartUtility multipart = new MultiPartUtility(uploadUrl, "UTF-8", false, null, null, null);
            multipart.addFormField("AWSAccessKeyId", accessKey);
            multipart.addFormField("Content-Type", contentType);
            multipart.addFormField("policy", policy);
            multipart.addFormField("key", key);
            multipart.addFormField("acl", acl);
            multipart.addFormField("signature", signature);
            multipart.addFilePart("file", file);

            // The same failure rule as mediaAmazonUploadFile(): a status of 300 or above after a
            // non-null finish() throws, and the catch rewraps it.
            if (multipart.finish() != null && multipart.getResponseCode() >= 300) {
                Utilities.logRemote("GatekeeperAPIClient", "mediaAmazonUploadFile : StatusCode = " + multipart.getResponseCode() + ",Reason = " + multipart.getResponseMessage() + ", FileName = " + fileName);
                Utilities.logError("GatekeeperApiClient", "mediaAmazonUploadFile() : StatusCode = " + multipart.getResponseCode() + ", Reason = " + multipart.getResponseMessage() + " Media Upload Failed ");
                throw new GatekeeperException("HTTP Error  mediaAmazonUploadFile() - HttpResponseException - Media Upload Failed , Reason = " + multipart.getResponseMessage(), multipart.getResponseCode());
            }

        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "mediaAmazonUploadFileOriginal() : Error uploading file : " + fileName + ", Exception : " + e.getMessage());
            throw new GatekeeperException("HTTP Error - mediaAmazonUploadFileOriginal() : Error uploading file : " + fileName + ", Exception : " + e.getMessage());
        }
    }

    /**
     * Downloads urlString to directory + "/" + fileName. Any failure is logged and wrapped in a
     * GatekeeperException.
     */
    public void mediaDownloadFile(String urlString, String directory, String fileName) throws GatekeeperException {
        String saveFilePath = directory + "/" + fileName;
        try {
            HttpDownloadUtility.downloadFile(urlString, saveFilePath);
        } catch (Exception e) {
            Utilities.logException(e);
            Utilities.logError("GatekeeperApiClient", "mediaDownloadFile(), Error httpClient execute " + e.getMessage());
            throw new GatekeeperException(e);
        }
    }

    /**
     * Fetches the single sign-on URL for a user through the isSetup GET variant. Only code 201
     * counts as success, and the URL is then read with getSsoUrl().
     */
    public String retrieveSSOUrl(String userId) throws GatekeeperException {
        Utilities.logRemoteDebug("GatekeeperApiClient", "=== DEBUG === retrieveSSOUrl");
        GatekeeperResult response = httpGet(getBaseUrl() + "api/" + userId + "/ssourl", "retrieveSSOUrl()", true);
        if (response.getCode() != HttpURLConnection.HTTP_CREATED) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        return response.getSsoUrl();
    }

    /**
     * Drops the session so that isSessionTokenValid() returns false until a new token is set.
     */
    public void clearAuthorization() {
        Utilities.logRemoteDebug("GatekeeperApiClient, clearAuthorization()", "=== DEBUG ===, Clearing SessionToken");
        mSessionToken = "";
        mSessionExpiration = null;
    }

    /**
     * Returns true only when a non-empty token and an expiry are both present and the current time
     * has not passed the expiry. A time exactly equal to the expiry still counts as valid, because
     * the test uses ">".
     */
    public Boolean isSessionTokenValid() {
        Utilities.logRemoteDebug("GatekeeperApiClient", "=== DEBUG === IsSessionTokenValid()");

        Calendar now = Calendar.getInstance();
        if (this.mSessionToken == null || this.mSessionToken.length() == 0 || this.mSessionExpiration == null) {
            Utilities.logRemoteDebug("GatekeeperApiClient", "=== DEBUG === IsSessionTokenValid(), SessionToken is null or blank");
            return false;
        } else if (now.getTimeInMillis() > this.mSessionExpiration.getTimeInMillis()) {
            Utilities.logRemoteDebug("GatekeeperApiClient", "=== DEBUG === IsSessionTokenValid(), SessionToken ===== INVALID! ====== Expires = " + this.mSessionExpiration.getTime().toString() + " Today = " + now.getTime().toString());
            return false;
        } else {
            Utilities.logRemoteDebug("GatekeeperApiClient", "=== DEBUG === IsSessionTokenValid(), SessionToken Valid. Expires = " + this.mSessionExpiration.getTime().toString() + " Today = " + now.getTime().toString());
            return true;
        }
    }

    /**
     * Lists the accounts a floating user can switch between, one FloatingUserAccount per element
     * of "accounts".
     */
    public ArrayList<FloatingUserAccount> getFloatingUserAccounts() throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "getFloatingUserAccounts");
        ArrayList<FloatingUserAccount> accounts = new ArrayList<>();

        GatekeeperResult response = httpGet(getBaseUrl() + "api/floatinguser", "getFloatingUserAssociations()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        org.json.JSONObject data = response.getData();
        org.json.JSONArray accountArray = data.optJSONArray("accounts");
        for (int i = 0; i < accountArray.length(); i++) {
            accounts.add(new FloatingUserAccount(accountArray.optJSONObject(i)));
        }
        return (accounts);
    }

    /**
     * Switches the floating user's active account with a PUT request, and returns true for code
     * 200.
     */
    public boolean setFloatingUserAccount(FloatingUserAccount accountData) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "setFloatingUserAccount");
        org.json.JSONObject payload = new org.json.JSONObject();
        try {
            payload.put("userId", accountData.getUserId());
            payload.put("accountId", accountData.getAccountId());
            // Choosing the home account sends isActivateFloat false. Choosing any other account
            // sends true.
            payload.put("isActivateFloat", !accountData.isHomeAccount());
        } catch (org.json.JSONException e) {
            // A failed put is only printed. The request is then sent with whatever fields were
            // added before the failure.
            e.printStackTrace();
        }

        String postBody = payload.toString();
        GatekeeperResult response = httpPostOrPut(getBaseUrl() + "api/floatinguser", "PUT", postBody, "getFloatingUserAssociations()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }
        return (true);
    }

    /**
     * Loads the data-post override for an account. A response without a "dataPostOverride" object
     * throws a GatekeeperException with a message.
     */
    public DataPostOverride getDataPostOverride(int accountId) throws GatekeeperException {
        Utilities.logInfo("GatekeeperApiClient", "getDataPostOverride");

        GatekeeperResult response = httpGet(getBaseUrl() + "api/floatinguserpostoverride/" + accountId, "getDataPostOverride()");
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            throw new GatekeeperException(response.getError(), response.getCode());
        }

        DataPostOverride override;
        try {
            JSONObject overrideData = response.getData().getJSONObject("dataPostOverride");
            override = new DataPostOverride(overrideData);
        } catch (JSONException e) {
            throw new GatekeeperException("getDataPostOverride error converting result: " + e.getMessage());
        }
        return (override);
    }
}
