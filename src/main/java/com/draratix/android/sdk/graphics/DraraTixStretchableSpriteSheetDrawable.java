/*
 * Draws a sprite as a horizontal three-slice. The left half and right half keep their native
 * width, and the single pixel column between them is stretched to fill the remaining width. Each
 * slice is stretched vertically to the bounds height. It reuses the parent's cropped bitmap and
 * paint and never tiles.
 */
package com.draratix.android.sdk.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DraraTixStretchableSpriteSheetDrawable extends DraraTixSpriteSheetDrawable {

    private final Rect _sourceRect;

    public DraraTixStretchableSpriteSheetDrawable(Bitmap bmp, int top, int left, int bottom, int right, int tint)
    {
        super(bmp, top, left, bottom, right, tint, false);
        // The superclass has already cut the sprite out of the sheet, clamped to it, so the
        // source is that whole bitmap.
        _sourceRect = new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight());
    }

    @Override
    public void draw(Canvas canvas) {

        Bitmap bitmap = getBitmap();
        if (bitmap == null)
            return;

        Rect src = new Rect(_sourceRect);
        int bitmapWidth = src.right - src.left;

        Rect bounds = new Rect(getBounds());
        Rect srcRect = new Rect(src);
        Rect dstRect = new Rect(getBounds());

        // Example with a 40-wide bitmap and bounds 0..200. The first slice maps source 0..20 to
        // 0..20. The second maps source 20..21 to 20..180. The third maps source 21..40 to
        // 180..200, so 19 source pixels fill 20.
        srcRect.right = srcRect.right - (bitmapWidth / 2);
        dstRect.right = dstRect.left + (bitmapWidth / 2);
        Paint paint = getPaint();
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        srcRect.left = srcRect.right;
        srcRect.right = srcRect.left + 1;
        dstRect.left = dstRect.right;
        // The middle slice ends half a bitmap width before the right edge, leaving room for the
        // right slice drawn next.
        dstRect.right = bounds.right - (bitmapWidth / 2);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);

        srcRect.left = srcRect.right;
        srcRect.right = src.right;
        dstRect.right = bounds.right;
        dstRect.left = dstRect.right - (bitmapWidth / 2);
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
    }

}
