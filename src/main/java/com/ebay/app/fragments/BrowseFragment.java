/*
 * Lists categories from the local database with ad counts for the current location, and opens
 * either a deeper list or the ad results. Each screen owns a CategoryDBWorker and a cursor
 * adapter: the cursor is closed when the view goes and the worker when the fragment goes. On
 * resume it sends a histogram request only if the location differs from the one last loaded,
 * stores the counts through AppHelper and redraws the list. A click pushes another BrowseFragment
 * one level deeper, or an ad list for a category-only search, onto the host's stack.
 */
package com.ebay.app.fragments;

import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ebay.app.R;
import com.ebay.app.adapters.BrowseListAdapter;
import com.ebay.app.config.AppConfig;
import com.ebay.app.config.Constants;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.data.workers.LocationDBWorker;
import com.ebay.app.model.SearchParameters;
import com.ebay.app.networking.CommonApiBase;
import com.ebay.app.networking.NetworkCallback;
import com.ebay.app.networking.api.GetCategoriesHistogramRequest;
import com.ebay.app.util.AppHelper;

/**
 * The first Browse screen: the root category and its children with their ad counts in the
 * current location. A category with children opens their list, down to
 * CategoryDBWorker.maxBrowseLevel; any other row opens that category's ads.
 */
public class BrowseFragment extends BaseFragment implements AdapterView.OnItemClickListener, NetworkCallback {

    /**
     * Argument: browse depth of this list, 0 for the first screen.
     */
    public static final String LEVEL = "level";

    /**
     * Location the ad counts were last loaded for; shared because the counts are app-wide.
     */
    private static String histogramLocationId;

    private CategoryDBWorker categoryWorker;
    private BrowseListAdapter adapter;
    private String parentId;
    /**
     * Stays 0 when no arguments are given, which is also the case where parentId is the root.
     */
    private int level;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryWorker = new CategoryDBWorker();

        // The root is the default for the first screen; when arguments are given, their category
        // replaces it.
        parentId = CategoryDBWorker.rootCategoryId;
        Bundle args = getArguments();
        if (args != null) {
            parentId = args.getString(Constants.CATEGORY_ID);
            level = args.getInt(LEVEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.browse_fragment, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.browseList);
        adapter = new BrowseListAdapter(getActivity(), getCategoryCursor());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * The first screen lists the root and its children; a deeper one lists its parent first, so
     * the whole parent category can be opened too.
     */
    private Cursor getCategoryCursor() {
        if (level == 0) {
            return categoryWorker.getTopLevelCategoryCursor();
        }
        // MergeCursor lists the parent row first and the children after it, so position 0 on a
        // deeper screen is the parent itself.
        return new MergeCursor(new Cursor[] {categoryWorker.getCategoryCursor(parentId),
                categoryWorker.getChildCategoryCursor(parentId, false)});
    }

    @Override
    public void onResume() {
        super.onResume();
        googleAnalyticsPageView(level == 0 ? "HomeBrowse" : "Category");
        showLocationBreadcrumb();
        resumeNetwork(this);

        // Counts are loaded again whenever the current location has changed.
        String locationId = LocationDBWorker.getCurrentLocationId();
        // Skipped when the counts already match this location or a request is still pending. Two
        // null locations count as equal, because TextUtils.equals treats them that way.
        if (AppConfig.getInstance().SUPPORTS_HISTOGRAM && !TextUtils.equals(locationId, histogramLocationId) && !hasRequests()) {
            showProgressBar();
            // Counts are always asked for from the root down, whatever level this screen shows.
            new GetCategoriesHistogramRequest(locationId, CategoryDBWorker.rootCategoryId).setTag(getNetworkTag()).sendMessage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseNetwork(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the cursor.
        adapter.changeCursor(null);
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView has closed the cursor, so the worker is closed once nothing
        // reads from it.
        categoryWorker.close();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor c = (Cursor) adapter.getItem(position);
        String categoryId = c.getString(c.getColumnIndex("category_id"));
        int childCount = Integer.parseInt(c.getString(c.getColumnIndex("child_count")));

        // The categoryId check stops the parent row at the top of a deeper list from opening the
        // same list again; at maxBrowseLevel every row opens ads. Example: at level 1, clicking a
        // child with child_count 2 pushes level 2, while clicking the parent row opens its ads.
        if (childCount > 0 && level < CategoryDBWorker.maxBrowseLevel && !categoryId.equals(parentId)) {
            BrowseFragment next = new BrowseFragment();
            Bundle args = new Bundle();
            args.putString(Constants.CATEGORY_ID, categoryId);
            args.putInt(LEVEL, level + 1);
            next.setArguments(args);
            pushToStack(next);
        } else {
            // A search without keyword in the current location.
            SearchParameters searchParameters = new SearchParameters();
            searchParameters.categoryId = categoryId;
            Bundle query = new Bundle();
            searchParameters.writeToBundle(query);
            BaseFragment adList = getAdListFragment();
            adList.setArguments(query);
            pushToStack(adList);
        }
    }

    @Override
    public void onSuccess(CommonApiBase<?> api) {
        if (api instanceof GetCategoriesHistogramRequest) {
            GetCategoriesHistogramRequest request = (GetCategoriesHistogramRequest) api;
            hideProgressBar();
            // Counts are stored before histogramLocationId is set, so the location is recorded
            // only once its counts are in place.
            AppHelper.getInstance().setCategoryHistogram(categoryWorker, request.getResult(), request.locationId, CategoryDBWorker.rootCategoryId);
            histogramLocationId = request.locationId;
            // The cursor stays the same; the adapter redraws its rows to show the new counts.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Without counts the categories are still listed; the next resume asks again.
     */
    @Override
    public void onError(CommonApiBase<?> api) {
        if (api instanceof GetCategoriesHistogramRequest) {
            hideProgressBar();
            // The counts are replaced by null rather than kept from an earlier location.
            AppHelper.getInstance().setCategoryHistogram(null);
            adapter.notifyDataSetChanged();
        }
    }
}
