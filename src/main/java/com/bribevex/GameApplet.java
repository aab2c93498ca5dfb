package com.bribevex;

import com.bribevex.draw.Presentation;
import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.lansanor.LansanorLoginScreen;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.platform.AndroidBridge;
import com.bribevex.platform.ScreenGraphics;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GameApplet extends GameShell {
	GameApplet() {
	}


	/** Input event kinds dispatched by {@link #hostPollInput} (UI thread -> game thread contract). */
	public static final int EV_MOVE = 1, EV_PRESS = 2, EV_DRAG = 3, EV_RELEASE = 4, EV_WHEEL = 5, EV_KEY_DOWN = 6, EV_KEY_UP = 7, EV_FOCUS = 8, EV_EXIT = 9;

	/** Pending input events: [type, x, y, extra]. UI views populate; the game thread drains + dispatches. */
	private final ConcurrentLinkedQueue<int[]> input = new ConcurrentLinkedQueue<>();

	/** global pause: when true the game loop ticks but draws nothing (and sleeps briefly). */
	private volatile boolean paused;
	/** one-shot redraw request armed on resume. */
	private volatile boolean resumeRedraw;

	/** Queue an input event from the UI thread; drained by {@link #hostPollInput} on the game thread. */
	public final void postInput(int type, int x, int y, int extra) {
		input.add(new int[]{type, x, y, extra});
	}

	/** Sleep per input poll while paused. */
	static final int BACKGROUND_REST_MS = 80;
	@Override
	void hostPollInput() {
		// Cleared before redrawing so the request fires once per resume, even if several
		// setPaused(false) calls arrive first.
		if (resumeRedraw) {
			resumeRedraw = false;
			shouldClearScreen = true;
			raiseWelcomeScreen();
		}
		// A paused poll still drains the queue below, so input posted while in background is
		// dispatched rather than held.
		if (paused) {
			try {
				Thread.sleep(BACKGROUND_REST_MS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		int[] e;
		// Events are dispatched in arrival order; any unknown type is dropped without effect.
		while ((e = input.poll()) != null) {
			switch (e[0]) {
				case EV_MOVE:
					shellMouseMoved(e[1], e[2]);
					break;
				case EV_PRESS:
					// The same position fills both coordinate pairs that shellMousePressed takes.
					shellMousePressed(e[1], e[2], e[3], e[1], e[2]);
					break;
				case EV_DRAG:
					shellMouseDragged(e[1], e[2], e[1], e[2]);
					break;
				case EV_RELEASE:
					shellMouseReleased();
					break;
				case EV_WHEEL:
					shellMouseWheel(e[1]);
					break;
				case EV_KEY_DOWN:
					shellKeyPressed(e[1], e[2], e[3] != 0);
					break;
				case EV_KEY_UP:
					shellKeyReleased(e[1], (char) e[2]);
					break;
				case EV_FOCUS:
					if (e[1] != 0) {
						shellFocusGained();
					} else {
						shellFocusLost();
					}
					break;
				case EV_EXIT:
					shellMouseExited();
					break;
			}
		}
	}


	public boolean touchCameraArea(int x, int y) {
		return touchCameraAt(x, y);
	}

	public static boolean touchCameraAt(int x, int y) {
		if (!Client.loggedIn || Client.openInterfaceId != -1) {
			return false;
		}
		int w = Client.frameWidth;
		int h = Client.frameHeight;
		boolean fixed = Client.frameMode == Client.ScreenMode.FIXED;
		// lansanor panels float over the viewport; yield touch so they get the tap
		if (LansanorUi.panelAt(fixed ? x - 4 : x, fixed ? y - 4 : y)) {
			return false;
		}
		if (fixed) {
			// The fixed viewport is 512x334 at (4,4), so x 4..515 and y 4..337 count as camera.
			return x >= 4 && y >= 4 && x < 512 + 4 && y < 334 + 4;
		}
		// The chat box in the bottom-left 519x165 corner keeps its taps.
		if (Client.showChatComponents && x < Client.CHAT_W && y >= h - Client.CHAT_H) {
			return false;
		}
		// Bottom-right 250x336 block, e.g. x >= 710 and y >= 204 on a 960x540 frame, keeps its
		// taps.
		if (x >= w - 250 && y >= h - 336) {
			return false;
		}
		// The top-right strip 250 wide and 175 tall is also excluded; the rest is camera.
		return x < w - 250 || y >= 175;
	}

	// persistent canvas the game renders into; blitted into the view's draw buffer each interval
	ScreenGraphics graphics;

	public boolean isApplet;

	final void initClientFrame(int width, int height) {
		this.isApplet = true;
		this.myWidth = width;
		this.myHeight = height;
		this.graphics = new ScreenGraphics();
		this.graphics.setSize(width, height);
		this.fullGameScreen = new ProducingGraphicsBuffer(this.myWidth, this.myHeight);
		this.startRunnable(this, 1);
	}

	public void rebuildFrame(int width, int height, boolean relayout, boolean recreateBuffer) {
		this.myWidth = width;
		this.myHeight = height;
		sizeFrame();
		shouldClearScreen = true;
	}

	/**
	 * Size the offscreen host canvas to the current game frame size: 765x503 in fixed mode,
	 * otherwise the host game area. Called from {@link #rebuildFrame} and at the start of each
	 * {@link #hostBeginFrame} so it tracks later resizes.
	 */
	private void sizeFrame() {
		if (graphics != null) {
			if (Client.frameMode == Client.ScreenMode.FIXED) {
				graphics.setSize(765, 503);
			} else {
				graphics.setSize(hostGameAreaWidth(), hostGameAreaHeight());
			}
		}
	}

	@Override
	void hostBeginFrame() {
		// Re-fit the offscreen host canvas to whatever the game size is *now*.
		sizeFrame();

		Presentation.beginFrame();
	}

	@Override
	void hostEndFrame() {
		// A null canvas while paused means nothing is presented for this frame.
		Presentation.endFrame(paused ? null : graphics);
	}

	@Override
	void drawLoadingText(int percent, String text) {
		// Loading text can arrive before initClientFrame has created the canvas.
		if (graphics == null) {
			graphics = new ScreenGraphics();
		}
		sizeFrame();
		graphics.drawImage(LansanorLoginScreen.renderLoading(loadingCanvasWidth(), loadingCanvasHeight(),
				percent, text, false), 0, 0, null);
		shouldClearScreen = false;
		Presentation.afterDraw(graphics);
	}

	/** Host game area size: the Android frontend's logical size when a bridge is installed,
	 *  otherwise 960x540. */
	int hostGameAreaWidth() {
		return AndroidBridge.installed() ? AndroidBridge.frontend().logicalWidth() : 960;
	}

	int hostGameAreaHeight() {
		return AndroidBridge.installed() ? AndroidBridge.frontend().logicalHeight() : 540;
	}

	boolean hostHasGameWindow() {
		return true;
	}

	// game-thread identity: the thread started for this instance's main loop.
	private static volatile Thread gameThread;

	/** Record our worker as the game thread on start. */
	@Override
	public Thread startRunnable(Runnable runnable, int priority) {
		// The requested priority is not used; every thread starts at priority 5. Only this
		// applet's own loop is recorded as the game thread.
		Thread t = super.startRunnable(runnable, 5);
		if (runnable == this) {
			gameThread = t;
			try {
				t.setName("lansanor-game");
			} catch (SecurityException ignored) {
			}
		}
		return t;
	}

	/** True iff the given thread is the game thread (always false before it starts). */
	public static boolean isGameThread(Thread t) {
		// A null argument never matches, even before the game thread is set.
		return t != null && t == gameThread;
	}

	/** Best-effort bounded join of the game thread; true once it is no longer alive (or if it never
	 *  started). */
	public static boolean awaitGameThreadEnd(long ms) {
		Thread t = gameThread;
		if (t == null) {
			return true;
		}
		try {
			// join(0) waits forever, so the timeout is at least 1 ms.
			t.join(Math.max(1, ms));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !t.isAlive();
	}

	/** Pause/resume presentation. When paused the game loop keeps running but skips drawing. */
	public void setPaused(boolean background) {
		this.paused = background;
		if (!background) {
			// arm a one-shot re-welcome redraw on resume (see hostPollInput)
			resumeRedraw = true;
		}
	}

	/** True while paused. */
	public boolean isPaused() {
		return paused;
	}

	@Override
	public void start() {
		// A negative value left by destroy() is kept; start only resets non-negative values.
		if (anInt4 >= 0) {
			anInt4 = 0;
		}
	}

	@Override
	public void destroy() {
		anInt4 = -1;
	}
}
