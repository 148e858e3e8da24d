package com.ebay.app.widgets;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * This is a span designed to make text look like links but not be
 * interactive.
 */
public class NonClickableLinkSpan extends CharacterStyle implements UpdateAppearance {
    @Override
    public void updateDrawState(TextPaint paint) {
        // This is not a ClickableSpan, so taps pass through. It only paints link colour and
        // underline.
        paint.setColor(paint.linkColor);
        paint.setUnderlineText(true);
    }
}
