/*
 * Cuts one rectangle out of a sprite-sheet bitmap into its own bitmap when constructed, then draws
 * it either centered in the drawable's bounds or repeated across them through a tiling shader. An
 * optional tint is baked into the shared `Paint` as a lighting filter. The cut bitmap and paint
 * are exposed package-wide so a subclass can draw them differently. Alpha and colour-filter calls
 * from outside have no effect; the look is fixed at construction.
 */
package com.draratix.android.sdk.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class DraraTixSpriteSheetDrawable extends Drawable {
    private static final String TAG = "DraraTixSpriteSheetDrawable";

    private final Bitmap _bitmap;
    private final boolean _tiled;
    private final Paint _paint;

    Bitmap getBitmap()
    {
        return _bitmap;
    }

    Paint getPaint()
    {
        return _paint;
    }

    public DraraTixSpriteSheetDrawable(Bitmap bmp, int top, int left, int bottom, int right, int tint, boolean tiled)
    {
        Log.v(TAG, "Bitmap Size: " + bmp.getWidth() + "," + bmp.getHeight());
        Log.v(TAG, "rect: " + top + "," + left + "," + bottom + "," + right);

        // Only the bottom and right edges are clamped to the sheet. For example, on a 100×80 sheet
        // a `right` of 120 becomes 100. `top` and `left` are passed through unchanged.
        if (bottom > bmp.getHeight())
        {
            Log.w(TAG, "Specified height is greater than the image height.");
            bottom = bmp.getHeight();
        }

        if (right > bmp.getWidth())
        {
            Log.w(TAG, "Specified width is greater than the image width.");
            right = bmp.getWidth();
        }

        _tiled = tiled;
        // The crop is (right − left) by (bottom − top) starting at (left, top). For example,
        // left=10, top=20, right=50, bottom=60 gives a 40×40 bitmap.
        _bitmap = Bitmap.createBitmap(bmp, left, top, right - left, bottom - top);
        _paint = new Paint();
        _paint.setAntiAlias(true);
        _paint.setDither(true);
        _paint.setFilterBitmap(true);
        // With tiling, the shader fills whatever rectangle is drawn, which is why `draw` only
        // paints the bounds rectangle.
        if (tiled)
            _paint.setShader(new BitmapShader(_bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));

        // −1 is opaque white. Multiplying by white leaves pixels unchanged, so that value serves
        // as "no tint". Any other value multiplies each colour channel by the tint's channel.
        if (tint != -1)
            _paint.setColorFilter(new LightingColorFilter(tint, 1));
    }

    @Override
    public void draw(Canvas canvas) {
        if (_bitmap == null)
            return;

        if (_tiled) {
            canvas.drawRect(getBounds(), _paint);
        }
        else {
            Rect bounds = getBounds();
            int bitmapWidth = _bitmap.getWidth();
            int bitmapHeight = _bitmap.getHeight();
            // Integer division centers the bitmap. For example, bounds at left 20, width 100, with
            // a 40-wide bitmap: (100−40)/2+20 = 50. If the bounds are smaller, the offset goes
            // negative and the bitmap spills past both edges.
            int left = ((bounds.width() - bitmapWidth) / 2) + bounds.left;
            int top = ((bounds.height() - bitmapHeight) / 2) + bounds.top;
            canvas.drawBitmap(_bitmap, left, top, _paint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return _bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return _bitmap.getWidth();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setAlpha(int i) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
