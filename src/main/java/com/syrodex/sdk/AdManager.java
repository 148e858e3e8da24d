package com.syrodex.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebView;

import com.syrodex.network.RFMUrlConnection;
import com.syrodex.sdk.adissue.AdIssueManager;
import com.syrodex.util.RFMCacheManager;
import com.syrodex.util.RFMLog;
import com.syrodex.util.RFMUtils;
import com.syrodex.util.image.RFMImageManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Singleton Class 
 * All display ad related transactions will be managed here
 */
public class AdManager implements AdParseTaskHandler, AdResponseHandler {
	
	private static volatile AdManager instance = null;
	public static final String LOG_TAG = "AdManager";
	
	/**
	 * Mutations lock on the map objects themselves. These references must not be replaced after
	 * construction, or concurrent callers would lock different monitors.
	 */
	private volatile SparseArray<Object> pendingRequests = new SparseArray<Object>(10);
	private volatile SparseArray<CancelableTask> pendingTasks = new SparseArray<CancelableTask>(10);
	
	public static final int ACTION_ADREQUEST = 0;
	public static final int ACTION_ADDISPLAY = 1;
	public static final int ACTION_ADORIENTATION_CHANGE = 2;
	public static final int ACTION_ADRESET = 3;
	public static final int ACTION_ADPOSITION_CHANGED = 4;
	public static final int ACTION_SET_CONTEXT = 5;
	
	private long lastRequestTime = 0;
	
	/**
	 * Private Constructor
	 */
	private AdManager() {
		pendingRequests = new SparseArray<Object>(10);
		pendingTasks = new SparseArray<CancelableTask>(10);
	}
	
	/**
	 * Return an instance of AdManager
	 * @return AdManager instance
	 */
	protected static AdManager getInstance() {
		// Double-checked locking is correct here only because instance is volatile.
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * All actions are serialised on this instance. ACTION_ADORIENTATION_CHANGE falls to default,
	 * and ACTION_ADRESET always returns false even after a successful reset.
	 */
	protected synchronized boolean performAction(int action, RFMAdView view,
			HashMap<String, Object> params) {
		boolean action_result = false;
		
		switch (action) {
		case ACTION_ADREQUEST:
			action_result = requestAd(view);
			break;
		case ACTION_ADDISPLAY:
			action_result = displayAd(view);
			break;
		case ACTION_ADRESET:
			cleanUpAdView(view);
			break;
		case ACTION_ADPOSITION_CHANGED:
			action_result = this.handleAdPositionChange(view, params);
			break;
		case ACTION_SET_CONTEXT:
			action_result = this.setAdContext(view);
			break;
		default:
			break;
		}
		
		return action_result;
	}

	/**
	 * This method tries to load the class for the given class name.
	 * 
	 * @param className class name
	 * @return the class loaded for the class name, or null if it is not available
	 */
	@SuppressWarnings("unchecked")
	private Class<? extends RFMAdRequest> loadRequestClass(String className) {
		Class<?> RFMCustomAdRequest = null;
		
		if (className != null) {
			try {
		        RFMCustomAdRequest = Class.forName(className);
		    } catch (NoClassDefFoundError error) {
		    	if (RFMLog.canLogVerbose()) {
					Map<String, String> values = new WeakHashMap<String, String>();
					values.put("type", "custom request");
					values.put("desc", "Custom Ad Request is not available");
					
					RFMLog.formatLog(LOG_TAG, "adRequestStatus", values, 5);
				}
		    } catch (ClassNotFoundException error) {

		    	if (RFMLog.canLogVerbose()) {
					RFMLog.v(LOG_TAG, "adRequestStatus", "Custom Ad Request is not available"); 
				}

		    } catch (Exception error) {
		    	if (RFMLog.canLogVerbose()) {
					error.printStackTrace();
				}
		    }
		}
		
		// Class.forName does not check that the class extends RFMAdRequest, and the cast is
		// erased, so no check happens here either. NoClassDefFoundError is caught on its own
		// because it is an Error, not an Exception.
		return (Class<? extends RFMAdRequest>) RFMCustomAdRequest;
	}
	
	protected boolean requestFastLaneAd(final Context context, final RFMAdRequest rfmAdRequest, final RFMFastLane.RFMFastLaneAdListener listener) {
		boolean result_action = false;
		
		if (rfmAdRequest != null && listener != null) {
			//check connectivity
			if (!RFMUrlConnection.isNetworkAvailable(context)) {
				if (RFMLog.canLogInfo()) {
					//prepare log map
					Map<String, String> data = new WeakHashMap<String, String>();
					data.put("type", "network error");
					data.put("desc", "network not available, device may be offline");

					//log message has to be formatted using this function. It will give a consistent structure for the logs
					RFMLog.formatLog(LOG_TAG, "adRequestStatus", data, 3);
				}
				
				// When offline, the listener fails immediately. Nothing is registered and
				// fastLaneRequested stays unchanged.
				listener.onAdFailed("Ad Request Denied:Network not available");
			} else {
				try {
					//AdRequestTask
					result_action = sendFastLaneRequest(context, rfmAdRequest, listener);
					// This is set whenever sendFastLaneRequest returns, even when it returns
					// false; only an exception skips it. Nothing here clears it, so from then on
					// every sendAdRequest checks the cache first.
					fastLaneRequested = true;
				}catch (Exception e) {
					if (RFMLog.canLogErr())
						e.printStackTrace();
				}
			}
		}
		
		return result_action;
	}
	
	private boolean fastLaneRequested;
	
	private boolean sendFastLaneRequest(final Context context, final RFMAdRequest rfmAdRequest, final RFMFastLane.RFMFastLaneAdListener listener) {
		boolean result = false;
		
		FastLaneRequest fr = new FastLaneRequest();
		fr.context = context;
		fr.rfmAppId = rfmAdRequest.getRFMAppId();
		fr.listener = listener;
		
		//register fastlane entry 
		//returned number is used as the generic id
		int request_id = storeFastLaneRequest(fr);
		// Keys in pendingRequests and pendingTasks share one int space. Ad views use
		// adView.hashCode(), FastLane entries use the generated id, and parse tasks use
		// response.hashCode(). put() silently replaces an entry with an equal key.
		final String serverUrl = rfmAdRequest.getRFMServerName();
		List validParams = rfmAdRequest.createRFMRequestParamsList(context, false); 

		lastRequestTime = System.currentTimeMillis();
		
		//create and execute new async task (to make an http request on a background thread)
	    //AsyncTask can be executed on the thread pool executor starting API level 11. We use <= Honeycomb check for legacy support. 
		String userAgent = (new WebView(context)).getSettings().getUserAgentString();		
		AdRequestTask task = new AdRequestTask(this, userAgent, new WeakReference<Context>(context), request_id);
		try {
		   // From API 11, AsyncTask.execute runs tasks one at a time on a single serial executor.
		   // Using THREAD_POOL_EXECUTOR keeps ad requests parallel there; before API 11, execute
		   // already used a pool.
		   if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){  //API level < 11
		      task.execute(serverUrl + "ad_request", validParams);
		   }else {
		      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUrl + "ad_request", validParams);
		   }
		  
		   // The task is stored only after execute returns. Its key is request_id, the same id
		   // under which the FastLane entry sits in pendingRequests.
		   storeTask(task, request_id);
		   result = true;
		   
		} catch (Exception e) {
			if (RFMLog.canLogInfo()) {
				RFMLog.i(LOG_TAG, "adRequest", "Failed to request Ad, " + e.toString());
			}
			
			result = false;
		}
		
		return result;
	}

	/**
	 * Add FastLane Request to the list
	 * 
	 * @param request FastLane request
	 * @return request id
	 */
	private int storeFastLaneRequest(FastLaneRequest request) {
		int ids = RFMUtils.generateUniqueId();

		//log
		if (RFMLog.canLogVerbose()) {
			Map<String, String> data = new WeakHashMap<String, String>();
			data.put("adidentify", Long.toString(ids));
			data.put("count", Integer.toString(pendingRequests.size()));
			data.put("desc", "Adding adds to list");
			data.put("type", "manageads");
			
			RFMLog.formatLog(LOG_TAG, "adRequestStatus", data, 5);
		}
		
		synchronized(pendingRequests) {
			//add entry to the sparse HashMap
			pendingRequests.put(ids, request);
		}		
		
		return ids;
	}
	
	/**
	 * This function will add a new RFM Ad by RFMAdView.
	 *  
	 * @param adView object that is being requesting for
	 * @return true if successfully added add
	 */
	private boolean requestAd(RFMAdView adView) {
		boolean result_action = false;

		if (adView != null) {
			RFMAdRequest request = adView.getAdRequest();			
			RFMAdViewListener listener = adView.getRFMAdViewListener();
			
			//check if the ad view is being used for another request/ad
			if (adView.getAdStateRO().isAdInWaiting() || 
					adView.getAdStateRO().isAdInLandingView() || 
					adView.getAdStateRO().isAdResized()) {
				String arg_logstr = "Ad Request Denied: Ad View is busy, ";
						
				if (listener != null) {			
					listener.onAdRequested(adView, arg_logstr, false);
				}
			} else {
				//check if the request is valid
				if (request == null) {
					String arg_logstr = "Ad Request Denied: Request information is missing";

					if (listener != null) {			
						listener.onAdRequested(adView, arg_logstr, false);
					}
				} else {
					//RFM Request
					try {
						// custom ad request implementations also
						Class<? extends RFMAdRequest> custom_ad_request_class = null;
						custom_ad_request_class = this.loadRequestClass("com.syrodex.sdk.extension.RFMCustomAdRequest");
						
						// The custom path is taken only when the extension class is present and
						// the request's class has the same canonical name, compared
						// case-insensitively. That path skips the server name, pub id, app id and
						// network checks below.
						if (custom_ad_request_class != null && request.getClass().getCanonicalName().equalsIgnoreCase(custom_ad_request_class.getCanonicalName())) {
							return handleCustomAdRequest(adView);
						}

					} catch (Exception e) {
						//Log
						if (RFMLog.canLogVerbose()) {
							RFMLog.v(LOG_TAG, "adRequestStatus", "SDK does not support Custom Ad Request");
						}
					}  
					
					//check if RFM request information is valid
					if (request.getRFMServerName() == null || 
							request.getRFMPubId() == null || 
							request.getRFMAppId() == null) {
						//Log
						String arg_logstr = "Ad Request Denied: Set ServerName, Pub Id and App Id for RFM Ads";
						
						if (listener != null) {			
							listener.onAdRequested(adView, arg_logstr, false);
						}
					} else {
						//check connectivity
						Context context = adView.getContext();
						
						// The network is checked only after the request fields are validated.
						// Missing ids are reported first, even when the device is offline.
						if (!RFMUrlConnection.isNetworkAvailable(context)) {
							if (RFMLog.canLogInfo()) {
								//prepare log map
								Map<String, String> data = new WeakHashMap<String, String>();
								data.put("type", "network error");
								data.put("desc", "network not available, device may be offline");

								//log message has to be formatted using this function. It will give a consistent structure for the logs
								RFMLog.formatLog(LOG_TAG, "adRequestStatus", data, 3);
							}
							
							String arg_logstr = "Ad Request Denied:Network not available";
							
							if (listener != null) {			
								listener.onAdRequested(adView, arg_logstr, false);
							}
						} else {
							try {
								//AdRequestTask
								result_action = sendAdRequest(adView);
							}catch (Exception e) {
								if (RFMLog.canLogErr()) {
									e.printStackTrace();
								} 
								
								String arg_logstr = "Ad Request Denied: Failed to Request Ad";
								
								if (listener != null) {			
									listener.onAdRequested(adView, arg_logstr, false);
								}
							}
						}
					}
				}
			}
		}

		return result_action;
	}
	
	/**
	 * This function will construct HTTP request and execute send request to RFM server,
	 * or use a cached FastLane response if one is available.
	 * For a server request it will also set Ad View's State to BANNER_REQ or INTERSTITIAL_REQ.
	 * 
	 * @param adView object that is being requesting for
	 * @return true if successfully sent the http request or used the cached response
	 */
	private boolean sendAdRequest(RFMAdView adView) {
		boolean result_action = false;
		
		//create entry in the hash map and get unique id
		long ids = registerAdView(adView);

		RFMAdRequest request = adView.getAdRequest();
		final String serverUrl = request.getRFMServerName();
		List validParams = request.createRFMRequestParamsList(adView.getContext(), adView.isCacheableAd()); 

		lastRequestTime = System.currentTimeMillis();

		//FastLane
		String fastLaneResp = null;
		// When no FastLane request has been made, fastLaneResp stays null and the server path is
		// always taken.
		if (fastLaneRequested == true) {
			// The context must be an Activity, or the cast throws ClassCastException. In requestAd
			// that lands in the catch and is reported as "Failed to Request Ad".
			fastLaneResp = RFMCacheManager.instance(adView.getContext()).getString((Activity)adView.getContext(), adView.getAdRequest().getRFMAppId());
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "fastlane", "Reading ad response from cache for app id " + adView.getAdRequest().getRFMAppId());
			}
		}

		if (fastLaneResp == null || TextUtils.isEmpty(fastLaneResp) == true) {
			//create and execute new async task (to make an http request on a background thread)
			//AsyncTask can be executed on the thread pool executor starting API level 11. We use <= Honeycomb check for legacy support.
			AdRequestTask task = new AdRequestTask(this, adView.getUserAgent(), new WeakReference<Context>(adView.getContext()), ids);
			try {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){  //API level < 11
					task.execute(serverUrl + "ad_request", validParams, request.getRFMAppId());
				}else {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, serverUrl + "ad_request", validParams, request.getRFMAppId());
				}

				//we use hashcode 'cause ads are stored in a hash map using the same thing
				storeTask(task, adView.hashCode());

				result_action = true;
			} catch (Exception e) {
				if (RFMLog.canLogInfo()) {
					RFMLog.i(LOG_TAG, "adRequest", "Failed to request Ad, " + e.toString());
				}

				result_action = false;
			}

			// The state moves to *_REQ only after the task was started. If execute throws, the
			// view keeps its previous state and requestAd returns false.
			if (result_action) {
				//change state to wait
				adView.resetAdStateToInit(LOG_TAG);

				if (!request.isAdInterstitial()) {
					adView.changeStateToNew(AdState.AdViewState.BANNER_REQ, LOG_TAG);
				} else {
					adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
				}
				
				if (adView.getRFMAdViewListener() != null) {
					//collect issue data
					if (adView.isAdIssueReportEnabled()) {
						adView.collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ, request.getDebugUrl()); 
					} 
					
					//Log
					if (RFMLog.canLogInfo()) {
						RFMLog.i(LOG_TAG, "adRequestStatus", "Requesting ad from RFM ...");
					}
					
					adView.getRFMAdViewListener().onAdRequested(adView, request.getDebugUrl(), true);
				}
			}
		} else {
			// from FastLane response
			handleCachedAdResponse(adView, fastLaneResp);
			// The cached response is consumed once. It is removed after use, so the next request
			// goes to the server unless a new FastLane response is cached.
			RFMCacheManager.instance(adView.getContext()).removeString((Activity)adView.getContext(), adView.getAdRequest().getRFMAppId());

			//Log
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "fastlane", "Got ad response from cache");
			}

			result_action = true;
		}

		return result_action;
	}

	private boolean handleCachedAdResponse(RFMAdView view, String response) {
		boolean result_action = true;

		if (view == null) {
			result_action = false;
		} else {
			//Log
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "adRequest", "Handle FastLane cached Ad Response");
			}

			//process cached ad response
			try {
				//create entry in the hash map and get unique id
				int ids = registerAdView(view);

				RFMAdRequest request = view.getAdRequest();

				view.resetAdStateToInit(LOG_TAG);
				if (!request.isAdInterstitial()) {
					view.changeStateToNew(AdState.AdViewState.BANNER_REQ, LOG_TAG);
				} else {
					view.changeStateToNew(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
				}

				if(view.getRFMAdViewListener() != null) {
					// onAdRequested runs under the same monitor as performAction, so the listener
					// cannot interleave with another action on this manager.
					synchronized (this) {
						view.getRFMAdViewListener().onAdRequested(view, null, true);
					} 

					//collect issue data
					if ((view.isAdIssueReportEnabled() ) || 
							(view.isAdIssueAutoRedirectReportEnabled())) {
						view.collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SDK_REQ, request.getDebugUrl());
					}
				}

				//handle fastlane response
				try {
					processAdResponse(response, ids, null);
				} catch (Exception e) {
					if (RFMLog.canLogVerbose()) {
						e.printStackTrace();
					}
					
					// If processing the cached response throws, it is replayed as a null response
					// carrying the exception message. This routes it to the failure path, so the
					// listener gets onAdFailed.
					processAdResponse(null, ids, e.getMessage());
				}
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
			}
		}
		
		return result_action;
	}

	private boolean handleCustomAdRequest(RFMAdView view) {
		boolean result_action = true;

		if (view == null) {
			result_action = false;
		} else {
			//Log
			if (RFMLog.canLogVerbose()) {
				RFMLog.v(LOG_TAG, "adRequest", "Handle Custom Ad Request");
			}

			//process custom ad request
			try {
				//create entry in the hash map and get unique id
				long ids = registerAdView(view);

				RFMAdRequest request = view.getAdRequest();

				view.resetAdStateToInit(LOG_TAG);
				if (!request.isAdInterstitial()) {
					view.changeStateToNew(AdState.AdViewState.BANNER_REQ, LOG_TAG);
				} else {
					view.changeStateToNew(AdState.AdViewState.INTERSTITIAL_REQ, LOG_TAG);
				}

				if(view.getRFMAdViewListener() != null) {
					synchronized (this) {
						view.getRFMAdViewListener().onAdRequested(view, null, true);
					} 
				}

				//custom ad request
				Class<? extends RFMAdRequest> custom_ad_request_class = null;
				custom_ad_request_class = this.loadRequestClass("com.syrodex.sdk.extension.RFMCustomAdRequest");
				
				if (custom_ad_request_class != null) {
					request.performRequest(this, (int) ids);
				} 
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
			}
		}
		
		return result_action;
	}
	
	/**
	 * This function will ask the AdUIManager to display the ad
	 * 
	 * @param adView object that is being requesting for
	 * @return true if successfully displaying the add
	 */
	private boolean displayAd(RFMAdView adView) {
		boolean result_action = false;

		if (adView == null) {
			result_action = false;
		} else {
			//get AdUIManager from hash map
			Object entry = getAdEntry(adView.hashCode());
			AdUIManager manager = null;
			if (entry instanceof AdUIManager) {
				manager = (AdUIManager) entry;
			}

			//AdUIManager should be able to display the ad
			if(manager != null) {
				//display ad
				result_action = manager.displayAd();	
			}

			if (result_action && adView.isAdAvailableToDisplay()) {
				//change state to disp
				if (adView.getAdRequest().isAdInterstitial()) {
					//Log
					if (RFMLog.canLogInfo()) {
						RFMLog.i(LOG_TAG, "adRequestStatus", "RFM Interstitial Ad displayed");
					}
					adView.changeStateToNew(AdState.AdViewState.INTERSTITIAL_DISP, LOG_TAG);
				} else {
					//Log
					if (RFMLog.canLogInfo()) {
						RFMLog.i(LOG_TAG, "adRequestStatus", "RFM Banner Ad displayed");
					}
					adView.changeStateToNew(AdState.AdViewState.BANNER_DISP, LOG_TAG);
				}

				//callback
				if (adView.getRFMAdViewListener() != null) {
					adView.getRFMAdViewListener().didDisplayAd(adView);
				}
			}
		}

		return result_action;
	}
	
	/**
	 * Reset the ad views of the given Ad View and remove it from the pending requests list
	 * 
	 * @param adView object that is being reset
	 */
	private void cleanUpAdView(RFMAdView adView) {
		if (adView != null) {
			//get AdUIManager from hash table
			Object entry = getAdEntry(adView.hashCode());
			AdUIManager manager = null;
			if (entry instanceof AdUIManager) {
				manager = (AdUIManager) entry;
			}
			
			if (manager != null) {
				if (RFMLog.canLogVerbose()) {
					RFMLog.v(LOG_TAG, "cleanUp", "reset ad view");
				}

				// The views are reset before the entry is removed; after removal the manager can
				// no longer be found by hash.
				manager.resetAdViews();
			}
			
			removeAdView(adView);
		}
	}
	
	private boolean setAdContext(RFMAdView adView) {
		boolean result_action = false;

		if (adView == null) {
			result_action = false;
		} else {
			//get AdUIManager from hash map
			Object entry = getAdEntry(adView.hashCode());
			AdUIManager manager = null;
			if (entry instanceof AdUIManager) {
				manager = (AdUIManager) entry;
			}

			if (manager != null) {
				Context context = adView.getmContext();
				manager.setContext(context);
				
				result_action = true;
			}
		}

		return result_action;
	}
	
	/**
	 * Notify the AdUIManager of a new ad position
	 * 
	 * @param adView object that is being requesting for
	 * @param objectHash parameters holding the new position
	 */
	private boolean handleAdPositionChange(RFMAdView adView, HashMap<String, Object> objectHash) {
		boolean result_action = false;

		if (adView == null) {
			result_action = false;
		} else if (objectHash != null && objectHash.containsKey("AdPosition")) {
			Rect newRect;
			try {
				// A value that is not a Rect throws ClassCastException and returns false without
				// touching the manager.
				newRect = (Rect) objectHash.get("AdPosition");
			} catch (Exception e) {
				if (RFMLog.canLogErr()) {
					RFMLog.e(LOG_TAG, "error", "Failed to handle ad position change request, " + e.toString());
				}
				
				return false;
			}

			//get AdUIManager from hash map
			Object entry = getAdEntry(adView.hashCode());
			AdUIManager manager = null;
			if (entry instanceof AdUIManager) {
				manager = (AdUIManager) entry;
			}

			if (RFMLog.canLogVerbose()) {
				Map<String, String> data = new WeakHashMap<String, String>();
				data.put("type", "position change");
				data.put("desc", "current::" + "newRect.top:" + newRect.top + " newRect.left:" + newRect.left);
				
				RFMLog.formatLog(LOG_TAG, "adEvent", data, 5);
			}

			if (manager != null) {
				manager.activityAdPositionChanged(newRect);

				result_action = true;
			}
		}

		return result_action;
	}
	
	/**
	 * Get object from pending request stack
	 * 
	 * @param identify
	 * @return Object
	 */
	private Object getAdEntry(long identify) {
		Object entry = null;
		
		//find from existing ad view ads
		try {
			synchronized (pendingRequests) {
				if (RFMLog.canLogVerbose()) {
					Map<String, String> data = new WeakHashMap<String, String>();
					data.put("adidentify", Long.toString(identify));
					data.put("count", Integer.toString(pendingRequests.size()));
					data.put("type", "manageads");
					
					RFMLog.formatLog(LOG_TAG, "adRequestStatus", data, 5);
				}
				
				// ids always comes from an int (a hashCode or a generated id), so narrowing it
				// back to int loses nothing.
				entry = pendingRequests.get((int)identify);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
		
		return entry;
	}
	
	/**
	 * Add RFM Ad View to the list
	 * 
	 * @param adView object that is being requesting for
	 * @return unique id
	 */
	private int registerAdView(RFMAdView adView) {
		int ids = -1;

		if (adView != null) {
			// Each request builds a fresh RFMMediationManager. put() replaces any earlier manager
			// for the same view without resetting it.
			ids = adView.hashCode();
			//setup UI Manager
			RFMMediationManager adUIManager = new RFMMediationManager(adView, adView.getRFMAdViewListener(), adView.getAdRequest().getRFMServerName());

			//log
			if (RFMLog.canLogVerbose()) {
				Map<String, String> data = new WeakHashMap<String, String>();
				data.put("adidentify", Long.toString(ids));
				data.put("count", Integer.toString(pendingRequests.size()));
				data.put("desc", "Adding adds to list");
				data.put("type", "manageads");
				
				RFMLog.formatLog(LOG_TAG, "adRequestStatus", data, 5);
			}

			synchronized (pendingRequests) {
				//add entry to the sparse HashMap
				pendingRequests.put(ids, adUIManager);
			}
		}
		
		return ids;
	}
	
	/**
	 * Remove entry in the pending requests list
	 * 
	 * @param ids
	 * @return true if the entry was removed
	 */
	private boolean removeAdEntry(int ids) {
		boolean result_action = true;

		try {
			//remove entry from the list
			synchronized (pendingRequests) {
				pendingRequests.remove(ids);
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
			
			//Log
			if (RFMLog.canLogDebug()) {
				RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ads in SDK " + e.toString());
			}
			
			result_action = false;
		}

		return result_action;
	}
	
	/**
	 * Remove RFM Ad View in the pending requests list
	 * 
	 * @param adView object that is being closing
	 * @return true if the ad request removing is successful
	 */
	private boolean removeAdView(RFMAdView adView) {
		boolean result_action = true;

		if (adView != null) {
			int ids = adView.hashCode();

			try {
				// The state is reset only when it is not already init, so cleaning up an idle view
				// does not trigger a state change.
				if (!adView.getAdStateRO().isAdInInit()) {
					adView.resetAdStateToInit(LOG_TAG);
				}
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}

				//Log
				if (RFMLog.canLogDebug()) {
					RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ad view " + e.toString());
				}
			}

			try {
				//remove ad view entry from the list
				synchronized (pendingRequests) {
					pendingRequests.remove(ids);
				}
			} catch (Exception e) {
				if (RFMLog.canLogVerbose()) {
					e.printStackTrace();
				}
				
				//Log
				if (RFMLog.canLogDebug()) {
					RFMLog.d(LOG_TAG, "cleanUp", "Failed to clean up Ads in SDK " + e.toString());
				}
				
				result_action = false;
			}
		} else {
			result_action = false;
		}
		
		return result_action;
	}
	
	/**
	 * Add Request Task for ID to the list
	 * 
	 * @param task
	 * @param ids
	 */
	private void storeTask(CancelableTask task, long ids) {
		try {
			synchronized (pendingTasks) {
				pendingTasks.put((int) ids, task);
			}
		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				Map<String, String> data = new WeakHashMap<String, String>();
				data.put("error", e.toString());
				data.put("desc", "Failed to manage Ad request tasks");
				data.put("type", "adrequesttask");
				
				RFMLog.formatLog(LOG_TAG, "error", data, 1);
			}
		}
	}
	
	/**
	 * Cancel Request Task for ID
	 * 
	 * @param ids
	 */
	private void removeTask(long ids) {
		try {

			synchronized (pendingTasks) {

				CancelableTask task = pendingTasks.get((int) ids);

				if (task != null) {

					pendingTasks.remove((int) ids);

					// The entry is removed before cancelTask, so a task that calls back during
					// cancellation no longer finds itself registered.
					task.cancelTask();
				}

			}

		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				Map<String, String> data = new WeakHashMap<String, String>();
				data.put("error", e.toString());
				data.put("desc", "Failed to close Ad request tasks");
				data.put("type", "adrequesttask");
				
				RFMLog.formatLog(LOG_TAG, "error", data, 1);
			}
		}

	}
	
	/**
	 * Cancel all Request Tasks
	 */
	private void cancelAllTasks() {
		try {
			if (pendingTasks.size() > 0) {
				for (int i = 0; i < pendingTasks.size(); i++) {
					
					int ids = pendingTasks.keyAt(i); 
					
					CancelableTask task = pendingTasks.get(ids);
					
					task.cancelTask();
				}

				pendingTasks.clear();
			}
		} catch (Exception e) {
			if (RFMLog.canLogErr()) {
				Map<String, String> data = new WeakHashMap<String, String>();
				data.put("error", e.toString());
				data.put("desc", "Failed to clean up all Ad request tasks");
				data.put("type", "adrequesttask");
				
				RFMLog.formatLog(LOG_TAG, "error", data, 1);		
			}
		}
	}

	private void processFastLaneResponse(Object entry, String response, long ids, String error, List<AdResponse> adResponseList) {
		if (RFMLog.canLogVerbose()) {
			RFMLog.v(LOG_TAG, "fastlane", "process fastlane response");
		}

		FastLaneRequest cache = (FastLaneRequest)entry;
		//drop any previously cached response
		RFMCacheManager.instance(cache.context).removeString((Activity)cache.context, cache.rfmAppId);

		RFMFastLane.RFMFastLaneAdListener listener = cache.listener;

		Map<String, String> map = new HashMap<String, String>();

		if (adResponseList != null) {
			if (adResponseList.size() > 0) {

				// Only the first ad in the list is used for FastLane; any others are ignored.
				AdResponse adResponse = adResponseList.get(0);
				//check success
				if ("ok".equals(adResponse.getStatus()) && 
						adResponse.getCreativeApi() != null) {

					//cache the response for the next ad request
					RFMCacheManager.instance(cache.context).cacheString((Activity)cache.context, cache.rfmAppId, response);
					if (RFMLog.canLogVerbose()) {
						RFMLog.v(LOG_TAG, "fastlane", "saved ad response to cache for app id " + cache.rfmAppId);
					}

					map = buildFastLaneMap(adResponse);
					if (listener != null)
						listener.onAdReceived(map);
				} else {
					if (listener != null)
						listener.onAdFailed("ad response with failure status");
				}

			} else {

				if (listener != null)
					listener.onAdFailed("no ads in ad response");
			}
		} else {

			if (listener != null)
				listener.onAdFailed("ad response is null or empty");
		}

		//remove entry from the list
		removeAdEntry((int) ids);

		//clean up parser
		removeTask(ids);
	}

	@Override
	public void processAdResponse(String response, long ids, String error) {
		long respTime = System.currentTimeMillis();
		// lastRequestTime is one field shared by every request, so latency is measured from the
		// most recent request sent, not from this one. For example, if requests go out at 1000 ms
		// and 1500 ms and the first response arrives at 1800 ms, the value logged is 300, not 800.
		long nwLatency = respTime - lastRequestTime;
		if (RFMLog.canLogVerbose()) {
			Map<String, String> values = new WeakHashMap<String, String>();
			values.put("adrequest", "RFM response received");
			values.put("responsetime", Long.toString(respTime));
			values.put("nwlatency", Long.toString(nwLatency));

			RFMLog.formatLog(LOG_TAG, "error", values, 5);
		} else if (RFMLog.canLogInfo() && RFMLog.canLogInfo()) {
			Map<String, String> values = new WeakHashMap<String, String>();
			values.put("desc", "RFM response received");
			
			RFMLog.formatLog(LOG_TAG, "adRequestStatus", values, 4);
		}

		if (response != null) {
			AdParseAsyncTask parseTask = new AdParseAsyncTask(ids, this);
			try {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {  //API level < 11
					parseTask.execute(response);
				} else {
					parseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
				}

				//store parser task
				storeTask(parseTask, response.hashCode());
			} catch (Exception e) {
				if (RFMLog.canLogInfo()) {
					RFMLog.i(LOG_TAG, "adRequest", "Failed to parse Ad response, " + e.toString());
				}
			}
		} else {

			//handle ad response in the current thread
			handleAdResponse(null, ids, error, null);
		}

		//collect latency for issue reporting
		try {
			// This lookup runs after the response was handed off. On the null-response path,
			// handleAdResponse has already called removeAdView, so the entry is gone and no
			// latency is collected for failed responses.
			Object entry = getAdEntry(ids);

			AdUIManager manager = null;
			if (entry instanceof AdUIManager) {
				manager = (AdUIManager) entry;
			}

			//check if AdUIManager instance is still alive
			//UIManager will check ad view inside
			if (manager != null && manager.getAdView() != null &&
					(manager.getAdView().isAdIssueReportEnabled() ||
							manager.getAdView().isAdIssueAutoRedirectReportEnabled())) {
				manager.getAdView().collectAdIssueData(AdIssueManager.REPORT_TYPE.RFM_SERVER_LATENCY, Long.toString(nwLatency));
			}
		} catch (Exception e) {
			if (RFMLog.canLogVerbose()) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onParseComplete(long ids, String response, List<AdResponse> adResponseList, String error) {
		handleAdResponse(response, ids, error, adResponseList);
	}

	/**
	 * After parsing is complete, this method submits the parsed data
	 * to the AdUIManager class, which is responsible for actually presenting the ad
	 * to the user.
	 * 
	 * @param response raw JSON response from server
	 * @param ids identity hash
	 * @param error error
	 * @param adResponseList parsed ad responses
	 */
	public void handleAdResponse(String response, long ids, String error, List<AdResponse> adResponseList) {
		Object entry = getAdEntry(ids);

		// The type of the registry entry picks the path. A FastLaneRequest goes to the FastLane
		// listener; anything else is treated as an AdUIManager. A null entry, meaning the view was
		// reset or removed before the response came back, is only logged, and no listener is
		// called.
		if (entry != null && entry instanceof FastLaneRequest) {
			processFastLaneResponse(entry, response, ids, error, adResponseList);
		} else {
			AdUIManager manager = (AdUIManager) entry;

			if (manager == null) {
				if (RFMLog.canLogDebug()) {
					Map<String, String> values = new WeakHashMap<String, String>();
					values.put("desc", "Failed to handle ad response, UIManager is missing");
					
					RFMLog.formatLog(LOG_TAG, "adRequestStatus", values, 4);
				}
			} else {
				//check ad response for error
				if (response != null && (error == null || error.length() <= 0)) {
					if (RFMLog.canLogVerbose() && response != null) {
						Map<String, String> values = new WeakHashMap<String, String>();
						values.put("response", response);
						values.put("type", "adresponse");
						
						RFMLog.formatLog(LOG_TAG, "adRequestStatus", values, 5);
					}

					try {
						//send JSON data to AdUIManager
						//check if AdUIManager instance is still alive
						//UIManager will check ad view inside
						if (manager.getAdView() != null && manager.getAdView().isAdIssueReportEnabled()) {
							manager.getAdView().collectAdIssueData(AdIssueManager.REPORT_TYPE.REVV_RESP, response);
						}

						// new Handler() binds to the Looper of the calling thread and throws if
						// that thread has none. That exception falls into the catch below, which
						// reports onAdFailed and drops the entry. The 25 ms delay means the
						// AdUIManager sees the response on a later turn of that Looper, not inside
						// this call.
						new Handler().postDelayed(new ResponseRunnable(response, manager, adResponseList), 25L);
						
					} catch (Exception e) {
						//Log
						if (RFMLog.canLogDebug()) {
							Map<String, String> values = new WeakHashMap<String, String>();
							values.put("error", e.toString());
							values.put("desc", "Failed to handle rfm server response");
							values.put("type", "adresponse");
							
							RFMLog.formatLog(LOG_TAG, "error", values, 4);
						}
						
						if (RFMLog.canLogVerbose()) {
							e.printStackTrace();
						}
						
						//call ad request failed, if error occurs
						if (manager.getAdView() != null && manager.getAdView().getRFMAdViewListener() != null) {							
							manager.getAdView().getRFMAdViewListener().onAdFailed(manager.getAdView());
						}

						//remove ad view entry from the list
						removeAdView(manager.getAdView());
					}
				} else {
					//Log
					if (RFMLog.canLogErr()) {
						Map<String, String> values = new WeakHashMap<String, String>();
						values.put("error", error);
						values.put("desc", "Failed to handle ad response");
						values.put("type", "adresponse");
						
						RFMLog.formatLog(LOG_TAG, "error", values, 1);
					}
					
					//call ad request failed
					//ad view may be null				
					if (manager.getAdView() != null && manager.getAdView().getRFMAdViewListener() != null) {							
						manager.getAdView().getRFMAdViewListener().onAdFailed(manager.getAdView());
					}

					//remove ad view entry from the list
					removeAdView(manager.getAdView());
				}

				try {
					//remove from registry
					removeTask(ids);

					// The request task is keyed by ids and the parse task by the response hash, so
					// both are removed.
					if (response != null) removeTask(response.hashCode());
				} catch (Exception e) {
					if (RFMLog.canLogVerbose()) {
						e.printStackTrace();
					}

				}
			}
		}

	}

	/**
	 * Build the FastLane key-value map from the ad response
	 */
	private Map<String, String> buildFastLaneMap(AdResponse response) {
		Map<String, String> fastLaneValues = new HashMap<String, String>();

		try {
			//prepare hash map, set fastlane key-value pairs
			String key = null;
			String value = null; 
			// A key is used only when it is non-empty, while the value may be null. The map holds
			// either zero entries or one.
			if (response.getFastLaneKey() != null && !TextUtils.isEmpty(response.getFastLaneKey())) {
				key = response.getFastLaneKey();				
				value = response.getFastLaneValue();
			}

			//check if these are valid keys
			if (key != null) {
				fastLaneValues.put(key, value);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return fastLaneValues;
	}
	
	/**
	 * To reset Pending Requests - Clearing all Ad Requests and close task in the queue
	 */
	private void clearAllAds() {
		//Log
		if (RFMLog.canLogDebug()) {
			RFMLog.d(LOG_TAG, "cleanUp", "Clearing all Ads from SDK");
		}
		
		//close all ads and reset sparse hashmap
		try {
			if (pendingRequests.size() > 0) {			
				//close all ad views in the list
				for (int i = 0; i < pendingRequests.size(); i++) {
					//get entry
					int ids = pendingRequests.keyAt(i);
					Object adManager = pendingRequests.get(ids);
					//reset ad views
					if (adManager instanceof AdUIManager) {
						((AdUIManager)adManager).resetAdViews();
					}
				}
				
				//clear 
				pendingRequests.clear();
			}
		} catch (Exception e) {
			//log
			if (RFMLog.canLogErr()) {
				RFMLog.e(LOG_TAG, "cleanUp", "Failed to clean up ads " + e.toString());
			}
		}
		
		// Tasks are cancelled after the views are reset; the image cache is then cleared as well.
		cancelAllTasks();
		
		//reset image manager		
	    RFMImageManager.clear();
	}
	
	/** 
	 * Reset Ad Manager which will close all the ad views that has been requested
	 */
	protected synchronized void reset() {
		if (instance != null) {
			instance.clearAllAds();
		}
	}

	/**
	 * With SOURCE retention the annotation is dropped at compile time and is not visible at
	 * runtime.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface ACTION {};
	
	/**
	 * The ordinals line up with the ACTION_ int constants 0 to 5. performAction switches on the
	 * ints, not on this enum.
	 */
	protected static enum AdAction {
		ADREQUEST_ACTION,
		ADDISPLAY_ACTION,
		ADORIENTATION_CHANGE_ACTION,
		ADRESET_ACTION,
		ADPOSITION_CHANGED_ACTION,
		SET_CONTEXT,
	}
	
	/**
	 * This holds the context and listener strongly until the FastLane response is processed and
	 * the entry is removed.
	 */
	private class FastLaneRequest {

		Context context;
		String rfmAppId;
		RFMFastLane.RFMFastLaneAdListener listener;
	}

	class ResponseRunnable implements Runnable {

		String responseJson = null;
		AdResponse response = null;
		AdUIManager adUIManager = null;
		List<AdResponse> responseList = null;

		public ResponseRunnable(String json, AdUIManager manager, List<AdResponse> adResponseList) {

			responseJson = json;

			adUIManager = manager;
			responseList = adResponseList;
		}

		@Override
		public void run() {
			// true once the response has been passed to the AdUIManager
			boolean handled = false;

			// An empty response or a missing manager is treated as "no ads": the listener gets
			// onAdFailed and the view is removed.
			if (responseJson != null && responseJson.length() > 0) {
				if (adUIManager != null) {
					adUIManager.processResponse(responseJson, responseList);
					handled = true;
				}

			}

			//no ads found for the given criteria
			if (!handled) {
				//Log
				if (RFMLog.canLogDebug()) {
					Map<String, String> values = new WeakHashMap<String, String>();
					values.put("desc", "no ads found for the given criteria");
					values.put("type", "adresponse");
					RFMLog.formatLog(LOG_TAG, "adRequestStatus", values, 4);
				}

				//call ad request failed
				//AdUIManager may be null

				if (adUIManager != null) {
					
					if (adUIManager.getAdView().getRFMAdViewListener() != null) {							
						adUIManager.getAdView().getRFMAdViewListener().onAdFailed(adUIManager.getAdView());
					}

					//remove ad view entry from the list
					removeAdView(adUIManager.getAdView());
				}
			}

		}

	}

}
