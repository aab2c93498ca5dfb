package com.lansanor.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.bribevex.platform.Painter;

/**
 * The {@link Painter} the game's 2D screens draw with: an anti-aliased Canvas over a reused
 * ARGB_8888 bitmap. begin erases it to transparent; end reads it back as straight
 * (non-premultiplied) 0xAARRGGBB. Synchronized, because callers on different threads share the one
 * instance.
 */
public final class CanvasPainter implements Painter {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private Bitmap bitmap;                            // reallocated only when the size changes
    private Canvas canvas;

    @Override public synchronized void begin(int width, int height) {
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(0);
    }

    @Override public synchronized void end(int[] argb) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // getPixels un-premultiplies, so the alpha comes back straight.
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
    }

    @Override public synchronized void fillRect(float x, float y, float w, float h, int argb) {
        canvas.drawRect(x, y, x + w, y + h, fill(argb));
    }

    /** {@code arc} is the corner radius: half the height gives a pill. */
    @Override public synchronized void fillRoundRect(float x, float y, float w, float h, float arc, int argb) {
        rect.set(x, y, x + w, y + h);
        canvas.drawRoundRect(rect, arc, arc, fill(argb));
    }

    /** The stroke is centred on the outline, as Android strokes are. */
    @Override public synchronized void strokeRoundRect(float x, float y, float w, float h, float arc,
                                                       float strokePx, int argb) {
        rect.set(x, y, x + w, y + h);
        canvas.drawRoundRect(rect, arc, arc, stroke(strokePx, argb));
    }

    @Override public synchronized void verticalGradient(float x, float y, float w, float h,
                                                        int topArgb, int bottomArgb) {
        Paint p = fill(0xFF000000);
        p.setShader(new LinearGradient(0, y, 0, y + h, topArgb, bottomArgb, Shader.TileMode.CLAMP));
        canvas.drawRect(x, y, x + w, y + h, p);
        p.setShader(null);
    }

    @Override public synchronized void text(String s, float x, float baselineY, float sizePx, boolean strong, int argb) {
        canvas.drawText(s, x, baselineY, font(sizePx, strong, argb));
    }

    @Override public synchronized float textWidth(String s, float sizePx, boolean strong) {
        return font(sizePx, strong, 0xFF000000).measureText(s);
    }

    @Override public synchronized void fillCircle(float cx, float cy, float radius, int argb) {
        canvas.drawCircle(cx, cy, radius, fill(argb));
    }

    @Override public synchronized void strokeCircle(float cx, float cy, float radius, float strokePx, int argb) {
        canvas.drawCircle(cx, cy, radius, stroke(strokePx, argb));
    }

    private Paint fill(int argb) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(argb);
        return paint;
    }

    private Paint stroke(float strokePx, int argb) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokePx);
        paint.setColor(argb);
        return paint;
    }

    /** text and textWidth share this set-up, so the measured advance matches what is drawn. */
    private Paint font(float sizePx, boolean strong, int argb) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(strong ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        paint.setTextSize(sizePx);
        paint.setColor(argb);
        return paint;
    }
}
