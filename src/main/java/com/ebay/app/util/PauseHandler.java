/*
 * Subclasses decide in storeMessage which messages survive a pause and handle the rest in
 * processMessage. The owner switches between the two modes by calling pause and resume.
 */
package com.ebay.app.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * A Handler that holds back messages while its owner is paused. Messages arriving while paused
 * are kept (when storeMessage agrees) and processed in order on resume; others are processed at
 * once.
 */
public abstract class PauseHandler extends Handler {

    private final List<Message> messageQueue = new ArrayList<Message>();
    /**
     * Read only in handleMessage, and changed only by pause and resume.
     */
    private boolean paused;

    public final void resume() {
        paused = false;

        // Re-sends the stored copies in arrival order through sendMessage, so they come back
        // through handleMessage later. A pause before they arrive makes them go through
        // storeMessage again.
        while (messageQueue.size() > 0) {
            final Message msg = messageQueue.remove(0);
            sendMessage(msg);
        }
    }

    public final void pause() {
        paused = true;
    }

    /**
     * Whether a message arriving while paused is kept for resume; otherwise it is dropped.
     */
    protected abstract boolean storeMessage(Message message);

    /**
     * Handles a message while not paused.
     */
    protected abstract void processMessage(Message message);

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            if (storeMessage(msg)) {
                // the message is recycled after this call, so a copy is kept
                Message msgCopy = new Message();
                msgCopy.copyFrom(msg);
                messageQueue.add(msgCopy);
            }
        } else {
            processMessage(msg);
        }
    }
}
