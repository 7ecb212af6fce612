/*
 * Streams the body of one GET straight to a file in 8 KB chunks. Connect and read timeouts are ten
 * minutes each. The outer finally disconnects the connection on every path, including the error
 * throw.
 */
package com.sydadex.fastfield.gatekeeper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain GET of a (pre-signed) download URL into a file; no Gatekeeper headers are sent.
 */
public class HttpDownloadUtility {
    private static final int TIMEOUT = 600000;

    /**
     * Saves the body to saveFilePath, creating its folders. Any status but 200 throws before the
     * file is opened.
     */
    public static void downloadFile(String fileURL, String saveFilePath) throws IOException {
        HttpURLConnection httpConn = (HttpURLConnection) new URL(fileURL).openConnection();
        try {
            httpConn.setConnectTimeout(TIMEOUT);
            httpConn.setReadTimeout(TIMEOUT);
            // getResponseCode sends the request, so the timeouts above must be set before this
            // call.
            int responseCode = httpConn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("No file to download. Server replied HTTP code: " + responseCode + ", url: " + fileURL);
            }

            File saveFile = new File(saveFilePath);
            File parent = saveFile.getParentFile();
            if (parent != null && !parent.exists()) {
                // If the folders cannot be made, the FileOutputStream below throws
                // FileNotFoundException, which is an IOException.
                parent.mkdirs();
            }

            InputStream inputStream = httpConn.getInputStream();
            OutputStream outputStream = new FileOutputStream(saveFile);
            try {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                // A copy that fails partway leaves a partial file at saveFilePath; both streams
                // are still closed.
                outputStream.close();
                inputStream.close();
            }
        } finally {
            httpConn.disconnect();
        }
    }
}
