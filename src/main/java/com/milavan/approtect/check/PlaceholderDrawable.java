/*
 * An invisible drawable that only reports a fixed size. Its intrinsic and minimum dimensions
 * return the constructor values, draw paints nothing, and TRANSLUCENT opacity tells containers it
 * is see-through. IconScaler returns it for null or failing input.
 */
package com.milavan.approtect.check;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class PlaceholderDrawable extends Drawable {
    private final int width;
    private final int height;

    /**
     * Package-private, so only classes in this package can create it.
     */
    PlaceholderDrawable(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public final int getIntrinsicHeight() {
        return this.height;
    }

    public final int getIntrinsicWidth() {
        return this.width;
    }

    public final int getMinimumHeight() {
        return this.height;
    }

    public final int getMinimumWidth() {
        return this.width;
    }

    public final void draw(final Canvas canvas) {
    }

    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final void setAlpha(final int alpha) {
    }

    public final void setColorFilter(final ColorFilter cf) {
    }
}
