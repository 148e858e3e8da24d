package com.ebay.app.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.fragments.WatchAdListFragment;
import com.ebay.app.fragments.dialogs.StyledGeneralDialogFragment;
import com.ebay.app.model.Ad;

import java.util.List;

/**
 * Handles the display and delete of list of ads Watched by the user.
 * <p>
 *
 */
public class WatchListAdapter extends AdListAdapter implements View.OnClickListener {
    public final static String DELETE_AD_DIALOG_NAME = "deleteAd";
    public final static String AD_TAG_INT = "adTagInt";
    private boolean editMode; // True if watchlist is in edit mode
    private WatchListDeleteListener deleteListener; // for deletions from the list
    private boolean locked; // True if adapter should not respond to clicks
    private WatchAdListFragment fragment;

    /*
     * *****************************************************************************************
     * PUBLIC INTERFACE
     * *****************************************************************************************
     */
    public interface WatchListDeleteListener {
        void deleteAd(Ad ad);
    }

    /**
     * editMode and deleteListener are kept; showFeatures is overridden from config for the watch
     * list.
     */
    public WatchListAdapter(WatchAdListFragment fragment, Activity parent, List<Ad> adArray, boolean twoPanes, boolean editMode, WatchListDeleteListener deleteListener) {
        super(parent, adArray, twoPanes);
        this.fragment = fragment;
        this.editMode = editMode;
        this.deleteListener = deleteListener;

        this.showFeatures = AppConfig.getInstance().SHOW_AD_FEATURES_IN_WATCHLIST;
    }

    public void setEditMode(boolean val) {
        editMode = val;
    }

    public boolean getEditMode() {
        return editMode;
    }

    public void setLockMode(boolean val) {
        locked = val;
    }

    public boolean getLockMode() {
        return locked;
    }

    /*
     * *****************************************************************************************
     * List support
     * *****************************************************************************************
     */
    @Override
    // This taps into the default getView and dresses the standard View a bit.
    public final View getView(int position, View convertView, ViewGroup parent) {

        View rowView = super.getView(position, convertView, parent);
        // Relies on the base adapter always tagging its rows with an AdHolder.
        AdHolder holder = (AdHolder) rowView.getTag();

        if (editMode) {
            holder.arrow.setVisibility(View.VISIBLE);
            holder.arrow.setImageResource(R.drawable.menu_delete);
            // Rows are recycled, so the tag is refreshed on every bind so that onClick reads this
            // row's position.
            holder.arrow.setTag(Integer.valueOf(position)); // Tag the arrow with new position
            holder.arrow.setOnClickListener(this);
        } else {
            holder.arrow.setImageResource(R.drawable.chevron);
            // Clearing the listener stops a row recycled from edit mode from still opening the
            // delete dialog.
            holder.arrow.setOnClickListener(null);
        }

        return rowView;
    }


    /*
     * *****************************************************************************************
     * Event handling
     * *****************************************************************************************
     */
    /**
     * Handle clicks on the arrow for each ad in the list - bring up dialog asking if user really wants to delete the ad from the WL.
     */
    public void onClick(View v) {

        // If the user somehow gets to the fragment without any ads loaded -- ignore the click event
        // Also, if the adapter has been locked -- ignore the click event
        if (getCount() == 0 || getLockMode()) {
            return;
        }

        Bundle args = new Bundle();
        // The Integer set as the arrow's tag in getView; it travels in the dialog args under
        // AD_TAG_INT.
        args.putInt(AD_TAG_INT, (Integer) v.getTag());

        Resources res = v.getContext().getResources();

        // DELETE_AD_DIALOG_NAME and the fragment's class identify this dialog; only OK and Cancel
        // buttons are given.
        StyledGeneralDialogFragment builder = StyledGeneralDialogFragment.newInstance(
                DELETE_AD_DIALOG_NAME, res.getString(R.string.Delete),
                res.getString(R.string.DeleteQuestion),
                res.getString(R.string.OK),
                fragment.getClass(),
                res.getString(R.string.Cancel), null, args);

        // The adapter's class name serves as the dialog's tag.
        builder.hideAndShow(fragment.getActivity(), fragment.getFragmentManager(), getClass().getName());
    }
}
