package com.talmelix.hs.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Bitmap helpers for notification icons.
 */
public abstract class GraphicUtils {
    /**
     * A copy of the bitmap cut to the largest centred circle; outside it is transparent.
     */
    public static Bitmap applyCircularMask(Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        final Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        return out;
    }
}
