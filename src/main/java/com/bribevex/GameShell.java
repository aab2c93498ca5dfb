package com.bribevex;

import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.platform.HostBase;

/**
 * The game thread's shell: the loop that polls input, runs a logic tick and draws a frame
 * about 50 times a second, and the mouse and keyboard state that the host's input events
 * leave for the tick to read.
 */
public class GameShell extends HostBase implements Runnable {

	/** Milliseconds per loop pass: 50 ticks and frames a second. */
	static final int FRAME_MS = 20;

	int myWidth;
	int myHeight;
	ProducingGraphicsBuffer fullGameScreen;
	/** The whole frame must be repainted on the next draw. */
	boolean shouldClearScreen = true;
	/** Loop state: 0 or more while running, negative once destroyed. */
	volatile int anInt4;

	/** Where the mouse is now, in game pixels (-1 when it left). */
	public int mouseX = -1;
	public int mouseY = -1;
	/** The button held: 0 none, 1 left, 2 camera, 3 right. */
	public int mouseButton;
	/**
	 * The latest press, kept until a tick takes it: a tap's press and release arrive in the
	 * same poll, so the press must outlive the release. 0 none, 1 left, 2 right.
	 */
	public int clickMode;
	public int clickX;
	public int clickY;
	/** Camera drag: where the drag stands now relative to its start. */
	public int cameraDragX;
	public int cameraDragY;
	private int cameraStartX;
	private int cameraStartY;
	/** Wheel notches since the last tick (negative = up, zoom in). */
	public int wheelNotches;

	private final int[] charQueue = new int[128];
	private int charRead;
	private int charWrite;

	/** The game loop: start-up with loading text, then ticks and frames until destroyed. */
	@Override
	public void run() {
		startUp();
		long next = System.currentTimeMillis();
		while (anInt4 >= 0) {
			hostPollInput();
			processGameLoop();
			hostBeginFrame();
			processDrawing();
			hostEndFrame();
			next += FRAME_MS;
			long wait = next - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			} else if (wait < -FRAME_MS * 10) {
				// Far behind (e.g. the device slept): start counting again from now.
				next = System.currentTimeMillis();
			}
		}
		cleanUpForQuit();
	}

	/** Creates and starts the thread that runs {@code runnable}, and returns that thread. */
	public Thread startRunnable(Runnable runnable, int priority) {
		Thread t = new Thread(runnable);
		t.setPriority(priority);
		t.start();
		return t;
	}

	void startUp() {
	}

	void processGameLoop() {
	}

	void processDrawing() {
	}

	void cleanUpForQuit() {
	}

	void raiseWelcomeScreen() {
		shouldClearScreen = true;
	}

	void hostPollInput() {
	}

	void hostBeginFrame() {
	}

	void hostEndFrame() {
	}

	void drawLoadingText(int percent, String text) {
	}

	int loadingCanvasWidth() {
		return myWidth;
	}

	int loadingCanvasHeight() {
		return myHeight;
	}

	/** The next typed character, or -1 when none is waiting. */
	public final int readChar() {
		if (charRead == charWrite) {
			return -1;
		}
		int c = charQueue[charRead];
		charRead = (charRead + 1) & 127;
		return c;
	}

	final void shellMouseMoved(int x, int y) {
		mouseX = x;
		mouseY = y;
	}

	final void shellMousePressed(int x, int y, int button, int x2, int y2) {
		mouseX = x;
		mouseY = y;
		mouseButton = button;
		if (button == 2) {
			cameraStartX = x;
			cameraStartY = y;
			cameraDragX = 0;
			cameraDragY = 0;
			return;
		}
		clickMode = button == 3 ? 2 : 1;
		clickX = x2;
		clickY = y2;
	}

	final void shellMouseDragged(int x, int y, int x2, int y2) {
		mouseX = x;
		mouseY = y;
		if (mouseButton == 2) {
			cameraDragX = x - cameraStartX;
			cameraDragY = y - cameraStartY;
		}
	}

	final void shellMouseReleased() {
		mouseButton = 0;
	}

	final void shellMouseWheel(int notches) {
		wheelNotches += notches;
	}

	final void shellKeyPressed(int keyCode, int keyChar, boolean shift) {
		// Keys with no character of their own (arrows, F-keys) carry 0xFFFF and type nothing.
		if (keyChar > 0 && keyChar != 0xFFFF) {
			int next = (charWrite + 1) & 127;
			if (next != charRead) {
				charQueue[charWrite] = keyChar;
				charWrite = next;
			}
		}
	}

	final void shellKeyReleased(int keyCode, char keyChar) {
	}

	final void shellFocusGained() {
		shouldClearScreen = true;
	}

	final void shellFocusLost() {
		mouseButton = 0;
	}

	final void shellMouseExited() {
		mouseX = -1;
		mouseY = -1;
	}
}
