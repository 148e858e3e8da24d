/*
 * Adds a PopupMenu to the my-ads list, anchored on a row's arrow view, whose items depend on the
 * ad's state and on AppConfig flags; Delete is added for every ad. Each item's id is the string
 * resource id of its label. onMenuItemClick forwards that id, together with the inherited popupAd,
 * to popupListener.
 */
package com.ebay.app.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.model.Ad;

import java.util.List;

/**
 * ListAdapter for the current user's ads with a popup menu, for API 11+
 */
@TargetApi(11)
public class MyICSAdListAdapter extends MyAdListAdapter implements PopupMenu.OnMenuItemClickListener {

    public MyICSAdListAdapter(Activity context, List<Ad> ads, boolean dualPane, boolean showPrice, boolean showPopupMenu, boolean showStats) {
        super(context, ads, dualPane, showPrice, showPopupMenu, showStats);
    }

    /**
     * Creates the popup menu
     */
    @Override
    public void showPopupMenu(Ad ad, AdHolder holder) {
        // The superclass call runs before the menu is built.
        super.showPopupMenu(ad, holder);

        // Construct popup menu
        PopupMenu popup = new PopupMenu(context, holder.arrow);

        // Add promote menu item
        if (AppConfig.getInstance().SUPPORTS_PROMOTE_AD && ad.isActive()) {
            popup.getMenu().add(0, R.string.Promote, 0, context.getString(R.string.Promote));
        }

        // Add edit menu item
        if (ad.isActive() || ad.isDelayed()) {
            popup.getMenu().add(0, R.string.Edit, 0, context.getString(R.string.Edit));
        }

        // Add activate/deactivate menu item
        if (AppConfig.getInstance().ALLOW_USER_AD_STATUS_CHANGE) {
            // At most one status item is added, and the branches are checked in order; a paused ad
            // that is also payable gets Activate, not PayToActivate, when deactivation is allowed.
            if (ad.isActive()) {
                if (AppConfig.getInstance().ALLOW_USER_AD_STATUS_DEACTIVATE) {
                    popup.getMenu().add(0, R.string.Deactivate, 0, context.getString(R.string.Deactivate));
                }
            } else if (AppConfig.getInstance().ALLOW_USER_AD_STATUS_DEACTIVATE && ad.isPaused()) {
                popup.getMenu().add(0, R.string.Activate, 0, context.getString(R.string.Activate));
            } else if (AppConfig.getInstance().SUPPORTS_PAID_POST && ad.isPayable()) {
                popup.getMenu().add(0, R.string.PayToActivate, 0, context.getString(R.string.PayToActivate));
            } else if (!AppConfig.getInstance().ANONYMOUS_POST_AD_NO_ACTIVATION && ad.isPending()) {
                // This item reuses the Activate id with the anonymous label, so the listener
                // receives the same id as for a paused ad's Activate.
                popup.getMenu().add(0, R.string.Activate, 0, context.getString(R.string.AnonymousActivate));
            }
        }

        // Add delete menu item
        popup.getMenu().add(0, R.string.Delete, 0, context.getString(R.string.Delete));

        // Show the popup
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Passes the selected popup menu item to the popup listener
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false when no listener is set, leaving the click unhandled.
        return popupListener != null && popupListener.onPopupItemSelected(popupAd, menuItem.getItemId());
    }
}
