/*
 * Category picker dialog that fills in the hooks it overrides from FilterDialog using a
 * CategoryDBWorker created on first use. It builds cursors for a category's children or for a
 * single category, maps field numbers onto the category table's column names, and reports the
 * picked id to a listener fragment. The "mustBeLeaf" and "listenerTag" arguments decide which
 * child query runs, whether subtext shows and where the result goes. The worker is closed when the
 * fragment is destroyed.
 */
package com.ebay.app.fragments.dialogs;

import android.database.Cursor;
import android.support.v4.app.Fragment;

import com.ebay.app.R;
import com.ebay.app.config.AppConfig;
import com.ebay.app.data.workers.CategoryDBWorker;
import com.ebay.app.util.AppHelper;

public class CategoryFilterDialog extends FilterDialog {

    /**
     * Created on first use by getWorker; hasChildren and getParentId read this field directly, so
     * they expect getWorker to have run first.
     */
    private CategoryDBWorker worker;

    public static CategoryFilterDialog newInstance(String rootId, boolean mustBeLeaf, String listener) {
        CategoryFilterDialog cfd = new CategoryFilterDialog();
        cfd.init(rootId,mustBeLeaf,listener);
        return cfd;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // getWorker creates a worker if none exists yet, so close is called on a non-null instance
        // even when no query ran.
        getWorker().close();
    }

    @Override
    protected Cursor getChildCursor(String id) {

        Cursor cursor;
        // Two flags give four queries: sorting on or off, crossed with whether a leaf must be
        // picked; only the leaf cases use the no-freebies query.
        if (AppConfig.getInstance().SORT_CATEGORIES) {
            // When a leaf must be chosen, freebies are left out.
            if (getArguments().getBoolean("mustBeLeaf"))
                cursor = getWorker().getCategoryCursorNoFreebies(id, true);
            else
                cursor = getWorker().getChildCategoryCursor(id, false);
        } else {
            if (getArguments().getBoolean("mustBeLeaf"))
                cursor = getWorker().getCategoryCursorNoFreebies(id, false);
            else
                cursor = getWorker().getChildCategoryCursorNoOrder(id, false);
        }

        return cursor;
    }

    @Override
    protected Cursor getCursor(String id) {
        return getWorker().getCategoryCursor(id);
    }

    private CategoryDBWorker getWorker() {
        if (worker == null)
            worker = new CategoryDBWorker();
        return worker;
    }

    @Override
    protected void returnResult(String id) {
        // The listener is whichever fragment carries the "listenerTag" argument; if none is found
        // or it does not implement CategorySelectionListener, the selection is dropped without
        // notice.
        Fragment listener = getFragmentManager().findFragmentByTag(getArguments().getString("listenerTag"));
        if (listener != null && listener instanceof CategorySelectionListener)
            ((CategorySelectionListener)listener).onCategorySelected(id);
    }

    public interface CategorySelectionListener {
        void onCategorySelected(String id);
    }

    @Override
    protected boolean hasChildren(String id) {
        boolean hasChildren = false;
        // Any row counts as a child; the cursor is closed here because only its count is needed.
        Cursor cur = worker.getChildCategoryCursor(id,getArguments().getBoolean("mustBeLeaf"));
        if (cur != null) {
            if (cur.getCount()>0)
                hasChildren = true;
            cur.close();
        }
        return hasChildren;
    }

    @Override
    protected String getParentId(String id) {
        return worker.getParentId(id);
    }

    @Override
    protected int mapField(Cursor c, int field) {
        int columnIndex = -1;
        // Field numbers: 0 name, 1 id, 2 child count, 3 id_name; any other number, or a column
        // missing from the cursor, yields -1.
        switch (field) {
            case 0:
                columnIndex = c.getColumnIndex("category_name");
                break;
            case 1:
                columnIndex = c.getColumnIndex("category_id");
                break;
            case 2:
                columnIndex = c.getColumnIndex("child_count");
                break;
            case 3:
                columnIndex = c.getColumnIndex("id_name");
                break;
        }
        return columnIndex;
    }

    @Override
    protected boolean isHeaderClickable(String id) {
        return true;
    }

    @Override
    protected int getTitle() {
        return R.string.SelectYourCategory;
    }

    @Override
    protected boolean supportsSubtext() {
        // If this is for selecting a leaf category, don't show the subtext
        return !getArguments().getBoolean("mustBeLeaf") && AppConfig.getInstance().SUPPORTS_HISTOGRAM;
    }

    @Override
    protected String getSubtext(String id) {
        // Category 55555 shows no ad count
        return id.equals("55555") ? "" : AppHelper.getInstance().getAdCountForCategory(id);
    }

    @Override
    protected boolean showTitleButton() {
        return false;
    }

    @Override
    protected String getTitleButtonText() {
        return null;
    }

    @Override
    protected void onTitleButtonClicked() {
    }
}
