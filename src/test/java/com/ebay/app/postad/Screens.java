/*
 * Finds a host fragment's dialogs and works their lists for the post tests. A dialog is looked up
 * in the host's child fragment manager by tag, and list rows are matched by the text their views
 * show. row scrolls a matched row into view so clickRow and pick click a laid-out child with its
 * real position and id.
 */
package com.ebay.app.postad;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.ebay.app.R;

/**
 * Small helpers for the post and my ads tests: the drawer activity built behind the kill date, the
 * host fragments' top screens, waiting for network results and picking from the app's dialogs.
 */
public final class Screens extends com.ebay.app.Screens {

    private Screens() {
    }

    /**
     * The dialog must have been shown with its class name as tag; returns null when none is, and
     * throws ClassCastException when another fragment type holds that tag.
     */
    public static <T extends DialogFragment> T dialog(Fragment host, Class<T> cls) {
        return cls.cast(host.getChildFragmentManager().findFragmentByTag(cls.getName()));
    }

    public static DialogFragment dialog(Fragment host, String tag) {
        return (DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Clicks the list row showing that text. */
    public static void clickRow(ListView list, String text) {
        View row = row(list, text);
        // The position comes from the laid-out view and the item id from that position, as a real
        // tap would pass them.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Whether a row of the list, shown or not, shows that text. */
    public static boolean hasRow(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            // The adapter builds each row afresh with no recycled view, so rows out of sight
            // count; the " | " after the text keeps a name from matching a longer one it only
            // begins, such as "Bike" in "Bikes".
            if (texts(list.getAdapter().getView(position, null, list)).contains(text + " | ")) {
                return true;
            }
        }
        return false;
    }

    /** The laid out row of the list that shows that text, scrolled into view. */
    public static View row(ListView list, String text) {
        for (int position = 0; position < list.getCount(); position++) {
            if (texts(list.getAdapter().getView(position, null, list)).contains(text + " | ")) {
                // setSelection scrolls the row into view and idle lets layout run, so the child
                // index counts from the first visible row: row 12 with row 9 first visible is
                // child 3.
                list.setSelection(position);
                idle();
                return list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row '" + text + "' in " + texts(list));
    }

    /** Drills down a category or location filter dialog and presses Done. */
    public static void pick(Fragment host, Class<? extends DialogFragment> dialog, String... names) {
        // Each click drills one level down, so the list is looked up again for every name.
        DialogFragment d = dialog(host, dialog);
        for (String name : names) {
            clickRow((ListView) d.getView().findViewById(R.id.list), name);
        }
        click(d, R.id.done);
    }
}
