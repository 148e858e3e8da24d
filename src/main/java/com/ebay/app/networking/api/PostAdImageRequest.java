/*
 * Uploads one picture as a multipart/form-data POST to the "pictures" endpoint. getMessageContent
 * builds the body in order: part headers, then the image bytes, then the closing boundary. For a
 * request made from a path or an AdPicture, the file is decoded, downsampled, rotated if needed
 * and compressed only at that point, so the costly work happens at send time. A 201 reply saves
 * the user credentials. processReply returns the body text and, for an AdPicture, stores that text
 * without its XML declaration on the picture.
 */
package com.ebay.app.networking.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ebay.app.model.AdPicture;
import com.ebay.app.networking.NetworkUtils;
import com.ebay.app.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.ByteArrayEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/***********************************************************
 * Used to upload an image as a multipart form post.
 ***********************************************************/
public class PostAdImageRequest extends ClassifiedsApi<String> {

    /**
     * Delimits the single form part and, followed by "--", ends the body; addHttpHeaders announces
     * the same value, so both must stay in step.
     */
    private final static String boundary = "eBayClAsSiFiEdSpOsTiMaGe";

    /**
     * Either given directly or filled from imagePath in getMessageContent; null leaves the file
     * part empty.
     */
    private byte[] imageData = null;
    private String imagePath = null;
    /**
     * Only the AdPicture constructor sets this; processReply stores the reply on it, and
     * PostAdRequest's callbacks read it back through getPicture.
     */
    private AdPicture picture = null;

    public PostAdImageRequest(AdPicture picture) {
        super();
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
        this.url += "pictures";
        this.picture = picture;
        this.imagePath = picture.getPath();
    }

    public PostAdImageRequest(String imagePath) {
        super();
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
        this.url += "pictures";
        this.imagePath = imagePath;
    }

    public PostAdImageRequest(byte[] imageData) {
        super();
        init("POST", ClassifiedsApiConstants.getInstance().apiVersion);
        this.url += "pictures";
        this.imageData = imageData;
    }

    @Override
    public boolean canDumpBytes() {
        return false;
    }

    @Override
    public void addHttpHeaders(HttpRequestBase request) throws Exception {
        super.addHttpHeaders(request);

        request.setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // A blank line after the image bytes, then the closing delimiter with its trailing "--".
        String postTrailer = "\r\n\r\n--" + boundary + "--\r\n";

        StringBuilder formPost = new StringBuilder("--" + boundary);
        ByteArrayOutputStream message = new ByteArrayOutputStream();

        // Add entity body data

        formPost.append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"anything.jpg\"").append(
                "\r\nContent-Type: image/jpeg").append("\r\n\r\n");

        try {
            message.write(formPost.toString().getBytes());

            // Decoding here overwrites imageData, so after sending, getImageData returns the
            // compressed bytes of a path-based request.
            if (imagePath != null) {
                imageData = getImageData(imagePath);
            }

            if (imageData != null) {
                message.write(imageData);
            }

            message.write(postTrailer.getBytes());

            message.flush();
        } catch (Exception ex) {
            throw ex;
        }

        // Return result
        ByteArrayEntity entity = new ByteArrayEntity(message.toByteArray());
        return entity;
    }

    public boolean onHTTP201(AbstractHttpClient httpClient, HttpResponse response, InputStream is) {
        return saveUserCredentials(response);
    }

    @Override
    public String processReply() throws ParserConfigurationException, SAXException, IOException {
        String res = NetworkUtils.streamToString(getResultStream());

        if (picture != null) {
            picture.setXml(getRootXML(res));
        }

        return res;
    }

    /**
     * Decodes the file with a sample size computed for a target of 800, so large photos load at a
     * fraction of their size. An OutOfMemoryError during decoding leaves the bitmap null, and the
     * method then returns null. Otherwise the bitmap is rotated when needed and compressed as PNG
     * into memory, and the decoded bitmap is recycled once its bytes are taken.
     */
    private byte[] getImageData(String imagePath) {
        byte[] imageData = null;

        SoftReference<Bitmap> image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

        options.inSampleSize = Utils.getImageSampleSize(800, imagePath);
        options.inPurgeable = true;

        try {
            image = new SoftReference<Bitmap>(BitmapFactory.decodeFile(imagePath, options));
        } catch (OutOfMemoryError err) {
            // Catch the error so the top level can handle aborting upload
        }

        if (image != null && image.get() != null) {
            Bitmap resizedImage = image.get();

            try {
                // If rotation throws, the unrotated bitmap is kept and still uploaded.
                resizedImage = Utils.rotateImageIfNeeded(imagePath, image);
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "Unable to rotate image.", e);
            }

            resizedImage.compress(Bitmap.CompressFormat.PNG, 90, byteStream);

            try {
                byteStream.flush();
            } catch (IOException e) {
            }

            imageData = byteStream.toByteArray();
        }

        if (image != null && image.get() != null) {
            image.get().recycle();
        }

        try {
            byteStream.close();
        } catch (IOException e) {
        }

        return imageData;
    }

    /*
     * Strip off the xml header from the returned result so that it can fit in to our existing parser
     */
    private String getRootXML(String fullXML) {
        // Example: "<?xml version=\"1.0\"?><ad/>" has its header end at index 19, so the result is
        // "<ad/>". Without a header both indexes are -1, and the text comes back unchanged.
        int headerStart = fullXML.indexOf("<?xml", 0);
        int headerEnd = fullXML.indexOf("?>", 0);

        if (headerEnd > headerStart) {
            return fullXML.substring(headerEnd + 2);
        } else {
            return fullXML;
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getImagePath() {
        return imagePath;
    }

    public AdPicture getPicture() {
        return picture;
    }
}
