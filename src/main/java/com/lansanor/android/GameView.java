package com.lansanor.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bribevex.Client;
import com.bribevex.lansanor.WebTextInput;
import com.bribevex.platform.AndroidBridge;
import com.bribevex.platform.ImagePixels;
import com.bribevex.platform.Painter;

/**
 * The whole game screen: one {@link SurfaceView} that the engine's frames are drawn into, a tiny
 * 2D status view for the phases without an engine, and the {@link AndroidBridge.Frontend}
 * services the engine calls for the rest.
 */
public final class GameView extends SurfaceView implements
        SurfaceHolder.Callback,
        AndroidBridge.Frontend,
        TouchController.Sink,
        WebTextInput.Listener {

    // Guards the surface state and the reused frame Bitmap between the presenter thread, the
    // status screen and the surface callbacks. Held only around short synchronous work.
    private final Object drawLock = new Object();

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ScreenLayout layout = new ScreenLayout();
    private final CanvasPainter painter = new CanvasPainter();
    private final Paint blit = new Paint();           // filtering is chosen per frame in drawFrame
    private final Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF dst = new RectF();
    private final RectF keyboardButton = new RectF();
    private boolean keyboardButtonDown;
    private volatile boolean keyboardShown;
    private Bitmap frame;                             // reused every frame (no per-frame alloc)

    private volatile Client client;                   // set after the engine exists
    private volatile boolean surfaceReady;
    private volatile boolean crashed;                 // once set, the status screen is drawn instead of frames
    private volatile Runnable onStatusTap;            // pending action for a tappable status (null = none)
    private volatile String statusTitle = "Lansanor's RSPS";
    private volatile String statusText = "";
    private volatile int statusPercent = -1;          // -1 = no bar
    private volatile int surfaceW, surfaceH;

    // Touch: gesture interpreter + a tick that fires its deferred long-press. The tick re-posts
    // itself every 30 ms only WHILE a press is pending (waitingForLongPress()), so an idle screen
    // burns no CPU.
    private final TouchController touch;
    private final float density;
    private final int logicalW, logicalH;
    private final Runnable longPressTick = new Runnable() {
        public void run() {
            touch.tick(SystemClock.uptimeMillis());
            // Re-posts only while a press is pending, so an idle screen schedules nothing.
            if (touch.waitingForLongPress()) ui.postDelayed(this, 30);
        }
    };

    public GameView(Context context) {
        super(context);
        getHolder().addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // Real physical size, not the (possibly nav-bar-trimmed) usable area, so the aspect the
        // engine is locked to is the true screen.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(dm);
        // Physical pixels per dp. It sizes the keyboard button, its text and the tap grace.
        density = dm.density;
        int[] size = ScreenLayout.logicalSize(dm.widthPixels, dm.heightPixels, ScreenLayout.TARGET_ROWS);
        logicalW = size[0];
        logicalH = size[1];
        // Mouse-tap grace: one density-independent padding so a finger's drift reads as a tap.
        touch = new TouchController(this, layout, 10f * density);

        overlay.setTypeface(Typeface.DEFAULT_BOLD);   // status UI + keyboard button
    }

    // ---- engine attachment + the engine-frame presenter ----------------------------------------
    //
    // The draw call runs in its own thread fed by a latest-frame mailbox, so a slow draw never
    // stalls the engine: if the engine outruns the draw, the newest frame replaces an unshown one,
    // and the presenter draws whatever is there.

    /** Hand the engine a view with size, then start presenting its frames. */
    public void attachClient(Client c) {
        this.client = c;

        startPresenter();
    }

    private volatile Thread presenter;           // draw thread; null until started

    /** Start the single draw thread, unless it is already running or the handoff is closed. */
    private synchronized void startPresenter() {
        // Synchronized, because attachClient and present can race here; at most one presenter is
        // ever started. After shutdown it never restarts.
        if (presenter != null || frames.isClosed()) return;    // already running, or shut down

        presenter = new Thread(new Runnable() {
            public void run() {
                // Raise the draw thread to display priority. Best-effort.
                try { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY); }
                catch (RuntimeException ignored) { }   // a denied reprioritise just keeps default priority
                presentLoop();
            }
        }, "lansanor-present");
        // A daemon thread, so it never keeps the process alive by itself.
        presenter.setDaemon(true);                   // never keep the process alive on its own
        presenter.start();
    }

    private void presentLoop() {
        int failures = 0;                                // a failing draw is reported; the game is not killed
        while (true) {
            FrameHandoff.Frame f;
            try {
                // With no frame, take returns null after 500 ms, so a closed handoff is noticed
                // within half a second.
                f = frames.take(500);                    // timed so it re-checks isClosed() and can't strand
            } catch (InterruptedException e) {
                return;
            }
            if (f == null) {
                if (frames.isClosed()) return;           // handoff closed by shutdown(): stop
                continue;
            }
            try {
                drawFrame(f.pixels, f.width, f.height);  // holds drawLock only as long as the draw needs
                failures = 0;
            } catch (RuntimeException | OutOfMemoryError e) {
                // Only the first 5 failures in a row are logged. A successful draw resets the
                // count.
                if (failures++ < 5) System.err.println("[lansanor-present] frame not shown: " + e);
                // else stay silent: a stuck draw must not spam stderr
            }
        }
    }

    /** Stop the draw thread; call before tearing the engine down. */
    public void shutdown() { frames.close(); }

    /** Latest-frame slot: the engine thread publishes, the draw thread takes whatever is newest. */
    private final FrameHandoff frames = new FrameHandoff();

    // ---- SurfaceHolder.Callback ---------------------------------------------------------------

    @Override public void surfaceCreated(SurfaceHolder holder) {
        // On Android 12+, ask the compositor to present at 50 Hz to match the engine's frames.
        if (Build.VERSION.SDK_INT >= 31) {
            // The frame rate is only a hint; platforms that reject it keep their default rate.
            try { holder.getSurface().setFrameRate(50f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, 0); }
            catch (RuntimeException ignored) { }   // harmless to skip
        }
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size and readiness change together, so drawFrame never sees a new size on a stale
        // surface.
        synchronized (drawLock) {            // drawFrame reads surfaceW/H under drawLock; keep them coherent
            surfaceW = width;
            surfaceH = height;
            surfaceReady = true;
            // A 56 x 36 dp button inset 8 dp from the top-left corner. For example, at density 2
            // it spans 16..128 x 16..88 px.
            keyboardButton.set(8 * density, 8 * density, 64 * density, 44 * density);
        }
        // Without a running engine (or after a crash) the status screen is repainted on the new surface.
        if (client == null || crashed) drawStatus();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // Once this is false, drawFrame and drawStatus stop locking the canvas.
        synchronized (drawLock) { surfaceReady = false; }
        // A frame still queued would only be drawn into a surface going away, so drop it here.
        frames.clear();
    }

    /** Hardware-accelerated canvas, or null if it can't be locked. */
    private Canvas lock() {
        try { return getHolder().lockHardwareCanvas(); } catch (RuntimeException ignored) { return null; }
    }

    private void unlock(Canvas c) { try { getHolder().unlockCanvasAndPost(c); } catch (RuntimeException ignored) {} }

    // ---- AndroidBridge.Frontend ---------------------------------------------------------------

    @Override public void present(int[] argb, int w, int h) {
        // Publish-only, no lock. A frame before the surface exists is meaningless, so it's never queued.
        if (!surfaceReady || crashed) return;

        // Starts the draw thread on demand if no presenter exists yet.
        if (presenter == null) startPresenter();
        frames.publish(argb, w, h);
    }

    /** Draws one engine frame, scaled to fit, plus the keyboard button. Runs on the presenter thread. */
    private void drawFrame(int[] argb, int w, int h) {
        synchronized (drawLock) {
            // Re-check teardown under the same lock surfaceDestroyed takes: the presenter may
            // have woken only after the surface went away.
            if (!surfaceReady || crashed) return;

            // Reallocated only when the engine's frame size changes; otherwise the same ARGB_8888
            // bitmap is overwritten.
            if (frame == null || frame.getWidth() != w || frame.getHeight() != h)
                frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frame.setPixels(argb, 0, w, 0, 0, w, h);

            // Fitted on every frame, so a surface resize applies from the next frame on.
            layout.fit(w, h, surfaceW, surfaceH);
            Canvas c = lock();
            // A canvas that can't be locked drops this frame; the next one tries again.
            if (c == null) return;
            try {
                // Clears the bars left around the scaled frame by the fit.
                c.drawColor(0xFF000000);             // bars around the scaled frame
                // Same factor on both axes, so pixels never stretch.
                float s = layout.scale();
                dst.set(layout.offsetX(), layout.offsetY(),
                        layout.offsetX() + w * s, layout.offsetY() + h * s);
                // Smooth only the fractional-scale case; at integer scale nearest-neighbour is exact.
                blit.setFilterBitmap(!layout.integerScale());
                c.drawBitmap(frame, null, dst, blit);

                // The keyboard button is platform UI drawn over the game pixels.
                drawKeyboardButton(c);
            } finally {
                unlock(c);
            }
        }
    }

    @Override public int logicalWidth()  { return logicalW; }
    @Override public int logicalHeight() { return logicalH; }

    @Override public void openUrl(String url) {
        ui.post(new Runnable() { @Override public void run() {
            try {
                // NEW_TASK lets this start an activity even when the context is not an Activity.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException none) { /* no browser: ignore */ }
        } });
    }

    @Override public ImagePixels decode(byte[] data, int off, int len) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Straight, unpremultiplied alpha, so getPixels returns the colour channels as stored in
        // the image.
        o.inPremultiplied = false;                   // unpremultiplied ARGB
        Bitmap b = BitmapFactory.decodeByteArray(data, off, len, o);
        // Undecodable bytes give null, and the caller receives null.
        if (b == null) return null;
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // The pixels are already copied into px, so the bitmap's memory is released right away.
        b.recycle();
        return new ImagePixels(w, h, px);
    }

    @Override public Painter painter() { return painter; }

    // ---- status screen (no engine yet) ---------------------------------------------------------

    /**
     * Show the status screen: a title, lines of text, and an optional progress bar, drawn
     * synchronously. {@code percent} in 0..100 draws a bar; -1 hides it. {@code onTap} (may be
     * null) runs once if the screen is tapped.
     */
    public void showStatus(String title, String text, int percent, Runnable onTap) {
        statusTitle = title;
        statusText = text == null ? "" : text;
        statusPercent = percent;
        onStatusTap = onTap;
        drawStatus();
    }

    /** Crash screen drawn over whatever was shown; engine frames are no longer presented. */
    public void showCrash(String title, String text, Runnable onTap) {
        statusTitle = title;
        statusText = text == null ? "" : text;
        statusPercent = -1;
        onStatusTap = onTap;
        // Set after the status fields, so present() stops publishing and drawStatus draws the
        // crash text.
        crashed = true;

        // Drop any engine frame still queued.
        frames.clear();

        drawStatus();
    }

    /** Draw the current status screen. Only drawn while no engine is running, or after a crash. */
    private void drawStatus() {
        synchronized (drawLock) {
        // While an engine runs and has not crashed, its frames own the surface, so the status
        // screen is not drawn.
        if (!surfaceReady || (client != null && !crashed)) return;

        Canvas c = lock();
        if (c == null) return;
        try {
            int w = surfaceW, h = surfaceH;

            c.drawColor(0xFF0A160D);

            overlay.setColor(0xFF8FD14F);
            // All text sizes are fractions of the surface height, so the layout scales with the
            // screen.
            overlay.setTextSize(h * 0.11f);
            drawCentered(c, statusTitle, w / 2f, h * 0.30f);

            overlay.setColor(0xFFECE4CF);
            overlay.setTextSize(h * 0.042f);
            float y = h * 0.46f;
            // Empty text draws one blank line. Trailing newlines add no lines, because split drops
            // trailing empty strings.
            for (String line : statusText.split("\n")) {
                drawCentered(c, line, w / 2f, y);
                y += h * 0.06f;
            }

            if (statusPercent >= 0) {
                float bw = w * 0.5f, bh = h * 0.045f;
                float left = (w - bw) / 2f, top = h * 0.70f;
                overlay.setColor(0xFF1D4424);
                c.drawRoundRect(new RectF(left, top, left + bw, top + bh), bh / 2, bh / 2, overlay);
                overlay.setColor(0xFF8FD14F);
                // The fill is never narrower than the bar is tall, so its rounded ends stay round.
                c.drawRoundRect(new RectF(left, top, left + Math.max(bh, bw * statusPercent / 100f), top + bh),
                        bh / 2, bh / 2, overlay);
            }

            if (onStatusTap != null) {
                overlay.setColor(0xFFF2D98E);
                overlay.setTextSize(h * 0.045f);
                drawCentered(c, crashed ? "Tap to close the app" : "Tap to try again", w / 2f, h * 0.84f);
            }
        } finally {
            unlock(c);
        }
        }
    }

    private void drawCentered(Canvas c, String s, float cx, float y) {
        c.drawText(s, cx - overlay.measureText(s) / 2f, y, overlay);
    }

    private void drawKeyboardButton(Canvas c) {
        overlay.setColor(keyboardShown ? 0xC08FD14F : 0x80101812);
        c.drawRoundRect(keyboardButton, 8 * density, 8 * density, overlay);
        overlay.setColor(keyboardShown ? 0xFF0C1F08 : 0xFFECE4CF);
        overlay.setTextSize(13 * density);
        String label = "ABC";
        // The +5 dp baseline offset roughly centres the 13 dp label vertically.
        c.drawText(label,
                keyboardButton.centerX() - overlay.measureText(label) / 2f,
                keyboardButton.centerY() + 5 * density,
                overlay);
    }

    /** Show/hide the standard Android software keyboard for this view. */
    public void setKeyboard(boolean shown) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without an input method service nothing changes, including keyboardShown and the
        // button's look.
        if (imm == null) return;
        keyboardShown = shown;

        if (shown) {
            // Focus first: the IME only attaches to a focused view.
            requestFocus();

            // Makes the IME drop its old connection, so a switch between password and plain text
            // takes effect while the keyboard is already up.
            imm.restartInput(this);
            imm.showSoftInput(this, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /** Web-modal focus routes into this surface; show the normal Android keyboard for it. */
    @Override public void textInput(final int kind, String zones) {
        ui.post(new Runnable() { @Override public void run() {
            // Set before setKeyboard, because restartInput makes the IME ask
            // onCreateInputConnection again and pick up the new field type.
            passwordInput = kind == 2;           // 2 = password field

            setKeyboard(kind != 0);              // 0 = no text input
        } });
    }

    private volatile boolean passwordInput;

    @Override public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Both variations suppress suggestions and autocorrect, which would otherwise arrive as
        // composition rewrites.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | (passwordInput ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                                 : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // No extract or fullscreen editor, so the game stays visible while typing.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;

        return new GameInputConnection();
    }

    /** Emit one character as the same two-event stream a hardware key would make. */
    private void typeChar(char ch) {
        Client c = client;

        if (c == null) return;

        if (ch == '\n') {
            // A newline is sent as Enter, not as a character.
            typeSpecial(10);                     // VK_ENTER

            return;
        }

        int vk = KeyMap.vkForChar(ch);

        // Key down, then key up, the pair a hardware key produces.
        c.postInput(Client.EV_KEY_DOWN, vk, ch, 0);
        c.postInput(Client.EV_KEY_UP, vk, ch, 0);
    }

    /** Same stream as {@link #typeChar}, for the keys that have no unicode of their own. */
    private void typeSpecial(int vk) {
        Client c = client;

        if (c == null) return;

        int ch = KeyMap.charForSpecialKey(vk);

        c.postInput(Client.EV_KEY_DOWN, vk, ch, 0);
        c.postInput(Client.EV_KEY_UP, vk, ch, 0);
    }

    /** Sends an Escape key press to the client. */
    public void escape() { typeSpecial(27); }   // VK_ESCAPE

    /**
     * The soft keyboard speaks InputConnection, not KeyEvent; committed text or composition is
     * emitted as the same key events a hardware keyboard would make. Composition is replaced by
     * diff, so a grown word is only extended rather than re-typed.
     */
    private final class GameInputConnection extends BaseInputConnection {
        private String composing = "";

        GameInputConnection() { super(GameView.this, false); }

        private void replaceComposing(String now) {
            int common = 0;

            // Shared-prefix diff against the previous composition. For example, "helo" becoming
            // "hello" gives common = 3, so one backspace removes the "o" and then "lo" is typed.
            // Only the differing tail is ever sent.
            while (common < composing.length() && common < now.length()
                    && composing.charAt(common) == now.charAt(common)) common++;

            for (int i = composing.length(); i > common; i--) typeSpecial(8);   // VK_BACK_SPACE

            for (int i = common; i < now.length(); i++) typeChar(now.charAt(i));

            composing = now;
        }

        @Override public boolean setComposingText(CharSequence text, int newCursor) {
            // A null composition counts as empty, so the whole current composition is backspaced
            // away.
            replaceComposing(text == null ? "" : text.toString());

            return true;
        }

        @Override public boolean commitText(CharSequence text, int newCursor) {
            replaceComposing(text == null ? "" : text.toString());

            // After a commit, the next composition starts from empty, so the committed characters
            // are never backspaced by a later setComposingText.
            composing = "";

            return true;
        }

        /**
         * The composed characters stay typed; they are only forgotten as composition, so later
         * edits no longer rewrite them.
         */
        @Override public boolean finishComposingText() { composing = ""; return true; }

        @Override public boolean deleteSurroundingText(int before, int after) {
            // Only the characters before the cursor are deleted, as backspaces. The count after
            // the cursor is ignored.
            for (int i = 0; i < before; i++) typeSpecial(8);   // VK_BACK_SPACE

            return true;
        }

        @Override public boolean sendKeyEvent(KeyEvent ev) {
            // Key events the IME sends go through the same mapping as hardware keys.
            if (ev.getAction() == KeyEvent.ACTION_DOWN) onKeyDown(ev.getKeyCode(), ev);
            else if (ev.getAction() == KeyEvent.ACTION_UP) onKeyUp(ev.getKeyCode(), ev);

            return true;
        }

        @Override public boolean performEditorAction(int actionCode) {
            // Every editor action, whatever its code, is sent as Enter.
            typeSpecial(10);                     // VK_ENTER

            return true;
        }
    }

    // ---- keyboard input ------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // An unconsumed key falls through to the default handling, so Back still reaches the
        // system.
        return key(keyCode, event, true) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return key(keyCode, event, false) || super.onKeyUp(keyCode, event);
    }

    private boolean key(int keyCode, KeyEvent event, boolean down) {
        Client c = client;
        if (c == null) return false;

        // Leave hardware back/volume buttons to the system. Toggling the Android IME is the
        // dedicated on-screen button.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) return false;

        // Meta state is applied, so shift yields the upper-case char. Non-printing keys give 0. A
        // dead key gives a negative value, so unless it maps to a special key it is not consumed.
        int unicode = event.getUnicodeChar(event.getMetaState());
        int vk = KeyMap.vkForAndroidKey(keyCode);

        // Mapped special keys send their own char (CHAR_UNDEFINED = none); other keys send their unicode,
        // with a key code derived from it when the Android key has no mapping.
        int ch;

        // A mapped key uses its own char when it has one (not CHAR_UNDEFINED), or when the event carries no
        // unicode at all. Otherwise a printable unicode wins, so shifted symbols keep their real
        // character.
        if (vk >= 0 && (unicode == 0 || KeyMap.charForSpecialKey(vk) != KeyMap.CHAR_UNDEFINED)) {
            ch = KeyMap.charForSpecialKey(vk);
        } else if (unicode > 0) {
            ch = unicode;

            if (vk < 0) vk = KeyMap.vkForChar((char) unicode);
        } else {
            return false;
        }

        int type = down ? Client.EV_KEY_DOWN : Client.EV_KEY_UP;

        // Shift is the only modifier passed on.
        c.postInput(type, vk, ch,
                event.isShiftPressed() ? 1 : 0);

        return true;
    }

    // ---- touch input ---------------------------------------------------------------------------
    //
    // Everything goes through the gesture interpreter (see TouchController for the model).

    /** Status-screen taps, the keyboard button, then touch gestures for the engine. */
    @Override public boolean onTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();

        // Without a running engine (or after a crash), a tap runs the status screen's action.
        if (client == null || crashed) {
            Runnable tap = onStatusTap;
            if (action == MotionEvent.ACTION_UP && tap != null) {
                // Cleared before running, so a tap that arrives while the action is still running
                // cannot run it a second time.
                onStatusTap = null;       // one-shot
                tap.run();
            }
            return true;
        }

        // A press that starts on the keyboard button claims the whole gesture, so it never reaches
        // the engine as a click.
        if (action == MotionEvent.ACTION_DOWN && keyboardButton.contains(e.getX(), e.getY())) {
            keyboardButtonDown = true;
            return true;
        }
        // While the button is held, every event is swallowed until UP or CANCEL, including other
        // fingers'. UP toggles the keyboard; CANCEL does not.
        if (keyboardButtonDown) {
            if (action == MotionEvent.ACTION_UP) {
                keyboardButtonDown = false;
                setKeyboard(!keyboardShown);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                keyboardButtonDown = false;
            }
            return true;
        }

        // MotionEvent times use the uptimeMillis clock, the same clock longPressTick passes to
        // tick(), so the two timestamps can be compared.
        long t = e.getEventTime();
        int i = e.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                touch.down(e.getPointerId(i), e.getX(i), e.getY(i), t);
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only the first finger arms the tick. Removing any earlier post keeps at most
                    // one tick chain alive.
                    ui.removeCallbacks(longPressTick);
                    ui.postDelayed(longPressTick, TouchController.LONG_PRESS_MS);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A MOVE batches every pointer, and the action index means nothing here, so each
                // pointer is forwarded.
                for (int n = 0; n < e.getPointerCount(); n++)
                    touch.move(e.getPointerId(n), e.getX(n), e.getY(n), t);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touch.up(e.getPointerId(i), t);
                break;
            case MotionEvent.ACTION_CANCEL:
                touch.cancel();
                break;
        }
        return true;
    }

    /** External mice: hover tracking and the scroll wheel. Plain motion is handled by
     *  onTouchEvent, which Android also routes mice into. */
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // On the status screen, mouse hover and scroll are left to the default handling.
        if (client == null || crashed) return super.onGenericMotionEvent(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_MOVE:
                touch.hover(e.getX(), e.getY());
                return true;
            case MotionEvent.ACTION_SCROLL:
                touch.scroll(e.getX(), e.getY(), e.getAxisValue(MotionEvent.AXIS_VSCROLL));
                return true;
            default:
                return super.onGenericMotionEvent(e);
        }
    }

    // TouchController.Sink: post straight onto the engine's input queue.
    @Override public void post(int type, int x, int y, int extra) {
        Client c = client;
        if (c != null) c.postInput(type, x, y, extra);
    }

    @Override public boolean cameraArea(int x, int y) {
        Client c = client;
        return c != null && c.touchCameraArea(x, y);
    }
}
