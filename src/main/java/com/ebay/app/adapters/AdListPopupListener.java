/*
 * Callback that receives an ad and the id of the chosen popup action.
 */
package com.ebay.app.adapters;

import com.ebay.app.model.Ad;

public interface AdListPopupListener {
    boolean onPopupItemSelected(Ad ad, int menuItemId);
}
