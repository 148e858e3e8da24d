/*
 * Single-method callback used to request loading more items.
 */
package com.ebay.app.adapters;

public interface LoadMoreListener {
    public void onLoadMore();
}
