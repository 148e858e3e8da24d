/*
 * Draws one line of text on a canvas at a size given in sp and a left inset given in dp, both
 * turned into pixels once at construction from the context's display metrics. Alpha and colour
 * filter go straight to the single Paint used for drawing.
 */
package com.ebay.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * A Drawable that draws one line of text, e.g. as a placeholder background: the text starts
 * padding dp from the left edge and is centred vertically.
 */
public class TextDrawable extends Drawable {

    private final String text;
    private final Paint paint;
    private final float padding;

    /**
     * @param textSize text size in sp
     * @param padding  left padding in dp
     */
    public TextDrawable(Context context, String text, int color, int textSize, int padding) {
        this.text = text;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                context.getResources().getDisplayMetrics()));
        this.padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Baseline that puts the middle of the text on the middle of the bounds.
        float baseline = bounds.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, bounds.left + padding, baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the glyph pixels are painted and everything around them shows
        // through.
        return PixelFormat.TRANSLUCENT;
    }
}
