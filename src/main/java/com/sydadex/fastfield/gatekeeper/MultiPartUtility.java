/*
 * Collects a multipart body as an ordered list of byte chunks and File references. finish() then
 * adds up their total length, opens the connection, writes each chunk in order, and reads the
 * reply. Every add call must come before finish(), because the length is computed from the parts
 * present at that moment. Each file is read twice, once for its size when the length is summed and
 * once for its content when it is written. If a file changes in between, the declared length no
 * longer matches what is sent.
 */
package com.sydadex.fastfield.gatekeeper;

import android.util.Base64;

import com.sydadex.fastfield.utility.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * A multipart/form-data POST: form fields and file parts in the order they are added, sent by
 * finish(). The body is sent with its full length (no chunking), as S3-style POST uploads need,
 * while files are streamed from disk. Basic credentials and an X-API-KEY header are added for
 * direct-post servers; S3 uploads pass false and nulls.
 */
public class MultiPartUtility {
    /**
     * The multipart format requires CRLF line ends, not a bare newline.
     */
    private static final String LINE_FEED = "\r\n";
    private static final int TIMEOUT = 600000;

    private final String requestURL;
    private final String charset;
    private final boolean basicAuth;
    private final String userName;
    private final String password;
    private final String apiKey;
    /**
     * Made from the current millisecond time; the text must not occur inside any part's content,
     * or the server would split the body there.
     */
    private final String boundary;
    // Each entry is a byte[] (part headers and field values) or a File (file content).
    private final ArrayList<Object> parts = new ArrayList<>();

    private int responseCode;
    private String responseMessage;

    public MultiPartUtility(String requestURL, String charset, boolean basicAuth, String userName, String password, String apiKey) {
        this.requestURL = requestURL;
        this.charset = charset;
        this.basicAuth = basicAuth;
        this.userName = userName;
        this.password = password;
        this.apiKey = apiKey;
        this.boundary = "----MultiPartBoundary" + System.currentTimeMillis();
    }

    public void addFormField(String name, String value) throws IOException {
        // Each field is a boundary line, a Content-Disposition header, a blank line, then the
        // value; a null value is sent as an empty field.
        String part = "--" + boundary + LINE_FEED +
                "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED +
                LINE_FEED +
                (value == null ? "" : value) + LINE_FEED;
        parts.add(part.getBytes(charset));
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // The type is guessed from the file name's extension. For example, "photo.jpg" gives
        // image/jpeg, and an unknown extension gives null, which becomes application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        String header = "--" + boundary + LINE_FEED +
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED +
                "Content-Type: " + contentType + LINE_FEED +
                LINE_FEED;
        parts.add(header.getBytes(charset));
        // The File itself is stored, not its bytes, so large files are never held in memory.
        parts.add(uploadFile);
        // Ends the file content so the next boundary starts on its own line.
        parts.add(LINE_FEED.getBytes(charset));
    }

    /**
     * Sends the request and returns the response body ("" when there is none). The status is
     * then available from getResponseCode() and getResponseMessage(); an error status does not
     * throw here.
     */
    public String finish() throws IOException {
        // The final delimiter is the boundary with a trailing "--".
        byte[] closing = ("--" + boundary + "--" + LINE_FEED).getBytes(charset);
        // Example: a 60-byte field, a 120-byte file header, a 1000-byte file, a 2-byte CRLF and a
        // 40-byte closing give a length of 1222.
        long length = closing.length;
        for (Object part : parts) {
            length += (part instanceof File) ? ((File) part).length() : ((byte[]) part).length;
        }

        HttpURLConnection httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        try {
            httpConn.setUseCaches(false);
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);
            httpConn.setRequestMethod("POST");
            httpConn.setConnectTimeout(TIMEOUT);
            httpConn.setReadTimeout(TIMEOUT);
            httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            if (basicAuth) {
                // Both parts are trimmed and encoded with the platform default charset, not the
                // charset field; NO_WRAP keeps the Base64 on one line, as a header value needs.
                String cred = userName.trim() + ":" + password.trim();
                httpConn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP));
            }
            if (!Utilities.stringIsBlank(apiKey)) {
                httpConn.setRequestProperty("X-API-KEY", apiKey);
            }
            // Sets Content-Length and turns off chunking. It must be called before
            // getOutputStream, and the bytes written must equal this length exactly or the request
            // fails.
            httpConn.setFixedLengthStreamingMode(length);

            OutputStream out = httpConn.getOutputStream();
            // One buffer serves both the file copies and the response read below.
            byte[] buffer = new byte[8192];
            for (Object part : parts) {
                if (part instanceof File) {
                    InputStream in = new FileInputStream((File) part);
                    try {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        in.close();
                    }
                } else {
                    out.write((byte[]) part);
                }
            }
            out.write(closing);
            out.flush();
            out.close();

            // An error status is only recorded here, not thrown, so callers must check
            // getResponseCode().
            responseCode = httpConn.getResponseCode();
            responseMessage = httpConn.getResponseMessage();

            // For status 400 and up the body comes from the error stream, which can be null; the
            // check below then leaves the body empty.
            InputStream response = responseCode < 400 ? httpConn.getInputStream() : httpConn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (response != null) {
                int read;
                while ((read = response.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                response.close();
            }
            // Decoded with the same charset used for the request parts.
            return body.toString(charset);
        } finally {
            httpConn.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
