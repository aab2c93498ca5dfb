/*
 * Works out which kind of text input the screen currently wants (none, plain text or password) and
 * the screen rectangles where typing applies. It sends that to a listener or to the native bridge.
 * Callers fill the shared State returned by state() and then call update(), which runs compute and
 * then report. Two sticky flags, set by chatEntered, spawnSearchClicked and by clicks seen in
 * compute, carry typing focus between updates. report drops any result equal to the one sent
 * before it.
 */
package com.bribevex.lansanor;

public final class WebTextInput {
	public static final int NONE = 0;
	public static final int TEXT = 1;
	public static final int PASSWORD = 2;

	public interface Listener {
		void textInput(int kind, String zones);
	}

	/**
	 * When set, this listener receives the reports instead of WebSocketBridge.reportTextInput.
	 */
	public static volatile Listener listener;

	// Always enabled; the web-client check is still evaluated.
	private static final boolean ON = WebSocketBridge.isWebClient() || true;
	private static final WebTextInput INSTANCE = new WebTextInput();
	private static final State STATE = new State();

	/**
	 * These persist between updates: compute sets or clears them from clicks and screen state, and
	 * the two static hooks change them directly.
	 */
	private boolean chatTyping;
	private boolean spawnTyping;
	/**
	 * Starts at -1, which no kind uses, so the first result is always reported, even NONE with
	 * empty zones.
	 */
	private int lastKind = -1;
	private String lastZones = "";

	public static boolean enabled() {
		return ON;
	}

	public static State state() {
		return STATE;
	}

	public static void update() {
		if (!ON) {
			return;
		}
		INSTANCE.report(INSTANCE.compute(STATE));
	}

	public static void chatEntered() {
		INSTANCE.chatTyping = false;
	}

	public static void spawnSearchClicked() {
		INSTANCE.spawnTyping = true;
	}

	void report(Result result) {
		// Both kind and the zone string must match the last report to skip it, so a moved
		// rectangle with the same kind is still sent.
		if (result.kind == lastKind && result.zones.equals(lastZones)) {
			return;
		}
		lastKind = result.kind;
		lastZones = result.zones;
		Listener target = listener;
		if (target != null) {
			target.textInput(result.kind, result.zones);
		} else {
			WebSocketBridge.reportTextInput(result.kind, result.zones);
		}
	}

	/**
	 * A mutable snapshot that the caller overwrites before each update; its defaults describe the
	 * fixed 765 by 503 layout.
	 */
	public static final class State {
		public boolean fixed = true;
		public int frameWidth = 765;
		public int frameHeight = 503;
		public int loginCanvasWidth = 765;

		public boolean loggedIn;
		public int loginScreenState;
		public int loginScreenCursorPos;
		public int loginOriginX;
		public int loginOriginY;
		public int clickMode;
		public int clickX;
		public int clickY;
		public boolean consoleOpen;
		public boolean reportAbuseOpen;
		public boolean messagePromptRaised;
		public int inputDialogState;
		public boolean chatLineShown;
		public int chatInputRows = 1;
		public boolean spawnTabSearching;
		public boolean lansanorWantsKeys;
	}

	public static final class Result {
		public final int kind;
		public final String zones;

		Result(int kind, String zones) {
			this.kind = kind;
			this.zones = zones;
		}

		@Override
		public String toString() {
			return kind + "|" + zones;
		}
	}

	/**
	 * Rectangles are {left, top, right, bottom}; the login button is shifted by the login origin
	 * before use.
	 */
	static final int[] LOGIN_BUTTON = new int[] {315, 275, 450, 307};
	static final int[] LOGIN_FIELDS = new int[] {0, 228, 765, 274};

	static int[] chatArea(State state) {
		// In the resizable layout the area keeps its 165 px height at the bottom, e.g. frameHeight
		// 600 gives {0,435,519,600}.
		int top = state.fixed ? 338 : state.frameHeight - 165;
		return new int[] {0, top, 519, top + 165};
	}

	static int[] chatLine(State state) {
		int areaTop = state.fixed ? 338 : state.frameHeight - 165;
		int top = areaTop + 116;
		// Each input row past the first moves the top up 14 px. For example, fixed layout with 3
		// rows gives areaTop 338, top 338+116-28 = 426, rect {4,426,516,482}.
		int growth = (Math.max(1, state.chatInputRows) - 1) * 14;
		return new int[] {4, top - growth, 516, areaTop + 144};
	}

	static int[] tabArea(State state) {
		// The resizable tab area hugs the bottom-right corner, e.g. a 1000 by 700 frame gives
		// {750,364,1000,700}.
		return state.fixed
				? new int[] {516, 168, 765, 503}
				: new int[] {state.frameWidth - 250, state.frameHeight - 336, state.frameWidth, state.frameHeight};
	}

	static int[] gameView(State state) {
		return state.fixed ? new int[] {4, 4, 516, 338} : new int[] {0, 0, state.frameWidth, state.frameHeight};
	}

	static int[] full(State state) {
		return new int[] {0, 0, state.fixed ? 765 : state.frameWidth, state.fixed ? 503 : state.frameHeight};
	}

	static boolean in(int[] rect, int x, int y) {
		// Right and bottom edges are exclusive, so a click at x 519 is outside the chat area.
		return x >= rect[0] && y >= rect[1] && x < rect[2] && y < rect[3];
	}

	static int[] shift(int[] rect, int dx, int dy) {
		return new int[] {rect[0] + dx, rect[1] + dy, rect[2] + dx, rect[3] + dy};
	}

	static int[] loginFields(State state) {
		// The width never drops below 765, and only the vertical position follows loginOriginY,
		// e.g. origin 10 gives {0,238,765,284}.
		int width = Math.max(765, state.loginCanvasWidth);
		return new int[] {0, LOGIN_FIELDS[1] + state.loginOriginY, width,
				LOGIN_FIELDS[3] + state.loginOriginY};
	}

	static String zones(int[]... rects) {
		// Rectangles are joined as "l,t,r,b" separated by ';', e.g. two rects give
		// "0,338,519,503;4,454,516,482", and no rects give "".
		StringBuilder sb = new StringBuilder();
		for (int[] r : rects) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(r[0]).append(',').append(r[1]).append(',').append(r[2]).append(',').append(r[3]);
		}
		return sb.toString();
	}

	/**
	 * Clicks update the typing flags first, then the first match wins: console or report abuse,
	 * prompt or dialog, lansanor keys, spawn search, chat.
	 */
	Result compute(State state) {
		if (!state.loggedIn) {
			// Logging out drops both typing flags, so focus never carries into the next session.
			chatTyping = false;
			spawnTyping = false;
			if (state.loginScreenState == 2) {
				int kind = state.loginScreenCursorPos == 1 ? PASSWORD : TEXT;
				return new Result(kind, zones(loginFields(state)));
			}
			if (state.loginScreenState == 0) {
				return new Result(NONE, zones(shift(LOGIN_BUTTON, state.loginOriginX, state.loginOriginY)));
			}
			return new Result(NONE, "");
		}

		if (state.clickMode != 0) {
			// Only click mode 1 on the visible chat line starts chat typing; other clicks inside
			// the chat area leave the flag as it is, and clicks outside clear it.
			if (state.chatLineShown && state.clickMode == 1 && in(chatLine(state), state.clickX, state.clickY)) {
				chatTyping = true;
			} else if (!in(chatArea(state), state.clickX, state.clickY)) {
				chatTyping = false;
			}
			if (spawnTyping && !in(tabArea(state), state.clickX, state.clickY)) {
				spawnTyping = false;
			}
		}

		// Spawn typing only lasts while the spawn tab is in search mode.
		if (!state.spawnTabSearching) {
			spawnTyping = false;
		}

		if (state.consoleOpen || state.reportAbuseOpen) {
			return new Result(TEXT, zones(full(state)));
		}
		if (state.messagePromptRaised
				|| state.inputDialogState == 1 || state.inputDialogState == 2) {
			return new Result(TEXT, zones(chatArea(state)));
		}
		if (state.lansanorWantsKeys) {
			return new Result(TEXT, zones(gameView(state)));
		}
		if (spawnTyping) {
			return new Result(TEXT, zones(tabArea(state)));
		}
		if (!state.chatLineShown) {
			// Chat focus is dropped when the chat line is hidden, so it does not return when the
			// line reappears.
			chatTyping = false;
			return new Result(NONE, "");
		}
		if (chatTyping) {
			return new Result(TEXT, zones(chatArea(state)));
		}
		// With no chat focus the chat line is still reported as a zone, with kind NONE.
		return new Result(NONE, zones(chatLine(state)));
	}
}
