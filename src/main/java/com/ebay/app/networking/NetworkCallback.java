/*
 * Receives a finished api call through one success and one error method.
 */
package com.ebay.app.networking;

public interface NetworkCallback {

    public void onSuccess(CommonApiBase<?> api);
    public void onError(CommonApiBase<?> api);

}
