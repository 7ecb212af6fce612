/*
 * Uploads submission data to a configured direct-post endpoint: directPostFormData POSTs a JSON
 * string, and directPostFormMedia sends one file as multipart form data. Both read the security
 * method, credentials and API key from the shared GlobalState. The JSON post adds a Basic
 * authorization header only when the method matches AuthenticateResult.BASIC_AUTH, and an
 * X-API-KEY header only when a key is set; the media post hands the same settings to
 * MultiPartUtility. Failures surface as GatekeeperException, which carries the HTTP status when
 * the JSON post gets an error response, and getErrorResponse supplies that response's body for the
 * message.
 */
package com.sydadex.fastfield.utility;

import android.util.Base64;

import com.sydadex.fastfield.gatekeeper.AuthenticateResult;
import com.sydadex.fastfield.gatekeeper.GatekeeperException;
import com.sydadex.fastfield.gatekeeper.MultiPartUtility;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class SubmissionUtils {
    /**
     * Ten minutes in milliseconds (10 * 60 * 1000 = 600000), used as both the connect and read
     * timeout of the JSON post.
     */
    private static int TIMEOUT = 10 * 60 * 1000;

    /**
     * Returns true when the POST gets a status from 200 to 399; it never returns false, because
     * any other status or failure throws instead.
     */
    public static boolean directPostFormData( String json, String url ) throws GatekeeperException {
        boolean postSuccess = false;
        HttpURLConnection connection = null;

        // The match ignores case, and a null security method means no Basic header is sent.
        boolean basicAuth = ( GlobalState.getInstance().dataPostSecurityMethod != null && GlobalState.getInstance().dataPostSecurityMethod.equalsIgnoreCase( AuthenticateResult.BASIC_AUTH ));
        String APIKey = GlobalState.getInstance().dataPostAPIKey;

        try {
            // Perform post
            URL urlToPost = new URL( url );

            connection = (HttpURLConnection) urlToPost.openConnection();
            if ( basicAuth ) {
                // Username and password are trimmed, joined as user:password and Base64-encoded
                // with NO_WRAP, so the header value stays on a single line.
                String cred = GlobalState.getInstance().dataPostUserName.trim() + ":" + GlobalState.getInstance().dataPostPassword.trim();
                String auth = "Basic " + Base64.encodeToString( cred.getBytes(), Base64.NO_WRAP );
                connection.setRequestProperty("Authorization", auth );
                // The client header carries the app's version code and name in the form
                // android-code-name, and is sent only with Basic auth.
                connection.setRequestProperty("X-Gatekeeper-Client", "android-" + Utilities.getVersionCode( GlobalState.getInstance().context ) + "-" + Utilities.getVersionName( GlobalState.getInstance().context ));
            }
            connection.setRequestProperty("Content-Type", "application/json" );
            // Blank keys are skipped, so no empty X-API-KEY header is sent.
            if ( !Utilities.stringIsBlank( APIKey )) {
                connection.setRequestProperty("X-API-KEY", APIKey );
            }

            connection.setUseCaches( false );
            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setReadTimeout( TIMEOUT );
            connection.setConnectTimeout( TIMEOUT );
            connection.setRequestMethod("POST");
            connection.setDoInput( true );
            connection.setDoOutput( true );

            // The JSON body is encoded as UTF-8 and fully written and closed before the response
            // code is read.
            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( os, "UTF-8"));
            writer.write( json );
            writer.flush();
            writer.close();
            os.close();

            // Read response
            connection.connect();

            int status = connection.getResponseCode();
            // Redirect codes count as success here: 302 returns true, while 404 or 500 throws with
            // that status.
            if ( status >= 200 && status < 400 ) {
                postSuccess = true;
            }
            else {
                String content = getErrorResponse( connection );
                // An empty or unreadable error body gives the Invalid Response message; otherwise
                // the body text is included in the exception.
                if ( Utilities.stringIsBlank( content )) {
                    throw new GatekeeperException( "Invalid Response from direct post server at: " + url, status );
                }
                else {
                    throw new GatekeeperException( "Error Response from direct post server at: " + url + " content: " + content, status );
                }
            }
        }
        catch ( GatekeeperException ex ) {
            // Rethrown as is, so the status code set above survives instead of being rewrapped by
            // the catch below.
            throw ex;
        }
        catch ( Exception ex ) {
            // Other exceptions are rewrapped without a status code.
            throw new GatekeeperException( "Direct post failed while calling: " + url + " Exception: " + ex.getMessage());
        }
        finally {
            // Runs on success and on every failure path, including the rethrows above.
            if ( connection != null ) {
                connection.disconnect();
            }
        }

        return postSuccess;
    }

    /**
     * Returns true on success; every failure is reported by throwing.
     */
    public static boolean directPostFormMedia( String filePath, String filename, String url ) throws GatekeeperException {
        File file = new File( filePath, filename );
        // Checked up front, so a missing file or a blank URL fails before any network work, and
        // the error is logged as well as thrown.
        if ( !file.exists() || Utilities.stringIsBlank( url )) {
            Utilities.logError("SubmissionUtils", "directPostFormMedia(), file does not exist or direct post media URL is missing. File: " + filename + "; URL: " + url );
            throw new GatekeeperException( "SubmissionUtils, directPostFormMedia(), file not created. File: " + filename + "; URL: " + url );
        }

        boolean basicAuth = ( GlobalState.getInstance().dataPostSecurityMethod != null && GlobalState.getInstance().dataPostSecurityMethod.equalsIgnoreCase( AuthenticateResult.BASIC_AUTH ));
        String APIKey = GlobalState.getInstance().dataPostAPIKey;
        String userName = GlobalState.getInstance().dataPostUserName;
        String password = GlobalState.getInstance().dataPostPassword;

        // The content type is derived from the filename and sent as a form field named
        // Content-Type ahead of the file part.
        String contentType = LibraryUtils.getContentType( filename );
        try {
            MultiPartUtility multipart = new MultiPartUtility( url, "UTF-8", basicAuth, userName, password, APIKey );

            multipart.addFormField( "Content-Type", contentType );
            multipart.addFilePart( "file", file );

            // finish() is called only after both parts are added. A null response skips the status
            // check, so the upload is treated as successful.
            String response = multipart.finish();
            if ( response != null ) {
                int status = multipart.getResponseCode();
                // Unlike the JSON post, any 3xx status counts as failure here: 200 passes, while
                // 301 or 404 throws.
                if ( status >= 300 ) {
                    String message = "directPostFormMedia() : StatusCode = " + multipart.getResponseCode() + ", Reason = " + multipart.getResponseMessage() + ". Media Upload Failed ";
                    Utilities.logError( "SubmissionUtils", message );
                    throw new GatekeeperException( "HTTP Error  directPostFormMedia() - HttpResponseException - Media Upload Failed , Reason = " + multipart.getResponseMessage(), multipart.getResponseCode());
                }
            }
        }
        catch ( Exception e ) {
            // Failures from building or sending the multipart request are logged with the filename
            // and rethrown as a GatekeeperException without a status code.
            Utilities.logException( e );
            String message = "directPostFormMedia() : Error uploading file : " + filename + ", Exception : " + e.getMessage();
            Utilities.logError( "SubmissionUtils", message );
            throw new GatekeeperException( "HTTP Error - " + message );
        }

        return true;
    }

    /**
     * Reads the whole error body of a failed response as one string, and returns an empty string
     * when there is none.
     */
    private static String getErrorResponse( HttpURLConnection connection ) {
        String response = "";
        InputStream responseStream = null;
        Scanner responseScanner = null;
        try {
            responseStream = connection.getErrorStream();
            // If getErrorStream returns null, the Scanner constructor throws, and the catch leaves
            // the result empty.
            responseScanner = new Scanner( responseStream );
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // stream as a single token.
            responseScanner.useDelimiter("\\A");
            if ( responseScanner.hasNext()) {
                response = responseScanner.next();
            }
        }
        catch ( Exception ex ) {
            // no readable error body, fall back to the empty response
        }
        finally {
            // Both are closed even after a failure. A close error on the stream is ignored because
            // the body, if any, has already been read.
            if ( responseStream != null  ) {
                try {
                    responseStream.close();
                }
                catch ( IOException ex ) {
                    // ignored
                }
            }

            if ( responseScanner != null ) {
                responseScanner.close();
            }
        }

        return response;
    }
}
