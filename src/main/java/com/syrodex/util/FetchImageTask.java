/*
 * Downloads one image on an AsyncTask background thread and decodes it to a Bitmap, then passes it
 * on the main thread to an ImageResponseHandler. doInBackground turns the raw params into URLs for
 * downloadImage, onPostExecute hands the result to deliverResult, and close detaches the handler
 * so that a later result is dropped.
 */
package com.syrodex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class FetchImageTask extends AsyncTask{

	private String url;
	private Boolean busy = false;
	private ImageResponseHandler responseHandler;

	@Override
	protected Object doInBackground(Object[] params) {
		// Every param must be a String, because copying into a String[] throws ArrayStoreException
		// for any other type.
		return downloadImage(params == null ? null : Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		deliverResult((Bitmap)result);
	}

	public FetchImageTask(ImageResponseHandler responseHandler) {
		this.responseHandler = responseHandler;

	}

	/**
	 * Downloads image in the background
	 */
	protected Bitmap downloadImage(final String... urls) {
		Bitmap bitmap = null;
		try {
			if(urls != null && urls.length > 0) {

				// Only the first URL is fetched; any further ones are ignored.
				url = urls[0];
				busy = true;

				URL imageUrl = new URL(url);
				URLConnection connection = imageUrl.openConnection();
				// The 3000 ms limit applies to connecting only; no read timeout is set.
				connection.setConnectTimeout(3000);
				InputStream inputStream = new BufferedInputStream(connection.getInputStream());
				// decodeStream gives null for data it cannot decode, and any exception also leaves
				// null, so the handler can receive a null bitmap.
				bitmap = BitmapFactory.decodeStream(inputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(RFMLog.canLogErr())
				Log.e("FetchImageTask", "An error occurred while downloading image "+url);
		} catch (Exception e) {
			e.printStackTrace();
			if(RFMLog.canLogErr())
				Log.e("FetchImageTask", "An error occurred while downloading image "+url);
		}
		return bitmap;
	}

	/**
	 * send image to renderer
	 */
	protected void deliverResult(Bitmap bitmap) {
		synchronized(busy) {
			// If responseHandler is null, that means the requester isn't interested in this result anymore
			if (responseHandler != null) {
				busy = false;
				responseHandler.sendResponse(url,bitmap,null);
			}
		}
	}

	public void close() {
		synchronized(busy) {
			busy = false;
			responseHandler = null;
			url = null;
		}
	}
}
