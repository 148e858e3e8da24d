package com.ebay.app.activity;

/**
 * Notified whenever a field's validation state changes, keyed by field identifier.
 */
public interface ValidationListener {
    /**
     * Callback for validation listeners.
     * @param   fieldIdentifier     The identifier of the field whose validation changed.
     * @param   stillFocused        Whether the field still has focus.
     */
    void onValidationChanged(String fieldIdentifier, boolean stillFocused);
}
