/*
 * Sends requests with a JSON content type and turns the reply body into a JSONResponse subclass.
 * processReply reads the whole result stream as a string and takes its first JSON value. It then
 * builds responseClass through its one-argument JSONObject constructor. Any failure is logged and
 * stored with setException instead of being thrown.
 */
package com.ebay.app.networking.utils;

import android.util.Log;

import com.ebay.app.networking.NetworkUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xml.sax.SAXException;

public class JSONRequest extends NetRequest {
    @Override
    public void addHttpHeaders(HttpRequestBase httpRequest) throws Exception {
        super.addHttpHeaders(httpRequest);
        // This runs after the parent's headers, so setHeader replaces any Content-Type the parent
        // set.
        String contentType = "application/json; charset=UTF-8";
        httpRequest.setHeader("Content-Type", contentType);
    }

    @Override
    public JSONResponse processReply() throws ParserConfigurationException, SAXException, IOException, JSONException {
        // parse the response as JSON and return a result object; null if parsing fails
        JSONResponse r = null;

        Constructor<? extends NetResponse> rc = null;

        try {
            // responseClass must declare a public constructor taking a JSONObject; otherwise
            // getConstructor throws and the result is null.
            rc = responseClass.getConstructor(new Class[]{JSONObject.class});
            String res_str = NetworkUtils.streamToString(getResultStream());

            JSONTokener json = new JSONTokener(res_str);
            // A reply whose top-level value is an array or a primitive fails this cast with
            // ClassCastException, which the catch below handles.
            JSONObject obj = (JSONObject) json.nextValue();

            // The cast requires responseClass to extend JSONResponse.
            r = (JSONResponse) rc.newInstance(obj);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "unable to parse JSON response", e);
            setException(e);
        }

        return r;
    }
}
