/*
 * Lists saved searches as rows, each showing its description, its alert type and frequency, and in
 * edit mode a delete icon. Rows reuse their child views through a holder kept in each row's tag. A
 * tap on the delete icon is ignored while the adapter is locked. Otherwise it logs an analytics
 * event and opens a confirmation dialog whose arguments carry the tapped alert, so the owning
 * fragment receives the answer. Drawing a row near the end of the list asks the load-more listener
 * for more.
 */
package com.ebay.app.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.app.R;
import com.ebay.app.fragments.SavedSearchFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.alerts.Alert;
import com.ebay.app.model.alerts.AlertDestination;
import com.ebay.app.util.analytics.GoogleAnalyticsWrapper;

import java.util.ArrayList;

public class SavedSearchAdapter extends BaseAdapter implements View.OnClickListener, SearchAdapterInterface {
	public static final String DELETE_SAVED_SEARCH_DIALOG = "deleteSavedSearchDialog";
	public static final String SAVED_SEARCH_ALERT = "savedSearchAlert";
	private Context context;
    private ArrayList<Alert> searches;
    private LoadMoreListener loadMoreListener;
	/**
	 * Read on every getView call. Changing it alters rows only as they are drawn again, because
	 * setEditMode does not refresh the list itself.
	 */
	public boolean editMode;
	/**
	 * While true, taps on the delete icon do nothing, although the icon still shows in edit mode.
	 */
	private boolean locked;
	private LayoutInflater inflater;
    private SavedSearchFragment fragment;
	
	/**
	 * The list is held by reference, so later changes to it show once the list is redrawn.
	 */
	public SavedSearchAdapter(SavedSearchFragment fragment, Activity context, ArrayList<Alert> list, SavedSearchDeleteListener deleteListener) {
		this.context = context;
		this.searches = list;
        this.fragment = fragment;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setLoadMoreListener(LoadMoreListener listener) {
		this.loadMoreListener = listener;
	}
	
	@Override
	public void setEditMode(boolean val) {
		editMode = val;
	}
	
	@Override
	public boolean getEditMode() {
		return editMode;
	}
	
	public void setLockMode(boolean val) {
		this.locked = val;
	}
	
	public boolean getLockMode() {
		return locked;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty.
		return (searches != null) ? searches.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return searches.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id shifts when items before it are added or
		// removed.
		return position;
	}
	
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	private class SearchHolder {
		public TextView description;
		public TextView typeAndFrequency;
		public ImageView deleteIcon;
		public ImageView emailAlertIcon;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Fires whenever the row five from the end is drawn. For example, with 20 searches,
		// drawing position 15 triggers it, and scrolling back over that row triggers it again.
		// With fewer than five searches the target is negative, so it never fires.
		if( loadMoreListener != null ) {
			if( position == searches.size()-5 ) {
				loadMoreListener.onLoadMore();
			}
		}
		SearchHolder holder;
		
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.saved_search_list_row, parent, false);
			holder = new SearchHolder();
			holder.description = (TextView)convertView.findViewById(R.id.search_description);
			holder.typeAndFrequency = (TextView)convertView.findViewById(R.id.search_type_frequency);
			holder.deleteIcon = (ImageView)convertView.findViewById(R.id.deleteIcon);
			holder.emailAlertIcon = (ImageView)convertView.findViewById(R.id.emailAlertIcon);
			convertView.setTag(holder);
		}else{
			holder = (SearchHolder)convertView.getTag();
		}
		
		Alert searchDetail = (Alert)getItem(position);
		if(searchDetail != null) {
			holder.description.setText(searchDetail.description);
			
			// Only the first destination describes the row.
			AlertDestination alertDest = searchDetail.destinations.get(0);
			String destinationType;
			TextView typeAndFrequency = holder.typeAndFrequency;
			if (alertDest != null) {
				// A destination with no type is shown as email.
				destinationType = (alertDest.destinationType == null) ? AlertDestination.DestinationType.EMAIL.toLocaleString() : alertDest.destinationType.toLocaleString();
				String frequency = alertDest.frequency;
				// A missing frequency or "0" means no alert is sent, so the row shows grey text
				// and the disabled icon.
				if(frequency != null && !frequency.equals("0")) {
				    typeAndFrequency.setText(destinationType + " " + context.getString(R.string.Alert) + " - " + getFrequency(frequency));
				    typeAndFrequency.setTextColor(context.getResources().getColor(R.color.black));
					holder.emailAlertIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.emailalert));
				}else{
					typeAndFrequency.setText(R.string.NoEmailAlert);
					typeAndFrequency.setTextColor(context.getResources().getColor(R.color.gray));
					holder.emailAlertIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.emailalert_disabled));
				}
			} else {
				// Without a destination, the first name in AlertDestinationNames is shown.
				destinationType = context.getResources().getStringArray(R.array.AlertDestinationNames)[0];
				typeAndFrequency.setText(destinationType);
			}
			
			// A recycled row may come from either mode, so both branches set visibility and the
			// listener. The alert put in the icon's tag is what onClick reads.
			if(editMode) {
				holder.deleteIcon.setImageResource(R.drawable.menu_delete);
				holder.deleteIcon.setVisibility(View.VISIBLE);
				holder.deleteIcon.setOnClickListener(this);
				holder.deleteIcon.setTag(searchDetail);
			}else{
				holder.deleteIcon.setVisibility(View.GONE);
				holder.deleteIcon.setOnClickListener(null);
			}
		}
		
		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The tag is the Alert that getView set on the delete icon.
		Alert alert = (Alert)view.getTag();
		if( !locked ) {
            // Log the GA action
            Uri uri = Uri.parse(alert.url);
            // The analytics labels come from the categoryId and locationId query parameters of the
            // saved search URL.
            fragment.googleAnalyticsTrackEvent("HomeSaved", "HomeSaved", "SavedSearchDeleteBegin",
                    GoogleAnalyticsWrapper.makeGAStandardLabelValues(
                            uri.getQueryParameter("categoryId"),
                            uri.getQueryParameter("locationId"),
                            null
                    ));

            // The alert travels in the dialog's arguments under SAVED_SEARCH_ALERT, and both the
            // OK and Cancel buttons point at the fragment's class.
            Bundle bundle = new Bundle();
            bundle.putParcelable(SAVED_SEARCH_ALERT, alert);
            StyledGeneralDialogFragment
                    dialog = StyledGeneralDialogFragment.newInstance(
                        DELETE_SAVED_SEARCH_DIALOG,
                        fragment.getString(R.string.Delete),
                        fragment.getString(R.string.DeleteSavedSearchQuestion),
                        fragment.getString(R.string.OK),
                        fragment.getClass(),
                        fragment.getString(R.string.Cancel),
                        fragment.getClass(),
                        bundle);
            dialog.hideAndShow(fragment.getActivity(),
                    fragment.getFragmentManager(),
                    this.getClass().getName());
		}		
	}

	/**
	 * Treats AlertFrequencyLengths and AlertFrequencyNames as parallel arrays. A value matching
	 * the third length, ignoring case, returns the third name. A value with no match returns
	 * UnknownSavedSearchFrequency filled in with the raw value.
	 */
	private String getFrequency(String frequency) {
		String[] frequencyLengths = context.getResources().getStringArray(R.array.AlertFrequencyLengths);
		for(int i = 0; i < frequencyLengths.length; i++) {
			String f = frequencyLengths[i];
			if(f.equalsIgnoreCase(frequency))
				return context.getResources().getStringArray(R.array.AlertFrequencyNames)[i];
		}
		
		return context.getString(R.string.UnknownSavedSearchFrequency, frequency);
	}
	
	/**
	 * Callback that takes the saved search to delete.
	 */
	public static interface SavedSearchDeleteListener {
		public void onDeleteSavedSearch(Alert savedSearch);
	}
}
