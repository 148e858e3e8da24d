package com.ebay.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.data.workers.SearchAttributeDBWorker;
import com.ebay.app.data.workers.SearchDBWorker;
import com.ebay.app.fragments.RecentSearchFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.CategoryMetadata;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.GetCategoryMetadataSearchRequest;
import com.ebay.app.util.AppHelper;
import com.ebay.app.util.Utils;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Adapter class to be used by the RecentSearchFragment.
 * This fires off requests to obtain sort type metadata.
 */
public class RecentSearchAdapter extends CursorAdapter implements SearchAdapterInterface, View.OnClickListener, NetworkCallback {
    /**
     * Dialog tag and bundle keys used by the delete-confirmation dialog built in onClick.
     */
    public static final String DELETE_RECENT_SEARCH_DIALOG = "DeleteRecentSearchDialog";
    public static final String RECENT_SEARCH_GA_LABEL = "RecentSearchGALabel";
    public static final String RECENT_SEARCH_ITEM_ID = "recentSearchItemID";

    private LayoutInflater inflater;
    private String today;
    private String daysAgo;
    private String dayAgo;
    private int idColumn;
    private int categoryColumn;
    private int sortTypeColumn;
    private int locationColumn;
    private int keywordColumn;
    private int dateTimeColumn;

    private SimpleDateFormat timeFormatter;
    /**
     * Set once in the constructor and not refreshed when rows are rebound.
     */
    private long todayInMillis;
    private LocationDBWorker locationWorker;
    private CategoryDBWorker categoryWorker;
    private SearchAttributeDBWorker attributeWorker;

    // Call the delete rs dialog listener...
    private RecentSearchDeleteListener eventListener;

    // fragment is required to bring up the delete alert dialog
    private RecentSearchFragment fragment;

    // the edit mode of the list, should be set on the activity and this will switch the mode
    public boolean editMode;

    // When we display the display type for the sort type, we cache it here so we don't
    // go hitting the db all the time.
    private HashMap<String, String> cachedDisplaySortTypes = new HashMap<String, String>();

    // Keys for which a metadata request has already been sent, so that each row
    // does not fire off a new request every time it is bound.
    private HashMap<String, Boolean> fetchedSortTypes = new HashMap<String, Boolean>();


    public RecentSearchAdapter(RecentSearchFragment fragment, Activity context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.fragment = fragment;
        this.inflater = context.getLayoutInflater();
        this.today = context.getString(R.string.today);
        this.daysAgo = context.getString(R.string.daysAgo);
        this.dayAgo = context.getString(R.string.dayAgo);
        this.todayInMillis = Utils.millisInToday();
        this.locationWorker = new LocationDBWorker();
        this.categoryWorker = new CategoryDBWorker();
        this.attributeWorker = new SearchAttributeDBWorker();
        this.timeFormatter = new SimpleDateFormat(AppConfig.getInstance().DATE_FORMAT);
        // Column indexes are cached. changeCursor and swapCursor refresh them before delegating,
        // so binding never uses indexes from an older cursor. getColumnIndex gives -1 for a
        // missing column.
        this.setColumnsFromCursor(c);
    }

    public void setEditMode(boolean val) {
        this.editMode = val;
    }

    public boolean getEditMode() {
        return this.editMode;
    }

    @Override
    protected void finalize() throws Throwable {
        locationWorker.close();
        categoryWorker.close();
        getCursor().close();
        super.finalize();
    }

    @Override
    public int getItemViewType(int position) {
        // if we need to depend on whether the item is filtered or not to determine if row is enabled, we must disable view recycling
        // because ListView will not inspect existing view to tell if it is enabled
        // we force listview to build a new view to check if row is enabled
        boolean viewTypeEnabled = !AppConfig.getInstance().USE_LOCATION_ID_FOR_NAME_FALLBACK;
        // INVALID_POSITION is -1, the same value as ITEM_VIEW_TYPE_IGNORE. ListView then never
        // recycles these rows, and newView runs for each one.
        return viewTypeEnabled ? super.getItemViewType(position) : ListView.INVALID_POSITION;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.recent_search_list_row, parent, false);

        RecentSearchHolder rs = new RecentSearchHolder(v);

        //Disable if check of filtered locations is enabled and the location lookup fails
        if (AppConfig.getInstance().USE_LOCATION_ID_FOR_NAME_FALLBACK && locationWorker.getLocationName(cursor.getString(locationColumn)).equals("")) {
            rs.adRow.setBackgroundColor(context.getResources().getColor(R.color.disabled_gray));
            rs.locationLookupFailed = true;
        }

        // if editing, display the delete icon.
        if (editMode) {
            rs.deleteIcon.setVisibility(View.VISIBLE);
            rs.deleteIcon.setOnClickListener(this);
            // The holder is the click tag, so onClick reads the searchId of the row's latest
            // binding.
            rs.deleteIcon.setTag(rs);
        } else {
            rs.deleteIcon.setVisibility(View.GONE);
        }

        v.setTag(rs);

        bindView(v, context, cursor);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        RecentSearchHolder rs = (RecentSearchHolder) view.getTag();
        rs.deleteIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
        rs.deleteIcon.setOnClickListener(this);
        rs.deleteIcon.setTag(rs);
        rs.apply(context, cursor);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Column indexes are updated before super swaps the cursor and notifies observers.
        setColumnsFromCursor(cursor);
        super.changeCursor(cursor);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        setColumnsFromCursor(newCursor);
        return super.swapCursor(newCursor);
    }

    private void setColumnsFromCursor(Cursor c) {
        if (c == null) {
            return;
        }
        idColumn = c.getColumnIndex("_id");
        categoryColumn = c.getColumnIndex("category");
        locationColumn = c.getColumnIndex("location");
        keywordColumn = c.getColumnIndex("keyword");
        dateTimeColumn = c.getColumnIndex("time");
        sortTypeColumn = c.getColumnIndex("sort_type");
    }

    @Override
    public void onClick(View view) {
        SearchDBWorker searchWorker = new SearchDBWorker();
        RecentSearchHolder rs = (RecentSearchHolder) view.getTag();
        String rsId = rs.searchId;
        SearchParameters sp = searchWorker.getSearchParams(rs.searchId);
        // A null category or location falls back to the root id, so the analytics label always has
        // both values.
        String catParam = Utils.valueOrDefaultIfNull(sp.categoryId, CategoryDBWorker.rootCategoryId);
        String locParam = Utils.valueOrDefaultIfNull(sp.locationId, LocationDBWorker.rootLocationId);
        String label = GoogleAnalyticsWrapper.makeGAStandardLabelValues(catParam, locParam, null);
        // tracking code for bringing up the dialog.
        fragment.googleAnalyticsTrackEvent("HomeRecent", "HomeRecent", "RecentSearchDeleteBegin", label);

        Bundle args = new Bundle();
        args.putString(RECENT_SEARCH_GA_LABEL, label);
        // Only the search id and label travel in the dialog args. Nothing is deleted in this
        // method.
        args.putString(RECENT_SEARCH_ITEM_ID, rsId);

        StyledGeneralDialogFragment dialog = StyledGeneralDialogFragment.newInstance(
                DELETE_RECENT_SEARCH_DIALOG, fragment.getString(R.string.DeleteRecentSearchTitle),
                fragment.getString(R.string.DeleteRecentSearchQuestion), fragment.getString(R.string.OK),
                fragment.getClass(),
                fragment.getString(R.string.Cancel), fragment.getClass(), args);
        // The dialog is shown under this adapter's class name.
        dialog.hideAndShow(fragment.getActivity(), fragment.getFragmentManager(), getClass().getName());
    }

    /**
     * Sets the delete listener
     *
     * @param listener
     */
    public void setEventListener(RecentSearchDeleteListener listener) {
        eventListener = listener;
    }

    /**
     * Interface for events to be passed to activity listening to this adapter
     */
    public interface RecentSearchDeleteListener {
        /**
         * Fires when a recent search is to be deleted
         */
        public void onDeleteRecentSearch(String searchID, String searchGADescription);

        /**
         * Fires when an error message should be shown
         */
        public void onShowErrorDialog(String message);
    }

    /**
     * Gets the display sort type for a given sort string (from the database)
     *
     * @param categoryId         ID of category in which we're searching
     * @param databaseSortString Sort type returned by database (original from XML)
     * @return localized text by which users would sort by the given sort type.
     * If we need more metadata still, it returns null.
     */
    public String getDisplaySortType(String categoryId, String databaseSortString) {
        // Map the 55555 category id to the root category id.
        if (categoryId.equals("55555")) {
            categoryId = CategoryDBWorker.rootCategoryId;
        }

        // Concat category id with database string to create unique key
        String hashKey = categoryId + databaseSortString;
        String displayString;

        // See if we cached the display sort type before
        displayString = cachedDisplaySortTypes.get(hashKey);

        // If we have we should just get it as a normal text
        if (displayString == null) {
            // Get metadata for category ID
            CategoryMetadata metadata = attributeWorker.getMetadata(categoryId);

            // We're only interesting in the metadata if we have sort types.
            if (metadata != null) {
                // Store sort types for easy access
                ArrayList<String> sortTypes = metadata.sortTypes;
                ArrayList<String> sortTypesDisplay = metadata.sortTypesDisplay;

                // If we have no sort types return null, else we'll try to find the display string
                if (metadata.sortTypes == null || metadata.sortTypes.size() == 0) {
                    return null;
                }

                // Loop through all sorts to return the appropriate one
                for (int i = 0; i < sortTypes.size(); i++) {
                    if (sortTypes.get(i).equalsIgnoreCase(databaseSortString)) {
                        // Found it!

                        // Store the sort type in the cached set
                        displayString = sortTypesDisplay.get(i);
                        cachedDisplaySortTypes.put(hashKey, displayString);
                        return displayString;
                    }
                }
            } else if (fetchedSortTypes.get(hashKey) == null) {
                // We don't have metadata for this sort type. So we have to get it, if we haven't already tried
                fetchedSortTypes.put(hashKey, true);
                getMoreMetadata(categoryId);
            }

            displayString = null;
        }

        return displayString;
    }

    /**
     * Fires off a new network request to get additional metadata
     *
     * @param categoryId
     */
    private void getMoreMetadata(String categoryId) {
        // The 55555 category id is requested as the root category id.
        GetCategoryMetadataSearchRequest req = new GetCategoryMetadataSearchRequest(
                categoryId.equals("55555") ? CategoryDBWorker.rootCategoryId : categoryId);
        // The tag is the class name, the same name pauseNetwork, resumeNetwork and
        // cancelAllRequests use.
        req.setTag(this.getClass().getName());

        // Keep the original 55555 category id as the callback object.
        if (categoryId.equals("55555")) {
            req.setCallbackObject(categoryId);
        }
        req.sendMessage(this);
    }

    @Override
    public void onSuccess(CommonApiBase<?> call) {
        if (call instanceof GetCategoryMetadataSearchRequest) {
            onMessageSuccess((GetCategoryMetadataSearchRequest) call);
        }
    }

    private void onMessageSuccess(GetCategoryMetadataSearchRequest call) {
        // Get the category ID for the query
        String categoryId = call.getCategoryId();

        // Get the metadata, which will contain all the information
        CategoryMetadata metadata = call.getResult();

        // Get the etag of the response
        String etag = call.getEtag();

        // Metadata is stored only when both an etag and metadata arrived. notifyDataSetChanged
        // rebinds the rows so getDisplaySortType can find it in the database.
        if (etag != null && metadata != null) {
            attributeWorker.insertMetadata(categoryId, metadata, etag);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onError(CommonApiBase<?> call) {
        // Interrupted requests are dropped without an error dialog.
        if (call.isInterrupted()) {
            return;
        }

        if (call instanceof GetCategoryMetadataSearchRequest) {
            onError((GetCategoryMetadataSearchRequest) call);
        }
    }

    public void onError(GetCategoryMetadataSearchRequest call) {
        // setEventListener must have been called before an error arrives, or this dereferences
        // null.
        eventListener.onShowErrorDialog(call.getErrorString());
    }

    public void pauseNetwork() {
        AppHelper.getInstance().getGeneralNetworkManager().pauseNetwork(getClass().getName());
    }

    public void resumeNetwork() {
        // Paused requests for this tag resume and report back to this adapter.
        AppHelper.getInstance().getGeneralNetworkManager().resumeNetwork(getClass().getName(), true, true, this);
    }

    public void cancelAllRequests() {
        AppHelper.getInstance().getGeneralNetworkManager().cancelAllRequestsForTag(getClass().getName());
    }

    /**
     * One holder per row view, stored as its tag. Each apply call overwrites searchId and the
     * texts.
     */
    public class RecentSearchHolder {
        private TextView category;
        private TextView location;
        private TextView keyword;
        private TextView date;
        private TextView sortLabel;
        private TextView sortDescription;
        private ImageView deleteIcon;
        private ViewGroup adRow;
        private boolean locationLookupFailed;

        public String searchId;

        public RecentSearchHolder(View v) {
            adRow = (ViewGroup) v.findViewById(R.id.ad_list_row);
            category = (TextView) v.findViewById(R.id.category);
            location = (TextView) v.findViewById(R.id.location);
            keyword = (TextView) v.findViewById(R.id.keyword);
            sortLabel = (TextView) v.findViewById(R.id.sortLabel);
            sortDescription = (TextView) v.findViewById(R.id.sortDescription);
            date = (TextView) v.findViewById(R.id.date);
            deleteIcon = (ImageView) v.findViewById(R.id.deleteIcon);
            locationLookupFailed = false;
        }

        public void apply(Context context, Cursor c) {
            searchId = c.getString(idColumn);

            String catId = c.getString(categoryColumn);
            String categoryName = categoryWorker.getCategoryName(catId);
            String categoryIdName = categoryWorker.getCategoryIdName(catId);
            Utils.setInternalNameTextView(category, categoryName, categoryIdName);

            String locationName;
            // Stays null in fallback mode, so no internal id name is shown for the location.
            String locationIdName = null;
            // check if we should use location id as fallback for name
            if (AppConfig.getInstance().USE_LOCATION_ID_FOR_NAME_FALLBACK) {
                // get the location name, else default back to location id
                locationName = locationWorker.getLocationNameDefaultingToIdIfNoMatch(c.getString(locationColumn));
            } else {
                // get the actual location name
                locationName = locationWorker.getLocationName(c.getString(locationColumn));
                locationIdName = locationWorker.getLocationIdName(c.getString(locationColumn));
            }
            Utils.setInternalNameTextView(getLocation(), locationName, locationIdName);

            // Get the localized text for the recent search sort type, if available
            String displaySortType = getDisplaySortType(catId, c.getString(sortTypeColumn));
            // Null means the metadata is not there yet. The row shows no sort text until
            // notifyDataSetChanged rebinds it.
            if (displaySortType != null) {
                // Display the label
                sortLabel.setVisibility(View.VISIBLE);
                sortDescription.setVisibility(View.VISIBLE);

                // Append the XML name when internal names are shown
                if (AppHelper.getInstance().getShowInternalNames()) {
                    // Get the original recent search sort type value
                    displaySortType = context.getString(R.string.XMLNameIdFormat, displaySortType, c.getString(sortTypeColumn));
                }

                // Set the description
                sortDescription.setText(" " + displaySortType + ".");
            } else {
                // No text description for this sort type yet. Hide it.
                sortLabel.setVisibility(View.GONE);
                sortDescription.setVisibility(View.GONE);
            }

            String kt = c.getString(keywordColumn);
            keyword.setText(kt);
            // A null or empty keyword hides the view.
            if (kt != null && !kt.equals("")) {
                keyword.setVisibility(View.VISIBLE);
            } else {
                keyword.setVisibility(View.GONE);
            }

            // The stored time is compared with currentTimeMillis, so it is read as epoch
            // milliseconds.
            long timeDiff = System.currentTimeMillis() - c.getLong(dateTimeColumn);

            if (timeDiff < todayInMillis) {
                date.setText(today);
            } else if (timeDiff < todayInMillis + 1000 * 60 * 60 * 24) {
                date.setText(dayAgo);
            } else if (timeDiff < todayInMillis + 1000 * 60 * 60 * 24 * 2) {
                date.setText(String.format(daysAgo, "2"));
            } else if (timeDiff < todayInMillis + 1000 * 60 * 60 * 24 * 3) {
                date.setText(String.format(daysAgo, "3"));
            } else {
                // Anything older than the three-day bucket shows the stored time formatted with
                // DATE_FORMAT.
                date.setText(timeFormatter.format(new Date(c.getLong(dateTimeColumn))));
            }
        }

        public TextView getLocation() {
            return location;
        }

        public boolean getLocationLookupFailed() {
            return locationLookupFailed;
        }
    }
}
