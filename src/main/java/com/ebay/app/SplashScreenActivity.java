/*
 * Runs the app's startup sequence as a small state machine. performNextStep looks at a chain of
 * completion flags in a fixed order and starts the first unfinished step: disk cache, Play
 * Services, country, DCS, categories, locations, then the location choice. Each step either
 * finishes at once and calls performNextStep again, or sends a request or opens a dialog whose
 * callback later calls it. This repeats until startNextActivity launches the drawer activity.
 * Network requests carry a tag built from the class name, with a "progress_" variant for progress
 * updates. The flags, the error text and the progress display are saved in the instance bundle, so
 * a recreated activity picks up where the old one stopped.
 */
package com.ebay.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.comscore.analytics.comScore;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.ebay.android.frlib.dcs.DCSManager;
import com.ebay.app.activity.BaseActivity;
import com.ebay.app.activity.DrawerActivity;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.data.helpers.CachingDataManagerHelper;
import com.ebay.app.data.helpers.CurrentLocationsDataManagerHelper;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.fragments.dialogs.BaseDialogFragment;
import com.ebay.app.fragments.dialogs.CountryFilterDialog;
import com.ebay.app.fragments.dialogs.DebugDialogFragment;
import com.ebay.app.fragments.dialogs.LocationFilterDialog;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.ClassifiedsApiProgress;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.ClassifiedsApi;
import com.ebay.app.networking.api.GetCategoriesRequest;
import com.ebay.app.networking.api.GetLocationsRequest;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.networking.api.progress.GetCategoriesProgressRequest;
import com.ebay.app.networking.api.progress.GetLocationsProgressRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.ImageCache;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;
import com.ebay.app.util.dcs.DcsHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

import junit.framework.Assert;

/**
 * Implementation of the startup view. This view is responsible for startup tasks such as
 * checking DCS, downloading location, category and app configuration data, testing for
 * the presence of valid Google Play Services, etc.
 */
public class SplashScreenActivity extends BaseActivity
        implements LocationFilterDialog.LocationSelectionListener, CountryFilterDialog.CountrySelectionListener,
        NetworkCallback, DcsHelper.DcsClientInterface, BaseDialogFragment.OnClickListener,
        BaseDialogFragment.OnKeyListener, DebugDialogFragment.DebugDialogListener {
    /**
     * Request codes checked in onActivityResult. MAIN_TAB_ACTIVITY tags the drawer activity
     * launched by startApp, and GOOGLE_PLAY_ACTIVITY is handed to the Play Services error dialog
     * so its repair flow reports back here.
     */
    private static final int PLAY_STORE_ACTIVITY = 777;
    private static final int MAIN_TAB_ACTIVITY = 666; // startApp
    private static final int GOOGLE_PLAY_ACTIVITY = 999;

    /**
     * Fragment tags for the dialogs. showDialogFragment, onClick and onKey all switch on these
     * same strings, so changing one value changes which handler a dialog reaches.
     */
    private static final String GOOGLE_PLAY_ERROR_DIALOG_FRAGMENT = "playErrorDialog";
    private static final String GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT = "playServicesBrokenDialog";
    private static final String ERROR_DIALOG_FRAGMENT = "errorDialog";
    private static final String DEBUG_DIALOG_FRAGMENT = "debugDialogFragment";

    /**
     * Id for the older showDialog/onCreateDialog path. It is also used in onPause to dismiss that
     * dialog.
     */
    private static final int GOOGLE_PLAY_ERROR_DIALOG = 3;

    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Static, so it outlives recreation of the activity. It becomes true when a non-empty current
     * location id is stored or the user picks a location. startNextActivity uses it to choose
     * between startApp and the location chooser.
     */
    private static boolean isLocationSet = false;

    /**
     * Holds the DCS helper singleton with this activity set as its client. It is reassigned on
     * every resume and every DCS fetch so that DCS callbacks reach the live instance.
     */
    DcsHelper dcsHelper;

    private ImageView splash;
    private TextView debugText;

    /**
     * True only between onStart and onStop. The progress callbacks drop their updates while it is
     * false.
     */
    private boolean isRunning = false;
    /**
     * Step flags, checked in order by performNextStep. They are written to the bundle in
     * onSaveInstanceState and read back in onCreate.
     */
    private boolean dcsPassed = false;
    private boolean categoryDownloadComplete = false;
    private boolean locationDownloadComplete = false;
    private boolean diskCacheInitialized = false;
    private boolean googlePlayServicesChecked = false;

    /**
     * loadingCompleted requires this to be null. onPause dismisses it when it is set.
     */
    private AlertDialog dialog;

    /**
     * Set by the back key. Once set, startNextActivity returns without launching anything.
     */
    private boolean exitApp = false;

    private View progressView;
    private ProgressBar progressSpinner;
    private ProgressBar progressBar;
    /**
     * True until the first onResume has run the one-time database and locale checks.
     * performNextStep never opens the location chooser while it is still true.
     */
    private boolean initialResume = true;
    /**
     * Makes startNextActivity launch at most once per startup cycle. It is reset only when the
     * main activity asks for a locale restart.
     */
    private volatile boolean nextFired = false;

    /**
     * Set when the main activity returns the locale-restart code. It keeps performNextStep from
     * opening the location chooser during the next resume, and onResume clears it at its end.
     */
    private boolean localeChanged = false;

    /**
     * A non-empty value means an error dialog is pending, and onResume will not advance the
     * machine. The Retry button sets it to null.
     */
    private String errorMessage = "";
    /**
     * Last progress text shown. It is saved so a recreated activity can show the same text.
     */
    private String progressText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts out null, so a fresh launch (no bundle) leaves the progress view as the layout
        // defines it.
        progressText = null;
        setContentView(R.layout.splashscreen);
        splash = (ImageView)findViewById(R.id.splash_image);

        // check if this app is running on Google TV
        if (getPackageManager().hasSystemFeature("com.google.android.tv")) {

            // lock the screen in landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // modify the markup to work on TV
            ((RelativeLayout.LayoutParams)splash.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            // CENTER_INSIDE scales the image down uniformly until it fits entirely within the
            // view, which suits a landscape TV screen.
            splash.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
        } else {

            // lock the screen in portrait by default
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Cleared on each creation, so a recreated instance is allowed to launch the main app
        // again.
        exitApp = false;
        debugText = (TextView)findViewById(R.id.debug_message );
        progressView = findViewById(R.id.splash_progress);
        progressSpinner = (ProgressBar)progressView.findViewById(R.id.progressSpinner);
        progressBar = (ProgressBar)progressView.findViewById(R.id.progressBar);
        dialog = null;

        // When the base class reports the app dead, setup stops here. Saved state is not restored
        // and the analytics libraries are not started.
        if( isAppDead() )
            return;

        // Restoring the flags makes the first performNextStep after recreation continue at the
        // first unfinished step instead of restarting from the beginning.
        if (savedInstanceState != null) {
            dcsPassed = savedInstanceState.getBoolean("dcsPassed");
            googlePlayServicesChecked = savedInstanceState.getBoolean("googlePlayServicesChecked");
            categoryDownloadComplete = savedInstanceState.getBoolean("categoryDownloadComplete");
            locationDownloadComplete = savedInstanceState.getBoolean("locationDownloadComplete");
            diskCacheInitialized = savedInstanceState.getBoolean("diskCacheInitialized");
            errorMessage = savedInstanceState.getString("errorMessage");
            progressText = savedInstanceState.getString("progressText");
            int progressSpinnerVisibility = savedInstanceState.getInt("progressSpinnerVisibility");
            int progressBarVisibility = savedInstanceState.getInt("progressBarVisibility");
            int progressBarProgress = savedInstanceState.getInt("progressBarProgress");

            // The progress view is rebuilt only if text was saved. Visibilities were saved as View
            // constants, so each is compared with View.VISIBLE to get the spinner and bar
            // booleans.
            if (progressText != null) {
                setProgressText(progressText,
                        progressSpinnerVisibility == View.VISIBLE,
                        progressBarVisibility == View.VISIBLE);
            }

            // setProgressBar hides the spinner and shows the bar, so it runs only for a positive
            // value. For example, a saved 40 brings back the bar at 40 with the spinner hidden.
            if( progressBarProgress > 0 ) {
                setProgressBar(progressBarProgress);
            }

            Log.i(TAG, "onCreate: googlePlayServicesChecked: " + googlePlayServicesChecked);
            Log.i(TAG, "onCreate: dcsPassed: " + dcsPassed);
            Log.i(TAG, "onCreate: categoryDownloadComplete: " + categoryDownloadComplete);
            Log.i(TAG, "onCreate: locationDownloadComplete: " + locationDownloadComplete);
            Log.i(TAG, "onCreate: diskCacheInitialized: " + diskCacheInitialized);
            Log.i(TAG, "onCreate: errorMessage: '" + errorMessage + "'");
            Log.i(TAG, "onCreate: progressText: '" + progressText + "'");
            Log.i(TAG, "onCreate: progressSpinnerVisibility: " + progressSpinnerVisibility);
            Log.i(TAG, "onCreate: progressBarVisibility: " + progressBarVisibility);
            Log.i(TAG, "onCreate: progressBarProgress: " + progressBarProgress);
        }


        // Only logs the screen size and density bucket; startup state is not affected.
        displayDeviceAttributes();

        /*
         * Start Crittercism.
         */
        startCrittercism();

        /*
         * If comScore is enabled, then start it. If not then no effect.
         */
        startComScore();

        /*
         * Initialize the Google Play Services data prior to onResume.
         */
        AppHelper.initGooglePlayServices(this);
    }

    @Override
    protected final void onResume() {
        super.onResume();

        if (isAppDead()) {
            return;
        }

        if (isFinishing()) {
            Log.w(TAG, "aborting onResume due to activity finishing");
            return;
        }

        // Re-registers this instance with the DCS helper, so results of a DCS fetch started before
        // recreation are delivered to the current activity.
        dcsHelper = DcsHelper.GetDcsHelperInstance().setClientInterface(this);

        // Show a debug message if Play Services are not available and the app needs them.
        if (AppConfig.getInstance().CHECK_GOOGLE_PLAY_SERVICES) {
            // The debug text shows only when the check is enabled, Play Services are not OK, the
            // app needs them and the debug flag is on. In every other case it is hidden.
            if (!AppHelper.isGooglePlayServicesOk() && AppHelper.needsGooglePlayServices()) {
                if (AppHelper.getInstance().getDebugFlag()) {
                    debugText.setVisibility(TextView.VISIBLE);
                    debugText.setText(getString(R.string.GooglePlayServicesDebug,
                            AppHelper.getGooglePlayServicesStatusString()));
                }
                Log.e(TAG, "Google Play Services Disabled (" +
                        AppHelper.getGooglePlayServicesStatusString() + ")");
            } else {
                debugText.setVisibility(TextView.GONE);
            }
        } else {
            debugText.setVisibility(TextView.GONE);
        }

        // API credentials are cleared on every resume, not just the first one.
        ClassifiedsApi.clearApiCredentials(false);
        UserManager.getInstance().clearApiCredentials();

        // Registers for results on both the main and the progress tag and resumes both. onPause
        // pauses only the main tag and removes this observer.
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver(getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().addTagObserver("progress_" + getNetworkTag(), this);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getNetworkTag(), true, true, null);
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork("progress_" + getNetworkTag(), true, true, null);

        // One-time work on the first resume. It repairs the etag table, reconciles the stored
        // locale with the device locale, drops the old location table, and reads whether a
        // location is already stored.
        if (initialResume) {
            checkIfCacheTableIsUpdated();
            manageLocale();
            restoreOldUserLocation();
            String locationId = LocationDBWorker.getCurrentLocationId();
            // Counts as set only for a non-null, non-empty id. For example, "" gives false.
            isLocationSet = locationId != null && locationId.length() > 0;
            initialResume = false;
        }

        // The machine advances only when no request on the main tag is pending, no error dialog is
        // up and loading is not finished. This keeps a resume during a download from sending a
        // duplicate request, and keeps a resume from skipping past an error dialog.
        if (!hasRequests() &&
                (errorMessage == null || errorMessage.length() == 0) &&
                !loadingCompleted()) {
            performNextStep();
        }
        /*
         * If all startup data is loaded, take action.
         */
        if (loadingCompleted()) {
            // Covers the case where every step already finished, for example after recreation. If
            // performNextStep above already launched, nextFired makes this second call return
            // early.
            startNextActivity();
        }

        // Cleared after this resume's steps, so it only affects steps that ran synchronously
        // inside this resume.
        localeChanged = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only the main tag is paused. The progress tag keeps running, but its updates reach this
        // activity only through the observer that is removed next.
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().removeTagObserver(this);

        try {
            //will throw an exception if dialog not made via onCreateDialog
            dismissDialog(GOOGLE_PLAY_ERROR_DIALOG);
        } catch (Exception e) {
        }

        if (dialog != null) {
            dialog.dismiss();
        }

        // Also dismisses any DCS dialog, so it does not stay attached to a paused activity.
        DcsHelper.GetDcsHelperInstance().dismissDcsDialog();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (splash != null) {
            // The splash image is set on start and cleared on stop, so the bitmap is not kept
            // while the activity is invisible.
            splash.setImageResource(R.drawable.splash);
        }

        isRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (splash != null) {
            splash.setImageBitmap(null);
        }
        // From here on, progress callbacks are ignored until the next onStart.
        isRunning = false;
    }

    @Override
    protected void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(getClass().getSimpleName(), "onSaveInstanceState");
        // These keys must match the ones read in onCreate. A renamed key would silently restore
        // false, null or 0.
        savedInstanceState.putBoolean("dcsPassed", dcsPassed);
        savedInstanceState.putBoolean("googlePlayServicesChecked", googlePlayServicesChecked);
        savedInstanceState.putBoolean("categoryDownloadComplete", categoryDownloadComplete);
        savedInstanceState.putBoolean("locationDownloadComplete", locationDownloadComplete);
        savedInstanceState.putBoolean("diskCacheInitialized", diskCacheInitialized);
        savedInstanceState.putString("errorMessage", errorMessage);
        savedInstanceState.putString("progressText", progressText);
        // Visibilities are stored as View.VISIBLE, GONE or INVISIBLE ints, and the bar's progress
        // as its current value.
        savedInstanceState.putInt("progressSpinnerVisibility", progressSpinner.getVisibility());
        savedInstanceState.putInt("progressBarVisibility", progressBar.getVisibility());
        savedInstanceState.putInt("progressBarProgress", progressBar.getProgress());
    }


    /**
     * Implementation of BaseActivity method that returns the current activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void exitApp() {
        // Stops analytics before finishing, as every other exit path in this class does.
        GoogleAnalyticsWrapper.getInstance(this).stopGA();
        finish();
    }

    /**
     * Configuration changes are only logged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    /**
     * Creates the Google Play Services error dialog.
     */
    @Override
    protected final Dialog onCreateDialog(int id) {
        // Only GOOGLE_PLAY_ERROR_DIALOG is handled; any other id gets null.
        Dialog ret = null;
        Log.e(TAG, "onCreateDialog: errorMessage '" + errorMessage + "'");
        switch (id) {
            case GOOGLE_PLAY_ERROR_DIALOG:
                Log.e(TAG, "GOOGLE_PLAY_ERROR_DIALOG error " + AppHelper.getGooglePlayServicesStatusString());
                // getErrorDialog can return null. In that case nothing is shown, no cancel
                // handling is attached, and the step waits for the next resume.
                ret = GooglePlayServicesUtil.getErrorDialog(AppHelper.getGooglePlayServicesStatus(), this, GOOGLE_PLAY_ACTIVITY);
                if (ret != null) {
                    googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesBad",
                            GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(this));
                    // On cancel: an unrecoverable status exits. If Play Services are required, the
                    // code shows the broken dialog or exits. Otherwise it either warns or marks
                    // the check done, then continues.
                    ret.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            if (!AppHelper.isGooglePlayStatusRecoverable()) {

                                //Play Services can't be repaired on this device, exit.
                                GoogleAnalyticsWrapper.getInstance(SplashScreenActivity.this).stopGA();
                                finish();
                            } else if (AppConfig.getInstance().GOOGLE_PLAY_SERVICES_REQUIRED) {

                                //Play Services are required: report them broken or exit.
                                if (AppConfig.getInstance().REPORT_GOOGLE_PLAY_SERVICES_BROKEN &&
                                        AppHelper.isGooglePlayStatusRecoverable()) {
                                    showDialogFragment(GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT);
                                } else {
                                    googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesNotRepaired",
                                            GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(SplashScreenActivity.this));
                                    GoogleAnalyticsWrapper.getInstance(SplashScreenActivity.this).stopGA();
                                    finish();
                                }
                            } else {

                                //Play Services is not required. Proceed if broken, but still report that they are broken if
                                //indicated in the build.
                                if (AppConfig.getInstance().REPORT_GOOGLE_PLAY_SERVICES_BROKEN) {
                                    AppHelper.showPlayServicesWarning(true);
                                } else {
                                    googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesNotRepaired",
                                            GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(SplashScreenActivity.this));
                                    googlePlayServicesChecked = true;
                                }
                                // When reporting is on, the flag stays false, so this call runs
                                // checkGooglePlayServices again. If services are still bad,
                                // startGooglePlayDialog can then take its
                                // shouldShowPlayServicesWarning branch.
                                performNextStep();
                            }
                        }
                    });
                }
                break;
        }

        return ret;
    }

    private void showDialogFragment(String dialogTag) {
        // A null tag is ignored. The Play error tag is accepted but shows nothing.
        if (dialogTag != null) {
            Log.e(TAG, "Error dialog: errorMessage '" + errorMessage + "'");
            if (dialogTag.equals(ERROR_DIALOG_FRAGMENT)) {
                // Generic error dialog built from errorMessage. OK arrives in onClick as the
                // positive button and exits; Retry arrives as the negative button and resumes
                // startup.
                StyledGeneralDialogFragment premiumPrompt =
                        StyledGeneralDialogFragment.newInstance(
                                ERROR_DIALOG_FRAGMENT,
                                getString(R.string.Error),
                                errorMessage,

                                getString(R.string.OK),
                                getClass(),

                                getString(R.string.Retry),
                                getClass(),

                                null, //cancelTextId
                                null, //cancelListenerClass
                                false, //negativeButtonIsBold
                                null, //titleColourId
                                -1,
                                null,
                                getClass(),
                                null
                        );
                // hideAndShow is given this activity and its support fragment manager; the dialog
                // reports back through onClick and onKey with this tag.
                premiumPrompt.hideAndShow(getActivity(), getSupportFragmentManager(), ERROR_DIALOG_FRAGMENT);
            } else if (dialogTag.equals(GOOGLE_PLAY_ERROR_DIALOG_FRAGMENT)) {
                //Error dialog using Google's dialog. Do nothing here.
            } else if (dialogTag.equals(GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT)) {
                // The wording depends on whether Play Services are required. The app name is
                // formatted into either message.
                int messageId = AppConfig.getInstance().GOOGLE_PLAY_SERVICES_REQUIRED ?
                        R.string.GooglePlayMissingFatal : R.string.GooglePlayMissingContent;
                StyledGeneralDialogFragment premiumPrompt =
                        StyledGeneralDialogFragment.newInstance(
                                GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT,
                                getString(R.string.GooglePlayMissingTitle),
                                getString(messageId, getString(R.string.app_name)),

                                getString(R.string.OK),
                                getClass()
                        );
                premiumPrompt.hideAndShow(getActivity(), getSupportFragmentManager(), GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT);
            }
        }
    }

    @Override
    public boolean onKey(final String tag, final int keyCode, final KeyEvent event, Bundle args) {
        // Back on the error dialog finishes the activity. Other tags and keys do nothing, and the
        // method returns false in every case.
        if (ERROR_DIALOG_FRAGMENT.equals(tag)) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //Back on the error dialog closes the app.
                GoogleAnalyticsWrapper.getInstance(this).stopGA();
                finish();
            }
        }
        return false;
    }

    @Override
    public void onClick(final String tag, final int which, Bundle args) {
        // OK on the error dialog stops analytics and exits. Retry resumes startup.
        if (ERROR_DIALOG_FRAGMENT.equals(tag)) {
            if (which == Dialog.BUTTON_POSITIVE) {
                GoogleAnalyticsWrapper.getInstance(this).stopGA();
                finish();
            } else if (which == Dialog.BUTTON_NEGATIVE) {
                // Clearing the message lets onResume advance again. Retry reruns the DCS fetch if
                // DCS has not passed; otherwise performNextStep restarts at the first unfinished
                // step, usually the failed download.
                errorMessage = null;

                //Retry what we were doing when the error occurred.
                if (!dcsPassed) {
                    fetchAndCheckDCS();
                } else {
                    performNextStep();
                }
            }

        } else if (GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT.equals(tag)) {
            // After the broken-services notice, a required build exits. Otherwise the check is
            // marked done and startup continues.
            if (which == Dialog.BUTTON_POSITIVE) {
                googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesNotRepaired",
                        GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(this));
                if (AppConfig.getInstance().GOOGLE_PLAY_SERVICES_REQUIRED) {
                    GoogleAnalyticsWrapper.getInstance(this).stopGA();
                    finish();
                } else {
                    googlePlayServicesChecked = true;
                    performNextStep();
                }
            }
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unless a case turns it off or returns early, the activity finishes after the switch.
        boolean defaultAction = true;
        switch (requestCode) {
            case GOOGLE_PLAY_ACTIVITY:
                Log.d(TAG, "GOOGLE_PLAY_ACTIVITY resultCode " + resultCode);
                // Re-reads the Play Services status after the repair flow returns, since the user
                // may have updated or enabled them.
                AppHelper.initGooglePlayServices(this);
                if (!AppHelper.isGooglePlayServicesOk()) {  //Play services are still not in a usable state
                    if (AppConfig.getInstance().GOOGLE_PLAY_SERVICES_REQUIRED) {
                        if (AppConfig.getInstance().REPORT_GOOGLE_PLAY_SERVICES_BROKEN) {
                            AppHelper.showPlayServicesWarning(true);
                            // The flag stays false, so the next step repeats the Play Services
                            // check.
                            return;
                        } else {
                            googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesNotRepaired",
                                    GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(this));
                            GoogleAnalyticsWrapper.getInstance(this).stopGA();
                            finish();
                            return;
                        }
                    } else {
                        if (AppConfig.getInstance().REPORT_GOOGLE_PLAY_SERVICES_BROKEN) {
                            AppHelper.showPlayServicesWarning(true);
                            return;
                        } else {
                            // No step runs here. onResume, which follows delivery of a result,
                            // sees the flag set and advances the machine.
                            googlePlayServicesChecked = true;
                            //Proceed: Continue as if Play Services had been checked ok.
                        }
                    }
                }
                // This case always returns early and never reaches the finish below.
                return;
            // A locale-restart result resets every step flag except diskCacheInitialized and keeps
            // the activity open, so the following onResume replays startup. Any other result from
            // the main activity finishes this one.
            case MAIN_TAB_ACTIVITY:
                //The main activity asked for a restart after a locale change: reset the startup state.
                if (resultCode == Constants.RESTART_LOCALE_CHANGE) {
                    defaultAction = false;
                    localeChanged = true;
                    // A location that survived the change stays selected, so the chooser is not
                    // shown again.
                    if (LocationDBWorker.getCurrentLocationId() == null)
                        isLocationSet = false;
                    // Lets startNextActivity launch the main app again after the restart.
                    nextFired = false;
                    dcsPassed = false;
                    googlePlayServicesChecked = false;
                    categoryDownloadComplete = false;
                    locationDownloadComplete = false;
                    Utils.init();
                }
                break;
            case PLAY_STORE_ACTIVITY:
                Log.d(TAG, "PLAY_STORE_ACTIVITY resultCode " + resultCode);
                // Returning from the store only skips the finish; no step is rerun here.
                defaultAction = false;
                break;
            // Other request codes. Result 1 starts the app when a location is set and keeps the
            // activity open. Result 2 stops analytics and, like any other code, lets the finish
            // below run.
            default:
                if (resultCode == 1) {
                    if (isLocationSet) {
                        startApp();
                    }
                    defaultAction = false;
                } else if (resultCode == 2) {
                    //comes out of the app through back
                    GoogleAnalyticsWrapper.getInstance(this).stopGA();
                }
                break;
        }
        if (defaultAction) {
            finish();
        }
    }

    /**
     * Initialize and start Crittercism for this app.
     */
    private void startCrittercism() {
        CrittercismConfig config = new CrittercismConfig();
        // The crash reporter receives a version name supplied by AppHelper rather than the package
        // version.
        String appVersion = AppHelper.getInstance().getCrittercismAppVersion();
        config.setCustomVersionName(appVersion);
        String id = AppHelper.getInstance().getCrittercismAppId();
        if (AppHelper.getInstance().getDebugFlag()) {
            Log.i(TAG, "starting Crittercism for application ID '" + id + "', version '" + appVersion + "'");
        }

        Crittercism.initialize(getApplicationContext(), id, config);
    }

    private void startComScore() {
        /*
         * comScore gets the en_US app name.
         */
        String key = "en_US";
        // The app name is looked up in the fixed en_US locale, so comScore sees the same name
        // whatever the device language is.
        String appName = Utils.getStringByLocale(this, R.string.app_name, key);

        /*
         * Start comScore only if it is enabled for this app.
         */
        if (AppHelper.isComscoreEnabled(this)) {
            Log.i(TAG, "start comScore for application name '" + appName + "'");
            comScore.setAppContext(getApplicationContext());
            comScore.setAppName(appName);
        }
    }

    private void displayDeviceAttributes() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        String dpi;
        // Maps the density constant to a bucket name for the log. Values not listed are logged as
        // "?????".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dpi = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpi = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpi = "xxxhdpi";
                break;
            // Logged as tvdpi, the bucket name this case is given.
            case 213:
                dpi = "tvdpi";
                break;
            default:
                dpi = "?????";
                break;
        }

        Log.i(TAG, "display size: " + metrics.widthPixels + "x" + metrics.heightPixels);
        Log.i(TAG, "display dpi: " + dpi);
    }

    /**
     * Check for pending requests for this tag.
     *
     * @return true if there are pending requests, otherwise false.
     */
    private boolean hasRequests() {
        // Counts only operations on the main tag. Pending progress updates do not count as
        // requests.
        return AppHelper.getInstance().getGeneralNetworkManager().countAllOperationsForTag(getNetworkTag(), null, true) > 0;
    }

    /**
     * This is the API network callback tag unique for this activity.
     *
     * @return the tag used for API calls by this activity.
     */
    private String getNetworkTag() {
        // The class name is the same for every instance, so a recreated activity observes, counts
        // and resumes requests that an earlier instance started.
        return getClass().getName();
    }

    @Override
    public void onSuccess(CommonApiBase<?> message) {
        // Dispatches on the concrete request type. The two progress types carry download progress,
        // and any other type is ignored.
        if (message instanceof GetLocationsRequest) {
            onMessageSuccess((GetLocationsRequest) message);
        } else if (message instanceof GetCategoriesRequest) {
            onMessageSuccess((GetCategoriesRequest) message);
        } else if (message instanceof GetCategoriesProgressRequest) {
            onMessageSuccess((GetCategoriesProgressRequest) message);
        } else if (message instanceof GetLocationsProgressRequest) {
            onMessageSuccess((GetLocationsProgressRequest) message);
        }
    }

    @Override
    public void onError(CommonApiBase<?> message) {
        // Only the two download requests have error handling. Errors from progress requests or
        // other types are dropped.
        if (message instanceof GetLocationsRequest) {
            onError((GetLocationsRequest) message);
        } else if (message instanceof GetCategoriesRequest) {
            onError((GetCategoriesRequest) message);
        }
    }

    /**
     * Synchronize the categories defined in the server with local categories.
     */
    private void updateCategories() {
        // If categories are already loaded, the code goes straight to locations without a request.
        if (!categoryDownloadComplete) {
            setProgressText(R.string.SplashGetCategories, true, false);
            GetCategoriesRequest request = new GetCategoriesRequest();
            // The progress tag sends this request's progress updates to the progress observer
            // registered in onResume.
            request.setProgressTag("progress_" + getNetworkTag());
            request.setTag(getNetworkTag()).sendMessage();
        } else {
            updateLocations();
        }
    }

    /**
     * Callback on a successful GetCategoriesRequest.
     */
    public void onMessageSuccess(GetCategoriesRequest message) {
        // On a 304 the local category table is trusted, unless it has no rows for the current
        // locale.
        if (message.httpStatus == 304) {
            CategoryDBWorker catDb = new CategoryDBWorker();
            // Counts rows for the device locale string, such as en_US, which is the same string
            // manageLocale stores.
            int total_num_of_categories = catDb.getAllCategoriesByLocaleCount(Locale.getDefault().toString());
            catDb.close();

            // With no rows, the stored "category" cache value is overwritten with "0" and the
            // request is sent again. categoryDownloadComplete stays false until a response passes
            // this check.
            if (total_num_of_categories == 0) {
                CacheDBWorker tmpDb = new CacheDBWorker();
                tmpDb.updateValue("category", "0");
                tmpDb.close();
                Log.e(TAG, "no category rows found on 304...force load of all categories");
                setProgressText(R.string.SplashGetCategoriesForced, true, false);
                GetCategoriesRequest request = new GetCategoriesRequest();
                request.setProgressTag("progress_" + getNetworkTag());
                request.setTag(getNetworkTag()).sendMessage();
                return;
            }
        }

        // Set before handleResponse so that performNextStep moves on to locations.
        categoryDownloadComplete = true;

        // When the build does not support it, the category with this fixed id is deleted after
        // every successful load, including a 304.
        if (!AppConfig.getInstance().SUPPORTS_FREE_CATEGORY) {
            Log.i(TAG, "removing free category");
            CategoryDBWorker catDb = new CategoryDBWorker();
            catDb.deleteCategory("55555");
            catDb.close();
        }

        handleResponse();
    }

    /**
     * Callback on a failed GetCategoriesRequest.
     */
    public void onError(GetCategoriesRequest message) {
        //Interrupted requests are ignored
        if (message.isInterrupted()) return;
        // The progress view is hidden first so only the dialog remains. While errorMessage is
        // non-empty, onResume will not advance until the user chooses Retry.
        hideProgressView();
        errorMessage = message.getErrorString();
        showDialogFragment(ERROR_DIALOG_FRAGMENT);
    }

    /**
     * Synchronize the locations defined in the server with local locations.
     */
    private void updateLocations() {
        // There is no completion guard here. performNextStep calls this only while locations are
        // not complete, and updateCategories calls it only after categories are done.
        setProgressText(R.string.SplashGetLocations, true, false);
        GetLocationsRequest request = new GetLocationsRequest();
        request.setProgressTag("progress_" + getNetworkTag());
        request.setTag(getNetworkTag()).sendMessage();
    }

    /**
     * Callback on a successful GetLocationsRequest.
     */
    public void onMessageSuccess(GetLocationsRequest message) {
        // Same rule as for categories: a 304 with no location rows for the current locale resets
        // the "location" cache value and sends the request again.
        if (message.httpStatus == 304) {
            LocationDBWorker locDb = new LocationDBWorker();
            int total_num_of_locations = locDb.getAllLocationsByLocaleCount(Locale.getDefault().toString());
            locDb.close();

            if (total_num_of_locations == 0) {
                CacheDBWorker tmpDb = new CacheDBWorker();
                tmpDb.updateValue("location", "0");
                tmpDb.close();
                Log.e(TAG, "no location rows found on 304...force load of all locations");
                setProgressText(R.string.SplashGetLocationsForced, true, false);
                GetLocationsRequest request = new GetLocationsRequest();
                request.setProgressTag("progress_" + getNetworkTag());
                request.setTag(getNetworkTag()).sendMessage();
                return;
            }
        }

        // Set before handleResponse, so the next step is the location choice or the launch.
        locationDownloadComplete = true;
        handleResponse();
    }

    /**
     * Callback on a failed GetLocationsRequest.
     */
    public void onError(GetLocationsRequest message) {
        //Interrupted requests are ignored
        if (message.isInterrupted()) return;
        // Same handling as the category error: hide progress, keep the error text and show the
        // retry dialog.
        hideProgressView();
        errorMessage = message.getErrorString();
        showDialogFragment(ERROR_DIALOG_FRAGMENT);
    }

    private boolean loadingCompleted() {
        // isLocationSet is not part of this check. startNextActivity decides between the chooser
        // and the launch after loading completes.
        return googlePlayServicesChecked && dcsPassed && categoryDownloadComplete
                && locationDownloadComplete && dialog == null;
    }

    private void handleResponse() {
        if (loadingCompleted()) {
            // Records the current date as the etag cache date, but only once every step is done.
            updateDbforEtagCacheDate(Utils.getCurrentDate());
            // Launches only when the window is actually shown. Otherwise the completed check in
            // onResume launches later.
            if (getWindow().getDecorView().isShown())
                startNextActivity();
        } else {
            performNextStep();
        }
    }

    /**
     * Launches the location chooser dialog fragment.
     */
    private void showLocationChooser() {
        // The chooser opens with the currently stored location id. Its result arrives in
        // onLocationSelected or onLocationSelectionCancel.
        LocationFilterDialog lfd = LocationFilterDialog.newInstance(
                LocationDBWorker.getCurrentLocationId(),
                false,
                getClass().getName()
        );
        lfd.show(getActivity(), getSupportFragmentManager(), LocationFilterDialog.class.getName());
    }

    /**
     * Callback from the location chooser dialog fragment if a new location was selected.
     */
    @Override
    public void onLocationSelected(String locationId) {
        // The id is stored before startApp, so later launches read it as already set and skip the
        // chooser.
        isLocationSet = true;

        //Save the selected location id
        LocationDBWorker.saveCurrentLocationId(locationId);

        //A location was selected, start the app
        if (isLocationSet) {
            startApp();
        }
    }

    /**
     * Callback from the location chooser dialog fragment if no location was selected, ie the user
     * cancelled the selection.
     */
    @Override
    public void onLocationSelectionCancel() {
        // Cancelling the location choice ends startup without launching the app.
        finish();
    }

    /**
     * Do we have a country already selected?
     * <p/>
     * For a single country build, this will always be true. For a multi country build this could
     * be true if we have used the app before.
     */
    private boolean isCountrySet() {
        // True unless the build supports multiple countries and lets the user choose one. In that
        // case a non-empty saved country id is required; an empty string sends performNextStep to
        // the country chooser.
        boolean result = true;
        if (AppConfig.getInstance().SUPPORTS_MULTI_COUNTRY) {
            if (AppConfig.getInstance().CHOOSE_MULTI_COUNTRY) {
                SharedPreferences prefs = this.getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
                String id = prefs.getString("SelectedAppCountry", "");
                result = !id.equals("");
            }
        }
        return result;
    }

    /**
     * Launch the country chooser dialog fragment.
     */
    private void showCountryChooser() {
        // The chooser is opened with "0" as its initial id; the result arrives in
        // onCountrySelected or onCountrySelectionCancel.
        CountryFilterDialog cfd = CountryFilterDialog.newInstance(
                "0",
                true,
                getClass().getName()
        );

        cfd.show(getActivity(), getSupportFragmentManager(), CountryFilterDialog.class.getName());
    }

    /**
     * Callback from the country chooser dialog fragment if a new country was selected.
     */
    @Override
    public void onCountrySelected(String countryId) {
        SharedPreferences prefs = this.getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the country is stored before the configuration is
        // rebuilt on the next line.
        prefs.edit().putString("SelectedAppCountry", countryId).commit();

        /*
         * Now that we have a country, create the app configuration and API object for
         * the selected country.
         */
        AppHelper.getInstance().setAppConfigFromPrefs();
        AppHelper.getInstance().setClassifiedsApiInstance(false);

        // User credentials are cleared because the API object was just replaced for the new
        // country.
        UserManager.getInstance().clearApiCredentials();

        // Resumes at the DCS step, since the country check now passes.
        performNextStep();
    }

    /**
     * Callback from the country chooser dialog fragment if no country was selected, ie the user
     * cancelled the selection.
     */
    @Override
    public void onCountrySelectionCancel() {
        finish();
    }

    /**
     * Each branch either finishes at once and calls back in, or waits for a callback. Example: on
     * a fresh start the disk cache is initialised, then Play Services pass, then the country is
     * found, and the DCS fetch begins; the rest happens in later callbacks.
     */
    private void performNextStep() {
        if (!diskCacheInitialized) {
            initDiskCache(this);
        } else if (!googlePlayServicesChecked) {
            checkGooglePlayServices();
        } else if (!isCountrySet()) {
            showCountryChooser();
        } else if (!dcsPassed) {
            fetchAndCheckDCS();
        } else if (!categoryDownloadComplete) {
            updateCategories();
        } else if (!locationDownloadComplete) {
            updateLocations();
        } else if (!isLocationSet && !initialResume && !localeChanged) {
            showLocationChooser();
        } else if (dcsPassed) {
            startNextActivity();
        } else {
            Assert.assertTrue("SplashScreenActivity state machine hosed!", false);
        }
    }

    /*---------------------------------------------------------------------------
     * initDiskCache
     * 
     * Initialize the disk cache.
     *--------------------------------------------------------------------------*/
    private void initDiskCache(Context ctx) {
        // The flag is set before the cache is initialised, so the recursive performNextStep moves
        // on to the Play Services check.
        diskCacheInitialized = true;
        ImageCache.initDiskCache(this);
        performNextStep();
    }

    /**
     * Once all of the data the application needs to run is available locally, start
     * the next activity appropriately.
     */
    private void startNextActivity() {
        if (isAppDead()) {
            return;
        }

        // Progress is hidden before the guards, so even an early return leaves no spinner on
        // screen.
        hideProgressView();

        // the user pressed back to leave the app
        if (exitApp) {
            return;
        }

        // guard against invoking the main app twice
        if (nextFired) {
            return;
        }

        // Set before launching, so a second call arriving from handleResponse or onResume returns
        // at the check above.
        nextFired = true;
        if (isLocationSet) {
            startApp();
        } else {
            showLocationChooser();
        }
    }

    /**
     * Launch the main app activity.
     */
    private void startApp() {
        Intent startIntent = new Intent(this, DrawerActivity.class);
        // Started for a result, so when the main activity returns, onActivityResult sees
        // MAIN_TAB_ACTIVITY.
        startActivityForResult(startIntent, MAIN_TAB_ACTIVITY);
    }

    /**
     * Reset the startup check states and cancel pending requests.
     */
    private void resetStartupState() {
        Log.d(TAG, "reset startup state");
        // diskCacheInitialized and isLocationSet are left as they are. Pending requests on both
        // tags are cancelled. Only the back key calls this.
        dcsPassed = false;
        categoryDownloadComplete = false;
        locationDownloadComplete = false;
        googlePlayServicesChecked = false;
        errorMessage = "";
        progressText = "";
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getNetworkTag());
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag("progress_" + getNetworkTag());
    }

    /**
     * Checks whether Google Play Services are usable. If they are needed but not working,
     * a dialog is shown; otherwise startup moves on.
     */
    private void checkGooglePlayServices() {
        // When the check is disabled in configuration, the check counts as passed.
        if (AppConfig.getInstance().CHECK_GOOGLE_PLAY_SERVICES) {
            googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesCheck",
                    GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(this));

            if (!AppHelper.isGooglePlayServicesOk() && AppHelper.needsGooglePlayServices()) {
                /*
                 * In debug mode the dialog is only shown if the Google Play check flag is set.
                 */
                if (!AppHelper.getInstance().getDebugFlag() || StateUtils.getGooglePlayCheckFlag()) {
                    startGooglePlayDialog();
                    return;
                }
            }
        }

        // keep moving on if Google Play Services is working
        googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesOk",
                GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(this));
        googlePlayServicesChecked = true;
        performNextStep();
    }

    /**
     * Launch a dialog if Google Play Services is not working correctly.
     */
    private void startGooglePlayDialog() {
        // There are three outcomes: with dialogs disabled, the check is marked done and startup
        // continues; otherwise either the styled broken dialog or the Play Services error dialog
        // is shown.
        if (!AppConfig.getInstance().SHOW_GOOGLE_PLAY_SERVICES_DIALOGS) {
            /*
             * Dialogs are disabled, so bypass showing any dialog if Google Play Services is broken.
             */
            googleAnalyticsTrackEvent("Startup", "Startup", "PlayServicesNotRepaired",
                    GoogleAnalyticsWrapper.makeGAPlayServicesLabelValues(this));
            googlePlayServicesChecked = true;
            performNextStep();
        } else if (AppHelper.shouldShowPlayServicesWarning()) {
            showDialogFragment(GOOGLE_PLAY_SERVICES_BROKEN_DIALOG_FRAGMENT);
        } else { //Show default dialog
            // showDialog calls onCreateDialog with this id, and that method's cancel listener
            // decides what happens next.
            showDialog(GOOGLE_PLAY_ERROR_DIALOG); //onCreateDialog will be called by superclass
        }
    }

    private String getCurrentLocale() {
        CacheDBWorker cacheDBWorker = new CacheDBWorker();

        // The device locale is only the fallback when the read throws. A successful read returns
        // the stored value, and manageLocale treats a null result as nothing stored yet.
        String currentLocale = Locale.getDefault().toString();
        try {
            currentLocale = cacheDBWorker.getValueNoLocale("Language");
        } catch (Exception e) {
            // Setting errorMessage blocks onResume from advancing until the user presses Retry or
            // exits.
            errorMessage = getString(R.string.UnableToCopyDatabaseIOException);
            showDialogFragment(ERROR_DIALOG_FRAGMENT);
        }
        cacheDBWorker.close();
        return currentLocale;
    }

    private void manageLocale() {
        String userLocale = Locale.getDefault().toString();
        String currentLocale = getCurrentLocale();
        Log.d(TAG, "current user locale = '" + userLocale + "'");
        Log.d(TAG, "current app locale = '" + currentLocale + "'");

        // If nothing is stored, the device locale is recorded. If the stored value differs,
        // preferences are cleared and the new locale stored. Example: stored de_DE with device
        // en_GB clears, then stores en_GB; equal values do nothing.
        if (currentLocale == null) {
            updateDbForCurrentLocale(userLocale);
        }
        if (currentLocale != null) {
            if (!currentLocale.equals(userLocale)) {
                clearDatabases(currentLocale);
                updateDbForCurrentLocale(userLocale);
            }
        }
    }


    public void updateDbforEtagCacheDate(String mDate) {
        CacheDBWorker cacheDBWorker = new CacheDBWorker();
        cacheDBWorker.updateValue("EtagCachedDate", mDate);
    }

    public void updateDbForCurrentLocale(String currentLocale) {
        CacheDBWorker cacheDBWorker = new CacheDBWorker();
        // Stored without a locale, so getCurrentLocale can read it back with getValueNoLocale
        // whatever the current locale is.
        cacheDBWorker.updateValueNoLocale("Language", currentLocale);
    }

    private void clearDatabases(String currentLocale) {
        try {
            // Login preferences are wiped completely.
            SharedPreferences prefs = getSharedPreferences("LoginData", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();

            // The accepted EULA version is read before the main preferences are cleared and then
            // written back. This clear also removes the saved country, so a multi-country build
            // that lets the user choose asks for the country again.
            int eulaVersionCode = AppHelper.getLatestAcceptedEulaVersionCode();
            editor = getSharedPreferences("EbayPrefs", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.putInt("EULA.code", eulaVersionCode);
            editor.commit();
        } catch (Exception e) {
            // A failure is only logged. Startup continues with whatever was already cleared.
            Log.e(TAG, "clearDatabases exception", e);
        }
    }

    /*
     * Drop the current_location_details table left over from earlier use.
	 */
    private void restoreOldUserLocation() {
        CurrentLocationsDataManagerHelper dbCurrLocHelper = new CurrentLocationsDataManagerHelper(this);
        SQLiteDatabase dbCurrLoc = null;
        try {
            dbCurrLoc = dbCurrLocHelper.getWritableDatabase();
            // Drops the table if it exists. Any error is ignored, and the database is closed in
            // finally.
            dbCurrLoc.execSQL("DROP TABLE IF EXISTS current_location_details");
        } catch (Exception e) {
            //Database exception. Just eat it.
        } finally {
            if (dbCurrLoc != null) {
                dbCurrLoc.close();
            }
        }
    }

    /*
     * If the etag_details table can't be queried by key and value, recreate it.
     */
    private void checkIfCacheTableIsUpdated() {
        CachingDataManagerHelper dbHelper = new CachingDataManagerHelper(this);
        SQLiteDatabase db = null;
        try {
            // If the database cannot be opened writable, the check is skipped.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            return;
        }

        // A probe query on the key and value columns. SQLite raises an error if the table or
        // either column is missing.
        StringBuilder buffer = new StringBuilder();
        buffer.append("SELECT ");
        buffer.append("value");
        buffer.append(" FROM ");
        buffer.append("etag_details");
        buffer.append(" WHERE ");
        buffer.append("key");
        buffer.append(" = 'EULA'");

        try {
            db.rawQuery(buffer.toString(), null);
        } catch (Exception e) {
            try {
                // A failed probe drops the table and recreates it with key, value and locale
                // columns, so it loses any cached etag rows. Errors here are ignored as well.
                db.execSQL("DROP TABLE IF EXISTS etag_details");
                db.execSQL("CREATE TABLE IF NOT EXISTS etag_details("
                        + "_id INTEGER PRIMARY KEY, "
                        + "key TEXT, "
                        + "value TEXT, "
                        + "locale TEXT"
                        + ")");
            } catch (Exception ex) { /*Eat it*/}
        }
        db.close();
    }

    private void showProgressView() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgressView() {
        progressView.setVisibility(View.GONE);
    }

    @SuppressWarnings("unused")
    private boolean isProgressViewVisible() {
        return progressView.getVisibility() == View.VISIBLE;
    }

    private void showProgressSpinner() {
        progressSpinner.setVisibility(View.VISIBLE);
    }

    private void hideProgressSpinner() {
        progressSpinner.setVisibility(View.GONE);
    }

    private boolean isProgressSpinnerVisible() {
        return progressSpinner.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    @SuppressWarnings("unused")
    private boolean isProgressBarVisible() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Switches from the spinner to the determinate bar and sets its value.
     */
    private void setProgressBar(int progress) {
        hideProgressSpinner();
        showProgressBar();
        progressBar.setProgress(progress);
    }

    /**
     * Shows the progress view, sets the spinner and bar visibility from the flags, and stores the
     * resolved string so onSaveInstanceState can save it.
     */
    private void setProgressText(int id, boolean spinner, boolean progress) {
        showProgressView();

        if (spinner) {
            showProgressSpinner();
        } else {
            hideProgressSpinner();
        }

        if (progress) {
            showProgressBar();
        } else {
            hideProgressBar();
        }

        if (AppHelper.getInstance().getDebugFlag()) {
            Log.i(TAG, "progress: '" + getString(id) + "'");
        }

        ((TextView)progressView.findViewById(R.id.progress_text)).setText(id);
        progressText = getString(id);
    }

    /**
     * Same as the resource-id version but for text that is already formatted, such as progress
     * counts.
     */
    private void setProgressText(String text, boolean spinner, boolean progress) {
        showProgressView();

        if (spinner) {
            showProgressSpinner();
        } else {
            hideProgressSpinner();
        }

        if (progress) {
            showProgressBar();
        } else {
            hideProgressBar();
        }

        if (AppHelper.getInstance().getDebugFlag()) {
            Log.i(TAG, "progress: '" + text + "'");
        }

        ((TextView)progressView.findViewById(R.id.progress_text)).setText(text);
        progressText = text;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back marks the exit, cancels pending requests, stops analytics and finishes, then still
        // passes the key to the superclass. Search is consumed here, and every other key goes to
        // the superclass.
        boolean consumed = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //Close the application by back key.
            exitApp = true;
            resetStartupState();
            GoogleAnalyticsWrapper.getInstance(this).stopGA();
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            //Swallow the search key.
            return consumed;
        }

        consumed = super.onKeyDown(keyCode, event);

        return consumed;
    }

    private void onMessageSuccess(GetCategoriesProgressRequest message) {
        ClassifiedsApiProgress progress = message.progress;

        // Updates apply only while the activity is started. A total of 0 shows a copy message with
        // the spinner; otherwise the bar shows completed out of total.
        if (isRunning == true) {
            if (progress.total == 0) {
                setProgressText(getString(R.string.SplashCopyingCategories, progress.completed), true, false);
            } else {
                // On the first counted update the spinner is still visible, so the bar is reset to
                // 0 before the new value is set. Example: completed 120 of 400 shows the creating
                // text with 120 and 400, then progress.progress.
                if (isProgressSpinnerVisible()) {
                    setProgressBar(0);
                }
                setProgressText(getString(R.string.SplashCreatingCategories, progress.completed, progress.total), false, true);
                setProgressBar(progress.progress);
            }
        }
    }

    private void onMessageSuccess(GetLocationsProgressRequest message) {
        ClassifiedsApiProgress progress = message.progress;

        // Updates that arrive while the activity is stopped are logged and dropped.
        if (isRunning == false) {
            Log.w(TAG, "skipping progress");
            return;
        }

        if (progress.total == 0) {
            setProgressText(getString(R.string.SplashCopyingLocations, progress.completed), true, false);
        } else {
            if (isProgressSpinnerVisible()) {
                setProgressBar(0);
            }
            setProgressText(getString(R.string.SplashCreatingLocations, progress.completed, progress.total), false, true);
            setProgressBar(progress.progress);
        }
    }

    private void fetchAndCheckDCS() {
        // Shows the startup-file message with the spinner while the DCS helper fetches.
        setProgressText(R.string.SplashGetStartupFile, true, false);
        dcsHelper = DcsHelper.GetDcsHelperInstance().setClientInterface(this);
        // DCS is fetched once. Its callbacks are continueUi, onDcsUpdate or onDcsError.
        dcsHelper.startDcsWithoutAutoRefresh();
    }

    /*------------------------------------------------------------------------------------
     * continueUi
     * 
     * Called by the DCS handler to let the app continue to the next step.
     * ------------------------------------------------------------------------------------*/
    @Override
    public void continueUi() {
        // Marks DCS as passed and moves on to categories.
        dcsPassed = true;
        performNextStep();
    }

    /*------------------------------------------------------------------------------------
     * onDcsUpdate
     * 
     * Handles DCS update
     * ------------------------------------------------------------------------------------*/
    @Override
    public void onDcsUpdate(DCSManager dcs) {
        // processDcsData decides whether startup may continue. On false, progress is hidden and
        // the machine waits; a later resume can fetch again because dcsPassed is still false.
        dcsPassed = dcsHelper.processDcsData(dcs);
        if (dcsPassed) {
            performNextStep();
        } else {
            hideProgressView();
        }
    }

    /*------------------------------------------------------------------------------------
     * onDcsError
     * 
     * This will fail open, so always call continueUi.
     * ------------------------------------------------------------------------------------*/
    @Override
    public void onDcsError(DCSManager dcs, VolleyError error) {
        continueUi();
    }

    @Override
    public void onDebugDialogFinished(boolean serverDirtied, boolean gaDirtied, boolean dcsDirtied) {
        // The activity finishes whichever flags the debug dialog reports.
        finish();
    }
}
