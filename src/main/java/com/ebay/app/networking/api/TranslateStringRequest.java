/*
 * Sends one GET with the source language, target language and text as URL parameters. Once the
 * networking layer holds the reply, processReply reads the whole stream and extracts the first
 * translation.
 */
package com.ebay.app.networking.api;

import com.ebay.app.config.AppConfig;
import com.ebay.app.networking.NetworkUtils;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates a text with the translation service at AppConfig.GOOGLE_TRANSLATE_URL, which answers
 * as the Google Translate v2 REST API does (a GET, so a text too long for the URL fails with HTTP
 * 414). The result is the translated text.
 */
public class TranslateStringRequest extends ClassifiedsApi<String> {

    public TranslateStringRequest(String sourceLanguage, String targetLanguage, String text) {
        init("GET", ClassifiedsApiConstants.getInstance().apiVersion);
        url = AppConfig.getInstance().GOOGLE_TRANSLATE_URL;
        httpURLParameters.put("source", sourceLanguage);
        httpURLParameters.put("target", targetLanguage);
        // The text is URL-encoded here with the platform default charset before it goes into the
        // parameter map.
        httpURLParameters.put("q", URLEncoder.encode(text));
    }

    /**
     * The reply is {"data":{"translations":[{"translatedText":"..."}]}}.
     */
    @Override
    public String processReply() throws JSONException, IOException {
        String reply = NetworkUtils.streamToString(getResultStream());
        // The stream is closed only after it has been read in full.
        getResultStream().close();

        JSONObject json = new JSONObject(reply);
        // Only the first translation is used. The getJSON calls throw JSONException when a key is
        // missing, so an error reply fails rather than returning null.
        return json.getJSONObject("data").getJSONArray("translations").getJSONObject(0).getString("translatedText");
    }
}
