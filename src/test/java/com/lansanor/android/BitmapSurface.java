package com.lansanor.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A SurfaceView shadow whose holder draws into a Bitmap, so what GameView shows can be read back.
 * Robolectric's own holder refuses lockHardwareCanvas. The surface is created, screen-sized, when
 * the view is attached to its window, as on a phone. With -Dframes=DIR every new picture posted
 * is saved there too, so phases shorter than a script step can be seen.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        create(dm.widthPixels, dm.heightPixels);
    }

    public Holder holder() {
        return holder;
    }

    /** Sizes the surface and calls GameView's surface callbacks as the system would. */
    public void create(int width, int height) {
        Bitmap now = holder.screen;
        if (now == null || now.getWidth() != width || now.getHeight() != height) {
            holder.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
            c.surfaceChanged(holder, 1, width, height);
        }
    }

    public static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        volatile Bitmap screen;
        private Bitmap drawing;

        @Override
        public synchronized Canvas lockHardwareCanvas() {
            drawing = screen.copy(Bitmap.Config.ARGB_8888, true);
            return new Canvas(drawing);
        }

        private Bitmap saved;
        private int count;

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            screen = drawing;
            String dir = System.getProperty("frames");
            if (dir != null && count < 500 && (saved == null || !saved.sameAs(screen))) {
                saved = screen;
                File f = new File(dir, String.format("frame-%03d.png", count++));
                f.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(f)) {
                    screen.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** What the surface shows now. */
        public synchronized Bitmap screen() {
            return screen;
        }
    }
}
