// Stand-in for the syrodex ad SDK (not available; nothing in the app calls it): ad responses are not parsed; each parse reports failure.
package com.syrodex.sdk;

import android.os.AsyncTask;

public class AdParseAsyncTask extends AsyncTask<String, Void, String> implements CancelableTask {
	private final long ids;
	private final AdParseTaskHandler handler;

	public AdParseAsyncTask(long ids, AdParseTaskHandler handler) {
		this.ids = ids;
		this.handler = handler;
	}

	@Override
	protected String doInBackground(String... responses) {
		return responses[0];
	}

	@Override
	protected void onPostExecute(String response) {
		handler.onParseComplete(ids, response, null, "ad responses are not parsed");
	}

	@Override
	public void cancelTask() {
		cancel(true);
	}
}
