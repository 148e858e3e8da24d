/*
 * Carries a progress snapshot through the ClassifiedsApi request interface without any network
 * data. There is no URL and the result stream is empty. processReply returns the
 * ClassifiedsApiProgress that the chosen constructor filled in, and logs the counts first when the
 * debug flag is on.
 */
package com.ebay.app.networking.api.progress;

import android.util.Log;

import com.ebay.app.model.ClassifiedsApiProgress;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.util.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ApiProgressRequest extends ClassifiedsApi<ClassifiedsApiProgress> {

    public ClassifiedsApiProgress progress = new ClassifiedsApiProgress();

    /**
     * Sets the four counters; message and callbackObject keep their defaults.
     */
    public ApiProgressRequest(int total, int completed, int failed, int intProgress) {
        progress.total = total;
        progress.completed = completed;
        progress.failed = failed;
        progress.progress = intProgress;
    }

    /**
     * Sets progress, message and callback; total, completed and failed keep their defaults.
     */
    public ApiProgressRequest(int intProgress, String message, Object callbackObject) {
        progress.progress = intProgress;
        progress.message = message;
        progress.callbackObject = callbackObject;
    }

    @Override
    public String getURLString() {
        return null;
    }

    @Override
    public InputStream getResultStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    @Override
    public void networkUnavailable() {
    }

    @Override
    public ClassifiedsApiProgress processReply() throws Exception {
        if (AppHelper.getInstance().getDebugFlag()) {
            Log.i(getClass().getSimpleName(), this.toString());
        }
        return progress;
    }

    @Override
    public String toString() {
        // Only the four counts appear here, so the debug log leaves out message and
        // callbackObject.
        return "total: " + progress.total + " completed: " + progress.completed + " failed: " + progress.failed + " progress: " + progress.progress;
    }


}
