/*
 * Fits a Drawable into a fixed 48×48 icon box. scaleToIcon first normalises size data. An
 * oversized source is then scaled down with its aspect ratio kept and drawn centred into a new
 * bitmap. A source smaller in both dimensions is centred without scaling, and anything else is
 * returned as is. The single Canvas and Rect are reused on every call, so one instance must not
 * serve calls at the same time.
 */
package com.milavan.approtect.check;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;

public final class IconScaler {

    public IconScaler(final DisplayMetrics metrics) {
        // Dithering and bitmap filtering apply to every draw onto the shared canvas.
        this.canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        this.metrics = metrics;
        iconWidth = 48;
        iconHeight = 48;
    }

    private final Rect tempBounds = new Rect();
    private final int iconWidth;
    private final int iconHeight;
    private final DisplayMetrics metrics;
    private final Canvas canvas = new Canvas();

    public final Drawable scaleToIcon(final Drawable draw) {
        int width = iconWidth;
        int height = iconHeight;
        if (draw == null)
            return new PlaceholderDrawable(width, height);
        try {
            if (draw instanceof PaintDrawable) {
                final PaintDrawable painter = (PaintDrawable) draw;
                // Setting the intrinsic size to the box makes the size checks below see exactly
                // 48×48, so such a drawable is returned unchanged.
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            } else if (draw instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                final BitmapDrawable bitmapDraw = (BitmapDrawable) draw;
                final Bitmap bitmap = bitmapDraw.getBitmap();
                // A bitmap without density gets the display density, so its intrinsic size is
                // reported in display pixels before the comparison.
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDraw.setTargetDensity(metrics);
                }
            }
            final int sourceWidth = draw.getIntrinsicWidth();
            final int sourceHeight = draw.getIntrinsicHeight();
            // Drawables with no positive intrinsic size skip all scaling and are returned as they
            // are.
            if (sourceWidth > 0 && sourceHeight > 0) {
                if (width < sourceWidth || height < sourceHeight) {
                    // It's too big, scale it down
                    final float ratio = (float) sourceWidth / sourceHeight;
                    if (sourceWidth > sourceHeight) {
                        height = (int) (width / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        width = (int) (height * ratio);
                    }
                    // Opaque sources can use RGB_565 without alpha. All others need ARGB_8888 to
                    // keep their transparency.
                    final Bitmap.Config c = draw.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
                    final Bitmap thumb = Bitmap.createBitmap(iconWidth, iconHeight, c);
                    canvas.setBitmap(thumb);
                    // setBounds changes the caller's drawable, so its bounds are saved here and
                    // restored after drawing.
                    tempBounds.set(draw.getBounds());
                    final int x = (iconWidth - width) / 2;
                    final int y = (iconHeight - height) / 2;
                    draw.setBounds(x, y, x + width, y + height);
                    draw.draw(canvas);
                    draw.setBounds(tempBounds);
                    final BitmapDrawable bitD = new BitmapDrawable(thumb);
                    bitD.setTargetDensity(metrics);
                    return bitD;
                }
                // It is too small
                if (sourceWidth < width && sourceHeight < height) {
                    // Don't scale up the icon
                    final Bitmap thumb = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
                    canvas.setBitmap(thumb);
                    tempBounds.set(draw.getBounds());
                    final int x = (width - sourceWidth) / 2;
                    final int y = (height - sourceHeight) / 2;
                    draw.setBounds(x, y, x + sourceWidth, y + sourceHeight);
                    draw.draw(canvas);
                    draw.setBounds(tempBounds);
                    final BitmapDrawable bitD = new BitmapDrawable(thumb);
                    bitD.setTargetDensity(metrics);
                    return bitD;
                }
            }
            return draw;
        } catch (Throwable t) {
            // width and height may already hold values reduced by the ratio step, so the
            // placeholder takes those sizes.
            return new PlaceholderDrawable(width, height);
        }
    }
}
