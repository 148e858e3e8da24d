package com.ebay.app.fragments.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.GeolocationHelper;

/**
 * Dialog fragment that allows a location tree to be navigated and a selection made.
 */
public class LocationFilterDialog extends FilterDialog implements GeolocationHelper.GeolocationCallbacks, BaseDialogFragment.OnClickListener {

    /**
     * Request code for the location-settings screen; onActivityResult retries the GPS lookup when
     * a result with this code comes back.
     */
    private final static int GPS_ACTIVITY = 1;

    /**
     * Stays true until returnResult runs, so onDestroy reports a cancel only when no location was
     * ever handed back.
     */
    private boolean canceled = true;

    private final static String DIALOG_DISABLED = "gpsDisabledDialog";
    private final static String DIALOG_TOO_SLOW = "gpsTooSlowDialog";

    private LocationDBWorker worker;
    private GeolocationHelper geo;
    /**
     * 400 is outside every valid latitude (-90 to 90) and marks "no fix yet"; onResume treats only
     * values below 360 as a real fix.
     */
    private double lat = 400.0;
    private double lng;
    private boolean isRefine;
    /**
     * Overriding init to pick one up for a refine which just has different analytics
     *
     * @param rootId  id of the location node that will be at the top level of the navigation
     * @param leafsOnly if true, only leaf nodes can be selected
     * @param listenerTag tag for the fragment implementing the LocationSelectionListener
     * @param isRefine  just to know for analytics
     */
    public void init(String rootId, boolean leafsOnly, String listenerTag, boolean isRefine) {
        super.init(rootId, leafsOnly, listenerTag);
        this.isRefine = isRefine;
    }
    
 
    /**
     * Creates a new LocationFilterDialog based on the specified parameters. 
     * @param rootId id of the location node that will be at the top level of the navigation
     * @param leafsOnly if true, only leaf nodes can be selected
     * @param listenerTag tag for the fragment implementing the LocationSelectionListener
     * @return a newly instantiated fragment
     */
    public static LocationFilterDialog newInstance(String rootId, boolean leafsOnly, String listenerTag) {
        // An empty rootId is replaced by the configured root here; the four-argument form replaces
        // only null.
        return newInstance(rootId == null || rootId.length() == 0 ? AppConfig.getInstance().LOCATIONS_PARENT_ROOT : rootId, leafsOnly, listenerTag, false);
    }

    /**
     * Creates a new LocationFilterDialog based on the specified parameters.
     *
     * @param rootId   id of the location node that will be at the top level of the navigation
     * @param leafsOnly   if true, only leaf nodes can be selected
     * @param listenerTag tag for the fragment implementing the LocationSelectionListener
     * @param isRefine  just to know for analytics
     * @return a newly instantiated fragment
     */
    public static LocationFilterDialog newInstance(String rootId, boolean leafsOnly, String listenerTag, boolean isRefine) {
        LocationFilterDialog dialog = new LocationFilterDialog();
        dialog.init(rootId == null? AppConfig.getInstance().LOCATIONS_PARENT_ROOT : rootId, leafsOnly, listenerTag, isRefine);

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case GPS_ACTIVITY:
                // Back from the location settings, the lookup is tried again; the toast shows only
                // when getGPSLocation reports that a search started.
                if(geo.getGPSLocation())
                    Toast.makeText(getActivity(), getString(R.string.GPSSearching), Toast.LENGTH_LONG).show();
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // geo is created under the same condition that showTitleButton uses. The title button and
        // the settings dialogs call geo directly, so the two conditions must stay in step.
        boolean hasGPS = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        if ((AppConfig.getInstance().IS_GPS_ENABLED && hasGPS) || AppHelper.getInstance().getDeviceFeaturesEnabled()) {
            geo = new GeolocationHelper(getActivity(), null, this);
        }

        // The last fix is restored so that onResume can apply it again after the fragment is
        // recreated.
        if (savedInstanceState != null) {
            lat = savedInstanceState.getDouble("lat");
            lng = savedInstanceState.getDouble("lng");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.BaseDialogFragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The worker is closed on every destroy, whether or not a selection was made.
        getWorker().close();

        // On a real selection returnResult has already stopped GPS and told the listener, so both
        // steps run only on cancel.
        if (canceled) {
            if (geo != null) {
                geo.stopGPS();
            }

            LocationSelectionListener lsl = getListener();
            if (lsl != null) {
                lsl.onLocationSelectionCancel();
            }
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putDouble("lat", lat);
        outState.putDouble("lng", lng);
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.BaseDialogFragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Replays a stored fix that arrived while the dialog was not visible, or that was restored
        // from saved state. It runs only while no node is being browsed.
        if (currentId == null && lat < 360) {
            gpsLocationFound(lat, lng, null);
        }
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#getChildCursor(java.lang.String)
     */
    @Override
    protected Cursor getChildCursor(String id) {
        return getWorker().getLocationChildrenCursor(id);
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#getCursor(java.lang.String)
     */
    @Override
    protected Cursor getCursor(String id) {
        return getWorker().getLocationCursor(id);
    }

    /**
     * Get a reference to the database worker, constructing it if needed.
     *
     * @return the worker
     */
    private LocationDBWorker getWorker() {
        if (worker == null) {
            worker = new LocationDBWorker();
        }

        return worker;
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#returnResult(java.lang.String)
     */
    @Override
    protected void returnResult(String id) {
        // Clear the flag before notifying, so that a destroy triggered by the listener is not also
        // reported as a cancel.
        canceled = false;
        if (geo != null) {
            geo.stopGPS();
        }

        LocationSelectionListener lsl = getListener();
        if (lsl != null) {
            lsl.onLocationSelected(id);
        }
    }

    /**
     * Check if the specified node has any children.
     *
     * @param id the Id of the node to check for children
     * @return true if the specified node has children; false if not 
     */
    @Override
    protected boolean hasChildren(String id) {
        boolean res = false;

        // A null cursor counts as "no children"; the cursor is always closed once it is checked.
        Cursor cur = worker.getLocationChildrenCursor(id);
        if (cur != null) {
            if (cur.getCount() > 0) {
                res = true;
            }
            cur.close();
        }

        return res;
    }

    /** 
     * Get the parent id for the specified node.
     *
     * @param id the node whose parent id is needed
     * @return the parent id
     */
    @Override
    protected String getParentId(String id) {
        return worker.getParentId(id);
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#mapField(android.database.Cursor, int)
     */
    @Override
    protected int mapField(Cursor c, int field) {
        // Maps the parent's abstract field indices to column names. Both an unknown field and a
        // missing column give -1.
        switch(field) {
            case 0:
                return c.getColumnIndex("location_name");
            case 1:
                return c.getColumnIndex("location_id");
            case 2:
                return c.getColumnIndex("child_count");
            case 3:
                return c.getColumnIndex("tag");
            case 4:
                return c.getColumnIndex("distance");
        }

        return -1;
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#isHeaderClickable(java.lang.String)
     */
    @Override
    protected boolean isHeaderClickable(String id) {
        return true;
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#getTitle()
     */
    @Override
    protected int getTitle() {
        return R.string.SelectLocation;
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#canBeDone(java.lang.String)
     */
    @Override
    protected boolean canBeDone(String id) {
        // A null id can never be done. The node must also sit at least LOCATIONS_BROWSE_LIMIT
        // levels deep, so shallow regions cannot be chosen.
        return (id != null && super.canBeDone(id) && worker.getNodeLevel(id) >= AppConfig.getInstance().LOCATIONS_BROWSE_LIMIT);
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#supportsSubtext()
     */
    @Override
    protected boolean supportsSubtext() {
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#getSubtext(java.lang.String)
     */
    @Override
    protected String getSubtext(String id) {
        return null;
    }

    /**
     * Get the listener for results to be returned to.
     *
     * @return the listener (null if none)
     */
    private LocationSelectionListener getListener() {
        // The fragment found by the "listenerTag" argument wins; the activity is used only when
        // that fragment is absent or not a listener.
        LocationSelectionListener listener = null;

        Fragment frag = getFragmentManager().findFragmentByTag(getArguments().getString("listenerTag"));
        if (frag != null && frag instanceof LocationSelectionListener) {
            listener = (LocationSelectionListener)frag;
        }
        if (listener == null && getActivity() instanceof LocationSelectionListener) {
            listener = (LocationSelectionListener)getActivity();
        }

        return listener;
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#showTitleButton()
     */
    @Override
    protected boolean showTitleButton() {
        boolean hasGPS = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);
        return (AppConfig.getInstance().IS_GPS_ENABLED && hasGPS) || AppHelper.getInstance().getDeviceFeaturesEnabled();
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#getTitleButtonText()
     */
    @Override
    protected String getTitleButtonText() {
        return getString(R.string.FindClosestArea);
    }

    /* (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.FilterDialog#onTitleButtonClicked()
     */
    @Override
    protected void onTitleButtonClicked() {
        if (isRefine) {
            super.googleAnalyticsPageView("RefineLocationUserSearch");
        } else {
            super.googleAnalyticsPageView("LocationUserSearch");
        }
        // getGPSLocation's return value decides whether the "searching" toast is shown.
        if(geo.getGPSLocation())
            Toast.makeText(getActivity(), getString(R.string.GPSSearching), Toast.LENGTH_LONG).show();
    }
        
    /**
     * Launch the Android location settings.
     *
     * @param requestCode the request code for the subsequent activity result
     */
    private void showGPSSettings(int requestCode) {
        // Launched for a result, so returning from settings reaches onActivityResult with
        // requestCode.
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, requestCode);
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.util.GeolocationHelper.GeolocationCallbacks#gpsDisabled()
     */
    @Override
    public void gpsDisabled() {
        // Only display the settings dialog if this fragment is currently active.
        if(isResumed()) {
            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(DIALOG_DISABLED, getString(R.string.GPSDisabled), getString(R.string.GPSDisabledMessage), getString(android.R.string.yes), getClass(), getString(android.R.string.no), getClass());
            dialog.hideAndShow(getActivity(), getFragmentManager(), DIALOG_DISABLED);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.util.GeolocationHelper.GeolocationCallbacks#gpsTooSlow()
     */
    @Override
    public void gpsTooSlow() {
        // Only display the settings dialog if this fragment is currently active.
        if(isResumed()) {
            StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(DIALOG_TOO_SLOW, getString(R.string.GPSTooSlow), getString(R.string.GPSTooSlowMessage), getString(android.R.string.yes), getClass(), getString(android.R.string.no), getClass());
            dialog.hideAndShow(getActivity(), getFragmentManager(), DIALOG_TOO_SLOW);
        }
    }

    /**
     * Called when the GPS finds the users location.
     * If we are in auto-select mode, automatically selects the nearest location. Otherwise
     * refills the list with the locations nearest to it.
     */
    @Override
    public void gpsLocationFound(double latitude, double longitude, Object callbackObject) {
        // Stop GPS first so that further updates do not call back into this method while the list
        // is rebuilt.
        geo.stopGPS();

        // The fix is stored before the visibility check, so a fix that arrives while hidden is
        // applied later by onResume.
        lat = latitude;
        lng = longitude;

        // Clearing currentId also stops onResume from applying this fix a second time once a node
        // has been chosen.
        currentId = null;
        
        if (isVisible()){
            Log.d(getClass().getSimpleName(), "gpsLocationFound: latitude "+latitude+ " longitude "+longitude);

            if (AppConfig.getInstance().AUTO_SELECT_NEAREST_LOCATION) {
                // autoSelect - use these coordinates to select a location
                Cursor cur = getWorker().getNearestLocation(latitude, longitude);
                // With no nearest location (null or empty cursor), nothing is selected and the
                // list is left unchanged.
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        cur.moveToFirst();
                        String selection = cur.getString(cur.getColumnIndex("location_id"));
                        setSelection(selection);
                    }
                    cur.close();
                }
            } else {
                // no autoSelect - use this data as a cursor representing locations for the top of
                // the tree instead    
                Toast.makeText(getActivity(), getString(R.string.GPSLocationFoundMessage), Toast.LENGTH_LONG).show();
                // The nearest locations become the top of the list in place of the tree root.
                // currentId stays null so that Done is evaluated against that list.
                setCursor(worker.getNearestLocation(latitude, longitude));
                currentId = null;
                setDoneEnabled();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.util.GeolocationHelper.GeolocationCallbacks#gpsError()
     */
    @Override
    public void gpsError() {
        Toast.makeText(getActivity(), getString(R.string.GPSSearchError), Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean isOwnerBusy() {
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.ebay.app.fragments.dialogs.BaseDialogFragment.OnClickListener#onClick(java.lang.String, int, android.os.Bundle)
     */
    @Override
    public void onClick(String dialogName, int which, Bundle callbackObject) {
        // Both prompts behave the same way: Yes opens the location settings and No stops the GPS
        // search.
        if (dialogName.equals(DIALOG_TOO_SLOW)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showGPSSettings(GPS_ACTIVITY);
            } else {
                geo.stopGPS();
            }
        } else if (dialogName.equals(DIALOG_DISABLED)) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showGPSSettings(GPS_ACTIVITY);
            } else {
                geo.stopGPS();
            }
        }
    }
    
    /**
     * Interface to be implemented by classes that listen for location selection completing.
     */
    public interface LocationSelectionListener {
        /**
         * Called when a location has been selected.
         *
         * @param id id of the selected node.
         */
        void onLocationSelected(String id);

        /**
         * Called when the location selection operation has been canceled.
         */
        void onLocationSelectionCancel();
    }
}
