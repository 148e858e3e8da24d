/*
 * Country picker dialog that fills in the hooks it overrides from FilterDialog using an in-memory
 * two-level tree instead of a database. init loads country names and codes from resources into one
 * MatrixCursor under a virtual "All countries" root with id "0". getChildCursor and getCursor
 * rewind and scan that shared cursor to build fresh cursors for the root's children or for a
 * single id. The chosen code goes to a listener found by fragment tag, falling back to the hosting
 * activity.
 */
package com.ebay.app.fragments.dialogs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.app.Fragment;

import com.ebay.app.R;

public class CountryFilterDialog extends FilterDialog {

    private static final String COLUMN_ROW_ID = "_id";
    private static final String COLUMN_COUNTRY_ID = "CountryId";
    private static final String COLUMN_COUNTRY_NAME = "CountryName";
    private static final String COLUMN_PARENT_ID = "ParentId";
    private static final String COLUMN_CHILD_COUNT = "ChildCount";

    private static final String[] columnNames = {
            COLUMN_ROW_ID, COLUMN_COUNTRY_ID, COLUMN_COUNTRY_NAME, COLUMN_PARENT_ID, COLUMN_CHILD_COUNT};
    public static final String ROOT_COUNTRY_ID = "0";

    /**
     * Built by init on the first cursor request; its position is shared between scans, which is
     * why each scan calls moveToFirst before iterating.
     */
    private MatrixCursor countryCursor;


    public static CountryFilterDialog newInstance(String rootId, boolean mustBeLeaf, String listener) {
        CountryFilterDialog cfd = new CountryFilterDialog();
        cfd.init(rootId, mustBeLeaf, listener);
        return cfd;
    }

    /**
     * Needs an attached fragment, since it reads resources; CountryCodes must have at least as
     * many entries as CountryNames, as they are paired by index.
     */
    public void init() {
        // Get Array of country names from resource
        final String[] countryNames = getResources().getStringArray(R.array.CountryNames);
        // Get Array of country codes from resource
        final String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);

        countryCursor = new MatrixCursor(columnNames);

        // Set virtual country with root id as 0.
        // All the countries will be its child, and merge into one list
        Object[] values = new Object[]{0, ROOT_COUNTRY_ID, getString(R.string.AllCountries), "", countryNames.length};
        // The root's parent is an empty string, so the children scan, which matches parent "0",
        // never picks up the root itself.
        countryCursor.addRow(values);

        // Load Table rows into cursor
        int row = 1;
        // Row ids continue from 1 after the root; for example, with three names the countries
        // become rows 1 to 3, each with parent "0" and child count 0, while the root row's child
        // count is 3.
        for (int i = 0; i < countryNames.length; i++, row++) {
            values = new Object[]{row, countryCodes[i], countryNames[i], ROOT_COUNTRY_ID, 0};
            countryCursor.addRow(values);
        }

        countryCursor.moveToFirst();
    }

    private CountrySelectionListener getListener(){
        CountrySelectionListener listener = null;
        Fragment frag;
        // A fragment with the "listenerTag" tag is preferred; the activity is used only when no
        // such fragment implements CountrySelectionListener, and null is returned if neither does.
        String l = getArguments().getString("listenerTag");
        frag = getFragmentManager().findFragmentByTag(l);

        if (frag != null && frag instanceof CountrySelectionListener) {
            listener = (CountrySelectionListener) frag;
        }
        if (listener == null && getActivity() instanceof CountrySelectionListener)
            listener = (CountrySelectionListener) getActivity();
        return listener;
    }

    @Override
    protected Cursor getChildCursor(String id) {
        if (countryCursor == null)
            init();

        MatrixCursor newCursor = null;

        // Only the root has children here; any other id yields a null cursor.
        if (id.equals(ROOT_COUNTRY_ID)) {
            newCursor = new MatrixCursor(columnNames);
            countryCursor.moveToFirst();
            while (!countryCursor.isAfterLast()) {
                String parentCountryId = countryCursor.getString(countryCursor.getColumnIndex(COLUMN_PARENT_ID));
                if (parentCountryId.equals(id)) {
                    int rowId = countryCursor.getInt(countryCursor.getColumnIndex(COLUMN_ROW_ID));
                    String countryId = countryCursor.getString(countryCursor.getColumnIndex(COLUMN_COUNTRY_ID));
                    String countryName = countryCursor.getString(countryCursor.getColumnIndex(COLUMN_COUNTRY_NAME));
                    int childCount = countryCursor.getInt(countryCursor.getColumnIndex(COLUMN_CHILD_COUNT));
                    Object[] values = new Object[]{rowId, countryId, countryName, parentCountryId, childCount};
                    newCursor.addRow(values);
                }
                countryCursor.moveToNext();
            }

            // Both kinds of returned cursor are moved to their first row, so callers can read them
            // without positioning them.
            newCursor.moveToFirst();
        }

        return newCursor;
    }

    @Override
    protected Cursor getCursor(String id) {
        if (countryCursor == null)
            init();

        MatrixCursor newCursor = new MatrixCursor(columnNames);
        countryCursor.moveToFirst();
        while(!countryCursor.isAfterLast()) {
            // Linear scan over every row; the first row whose code equals id is copied into a
            // one-row cursor, so "0" returns the root row.
            String countryId = countryCursor.getString(countryCursor.getColumnIndex(COLUMN_COUNTRY_ID));
            // If this is the row we want (only should happen once in the whole set).
            if (countryId.equals(id)) {
                int rowId = countryCursor.getInt(countryCursor.getColumnIndex(COLUMN_ROW_ID));
                String countryName = countryCursor.getString(countryCursor.getColumnIndex(COLUMN_COUNTRY_NAME));
                String parentCountryId = countryCursor.getString(countryCursor.getColumnIndex(COLUMN_PARENT_ID));
                int childCount = countryCursor.getInt(countryCursor.getColumnIndex(COLUMN_CHILD_COUNT));
                Object[] values = new Object[]{rowId, countryId, countryName, parentCountryId, childCount};
                newCursor.addRow(values);

                newCursor.moveToFirst();

                return newCursor;
            }
            else
                countryCursor.moveToNext();
        }

        // An invalid id was passed in
        return null;
    }

    public interface CountrySelectionListener {
        void onCountrySelected(String id);
        void onCountrySelectionCancel();
    }

    @Override
    protected void returnResult(String id) {
        // With no listener found, the selection is dropped.
        CountrySelectionListener csl = getListener();
        if (csl != null)
            csl.onCountrySelected(id);
    }

    @Override
    protected boolean hasChildren(String id) {
        // Only root has children
        return id.equals(ROOT_COUNTRY_ID);
    }

    @Override
    protected String getParentId(String id) {
        // Only root has no parent
        return id.equals(ROOT_COUNTRY_ID) ? null : ROOT_COUNTRY_ID;
    }

    @Override
    protected int mapField(Cursor c, int field) {
        int columnIndex = -1;
        // Field 0 name, 1 code, 2 child count; there is no field 3 here, so it and any other
        // number give -1.
        switch (field) {
            case 0:
                columnIndex = c.getColumnIndex(COLUMN_COUNTRY_NAME);
                break;
            case 1:
                columnIndex = c.getColumnIndex(COLUMN_COUNTRY_ID);
                break;
            case 2:
                columnIndex = c.getColumnIndex(COLUMN_CHILD_COUNT);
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
        return R.string.SelectYourCountry;
    }

    @Override
    protected boolean supportsSubtext() {
        return false;
    }

    @Override
    protected String getSubtext(String id) {
        return null;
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
