/*
 * Sends a list of api requests and calls one completion callback after every request has answered.
 * Each request gets the shared groupCallback, whose processReply counts responses and errors. In
 * serialized mode a copy of the list serves as a queue and the next request is sent only when the
 * previous one answers; otherwise all are sent at once. Results are read afterwards in list order
 * through getResponses.
 */
package com.ebay.app.networking;

import java.util.ArrayList;

public class NetworkRequestGroup {

    private ArrayList<CommonApiBase<?>> requests;
    private boolean serialized;
    private RequestGroupCallback callback;

    private int requestCount = 0;
    private int responseCount = 0;
    private int errorCount = 0;

    private ArrayList<CommonApiBase<?>> serializedRequests;


    public interface RequestGroupCallback {

        public void onCompletion(NetworkRequestGroup group);

    }


    /**
     * Shared by every request in the group; only whether the reply was an error matters, not which
     * api sent it.
     */
    private NetworkCallback groupCallback = new NetworkCallback() {

        @Override
        public void onSuccess(CommonApiBase<?> api) {
            processReply(false);
        }

        @Override
        public void onError(CommonApiBase<?> api) {
            processReply(true);
        }
    };


    public NetworkRequestGroup(ArrayList<CommonApiBase<?>> requests, boolean serialized, RequestGroupCallback callback) {
        this.requests = requests;
        this.serialized = serialized;
        this.callback = callback;

        // A copy, so removing sent entries leaves requests intact for setTag and getResponses.
        if (serialized)
            this.serializedRequests = new ArrayList<CommonApiBase<?>>(requests);

        // With an empty list nothing is sent, so sendMessages calls onCompletion directly.
        requestCount = requests.size();
    }


    public int getErrorCount() {
        return errorCount;
    }

    public void setTag(String tag) {
        for (CommonApiBase<?> request : requests) {
            request.setTag(tag);
        }
    }


    public void sendMessages() {

        if (requestCount == 0) {
            if (callback != null) {
                callback.onCompletion(this);
            }
            return;
        }

        if (serialized && serializedRequests.size() > 0) {
            sendNextSerializedMessage();
        }
        else {
                for (CommonApiBase<?> api : requests) {
                    api.sendMessage(groupCallback);
                }
        }
    }


    /**
     * Results come in the order of the original list; a request without a result adds null.
     */
    public ArrayList<Object> getResponses() {
        ArrayList<Object> responses = new ArrayList<Object>();

        for (CommonApiBase<?> request : requests) {
            responses.add(request.result);
        }

        return responses;
    }


    /**
     * Sends the head of the queue, then removes it.
     */
    private void sendNextSerializedMessage() {
        CommonApiBase<?> api = serializedRequests.get(0);
        api.sendMessage(groupCallback);

        serializedRequests.remove(0);
    }


    private void processReply(boolean error) {
        // Serializes the counter updates. Example: three parallel requests with one failure reach
        // responseCount 3 and errorCount 1, then onCompletion fires; in serialized mode the first
        // reply gives count 1 of 3, so the second request is sent.
        synchronized (this) {
            responseCount++;

            if (error) {
                errorCount++;
            }

            if (responseCount == requestCount) {
                if (callback != null) {
                    callback.onCompletion(this);
                }
            }
            else if (serialized && serializedRequests.size() > 0) {
                sendNextSerializedMessage();
            }
        }
    }

}
