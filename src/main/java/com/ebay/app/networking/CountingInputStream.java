/*
 * Wraps an input stream and counts the bytes read or skipped through it. After each read that
 * returns data, and after each skip or reset, it passes that count and the expected total to the
 * api's download progress callback. A mark saves the count so that reset can roll it back along
 * with the underlying stream.
 */
package com.ebay.app.networking;

import android.os.Handler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class CountingInputStream extends FilterInputStream {

    private final CommonApiBase<?> api;
    private long transferred;
    private long markedTransferred;
    private long totalExpected;
    private Handler handler;

    public CountingInputStream(final InputStream in, CommonApiBase<?> api, Handler handler, long totalExpected) {
        super(in);
        this.api = api;
        this.handler = handler;
        this.transferred = 0;
        this.totalExpected = totalExpected;
    }

    // reports progress on the handler's thread when one is given, otherwise on the calling thread
    private void runCallback() {
        if (api.downloadProgressCallback != null) {
            if (handler != null) {
                // The posted task reads the count when it runs, so a queued report may show a
                // later value than the read that posted it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        api.downloadProgressCallback.transferred(api, transferred, totalExpected);
                    }
                });
            } else {
                api.downloadProgressCallback.transferred(api, transferred, totalExpected);
            }
        }
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        // Before any mark this stays 0, so a reset accepted by the underlying stream sends the
        // count back to 0.
        markedTransferred = transferred;
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        // Progress returns to the count at the mark and is reported straight away.
        this.transferred = markedTransferred;
        runCallback();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        // End of stream (-1) leaves the count alone, while a zero-byte read still reports.
        if (result >= 0) {
            transferred += result;
            runCallback();
        }
        return result;
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if (result != -1) {
            transferred++;
            runCallback();
        }

        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = super.skip(n);
        transferred += result;
        runCallback();
        return result;
    }
}
