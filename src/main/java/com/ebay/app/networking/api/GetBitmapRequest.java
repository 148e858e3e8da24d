/*
 * Downloads an image and decodes it into a Bitmap. The URL is replaced wholesale by the given
 * image URL, and the request runs on the image network manager instead of the default one. No
 * credentials are added, and a 404 becomes NoImageError.
 */
package com.ebay.app.networking.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ebay.app.networking.NetworkManager;
import com.ebay.app.util.AppHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.ebay.apache.http.impl.client.DefaultHttpClient;
import org.ebay.apache.http.protocol.HttpContext;
import org.xml.sax.SAXException;

public class GetBitmapRequest extends ClassifiedsApi<Bitmap> {
    private String imageUrl;

	public GetBitmapRequest(String imageUrl, Object callbackObject) {
		this.init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
        // This overwrites the API base URL set by init, so the full image address must be passed
        // in.
        this.url = imageUrl;
        this.imageUrl = imageUrl;
        this.callbackObject = callbackObject;
	}

	public String getImageUrl() {
		return imageUrl;	
	}

	@Override
    public NetworkManager getNetworkManager() {
		return AppHelper.getInstance().getImageNetworkManager();
	}
	
	@Override
	public void addCredentials(DefaultHttpClient httpClient, HttpContext ctx) {
	}
	
	@Override
    public boolean canDumpBytes() {
		return false;
	}

	@Override
	public Bitmap processReply() throws ParserConfigurationException, SAXException, IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A 16 KB scratch buffer is used for decoding. Sample size 1 keeps full resolution, and
		// purgeable lets the system reclaim pixel memory.
		options.inTempStorage = new byte[16*1024];
		options.inSampleSize = 1;
		options.inPurgeable = true;
		
		Bitmap bitmap = BitmapFactory.decodeResourceStream(null, null, getResultStream(), null, options);
		getResultStream().close();
		return bitmap;
	}
	
    public boolean onHTTP404(AbstractHttpClient httpClient, HttpResponse response, InputStream in) {
		setErrorCode(ApiErrorCode.NoImageError);
		return false;
	}
}
