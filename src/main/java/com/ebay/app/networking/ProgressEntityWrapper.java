/*
 * Wraps an HttpEntity so that bytes written through writeTo are counted and reported to the api's
 * uploadProgressCallback. Reads through getContent go through a CountingInputStream built with the
 * same api and handler. The api and handler are fixed at construction and passed to each counting
 * stream. When a Handler is given, callbacks are posted to it instead of running on the writing
 * thread.
 */
package com.ebay.app.networking;

import android.os.Handler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ebay.apache.http.HttpEntity;
import org.ebay.apache.http.entity.HttpEntityWrapper;

/**
 * The Class ProgressEntityWrapper.  Stream and callback when enabled.
 */
class ProgressEntityWrapper extends HttpEntityWrapper {
	
	/** The api. */
	private CommonApiBase<?> api;
	
	/** The handler. */
	private Handler handler;

	/**
	 * Instantiates a new progress entity wrapper.
	 *
	 * @param wrapped the wrapped entity
	 */
	public ProgressEntityWrapper(HttpEntity wrapped) {
		super(wrapped);
	}
	
	/**
	 * Instantiates a new progress entity wrapper.
	 *
	 * @param wrapped the wrapped entity
	 * @param api the api
	 * @param handler the handler
	 */
	public ProgressEntityWrapper(HttpEntity wrapped, CommonApiBase<?> api, Handler handler) {
		this(wrapped);
		this.api = api;
		this.handler = handler;
	}
	
	/** 
	 * Overrides the getContent method to return our CountingInputStream.
	 */
	@Override
	public InputStream getContent() throws IOException {
	     return new CountingInputStream(super.getContent(), api, handler, getContentLength());
	}

	/** 
	 * Overrides the writeTo method to use our CountingOutputStream. Enables upload progress feedback.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
	    // totalExpected comes from the wrapped entity's length, which is negative when the length
	    // is unknown.
	    super.writeTo(new CountingOutputStream(out, api, handler, wrappedEntity.getContentLength()));
	}
	
	/**
	 * The Class CountingOutputStream.
	 */
	public class CountingOutputStream extends FilterOutputStream {
		
		/** The Constant BLOCK_SIZE. */
		private static final int BLOCK_SIZE = 1024;
		
		/** The api. */
		private final CommonApiBase<?> api;
		
		/** The handler. */
		private Handler handler;
		
		/** The transferred. */
		private long transferred;
		
		/** The total expected. */
		private long totalExpected;

		/**
		 * Instantiates a new counting output stream.
		 *
		 * @param out the out
		 * @param api the api
		 * @param handler the handler
		 * @param totalExpected the total expected
		 */
		public CountingOutputStream(final OutputStream out, CommonApiBase<?> api, Handler handler, long totalExpected) {
			super(out);
			this.api = api;
			this.handler = handler;
			this.transferred = 0;
			this.totalExpected = totalExpected;
		}
		
		private void runCallback() {
			if (api.uploadProgressCallback != null) {
				if (handler != null) {
		    		// The posted Runnable reads transferred only when it runs, so it may report a
		    		// larger count than the one reached at post time.
		    		handler.post(new Runnable() {
		    		    @Override
		    		    public void run() {
		    				api.uploadProgressCallback.transferred(api, transferred, totalExpected);
		    		    }
		    		});
				}
				else 
					api.uploadProgressCallback.transferred(api, transferred, totalExpected);
			}
		}

		/* (non-Javadoc)
		 * @see java.io.FilterOutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (len > 0) {
				int used = 0;
				int outSize = 0;
				int size = len;

				// Splits a write into blocks of at most 1024 bytes and calls back after each
				// block. For example, len 2500 writes 1024, 1024 and 452 bytes and reports 1024,
				// 2048 and 2500.
				while(size > 0) {
					outSize = size > BLOCK_SIZE ? BLOCK_SIZE : size;
					out.write(b, off+used, outSize);
					transferred += outSize;
					used += outSize;
					size -= outSize;
					runCallback();
				}
			}
		}
		
		/* (non-Javadoc)
		 * @see java.io.FilterOutputStream#write(int)
		 */
		@Override
		public void write(int b) throws IOException {
			// A single-byte write counts one byte and triggers a callback each time.
			out.write(b);
			transferred++;
			runCallback();
		}
	}
}
