/*
 * Pairs an attribute's row layout with its list position. Both fields are final, so a pair never
 * changes after construction.
 */
package com.ebay.app.util;

import android.widget.LinearLayout;

/**
 * The row drawn for an attribute and its position in the attribute list.
 */
public class AttributeLayoutInfo {
    public final LinearLayout layout;
    public final int position;

    public AttributeLayoutInfo(LinearLayout layout, int position) {
        this.layout = layout;
        this.position = position;
    }
}
