package com.syrodex.sdk.adissue;

import android.graphics.Bitmap;

import com.syrodex.util.RFMLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Streams a multipart/form-data body straight into the connection. Text goes through the writer
 * and image bytes go to the raw stream, so the writer is flushed before and after each raw write
 * to keep the parts in order. All parts must be added before finish().
 */
public class MultipartUtility {
    private final String logTag = "MultipartUtility";
    private final String boundary;
    private static final String LINE_FEED = "\r\n";

    private HttpURLConnection httpConn;
    private String charset;

    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * This constructor initializes a new HTTP POST request with content type
     * is set to multipart/form-data
     * 
     * @param requestURL
     *            target URL of the request
     * @param charset
     *            charset of the text parts
     * @param userAgent
     *            user agent header value, may be null
     * @throws IOException
     */
    public MultipartUtility(String requestURL, String charset, String userAgent) throws IOException {
        this.charset = charset;

        // creates a unique boundary based on time stamp
        boundary = "---" + System.currentTimeMillis() + "---";
        URL url = new URL(requestURL);

        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);

        httpConn.setRequestMethod("POST");

        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        if (userAgent != null) {
            httpConn.setRequestProperty("User-Agent", userAgent);
        }

        // Opening the output stream connects, so the method and headers above must be set before
        // this line.
        outputStream = httpConn.getOutputStream();
        // Autoflush applies only to println/printf and not to append(), which is why every part
        // calls flush() explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);

    }

    /**
     * Adds a form field to the request
     * 
     * @param name
     *            field name
     * @param value
     *            field value
     */
    public void addFormField(String name, String value) {
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: application/json; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds an upload file section to the request
     * 
     * @param fieldName
     *            name attribute in <input type="file" name="..." />
     * @param uploadFile
     *            a Bitmap to be uploaded as JPEG
     * @param imgName
     *            file name of the uploaded image
     * @param density
     *            device density, selects the JPEG quality
     * @throws IOException
     */
    public void addFilePart(String fieldName, Bitmap uploadFile, String imgName, float density) throws IOException {

        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + imgName + "\"")
                .append(LINE_FEED);
        // The content type is guessed from the file name's extension.
        writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(imgName)).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);

        writer.append(LINE_FEED);
        writer.flush();

        int quality;

        // JPEG quality falls as density rises: density 3.0 and above gives 60, 2.0 up to 3.0 gives
        // 80 (2.625 gives 80), and below 2.0 gives 100.
        if (density >= 3.0F) {
            quality = 60;
        } else if (density >= 2.0F) {
            quality = 80;
        } else {
            quality = 100;
        }

        uploadFile.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);

        outputStream.flush();

        // This CRLF ends the binary data so the next boundary starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a header field to the request.
     * 
     * @param name
     *            - name of the header field
     * @param value
     *            - value of the header field
     */
    public void addHeaderField(String name, String value) {
        // This writes into the request body, not the HTTP headers.
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     * 
     * @return a list of Strings as response in case the server returned status
     *         OK, otherwise an empty list.
     * @throws IOException
     */
    public List<String> finish() throws IOException {

        List<String> response = new ArrayList<String>();

        // After the closing "--boundary--" line, close() also closes the output stream, so no part
        // can be added after finish().
        writer.append(LINE_FEED).flush();
        writer.append("--" + boundary + "--").append(LINE_FEED);
        writer.close();

        // checks server's status code first
        int status = httpConn.getResponseCode();
        // Only a 200 reply is read, and only then is the connection disconnected. Any other status
        // returns an empty list.
        if (status == HttpURLConnection.HTTP_OK) {
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(logTag, "serverresponse", "Success");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            httpConn.disconnect();
        } else {
            if (RFMLog.canLogVerbose()) {
                RFMLog.v(logTag, "serverresponse", "Server returned non-OK status: " + status);
            }
        }

        return response;
    }


    /**
     * The separator goes between items only. For example, ["a","b"] with "," gives "a,b", and an
     * empty iterable gives "".
     */
    public static String concatStringsWSep(Iterable<String> strings, String separator) {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        for(String s: strings) {
            sb.append(sep).append(s);
            sep = separator;
        }
        return sb.toString();
    }
}
