/*
 * Tells a listener about back presses made while the input method is showing, by hooking
 * onKeyPreIme, which sees keys before the keyboard consumes them.
 */
package com.ebay.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView that tells a listener when back is pressed while it has the keyboard.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public interface OnBackPressedListener {
        void onBackPressed();
    }

    private OnBackPressedListener onBackPressedListener;

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier listener; passing null turns the notice off.
     */
    public void onBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key's release triggers the listener, so one press calls it once; the event
        // still goes on to super, so the keyboard closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackPressedListener != null) {
            onBackPressedListener.onBackPressed();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
