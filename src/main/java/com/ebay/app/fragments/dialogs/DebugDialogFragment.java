/*
 * A debug settings dialog that lets a tester pick the API server, analytics key and DCS server
 * from configuration maps, toggle logging, proxy and feature flags, set a disk cache size, and
 * read device and database details. onCreate loads current values from AppHelper or from a saved
 * Bundle. onCreateView inflates the layout and fills each control, and onResume moves the spinners
 * to the stored keys. The spinner listeners track which keys differ from the stored ones. Done
 * runs finishDialog, which persists everything and reports the dirty flags to the listener. Cancel
 * only dismisses, while the login-timer and token buttons act at once.
 */
package com.ebay.app.fragments.dialogs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.KeyListener;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CacheDBWorker;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.networking.api.ClassifiedsApiConstants;
import com.ebay.app.networking.api.UserManager;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.StateUtils;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

/**
 * One onClick method serves the four buttons, told apart by view id.
 */
public class DebugDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static final String DEBUG_TITLE = "Debug Menu";

    private LinearLayout rootView;
    /**
     * Insertion order of these maps fixes both the spinner order and the positions getIndex
     * returns, so the two always agree.
     */
    private LinkedHashMap<String, ClassifiedsApiConstants> servers;
    private LinkedHashMap<String, String> gaKeys;
    private LinkedHashMap<String, String> dcsKeys;

    private Spinner serverSpinner;
    private ArrayAdapter<String> serverAdapter;
    /**
     * This initializer is overwritten in onCreate by either the saved Bundle or AppHelper, so it
     * is never what the spinner shows.
     */
    private String serverKey = "Production";

    private Spinner gaSpinner;
    private ArrayAdapter<String> gaAdapter;
    private String gaKey = "Production";

    private Spinner dcsServerSpinner;
    private ArrayAdapter<String> dcsServerAdapter;
    private CheckBox logDcsCheck;
    private CheckBox logGeoTrackingCheck;
    private String dcsKey = "Production";
    private boolean logDcs = false;
    private boolean logGeoTracking = false;

    private CheckBox enableFeaturesCheck;
    private CheckBox internalNamesCheck;
    private CheckBox shareActionCheck;
    private CheckBox useDfpPlaceholdersCheck;
    private CheckBox useAdSenseDfpDebugCheck;
    private CheckBox googlePlayCheck;
    private CheckBox logApiCheck;
    private Button okButton;
    private Button cancelButton;
    private EditText diskCacheSizeText;

    private DebugDialogListener listener;

    private Button loginTimerButton, clearTokenButton;

    private CheckBox proxyCheck;
    private EditText proxyHostText;
    private EditText proxyPortText;

    /**
     * Captured from the host field and reused for the port field; swapping it with null is how the
     * proxy fields are made read-only.
     */
    private KeyListener defaultKeyListener;
    private boolean useProxy = false;
    private String proxyHost = "";
    private String proxyPort = "";

    /**
     * Each dirty flag means the pending choice differs from the stored one, except proxyDirty,
     * which turns true on any proxy checkbox toggle.
     */
    private boolean serverDirty = false;
    private boolean gaDirty = false;
    private boolean dcsDirty = false;
    private boolean proxyDirty = false;

    private int diskCacheSize = 0;

    /**
     * The listener lives only in a field and is not in the arguments Bundle, so a fragment
     * recreated by the framework has a null listener; finishDialog checks for that.
     */
    public static DebugDialogFragment newInstance(DebugDialogListener listener) {
        DebugDialogFragment dialog = new DebugDialogFragment();
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ClassifiedsDialogStyle);
        // The Bundle holds only the three spinner keys and their dirty flags, matching what
        // onSaveInstanceState writes; the logging and proxy fields keep their initializer values
        // on this path.
        if(savedInstanceState != null) {
            serverKey = savedInstanceState.getString("serverKey");
            serverDirty = savedInstanceState.getBoolean("serverDirty");
            gaKey = savedInstanceState.getString("gaKey");
            gaDirty = savedInstanceState.getBoolean("gaDirty");
            dcsKey = savedInstanceState.getString("dcsKey");
            dcsDirty = savedInstanceState.getBoolean("dcsDirty");
        } else {
            serverKey = AppHelper.getInstance().getServerKey();
            gaKey = AppHelper.getInstance().getGAKey();
            dcsKey = AppHelper.getInstance().getDcsServerKey();
            logDcs = AppHelper.getInstance().getLogDcs();
            logGeoTracking = AppHelper.getInstance().getLogStandardTracking();

            useProxy = AppHelper.getInstance().getUseProxy();
            proxyHost = AppHelper.getInstance().getProxyHost();
            proxyPort = AppHelper.getInstance().getProxyPort();
        }
        // The configuration maps are reloaded on both paths because they are never saved in the
        // Bundle.
        servers = AppConfig.getInstance().getAvailableServerConfigurations();
        gaKeys = AppConfig.getInstance().getAvailableGAConfigurations();
        dcsKeys = AppConfig.getInstance().getAvailableDcsConfigurations();

        // Get the saved size for the disk cache;
        diskCacheSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("DiskCacheSize", 4194304);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.debug_dialog_fragment, container, false);
        // Any failure looking up the package version falls back to the bare title, so title setup
        // never aborts view creation.
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            setTitle(DEBUG_TITLE + " (" + version + (AppHelper.getInstance().getDebugFlag() ? " DEBUG" : "") + ")");
        } catch(Exception e) {
            setTitle(DEBUG_TITLE);
        }

        // Each spinner gets its listener before its adapter, so later selection changes always
        // update the matching key and dirty flag.
        serverSpinner = (Spinner)rootView.findViewById(R.id.server_choice);
        serverSpinner.setOnItemSelectedListener(serverListener);
        setupServers();

        gaSpinner = (Spinner)rootView.findViewById(R.id.ga_choice);
        gaSpinner.setOnItemSelectedListener(gaListener);
        setupGA();

        dcsServerSpinner = (Spinner)rootView.findViewById(R.id.dcs_server);
        dcsServerSpinner.setOnItemSelectedListener(dcsListener);
        logDcsCheck = (CheckBox)rootView.findViewById(R.id.dcs_logging_cb);
        logGeoTrackingCheck = (CheckBox) rootView.findViewById(R.id.geo_logging_cb);
        setupEbayServices();

        proxyCheck = (CheckBox)rootView.findViewById(R.id.proxy_cb);
        proxyHostText = (EditText)rootView.findViewById(R.id.proxy_host);
        proxyPortText = (EditText)rootView.findViewById(R.id.proxy_port);
        setupProxy();

        enableFeaturesCheck = (CheckBox)rootView.findViewById(R.id.device_features);
        internalNamesCheck = (CheckBox)rootView.findViewById(R.id.show_internal_names);
        shareActionCheck = (CheckBox)rootView.findViewById(R.id.share_action);
        useDfpPlaceholdersCheck = (CheckBox)rootView.findViewById(R.id.dfp_placeholders);
        useAdSenseDfpDebugCheck = (CheckBox)rootView.findViewById(R.id.adsense_debug);
        googlePlayCheck = (CheckBox)rootView.findViewById(R.id.google_play_check);
        logApiCheck = (CheckBox)rootView.findViewById(R.id.log_api_check);
        setupBooleans();

        loginTimerButton = (Button)rootView.findViewById(R.id.reset_login_timer);
        loginTimerButton.setOnClickListener(this);

        clearTokenButton = (Button)rootView.findViewById(R.id.clear_user_token);
        clearTokenButton.setOnClickListener(this);

        // Must run after rootView is inflated, because it appends rows to the info_section layout
        // inside it.
        fillInfoSection();

        okButton = (Button)rootView.findViewById(R.id.done);
        okButton.setOnClickListener(this);
        cancelButton = (Button)rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);

        // Show the current disk cache size in its text field.
        diskCacheSizeText = (EditText)rootView.findViewById(R.id.disk_cache_size);
        // The field starts with the value loaded in onCreate, and finishDialog parses it back.
        diskCacheSizeText.setText(String.valueOf(diskCacheSize));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Update views based on now-visible values.
        serverSpinner.setSelection(getIndex(servers.keySet(), serverKey));
        gaSpinner.setSelection(getIndex(gaKeys.keySet(), gaKey));
        dcsServerSpinner.setSelection(getIndex(dcsKeys.keySet(), dcsKey));

        // Scroll to top
        rootView.findViewById(R.id.scroll_area).scrollTo(0, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("serverKey", serverKey);
        savedInstanceState.putBoolean("serverDirty", serverDirty);
        savedInstanceState.putString("gaKey", gaKey);
        savedInstanceState.putBoolean("gaDirty", gaDirty);
        savedInstanceState.putString("dcsKey", dcsKey);
        savedInstanceState.putBoolean("dcsDirty", dcsDirty);
    }

    private void setTitle(String value) {
        ((TextView)rootView.findViewById(R.id.title)).setText(value);
    }

    /**
     * Linear scan in iteration order. For keys Production, Staging, QA, the key "QA" gives 2, and
     * an absent key such as "Dev" gives 0. A null key also gives 0, because equals(null) is false.
     */
    private int getIndex(Set<String> keySet, String key) {
        int i=0;
        for(String k : keySet) {
            if(k.equals(key)) {
                return i;
            }
            ++i;
        }
        return 0;
    }

    private void setupServers() {
        // toArray fills the array in map order, so adapter position i is the same i that getIndex
        // counts.
        String[] names = new String[servers.size()];
        servers.keySet().toArray(names);
        serverAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_dialog_spinner_item, names);
        serverSpinner.setAdapter(serverAdapter);
    }

    private void setupGA() {
        String[] names = new String[gaKeys.size()];
        gaKeys.keySet().toArray(names);
        gaAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_dialog_spinner_item, names);
        gaSpinner.setAdapter(gaAdapter);
    }

    private void setupEbayServices() {
        String[] names = new String[dcsKeys.size()];
        dcsKeys.keySet().toArray(names);
        dcsServerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.debug_dialog_spinner_item, names);
        dcsServerSpinner.setAdapter(dcsServerAdapter);
        // The checkboxes start from the fields loaded in onCreate; their states are read again
        // only in finishDialog.
        logDcsCheck.setChecked(logDcs);
        logGeoTrackingCheck.setChecked(logGeoTracking);
    }

    private void setupProxy() {
        // Grab default key listener
        defaultKeyListener = proxyHostText.getKeyListener();

        proxyCheck.setChecked(useProxy);
        proxyHostText.setEnabled(useProxy);
        proxyHostText.setText(proxyHost);
        setKeyListener(proxyHostText, useProxy);

        proxyPortText.setEnabled(useProxy);
        proxyPortText.setText(proxyPort);
        setKeyListener(proxyPortText, useProxy);

        // Any toggle marks the proxy dirty, even toggling back to the original state. Editing host
        // or port text without toggling leaves proxyDirty false; finishDialog then compares those
        // fields with the saved values.
        proxyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                proxyDirty = true;
                proxyHostText.setEnabled(b);
                setKeyListener(proxyHostText, b);
                proxyPortText.setEnabled(b);
                setKeyListener(proxyPortText, b);
            }
        });
    }

    private void setupBooleans() {
        enableFeaturesCheck.setChecked(AppHelper.getInstance().getDeviceFeaturesEnabled());
        internalNamesCheck.setChecked(AppHelper.getInstance().getShowInternalNames());
        shareActionCheck.setChecked(StateUtils.getSavedShareFeature());
        useDfpPlaceholdersCheck.setChecked(StateUtils.getUseDfpPlaceholders());
        useAdSenseDfpDebugCheck.setChecked(StateUtils.getAdSenseDfpDebugFlag());
        googlePlayCheck.setChecked(StateUtils.getGooglePlayCheckFlag());
        logApiCheck.setChecked(StateUtils.getLogApiFlag());
    }

    private boolean proxyTextChanged() {
        return proxyCheck.isChecked()
                && (!proxyHostText.getText().toString().trim().equals(AppHelper.getInstance().getProxyHost())
                || !proxyPortText.getText().toString().trim().equals(AppHelper.getInstance().getProxyPort()));
    }

	/**
	 * Proxy settings are handled first because an unparseable port returns early, leaving the
	 * dialog open with nothing else saved. For example, "80a" fails. An empty port field also
	 * fails, even when the checkbox was just cleared. " 080" parses to 80 and is stored as "80".
	 */
	private void finishDialog() {
        // update port values
        if(proxyDirty || proxyTextChanged()) {
            String host="";
            int port=0;
            try {
                host = proxyHostText.getText().toString().trim();
                port = Integer.parseInt(proxyPortText.getText().toString().trim());
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Invalid port number", Toast.LENGTH_LONG).show();
                return; // Don't dismiss the dialog, and lose the update!
            }
            // The value is written both to AppHelper storage and to the live
            // ClassifiedsApiConstants instance, so later requests see it without a restart.
            AppHelper.getInstance().setUseProxy(proxyCheck.isChecked());
            AppHelper.getInstance().setProxyHost(host);
            AppHelper.getInstance().setProxyPort(Integer.toString(port));
            ClassifiedsApiConstants.getInstance().useProxy = proxyCheck.isChecked();
            ClassifiedsApiConstants.getInstance().proxyHost = host;
            ClassifiedsApiConstants.getInstance().proxyPort = port;
            Toast.makeText(getActivity(), "Proxy settings updated", Toast.LENGTH_LONG).show();
        }

        // These flags are saved unconditionally on every Done, whether or not the user touched
        // them.
        AppHelper.getInstance().setDeviceFeaturesEnabled(enableFeaturesCheck.isChecked());
        AppHelper.getInstance().setShowInternalNames(internalNamesCheck.isChecked());
        StateUtils.saveShareFeature(shareActionCheck.isChecked());
        StateUtils.saveUseDfpPlaceholders(useDfpPlaceholdersCheck.isChecked());
        StateUtils.saveAdSenseDfpDebugFlag(useAdSenseDfpDebugCheck.isChecked());
        StateUtils.saveGooglePlayCheckFlag(googlePlayCheck.isChecked());
        StateUtils.saveLogApiFlag(logApiCheck.isChecked());

        // serverKey was already set by the spinner listener; resetServer persists it and the toast
        // reads it back from AppHelper.
        if(serverDirty) {
            resetServer();
            Toast.makeText(getActivity(), "Changed server to " + AppHelper.getInstance().getServerKey(), Toast.LENGTH_LONG).show();
        }

        if(gaDirty) {
            AppHelper.getInstance().setGAKey(gaKey);
            GoogleAnalyticsWrapper.resetInstance();
            Toast.makeText(getActivity(), "Changed GA Key to " + AppHelper.getInstance().getGAKey(), Toast.LENGTH_LONG).show();
        }

        // dcsDirty here reflects only the spinner choice, so this toast appears only for a server
        // change, not for logging changes.
        if(dcsDirty) {
            AppHelper.getInstance().setDcsServerKey(dcsKey);
            Toast.makeText(getActivity(), "Changed DCS server to " + AppHelper.getInstance().getDcsServerKey(), Toast.LENGTH_LONG).show();
        }

        // A change to either logging checkbox, compared with the stored values before they are
        // overwritten below, is folded into dcsDirty so the listener hears about it too.
        if(AppHelper.getInstance().getLogDcs() != logDcsCheck.isChecked() || AppHelper.getInstance().getLogStandardTracking() != logGeoTrackingCheck.isChecked()) {
            dcsDirty = true;
        }

        AppHelper.getInstance().setLogDcs(logDcsCheck.isChecked());
        AppHelper.getInstance().setLogGeoTracking(logGeoTrackingCheck.isChecked());

        // The listener is notified before the disk cache size is saved and before the dialog is
        // dismissed.
        if(listener != null) {
            listener.onDebugDialogFinished(serverDirty, gaDirty, dcsDirty);
        }

        // Save the disk cache size.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A non-numeric or empty size is ignored, the previous preference stays, and the dialog
        // still dismisses.
        try
        {
            diskCacheSize = Integer.parseInt(diskCacheSizeText.getText().toString());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("DiskCacheSize", diskCacheSize);
            // commit writes synchronously, so the value is stored before dismiss.
            editor.commit();
        }
        catch (Throwable t)
        {
            // Invalid sizes are ignored
        }

        // Reached only when the proxy step did not return early.
        dismiss();

    }

    /**
     * The new server key is stored first and the resets follow it. After them, cached credentials,
     * the analytics instance, the databases and the location and category histograms no longer
     * hold data from the previous server.
     */
    private void resetServer() {
        AppHelper.getInstance().setServerKey(serverKey);
        AppHelper.getInstance().resetAppConfig();
        AppHelper.getInstance().setClassifiedsApiInstance(false);
        UserManager.getInstance().clearApiCredentials();
        GoogleAnalyticsWrapper.resetInstance();
        Utils.resetDatabases();

        // Reset location and category.
        AppHelper.getInstance().setHistogramLocation(null);
        AppHelper.getInstance().setCategoryHistogram(null);
        AppHelper.setLatestAcceptedEulaVersionCode();
    }

    /**
     * Builds read-only rows in the info section. It opens each database worker in turn and closes
     * it before the next is opened.
     */
    private void fillInfoSection() {
        String locale = Locale.getDefault().toString();
        LinearLayout layout = (LinearLayout)rootView.findViewById(R.id.info_section);

        CharSequence str = Html.fromHtml(String.format("<b>Locale:</b> %s", locale));
        layout.addView(getNewTextView(str));

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        String density;
        // Only the five listed densities get names; any other densityDpi value shows the
        // question-mark placeholder.
        switch(dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                density = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhdpi";
                break;
            default:
                density = "?????";
                break;
        }

        str = Html.fromHtml(String.format("<b>Display density:</b> %s", density));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Display size:</b> %dx%d", dm.widthPixels, dm.heightPixels));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>User-Agent:</b> %s", AppHelper.getInstance().getUserAgentString()));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Crittercism Version:</b> %s", AppHelper.getInstance().getCrittercismAppVersion()));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Crittercism App ID:</b> %s", AppHelper.getInstance().getCrittercismAppId()));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Google Play Version:</b> %s", AppHelper.getGooglePlayServicesVersionName(getActivity())));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Google Play Version Code:</b> %d",AppHelper.getGooglePlayServicesVersionCode(getActivity())));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Google Play Status:</b> %s", AppHelper.getGooglePlayServicesStatusString()));
        layout.addView(getNewTextView(str));

        layout.addView(getNewSeparator());

        // Both eTags are read and the cache worker is closed before the category and location
        // workers open.
        CacheDBWorker cacheDBWorker = new CacheDBWorker();
        String categoryETag = cacheDBWorker.getValue("category");
        String locationETag = cacheDBWorker.getValue("location");
        cacheDBWorker.close();

        CategoryDBWorker categoryDBWorker = new CategoryDBWorker();
        // Counts are filtered by the default locale string, for example "en_US", so rows stored
        // under other locales are not counted.
        int categoryCount = categoryDBWorker.getAllCategoriesByLocaleCount(locale);
        str = Html.fromHtml(String.format("<b>Categories:</b> %d", categoryCount));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Category eTag:</b> %s", categoryETag));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Category DB Version:</b> %s", categoryDBWorker.getDatabaseVersion()));
        layout.addView(getNewTextView(str));

        categoryDBWorker.close();

        layout.addView(getNewSeparator());

        LocationDBWorker locationDBWorker = new LocationDBWorker();
        int locationCount = locationDBWorker.getAllLocationsByLocaleCount(locale);
        str = Html.fromHtml(String.format("<b>Locations:</b> %d", locationCount));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Location eTag:</b> %s", locationETag));
        layout.addView(getNewTextView(str));

        str = Html.fromHtml(String.format("<b>Location DB Version:</b> %s", locationDBWorker.getDatabaseVersion()));
        layout.addView(getNewTextView(str));

        locationDBWorker.close();
    }

    /**
     * Each row fills the width, wraps its height and uses 12 dip black text.
     */
    private TextView getNewTextView(CharSequence text) {
        TextView retval = new TextView(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        retval.setLayoutParams(params);
        retval.setText(text);
        retval.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        retval.setTextColor(getActivity().getResources().getColor(R.color.black));

        return retval;
    }

    /**
     * The separator image gets 10 units of top and bottom margin, converted by Utils for the
     * current screen.
     */
    private View getNewSeparator() {
        ImageView retval = new ImageView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        params.topMargin = Utils.getScreenIndependantPixels(getActivity(), 10);
        params.bottomMargin = Utils.getScreenIndependantPixels(getActivity(), 10);
        retval.setImageResource(R.drawable.rowseparator);
        retval.setLayoutParams(params);

        return retval;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.reset_login_timer) {
            UserManager.getInstance().resetLastLoginTimestamp();
            Toast.makeText(getActivity(), "Login timer reset", Toast.LENGTH_LONG).show();
        } else if(v.getId() == R.id.clear_user_token) {
            UserManager.getInstance().resetUserToken();
            Toast.makeText(getActivity(), "User token reset", Toast.LENGTH_LONG).show();
        } else if(v.getId() == R.id.done) {
            // Any exception from finishDialog is swallowed. Settings written before the failure
            // stay written, and dismiss is skipped, so the dialog stays open.
            try {
                finishDialog();
            } catch (Exception e) {
                // swallow
            }
        } else if(v.getId() == R.id.cancel) {
            dismiss();
        }
    }

    /**
     * The key is compared with the stored key, so choosing the original entry again clears
     * serverDirty.
     */
    private AdapterView.OnItemSelectedListener serverListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            serverKey = serverAdapter.getItem(i);
            serverDirty = !serverKey.equals(AppHelper.getInstance().getServerKey());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Same pattern as serverListener, applied to the analytics key and gaDirty.
     */
    private AdapterView.OnItemSelectedListener gaListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            gaKey = gaAdapter.getItem(i);
            gaDirty = !gaKey.equals(AppHelper.getInstance().getGAKey());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Same pattern for the DCS key. finishDialog may later also set dcsDirty for logging changes.
     */
    private AdapterView.OnItemSelectedListener dcsListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            dcsKey = dcsServerAdapter.getItem(i);
            dcsDirty = !dcsKey.equals(AppHelper.getInstance().getDcsServerKey());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * A null key listener blocks typing, even alongside the setEnabled call; enabling restores the
     * listener captured in setupProxy.
     */
    private void setKeyListener(EditText v, boolean enable) {
        v.setKeyListener(enable?defaultKeyListener:null);
    }


    /**
     * Each flag is true when that setting changed during this dialog. For DCS, this includes a
     * change to either logging checkbox.
     */
    public interface DebugDialogListener {
        void onDebugDialogFinished(boolean newServer, boolean newGA, boolean newDcs);
    }

}
