/*
 * Posts an ad-issue report to a configurable forensic server and then uploads any captured ad
 * snapshots, reporting progress to a status listener. sendReport stores the issue data and starts
 * a ReportTask. The task's background step calls submitReport, which posts the issue JSON and,
 * only when the server answers with status "success", uploads the snapshot bitmaps held by
 * AdIssueUtil. handleResult then updates the optional progress dialog and calls the listener.
 * setForensicServer must be called before sendReport, or the report fails with "Server Name
 * missing".
 */
package com.syrodex.sdk.adissue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;

import java.io.IOException;

import org.json.JSONObject;

public class  AdIssueReporter {
	private String logTag = "AdIssueReporter";
	private Context context = null;	
	private AdIssueData issueData;
	/**
	 * Set again on each sendReport call; when true, the task runs without a progress dialog.
	 */
	private boolean isAutoRedirect;
	private String forensicServer;
	private RFMAdForensicsStatusListener statusListener;
	
	private final String eventPath = "/eventserver/save/event";
	private final String snapshotPath = "/eventserver/save/snapshot";
	/**
	 * Screen density, read once here and passed to the multipart upload, which picks the JPEG
	 * quality from it: 60 at 3.0 or above, 80 at 2.0 or above, otherwise 100.
	 */
	private float density;
	
	public AdIssueReporter(Context context, RFMAdForensicsStatusListener statusListener) {
		this.context = context;
		this.statusListener = statusListener;
		density = this.context.getResources().getDisplayMetrics().density;
	}

	/**
	 * issueData is a shared field that submitReport reads on the background thread, so a second
	 * call before an earlier task finishes replaces the data that task posts.
	 */
	public void sendReport(final AdIssueData data) {
		this.issueData = data;
		this.isAutoRedirect = isAutoRedirect();
		
		ReportTask reportTask = new ReportTask(this.isAutoRedirect);
		reportTask.execute();
	}

	public void setForensicServer(String forensicServer) {
		this.forensicServer = forensicServer;
	}

	private JSONObject submitReport() {
		String result = "";
		
		// The snapshots are read before any check, so the upload uses whatever AdIssueUtil holds
		// at this moment; after cleanSnapshotMemory, no image parts are added.
		Bitmap bannerImg = AdIssueUtil.getBannerSnapshot();
		Bitmap interstitialImg = AdIssueUtil.getInterstitialSnapshot();
		Bitmap fullscreenImg = AdIssueUtil.getFullscreenSnapshot();
        
		JSONObject resp = null;
		try {
			RFMUrlConnection client = new RFMUrlConnection(RFMUrlConnection.getUserAgent());
			// Local failures are returned as JSON in the same status/msg shape as a server reply,
			// so handleResult treats both alike.
			if(!RFMUtils.checkNetworkStatus(this.context)) {
				return new JSONObject("{"
						+ "    \"status\": \"failure\","
						+ "    \"msg\": \"no network detected\""
						+ " }");
			}
			
    		if(forensicServer==null) {	
    			return new JSONObject("{"
    					+ "    \"status\": \"failure\","
    					+ "    \"msg\": \"Server Name missing\""
    					+ " }");

    		}
    			
    		
    		if(RFMLog.canLogVerbose()) {
    			RFMLog.v(logTag, "adReporting", "Attempt to report issue, report object = " + this.issueData.getAdIssue().toString());
    		}
    		
    		// The reply must parse as JSON; if it does not, the generic catch below leaves resp
    		// null, and the report ends as a failure with an empty message.
    		result = client.postDataToServer(forensicServer + eventPath , this.issueData.getAdIssue());
    		
    		resp = new JSONObject(result);
    		
    		if(readField(resp, "status").trim().equalsIgnoreCase("success")) {
    			if(RFMLog.canLogVerbose()) {
    				RFMLog.v(logTag, "adReporting", "Successfully posted ad issues to server, response object = " + result);
    			}

    			// The tracker id in the query string links the uploaded images to the event that
    			// was just posted.
    			String url = forensicServer + snapshotPath + "?trackingId=" + this.issueData.getTrackerId();
    			MultipartUtility multipart = new MultipartUtility(url, "UTF-8", RFMUrlConnection.getUserAgent());

    			if(bannerImg != null) {
    				multipart.addFilePart("file", bannerImg, AdIssueUtil.BANNER_IMG,	density);
    			}
    			if(interstitialImg != null) {
    				multipart.addFilePart("file", interstitialImg, AdIssueUtil.INTERSTITIAL_IMG, density);
    			}
    			if(fullscreenImg != null) {
    				multipart.addFilePart("file", fullscreenImg, AdIssueUtil.FULLSCREEN_IMG, density);
    			}
    			// The upload reply is only logged; resp still holds the event reply, so the
    			// outcome passed to the listener does not depend on the image upload.
    			result = MultipartUtility.concatStringsWSep(multipart.finish(), "");

    			if(RFMLog.canLogVerbose()) {
    				RFMLog.v(logTag, "imageupload", "Response for image upload " + result);
    			}
    		}
    	} catch (final IOException e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            if (RFMLog.canLogErr()) {
                RFMLog.e(logTag, "error", "Error during image upload " + result);
            }
        }
    	catch (Exception e) {
            if (RFMLog.canLogVerbose()) {
                e.printStackTrace();
            }
            if (RFMLog.canLogErr()) {
                RFMLog.e(logTag, "error", "Error during image upload " + result);
            }
        }
		return resp;
	}

	private class ReportTask extends AsyncTask<String, Object, JSONObject> {
		
		private AdIssueReportProgressDialog progressDialog;
		private boolean silent;
		
		/**
		 * The started callback fires here, on the caller's thread, when the task is built, before
		 * execute is called.
		 */
		public ReportTask(boolean silent) {
			statusListener.rfmAdForensicsReportStarted();
			this.silent = silent;
			if(!this.silent) {
				progressDialog = new AdIssueReportProgressDialog(context, 5);
			}
		}
		
		@Override
		protected void onPreExecute() { 
			if(!this.silent) {
				if(progressDialog != null) {
					progressDialog.setTitleText("Reporting Creative");
					progressDialog.show();
				}
			}
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();
			
			try {
				result = submitReport();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			handleResult(result);
		}
		
		/**
		 * readField returns "" for a null result or a missing key, so a null response counts as a
		 * failure and the listener then receives an empty message.
		 */
		protected void handleResult(JSONObject result) {
			boolean resultOk = false;
			
			if(readField(result, "status").trim().equalsIgnoreCase("success")) {
				resultOk = true;
			}
			
			if(!this.silent) {
				if(progressDialog != null) {
					if(progressDialog.isShowing()) {
						progressDialog.setCancelable(true);
						progressDialog.setCanceledOnTouchOutside(true);
						
						if(resultOk) {
							progressDialog.setTitleText("Report Sent")
							.changeAlertType(2);
						} else {
							progressDialog.setTitleText("Report Failed")
							.changeAlertType(1);
			          }
					}
				}
			}
			if(resultOk) {
				statusListener.rfmAdForensicsReportCompleted(resultOk, "no errors");
			} else {
				String msg = readField(result, "msg");
				statusListener.rfmAdForensicsReportCompleted(resultOk, msg);
			}
		}
	}
	
	/**
	 * Returns "" instead of throwing when obj is null or key is absent, so callers can call trim
	 * and compare without null checks.
	 */
	private String readField(JSONObject obj, String key) {
		String result = "";
		try {
			if(obj != null) {
				result = obj.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private boolean isAutoRedirect() {
		boolean result = false;
		
		if(this.issueData.getEvent().has("eventSubTyp")) {
			try {
				// A value under eventSubTyp that is not a String throws a ClassCastException,
				// which is swallowed, so the method returns false.
				if(((String)this.issueData.getEvent().get("eventSubTyp")).equals("Auto Redirect")) {
					return true;
				}
			} catch (Exception e) {
			}
		}
		
		return result;
		
	}
	
}
