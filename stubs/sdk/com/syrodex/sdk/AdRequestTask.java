// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): ad requests are not served; each one reports failure.
package com.syrodex.sdk;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AdRequestTask extends AsyncTask<Object, Void, Void> implements CancelableTask {
	private final AdResponseHandler handler;
	private final long ids;

	public AdRequestTask(AdResponseHandler handler, String userAgent, WeakReference<Context> context, long ids) {
		this.handler = handler;
		this.ids = ids;
	}

	@Override
	protected Void doInBackground(Object... params) {
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		handler.processAdResponse(null, ids, "ad requests are not served");
	}

	@Override
	public void cancelTask() {
		cancel(true);
	}
}
