/*
 * Builds a multipart/form-data POST body on one HttpURLConnection. The constructor sets the method
 * and the boundary header; addFormField and addFilePart each write one boundary-delimited part;
 * finish() writes the closing delimiter, reads the response and disconnects. The output stream is
 * opened lazily by write() on the first part, which commits the request headers, so addHeaderField
 * only takes effect before that. An instance serves one request, since finish() closes the stream
 * and disconnects.
 */
package com.zalbedor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sends a multipart/form-data POST over HttpURLConnection, synchronously (callers run it in an
 * AsyncTask): add header fields, form fields and file parts, then finish() sends the request and
 * returns the response body.
 */
public class MultipartUtilityAll {

    private static final String LINE_FEED = "\r\n";
    private final String boundary;
    private final String charset;
    private final HttpURLConnection httpConn;
    /**
     * Null until the first write(); each later part reuses it.
     */
    private OutputStream outputStream;

    public MultipartUtilityAll(String requestURL, String charset) throws IOException {
        this.charset = charset;
        // Time-based, e.g. "===12345===". It is used both in the Content-Type header and as every
        // part's delimiter.
        boundary = "===" + System.currentTimeMillis() + "===";
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    /** Adds an HTTP request header; call before adding any field or file. */
    public void addHeaderField(String name, String value) {
        httpConn.setRequestProperty(name, value);
    }

    public void addFormField(String name, String value) throws IOException {
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
                + "Content-Type: text/plain; charset=" + charset + LINE_FEED
                + LINE_FEED
                + value + LINE_FEED);
    }

    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guessed from the file name's extension, e.g. "a.jpg" gives image/jpeg. An unknown
        // extension gives null, so the generic binary type is used.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        write("--" + boundary + LINE_FEED
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED
                + "Content-Type: " + contentType + LINE_FEED
                + "Content-Transfer-Encoding: binary" + LINE_FEED
                + LINE_FEED);
        // outputStream is non-null here because the header write above opened it. The file is
        // copied in 4096-byte chunks and closed even if a read fails.
        InputStream inputStream = new FileInputStream(uploadFile);
        try {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            inputStream.close();
        }
        // This CRLF ends the file data before the next delimiter.
        write(LINE_FEED);
    }

    /** Sends the request; returns the response body, or throws IOException unless the status is 200. */
    public String finish() throws IOException {
        // The trailing -- marks the last boundary. If no part was added, this write is the one
        // that opens the stream.
        write("--" + boundary + "--" + LINE_FEED);
        outputStream.close();
        try {
            // Blocks until the server answers; any status other than 200 throws.
            int status = httpConn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server returned non-OK status: " + status);
            }
            // Decoded in the same charset the parts were encoded with.
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), charset));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops a trailing \n or \r\n, so CRLF bodies come back joined with \n.
            while ((line = reader.readLine()) != null) {
                response.append(line).append('\n');
            }
            reader.close();
            // Lines joined by newlines, without a trailing one (so a body "true\n" reads "true").
            return response.length() == 0 ? "" : response.substring(0, response.length() - 1);
        } finally {
            // Runs both when a non-200 status throws and on a normal return.
            httpConn.disconnect();
        }
    }

    private void write(String text) throws IOException {
        if (outputStream == null) {
            outputStream = httpConn.getOutputStream();
        }
        outputStream.write(text.getBytes(charset));
    }
}
