package com.lansanor.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * A SurfaceView shadow whose holder draws into a Bitmap, so what GameView shows can be read back.
 * Robolectric's own holder refuses lockHardwareCanvas.
 */
@Implements(SurfaceView.class)
public class BitmapSurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public Holder holder() {
        return holder;
    }

    /** Sizes the surface and calls GameView's surface callbacks as the system would. */
    public void create(int width, int height) {
        holder.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            screen = drawing;
        }

        /** What the surface shows now. */
        public synchronized Bitmap screen() {
            return screen;
        }
    }
}
