/*
 * Copies the bytes behind a Uri into a local file and returns that file's path. For http and https
 * Uris the data comes from the HTTP reply through the base class; other schemes are read through
 * the app's ContentResolver. getResultStream picks the source, and processReply drains it into the
 * file while counting bytes into totalBytes for getTotalBytes.
 */
package com.ebay.app.networking.api;

import android.net.Uri;
import android.util.Log;

import com.ebay.app.util.AppHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.protocol.HttpContext;

/**
 * Downloads a file to local storage from either the remote network or a ContentProvider (e.g. for photo import from external sources).
 */
public class DownloadFileRequest extends ClassifiedsApi<String> {
    private File path;
	private Uri uri;
    private int totalBytes;
	
	public DownloadFileRequest(Uri uri, File path) {
		this.uri = uri;
		this.path = path;
	}

    public Uri getUri() {
		return uri;
	}

    public int getTotalBytes() {
        return totalBytes;
    }
	
	public String getPath() {
		return path.toString();
	}

	@Override
    public String getURLString() {
		// Other schemes, such as content or file, give null.
		return (uri.getScheme().equals("http") || uri.getScheme().equals("https")) ? uri.toString() : null;
	}

	@Override
    public void addCredentials(DefaultHttpClient httpClient, HttpContext httpContext) {
	}

	@Override
    public void addHttpHeaders(HttpRequestBase post) throws Exception {
	}

	@Override
    public boolean canDumpBytes() {
		return false;
	}

	@Override
    public InputStream getResultStream() {
		InputStream in = null;
		if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
			in = super.getResultStream();
		} else {
			// If the provider cannot open the Uri, one retry swaps the authority text. If that
			// also fails, the exception is recorded and null is returned.
			try {
                in = AppHelper.getInstance().getContentResolver().openInputStream(uri);
            } catch (FileNotFoundException fileError) {
                // retry with the Google gallery provider authority
                try {
                    in = AppHelper.getInstance().getContentResolver().openInputStream(Uri.parse(uri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d")));
                } catch (FileNotFoundException e) {
                    setException(e);
                }
            }
		}
		
		return in;
	}

	@Override
    public String processReply() throws Exception {
		String imagePath = null;
		InputStream in = getResultStream();

		// A null stream means nothing is written and null is returned.
		if (in != null) {
			Log.d(getClass().getSimpleName(), "copying '"+uri+"' to '"+path+"'");
			OutputStream out = new FileOutputStream(path);
			// The copy runs in 64 KB chunks, so a 150 KB source takes three reads before read
			// returns -1.
			byte[] buffer = new byte[64 * 1024];
			int read = 0;
			totalBytes = 0;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				totalBytes += read;
			}

			in.close();
			out.flush();
			out.close();

            Log.d(getClass().getSimpleName(), "read "+totalBytes+" bytes");

            // An empty source still returns the path, but errorString is set.
            if (totalBytes == 0) {
                errorString = "Read 0 bytes";
            }

			imagePath = path.toString();
		}

		return imagePath;
	}
}
