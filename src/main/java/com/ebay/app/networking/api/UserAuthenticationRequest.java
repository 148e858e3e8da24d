/*
 * Posts the username and password as a URL-encoded form over the secure channel to users/login.
 * The XML reply is parsed into a UserAuthentication holding the user token. Rejections at 401 and
 * 403, and most 404 replies, are turned into a SecurityError with the localized login-failure
 * text, so the caller shows one message for bad credentials.
 */
package com.ebay.app.networking.api;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.UserAuthentication;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.handlers.XMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.ParserConfigurationException;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.HttpResponse;
import org.ebay.apache.http.client.methods.HttpRequestBase;
import org.ebay.apache.http.entity.StringEntity;
import org.ebay.apache.http.impl.client.AbstractHttpClient;
import org.xml.sax.SAXException;

/**
 * API request to authenticate a username/password, gaining an authenticated user token.
 */
public class UserAuthenticationRequest extends ClassifiedsApi<UserAuthentication> {

    private String username;
    private String password;

    public UserAuthenticationRequest(String username, String password) {
        super();

        // initSecure is used instead of init so the credentials go to the secure base url. It must
        // run before the url append below.
        this.initSecure("POST", ClassifiedsApiConstants.getInstance().apiVersion);
        this.username = username;
        this.password = password;

        url += "users/login";
    }

    @Override
    public void addHttpHeaders(HttpRequestBase request) throws Exception {
        super.addHttpHeaders(request);
        // This must match the form-encoded body built in getMessageContent; change both together.
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
    }

    @Override
    public HttpEntity getMessageContent() throws Exception {
        // Each value is URL-encoded so that an & or = inside a password cannot split the form
        // fields. For example, "a&b" is sent as "a%26b".
        return new StringEntity("username=" + URLEncoder.encode(username) +
                "&password=" + URLEncoder.encode(password),
                "UTF-8");
    }

    @Override
    public UserAuthentication processReply()
            throws ParserConfigurationException, SAXException, IOException {

        // Parsing reads the stream, so the close has to come after it.
        UserAuthentication authObj = XMLParser.parseUserAuthenticationSuccess(getResultStream());
        getResultStream().close();
        return authObj;
    }

    @Override
    public boolean onHTTP401(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream resultStream) {
        // force login failure message
        this.errorCode = ApiErrorCode.SecurityError;
        this.errorString = AppHelper.getInstance().getString(R.string.LoginFailure);
        return false;
    }

    public boolean onHTTP403(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream resultStream) {
        // force login failure message
        this.errorCode = ApiErrorCode.SecurityError;
        this.errorString = AppHelper.getInstance().getString(R.string.LoginFailure);
        return false;
    }

    public boolean onHTTP404(AbstractHttpClient httpClient, HttpResponse httpResponse, InputStream resultStream) {

        // Only for this one configured country is a 404 body passed to the base class's normal
        // result handling. If that throws, the catch drops through to the generic login failure
        // below.
        if (AppConfig.getInstance().COUNTRY_NAME.equals("South Africa")) {
            try {
                super.handleHttpResult(httpResponse.getEntity(), resultStream);
                return false;
            } catch (Exception e) {
                // fall through to the login failure
            }
        }
        // force login failure message
        this.errorCode = ApiErrorCode.SecurityError;
        this.errorString = AppHelper.getInstance().getString(R.string.LoginFailure);
        return false;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
