/*
 * Reads remote configuration through the DCS manager, copies the keys it knows into the
 * "EbayPrefs" shared preferences, and turns the stored values into typed settings and startup
 * dialogs. One lazily created instance holds the static key-to-default map built by its
 * constructor. startDcs registers the instance as the manager's listener, and onUpdate forwards a
 * valid configuration to the host's DcsClientInterface. processDcsData persists the fetched values
 * first and then reads them back to choose a kill-switch, forced-upgrade or optional-upgrade
 * dialog. setClientInterface must be called before any callback or processDcsData call, because
 * those use dcsClient without a null check.
 */
package com.ebay.app.util.dcs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ebay.android.frlib.dcs.DCSManager;
import com.ebay.android.frlib.mts.TrackingSessionParams;
import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.util.AppHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the DCSManager listener and as the reader of persisted settings; every getter reads
 * shared preferences on each call rather than caching values.
 */
public class DcsHelper implements DCSManager.DCSListener {

	// for runtime singleton-ness of this class:
	static DcsHelper mSingleton = null;

	// String constants for existing DCS key(s)
	private static final String DCS_POLLING_INTERVAL = "dcs_polling_interval";
	private static final String DCS_DISABLE_GEOTRACKING = "dcs_disable_geotracking";
	private static final String DCS_KILLSWITCH = "dcs_killswitch";
	private static final String DCS_KILL_OR_UPDATE_TITLE = "dcs_kill_or_update_title";
	private static final String DCS_KILL_OR_UPDATE_MESSAGE = "dcs_kill_or_update_message";
	private static final String DCS_UPGRADE_APP = "dcs_upgrade_app";
	private static final String DCS_FORCE_UPGRADE_APP = "dcs_force_upgrade_app";
	private static final String DCS_UPDATE_BUTTON = "dcs_update_button";
	private static final String DCS_UPDATE_DISMISS_BUTTON = "dcs_update_dismiss_button";
	private static final String DCS_SHOW_ADMOB_ADS = "dcs_show_admob_ads";
	private static final String DCS_SHOW_DFP_SRP_ADS = "dcs_show_dfp_srp_ads";
	private static final String DCS_SHOW_DFP_GALLERY_ADS = "dcs_show_dfp_gallery_ads";
	private static final String DCS_SHOW_DFP_ZSRP_ADS = "dcs_show_dfp_zsrp_ads";
	private static final String DCS_SHOW_DFP_WATCHLIST_ADS = "dcs_show_dfp_watchlist_ads";
	private static final String DCS_SHOW_DFP_INTERSTITIAL_ADS = "dcs_show_dfp_interstitial_ads";
	private static final String DCS_DFP_INTERSTITIAL_INTERVAL = "dcs_interstitial_interval";
    private static final String DCS_APP_STORE_URL = "dcs_app_store_url";

	/**
	 * Static, yet rebuilt by every constructor call. Its key set is the exact list of keys
	 * persistDcsValues copies from the server, and its values are the fallbacks
	 * getStoredDcsSetting returns when a key has no stored value.
	 */
	static HashMap<String, String> dcsKeysAndDefaultValues = null;

	/**
	 * Request code passed to startActivityForResult when opening the store, so the host activity's
	 * onActivityResult receives 777 for that launch.
	 */
	private static final int PLAY_STORE_ACTIVITY = 777;

    DcsClientInterface dcsClient;
	/**
	 * Static so that it is shared across instances; processDcsData builds a new dialog only when
	 * this is null or not showing, which keeps dialogs from stacking on repeated updates.
	 */
	static AlertDialog dialog;

	/**
	 * Reads string resources and AppConfig through AppHelper, so AppHelper must be usable before
	 * the first instance is created.
	 */
	public DcsHelper() {
		initializeDcsKeyAndDefaultValues();
	}

	// get the single instance of this DCS-helper component for this lifetime of
	// the app
	public static DcsHelper GetDcsHelperInstance() {
		// Only the first call constructs the instance, and with it the default map; later calls
		// return the same object.
		if (mSingleton == null) {
			synchronized (DcsHelper.class) {
				if (mSingleton == null) {
					mSingleton = new DcsHelper();
				}
			}
		}

		return mSingleton;
	}

	// set the host's DcsClient interface, if necessary, for this helper
	public DcsHelper setClientInterface(DcsClientInterface dcsClient) {
		// Returns this to allow chaining, for example
		// GetDcsHelperInstance().setClientInterface(client).startDcsWithAutoRefresh().
		this.dcsClient = dcsClient;
		return this;
	}

	/**
	 * initialize the list of DCS keys and default values for them.
	 * 
	 * default values are what they are to ensure default behavior in case
	 * DCS can't be read for some reason.
	 */
	private void initializeDcsKeyAndDefaultValues() {
		dcsKeysAndDefaultValues = new HashMap<String, String>();
		AppConfig config = AppConfig.getInstance();

		// Defaults are stored as strings and parsed on read; getDcsLong turns "900" into 900.
		dcsKeysAndDefaultValues.put(DCS_POLLING_INTERVAL, "900");
		// Defaults to true, so processDcsData turns off location acquisition whenever the server
		// does not supply this key.
		dcsKeysAndDefaultValues.put(DCS_DISABLE_GEOTRACKING, "true");
		dcsKeysAndDefaultValues.put(DCS_KILLSWITCH, "false");
		dcsKeysAndDefaultValues.put(DCS_UPGRADE_APP, "false");
		dcsKeysAndDefaultValues.put(DCS_FORCE_UPGRADE_APP, "false");
		dcsKeysAndDefaultValues.put(
				DCS_KILL_OR_UPDATE_TITLE,
				AppHelper.getInstance().getString(
						R.string.dcs_application_disabled_title));
		dcsKeysAndDefaultValues.put(
				DCS_KILL_OR_UPDATE_MESSAGE,
				AppHelper.getInstance().getString(
						R.string.dcs_application_disabled_message));
		dcsKeysAndDefaultValues.put(DCS_UPDATE_BUTTON, AppHelper.getInstance()
				.getString(R.string.dcs_application_update_ok_button));
		dcsKeysAndDefaultValues.put(
				DCS_UPDATE_DISMISS_BUTTON,
				AppHelper.getInstance().getString(
						R.string.dcs_application_update_cancel_button));
		dcsKeysAndDefaultValues.put(DCS_SHOW_DFP_SRP_ADS,
				Boolean.toString(config.SHOW_DFP_SRP_ADS));
		dcsKeysAndDefaultValues.put(DCS_SHOW_DFP_GALLERY_ADS,
				Boolean.toString(config.SHOW_DFP_GALLERY_ADS));
		dcsKeysAndDefaultValues.put(DCS_SHOW_DFP_ZSRP_ADS,
				Boolean.toString(config.SHOW_DFP_ZSRP_ADS));
		dcsKeysAndDefaultValues.put(DCS_SHOW_DFP_WATCHLIST_ADS,
				Boolean.toString(config.SHOW_DFP_WATCHLIST_ADS));
		dcsKeysAndDefaultValues.put(DCS_SHOW_DFP_INTERSTITIAL_ADS,
				Boolean.toString(config.SHOW_DFP_INTERSTITIAL_ADS));
		// Stored without conversion; getDcsLong parses it and throws if this default is not itself
		// a valid long.
		dcsKeysAndDefaultValues.put(DCS_DFP_INTERSTITIAL_INTERVAL,
				config.SHOW_DFP_INTERSTITIAL_INTERVAL);
        // Default store link is built from the app's own package name, and the server can replace
        // it through dcs_app_store_url.
        dcsKeysAndDefaultValues.put(DCS_APP_STORE_URL, "market://details?id="
                + AppHelper.getInstance().getPackageName());
		dcsKeysAndDefaultValues.put(DCS_SHOW_ADMOB_ADS,
				Boolean.toString(config.SHOW_ADSENSE_ADS));
	}

	public long getDCS_POLLING_INTERVAL() {
		return getDcsLong(DCS_POLLING_INTERVAL);
	}

	public boolean isDCS_DISABLE_GEOTRACKING() {
		return getDcsBoolean(DCS_DISABLE_GEOTRACKING);
	}

	public boolean isDCS_KILLSWITCH() {
		return getDcsBoolean(DCS_KILLSWITCH);
	}

	public boolean isDCS_UPGRADE_APP() {
		return getDcsBoolean(DCS_UPGRADE_APP);
	}

	public boolean isDCS_FORCE_UPGRADE_APP() {
		return getDcsBoolean(DCS_FORCE_UPGRADE_APP);
	}

	public String getDCS_KILL_OR_UPDATE_TITLE() {
		return getStoredDcsSetting(DCS_KILL_OR_UPDATE_TITLE);
	}

	public String getDCS_KILL_OR_UPDATE_MESSAGE() {
		return getStoredDcsSetting(DCS_KILL_OR_UPDATE_MESSAGE);
	}

	public String getDCS_UPDATE_BUTTON() {
		return getStoredDcsSetting(DCS_UPDATE_BUTTON);
	}

	public String getDCS_UPDATE_DISMISS_BUTTON() {
		return getStoredDcsSetting(DCS_UPDATE_DISMISS_BUTTON);
	}

	/* DFP Ad Settings-Related DCS */
	public boolean isSHOW_ADMOB_ADS() {
		return getDcsBoolean(DCS_SHOW_ADMOB_ADS);
	}

	public boolean isSHOW_DFP_SRP_ADS() {
		return getDcsBoolean(DCS_SHOW_DFP_SRP_ADS);
	}

	public boolean isSHOW_DFP_GALLERY_ADS() {
		return getDcsBoolean(DCS_SHOW_DFP_GALLERY_ADS);
	}

	public boolean isSHOW_DFP_ZSRP_ADS() {
		return getDcsBoolean(DCS_SHOW_DFP_ZSRP_ADS);
	}

	public boolean isSHOW_DFP_WATCHLIST_ADS() {
		return getDcsBoolean(DCS_SHOW_DFP_WATCHLIST_ADS);
	}

	public boolean isSHOW_DFP_INTERSTITIAL_ADS() {
		return getDcsBoolean(DCS_SHOW_DFP_INTERSTITIAL_ADS);
	}

	public long getINTERSTITIAL_INTERVAL() {
		return getDcsLong(DCS_DFP_INTERSTITIAL_INTERVAL);
	}

    public String getDCS_APP_STORE_URL() {
        return getStoredDcsSetting(DCS_APP_STORE_URL);
    }

	/* Generic getters for in-code reuse */
	public boolean getDcsBoolean(String dcsKeyName) {
		// Case-sensitive comparison, so a stored "True", "1" or "yes" all read as false.
		return getStoredDcsSetting(dcsKeyName).equals("true");
	}

	public long getDcsLong(String dcsKeyName) {
		long dcsLong;

		// A stored value such as "abc" for dcs_polling_interval throws here; the catch then parses
		// the default "900" and logs that 900 is used. The default parse sits outside the try, so
		// a bad default is not caught.
		try {
			dcsLong = Long.parseLong(getStoredDcsSetting(dcsKeyName));
		} catch (NumberFormatException e) {
			dcsLong = Long.parseLong(dcsKeysAndDefaultValues.get(dcsKeyName));
			Log.e(getClass().getName(),
					"Encountered NumberFormatException while parsing DCS long key: '"
							+ dcsKeyName
							+ "' - reverting to default value: "
							+ dcsLong);
		}

		return dcsLong;
	}

	// start DCS processing with auto-refresh enabled.
	public void startDcsWithAutoRefresh(){
		startDcs(true);
	}
	// start DCS processing with no auto-refresh enabled.
	public void startDcsWithoutAutoRefresh(){
		startDcs(false);
	}
	/**
	 * The server choice and logging flags are applied to both the DCS manager and standard
	 * tracking before the manager starts, so the first fetch already uses them. The auto-refresh
	 * interval is read from stored preferences at this moment, so a new interval from the server
	 * only takes effect on the next startDcs call.
	 */
	public void startDcs(boolean autoRefresh) {
		DCSManager dcsManager = AppHelper.getInstance().getFrontierLib().getDCSManager();
		boolean useEbayProductionServer = AppHelper.getInstance().getEbayPlatformServerParam();
		boolean logDcs = AppHelper.getInstance().getLogDcs();
		boolean logStandardTracking = AppHelper.getInstance().getLogStandardTracking();

		dcsManager.setUseProductionServer(useEbayProductionServer);
		AppHelper.getInstance().getFrontierLib().getStandardTracking().setUseProductionServers(useEbayProductionServer);
		dcsManager.setLogging(logDcs);
		AppHelper.getInstance().getFrontierLib().getStandardTracking().setLogging(logStandardTracking);

		if(autoRefresh)
			dcsManager.startAutoRefresh(getDCS_POLLING_INTERVAL(), this);
		else{
			dcsManager.start(this);
		}
	}

	public void stopDCS() {
		DCSManager dcsManager = AppHelper.getInstance().getFrontierLib()
				.getDCSManager();
		dcsManager.stop();
	}

	@Override
	public void onError(DCSManager dcs, VolleyError error) {
		// Passed straight through to the host; nothing is persisted and no dialog is shown on
		// error.
		dcsClient.onDcsError(dcs, error);
	}

	@Override
	public void onUpdate(DCSManager dcs) {
		// An invalid configuration is neither forwarded nor persisted, and the host is told to
		// continue its UI instead.
		if (dcs.hasValidConfiguration()) 
			dcsClient.onDcsUpdate(dcs);
		else{
			Log.d("dcs", "INVALID DCS CONFIGURATION - about to continueUi..." );
			dcsClient.continueUi();
		}
	}

	/**
	 * returns DCS setting from most recently-stored set of values.
	 * 
	 * @param base
	 *            DCS key base name
	 * @return retrieved value from last stored setting, or default value if
	 *         stored value is missing for some reason (like first launch of
	 *         app).
	 */
	public String getStoredDcsSetting(String base) {
		SharedPreferences settings = AppHelper.getInstance()
				.getSharedPreferences("EbayPrefs",
						Context.MODE_PRIVATE);
		// Must use the same preference file name and mode as persistDcsValues, or reads would
		// never see persisted values.
		return settings.getString(base, dcsKeysAndDefaultValues.get(base));
	}

	/**
	 * persists DCS data fetched from server during refresh.
	 * 
	 * @param dcs
	 *            DCS settings data - should be freshly fetched from server
	 */
	public void persistDcsValues(DCSManager dcs) {
		// get app shared prefs
		SharedPreferences settings = AppHelper.getInstance()
				.getSharedPreferences("EbayPrefs",
						Context.MODE_PRIVATE);
		// One editor batches all keys, and commit writes them synchronously, so the getters called
		// right after in processDcsData see the new values.
		SharedPreferences.Editor editor = settings.edit();

		// iterate through DCS settings (via internal dcsKeys list)
		for (Map.Entry<String, String> dcsEntry : dcsKeysAndDefaultValues
				.entrySet()) {
			// Only keys present in the default map are copied; a new DCS key must be added in
			// initializeDcsKeyAndDefaultValues before it is persisted or readable with a default.
			updateDcsSettingFromConfiguration(settings, editor, dcs,
					dcsEntry.getKey());
		}

		editor.commit();
	}

	/**
	 * With base "dcs_kill_or_update_title" and a German default locale, this tries
	 * "dcs_kill_or_update_title_de" first and then "dcs_kill_or_update_title".
	 */
	private String parseDcsValueFromConfiguration(DCSManager dcs, String base) {
		// get most specific (language-specific)
		String value = dcs.getString(
				base + "_" + Locale.getDefault().getLanguage(), null);

		// get least specific (global) if needed
		if (value == null) {
			// Stays null when neither key exists. updateDcsSettingFromConfiguration then calls
			// putString with null, which removes the preference, so the getter falls back to the
			// map default instead of keeping an older server value.
			value = dcs.getString(base, null);
		}

		return value;
	}

	/**
	 * parses and stores the DCS value for a single key.
	 * 
	 * 
	 * @param settings
	 *            app SharedPreferences
	 * @param editor
	 *            SharedPreferences.Editor, for persisting values
	 * @param dcs
	 *            DCSManager object being used to fetch/manage DCS
	 * @param base
	 *            DCS key to be updated
	 */
	public void updateDcsSettingFromConfiguration(
			SharedPreferences settings,
			SharedPreferences.Editor editor, DCSManager dcs, String base) {

		// get value from DCS config if possible
		String value = parseDcsValueFromConfiguration(dcs, base);

		// update config
		editor.putString(base, value);
	}

	/**
	 * dismisses any currently-presented DCS dialogs.
	 */
	public void dismissDcsDialog() {
		// Dismisses the shared static dialog, whichever call to processDcsData created it.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * This method processes all fetched DCS data. This includes things like
	 * showing a kill-switch or force-upgrade dialog, controlling privacy-centric
	 * aspects of the app (such as geo-tracking enablement), etc.
	 * 
	 * @param dcs
	 *            DCS settings data
	 * @return true if no DCS dialog is showing and neither kill-switch nor
	 *         upgrade applies
	 */
	public boolean processDcsData(DCSManager dcs) {
		// Stays false in every branch except the one where no kill switch or upgrade flag is set.
		boolean result = false;

		// Persisting comes first because every decision below reads values back from preferences,
		// not from the dcs object.
		persistDcsValues(dcs);

		// This only ever disables location acquisition; when the flag is false, a previously
		// disabled setting is not switched back on here.
		if (isDCS_DISABLE_GEOTRACKING()) {
			TrackingSessionParams trackingParams = AppHelper.getInstance()
					.getFrontierLib().getStandardTracking()
					.getTrackingSessionParams();
			// Changes the session params object and then sets it back on standard tracking.
			trackingParams.mEnableLocationAcquisition = false;
			AppHelper
					.getInstance()
					.getFrontierLib()
					.getStandardTracking()
					.setTrackingSessionParams(trackingParams);
		}

		// build common part of DCS-related dialogs
		AlertDialog.Builder builder = new AlertDialog.Builder(dcsClient.getActivity());

		// If a DCS dialog is already showing, all checks are skipped and false is returned, even
		// when no flag applies.
		if (dialog == null || (!dialog.isShowing())) {
			String title = getDCS_KILL_OR_UPDATE_TITLE();
			String message = getDCS_KILL_OR_UPDATE_MESSAGE();
			String updateButtonText = getDCS_UPDATE_BUTTON();
			String updateDismissButtonTest = getDCS_UPDATE_DISMISS_BUTTON();
			String noPlayServicesForcedUpgradeMessage = dcsClient
					.getActivity()
					.getString(
							R.string.dcs_application_forced_update_message_no_google_play);
			String noPlayServicesOptionalUpgradeMessage = dcsClient
					.getActivity()
					.getString(
							R.string.dcs_application_optional_update_message_no_google_play);

			String noPlayServicesButtonText = dcsClient.getActivity()
					.getString(R.string.OK);

			// Priority order is kill switch, then forced upgrade, then optional upgrade; only the
			// first flag that is set is acted on.
			if (isDCS_KILLSWITCH()) {
				// A message made only of whitespace counts as empty and leads to the immediate
				// exit below.
				if (message.trim().length() > 0) {
					builder.setMessage(message);

					// The title is optional; the dialog is shown without one when it is null or
					// empty.
					if (title != null && !title.equals("")) {
						builder.setTitle(title);
					}

					builder.setPositiveButton(dcsClient.getActivity()
							.getString(R.string.OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Refers to the static dialog field, which still holds this
									// dialog because no other can be created while it is showing.
									dialog.dismiss();
									dcsClient.exitApp();
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// setCancelable(false) stops the back key from closing the
									// dialog on its own, so this listener handles back by
									// cancelling and exiting the app.
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.cancel();
										dcsClient.exitApp();
									}
									return false;
								}
							}).setCancelable(false);

					// When the host activity is finishing, no dialog is created and the method
					// still returns false.
					if (!dcsClient.getActivity().isFinishing()) {
						dialog = builder.create();
						dialog.show();
					}
				} else {
					// no kill message given: exit right away without a dialog
					dcsClient.exitApp();
				}
			} else if (isDCS_FORCE_UPGRADE_APP()) {
				// Without usable Play services the store cannot be opened, so a forced upgrade can
				// only show a notice whose button exits the app.
				if (!AppHelper.isGooglePlayServicesOkForUpgrade()) {
					builder.setMessage(noPlayServicesForcedUpgradeMessage);
					builder.setPositiveButton(
							noPlayServicesButtonText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									dialog.dismiss();
									dcsClient.exitApp();
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.cancel();
										dcsClient.exitApp();
									}
									return false;
								}
							}).setCancelable(false);

					if (!dcsClient.getActivity().isFinishing()) {
						dialog = builder.create();
						dialog.show();
					}
				} else {
					// With Play services available, the forced dialog has only an update button;
					// back exits the app and there is no dismiss option.
					if (title != null && !title.equals("")) {
						builder.setTitle(title);
					}
					builder.setMessage(message);

					builder.setPositiveButton(
							updateButtonText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									dialog.dismiss();
									// Forced launch: if the store cannot be opened, upgradeApp
									// exits the app.
									upgradeApp(true);
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.cancel();
										dcsClient.exitApp();
									}
									return false;
								}
							}).setCancelable(false);

					if (!dcsClient.getActivity().isFinishing()) {
						dialog = builder.create();
						dialog.show();
					}
				}
			} else if (isDCS_UPGRADE_APP()) {
				// Optional upgrade without Play services shows an informational notice; closing it
				// continues the UI through the cancel listener set below.
				if (!AppHelper.isGooglePlayServicesOkForUpgrade()) {
					builder.setMessage(noPlayServicesOptionalUpgradeMessage);
					builder.setPositiveButton(
							noPlayServicesButtonText,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Uses cancel rather than dismiss so that the OnCancelListener
									// fires and calls continueUi.
									dialog.cancel();
								}
							})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.cancel();
									}
									return false;
								}
							});

					if (!dcsClient.getActivity().isFinishing()) {
						dialog = builder.create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});
						// Cancel, from the button or the back key, is the only path here that
						// resumes the host UI.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dcsClient.continueUi();
							}
						});
						dialog.show();
					}
				} else {
					if (title != null && !title.equals("")) {
						builder.setTitle(title);
					}
					builder.setMessage(message);

					builder.setPositiveButton(
							updateButtonText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									dialog.dismiss();
									// The update button dismisses rather than cancels, so
									// continueUi is not called by the cancel listener; the UI only
									// resumes from upgradeApp if the store launch fails.
									upgradeApp(false);
								}
							})
							.setNegativeButton(
									updateDismissButtonTest,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											// The dismiss button cancels, which triggers the
											// cancel listener and continues the UI without
											// upgrading.
											dialog.cancel();
										}
									})
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.cancel();
									}
									return false;
								}
							});

					if (!dcsClient.getActivity().isFinishing()) {
						dialog = builder.create();
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								dcsClient.continueUi();
							}
						});
						dialog.show();
					}
				}
			} else {
				// The only case that returns true: no dialog was showing and no kill or upgrade
				// flag is set.
				result = true;
			}
		}
		return result;
	}

	/**
	 * Opens the store link with ACTION_VIEW. Any exception, such as no activity able to handle the
	 * URI, shows a toast. A forced upgrade then exits the app, and an optional one continues the
	 * UI.
	 */
	private void upgradeApp(boolean forced) {
		try {
			Log.d("morgan", "Upgrade URL: " + getDCS_APP_STORE_URL());
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDCS_APP_STORE_URL()));
			dcsClient.getActivity().startActivityForResult(intent, PLAY_STORE_ACTIVITY);
		} catch (Exception e) {
			Toast.makeText(
					dcsClient.getActivity(),
					dcsClient.getActivity().getString(
							R.string.UnableToStartPlayStore),
					Toast.LENGTH_LONG).show();
			Log.e(getClass().getName(),
					"Unable to start Play Store app.", e);

			if (forced) {
				dcsClient.exitApp();
			} else {
				dcsClient.continueUi();
			}
		}
	}

	// host app must implement this interface in order to use this class.
	public interface DcsClientInterface {
		/**
		 * Used as the dialog context, for string lookups and to start the store, so it must return
		 * a live activity whenever processDcsData or upgradeApp runs.
		 */
		Activity getActivity();

		void onDcsError(DCSManager dcs, VolleyError error);

		void onDcsUpdate(DCSManager dcs);

		/**
		 * Called for an invalid configuration, a cancelled optional-upgrade dialog and a failed
		 * optional store launch.
		 */
		void continueUi();

		/**
		 * Called when the kill-switch dialog is closed, when the forced-upgrade dialog is closed
		 * without upgrading, and when a forced store launch fails.
		 */
		void exitApp();
	}
}
