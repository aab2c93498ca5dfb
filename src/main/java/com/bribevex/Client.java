/*
 * Runs the client on the game thread: startUp loads files, fonts and saved login details once,
 * then each loop pass calls processGameLoop and then processDrawing. A tick first drains the
 * server's packets, then runs either the login-form tick or the in-game tick, then hands the
 * frame's state to the soft keyboard and drops the pending click. A login connects on its own
 * daemon thread, which reports a failed connect back only through a volatile field that the next
 * tick reads. While logged out, the login screen is drawn straight onto the host canvas. Once in,
 * the ground, chat box, HUD buttons, panels and right-click menu are drawn into an offscreen
 * buffer sized to the frame.
 */
package com.bribevex;

import com.bribevex.draw.GraphicsOptions;
import com.bribevex.draw.ProducingGraphicsBuffer;
import com.bribevex.draw.Rasterizer2D;
import com.bribevex.draw.SceneAA;
import com.bribevex.graphics.RSFont;
import com.bribevex.graphics.sprite.SpriteCache;
import com.bribevex.lansanor.ChatWrap;
import com.bribevex.lansanor.ClientCapsLines;
import com.bribevex.lansanor.ExtremeIcon;
import com.bribevex.lansanor.HudButtons;
import com.bribevex.lansanor.LansanorLauncher;
import com.bribevex.lansanor.LansanorLoginScreen;
import com.bribevex.lansanor.LansanorSidebar;
import com.bribevex.lansanor.SanctuaryTheme;
import com.bribevex.lansanor.WebTextInput;
import com.bribevex.lansanor.sidepanel.SidePanelHub;
import com.bribevex.lansanor.ui.Gfx;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.LansanorUiProtocol;
import com.bribevex.lansanor.ui.Rect;
import com.bribevex.lansanor.ui.Text;
import com.bribevex.lansanor.ui.adventureguide.AdventureGuideProtocol;
import com.bribevex.lansanor.ui.armour.ArmourProtocol;
import com.bribevex.lansanor.ui.armour.ArmourScreen;
import com.bribevex.lansanor.ui.auction.AuctionProtocol;
import com.bribevex.lansanor.ui.battlepass.BattlePassProtocol;
import com.bribevex.lansanor.ui.battlepass.BattlePassScreen;
import com.bribevex.lansanor.ui.casino.CasinoProtocol;
import com.bribevex.lansanor.ui.christmas.ChristmasProtocol;
import com.bribevex.lansanor.ui.commandquiz.CommandQuizProtocol;
import com.bribevex.lansanor.ui.donatorhub.DonatorHubProtocol;
import com.bribevex.lansanor.ui.dropviewer.DropViewerProtocol;
import com.bribevex.lansanor.ui.enchant.EnchantProtocol;
import com.bribevex.lansanor.ui.halloween.HalloweenProtocol;
import com.bribevex.lansanor.ui.market.MarketProtocol;
import com.bribevex.lansanor.ui.prestige.PrestigeProtocol;
import com.bribevex.lansanor.ui.progression.ProgressionProtocol;
import com.bribevex.lansanor.ui.sidepanel.SidePanelProtocol;
import com.bribevex.lansanor.ui.skillingtasks.SkillingTasksProtocol;
import com.bribevex.lansanor.ui.titles.TitlesProtocol;
import com.bribevex.lansanor.ui.welcome.WelcomeProtocol;
import com.bribevex.lansanor.ui.welcometour.WelcomeTourProtocol;
import com.bribevex.lansanor.ui.worldboss.WorldBossProtocol;
import com.bribevex.net.PacketSender;
import com.bribevex.platform.AndroidBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The game client: start-up, the login screen, the connection to the game server, and the
 * game frame (a plain viewport where the 3D world would be, the chat box, the HUD buttons and
 * the Lansanor panels).
 */
public class Client extends GameApplet {

	public enum ScreenMode {
		FIXED, RESIZABLE
	}

	/** Read by the host's touch code on the UI thread, so these are volatile. */
	public static volatile ScreenMode frameMode = ScreenMode.RESIZABLE;
	/**
	 * Set by enterGame and cleared by logout; it picks which tick runs and whether drawing shows
	 * the login screen.
	 */
	public static volatile boolean loggedIn;
	public static volatile int openInterfaceId = -1;
	public static volatile int frameWidth = 765;
	public static volatile int frameHeight = 503;
	public static volatile boolean showChatComponents = true;
	/**
	 * Set by the constructor so other code can reach the running client; a second construction
	 * replaces it.
	 */
	public static volatile Client instance;
	/** Game ticks since start. */
	public static int tick;
	public static SpriteCache spriteCache = new SpriteCache();

	/**
	 * Capability tokens of the client's modules, announced after login. Pet enchant's token is the
	 * same as skilling tasks' ("lansanor114"), so it is listed once.
	 */
	static final String[] CAPS_TOKENS = {
			"platandroid", LansanorUiProtocol.CAPS_TOKEN, SanctuaryTheme.CAPS_TOKEN, ExtremeIcon.CAPS_TOKEN,
			AdventureGuideProtocol.AG_CAPS_TOKEN, ArmourProtocol.EA_CAPS_TOKEN, AuctionProtocol.AH_CAPS_TOKEN,
			BattlePassProtocol.BP_CAPS_TOKEN, BattlePassProtocol.BP_TRACK_CAPS_TOKEN, CasinoProtocol.CS_CAPS_TOKEN,
			CasinoProtocol.CS_CAPS_TOKEN_ITEMS, CasinoProtocol.CS_CAPS_TOKEN_SPLIT, ChristmasProtocol.XS_CAPS_TOKEN,
			CommandQuizProtocol.CQ_CAPS_TOKEN, DonatorHubProtocol.DH_CAPS_TOKEN, DropViewerProtocol.DV_CAPS_TOKEN,
			EnchantProtocol.EN_CAPS_TOKEN, EnchantProtocol.EN_CAPS_TOKEN_V2, HalloweenProtocol.HW_CAPS_TOKEN,
			MarketProtocol.MK_CAPS_TOKEN, PrestigeProtocol.PR_CAPS_TOKEN,
			ProgressionProtocol.WP_CAPS_TOKEN, SidePanelProtocol.SP_CAPS_TOKEN, SkillingTasksProtocol.ST_CAPS_TOKEN,
			TitlesProtocol.TI_CAPS_TOKEN, WelcomeProtocol.WS_CAPS_TOKEN, WelcomeTourProtocol.WT_CAPS_TOKEN,
			WelcomeTourProtocol.WT_GAG_CAPS_TOKEN, WorldBossProtocol.WB_CAPS_TOKEN};

	/** The chat box: 519x165 at the bottom-left, as the host's touch code expects. */
	static final int CHAT_W = 519, CHAT_H = 165, CHAT_ROWS = 8, CHAT_ROW_H = 14;
	/**
	 * Character caps passed to edit; keys typed past a cap are dropped.
	 */
	static final int MAX_USERNAME = 12, MAX_PASSWORD = 20, MAX_CHAT = 80;

	public final PacketSender packetSender = new PacketSender();
	public com.bribevex.cache.FileStore[] indices;
	public RSFont newSmallFont;
	public RSFont newRegularFont;
	public RSFont newBoldFont;
	public RSFont newFancyFont;
	/** The server's variables (varps), by id. */
	public final int[] settings = new int[2000];
	/** Where the last {@link #calcEntityScreenPos} put its point; -1 when off screen. */
	public int spriteDrawX = -1;
	public int spriteDrawY = -1;

	/**
	 * Shared with the login renderer and the soft keyboard: screen 2 is the username/password
	 * form, cursor 0 is the username row and 1 the password row, and hideButtons stays true while
	 * a login attempt is in flight.
	 */
	final LansanorLoginScreen.State login = new LansanorLoginScreen.State();
	/** Set by the login thread when the connect fails; shown by the next tick. */
	private volatile String loginError;
	private String myUsername = "";
	/** Chat box rows, already wrapped, oldest first. */
	final List<String> chatRows = new ArrayList<>();
	String chatInput = "";
	/**
	 * In 2048 units per turn, kept in 0..2047 by the mask in gameTick.
	 */
	private int cameraYaw;
	/**
	 * Kept in 200..1200 by the wheel handling in gameTick.
	 */
	private int cameraZoom = 600;
	/**
	 * The yaw when the current camera drag began, or -1 when no drag is running.
	 */
	private int yawAtDragStart = -1;
	/** The open right-click menu: its entries, where it stands, and who answers it. */
	private String[] menu;
	private Rect menuRect;
	/**
	 * The HUD button that opened the menu, or -1 when the panels supplied the options and so get
	 * the choice.
	 */
	private int menuButton = -1;

	public Client() {
		instance = this;
	}

	/** Starts the game: sizes the frame and starts the game thread. */
	@Override
	public void init() {
		initClientFrame(loadingCanvasWidth(), loadingCanvasHeight());
	}

	@Override
	int loadingCanvasWidth() {
		// Fixed mode always uses a 765x503 canvas; resizable mode takes the host's game area.
		return frameMode == ScreenMode.FIXED ? 765 : hostGameAreaWidth();
	}

	@Override
	int loadingCanvasHeight() {
		return frameMode == ScreenMode.FIXED ? 503 : hostGameAreaHeight();
	}

	@Override
	void startUp() {
		// Each drawLoadingText call reports progress before its step runs, and loadingDone is
		// called only after the fonts, settings and saved login are in place.
		drawLoadingText(20, "Opening the game files");
		indices = com.bribevex.cache.FileStore.openAll(Configuration.CACHE_DIRECTORY);
		drawLoadingText(50, "Loading fonts");
		newSmallFont = new RSFont(RSFont.SMALL);
		newRegularFont = new RSFont(RSFont.REGULAR);
		newBoldFont = new RSFont(RSFont.BOLD);
		newFancyFont = new RSFont(RSFont.FANCY);
		drawLoadingText(80, "Loading settings");
		GraphicsOptions.load(Configuration.APP_DIRECTORY);
		loadRemembered();
		drawLoadingText(100, "Starting Lansanor's RSPS");
		LansanorLoginScreen.loadingDone();
	}

	@Override
	void processGameLoop() {
		// Counts loop passes; drawChatBox blinks the input caret from it.
		tick++;
		// Packets are read before the tick, so a login result or lost connection changes which
		// branch runs in this same pass.
		readPackets();
		if (loggedIn) {
			gameTick();
		} else {
			loginTick();
		}
		// Must run before clickMode is cleared, because it copies the click into the keyboard
		// state.
		updateTextInput();
		// Cleared after every reader has seen it, so each click is handled in one tick only.
		clickMode = 0;
	}

	@Override
	void processDrawing() {
		// Read from the host each frame; the static copies drive the next tick's hit tests.
		frameWidth = graphics.width();
		frameHeight = graphics.height();
		if (!loggedIn) {
			login.canvasWidth = frameWidth;
			login.canvasHeight = frameHeight;
			login.mouseX = mouseX;
			login.mouseY = mouseY;
			graphics.drawImage(LansanorLoginScreen.render(login), 0, 0, null);
			return;
		}
		// A new buffer is made only when the frame size changes, e.g. on a switch from 800x480 to
		// 480x800; otherwise the same one is reused.
		if (fullGameScreen == null || fullGameScreen.canvasWidth != frameWidth
				|| fullGameScreen.canvasHeight != frameHeight) {
			fullGameScreen = new ProducingGraphicsBuffer(frameWidth, frameHeight);
		}
		// Called every frame because the rasterizer's target is shared state that other buffers
		// can redirect.
		fullGameScreen.initDrawingArea();
		drawGame(frameWidth, frameHeight);
		fullGameScreen.drawGraphics(0, 0, graphics);
	}

	@Override
	void cleanUpForQuit() {
		packetSender.close();
	}

	// ---- the server link ----

	private void readPackets() {
		// The volatile field is read once and then cleared, so each connect failure is shown only
		// once.
		String error = loginError;
		if (error != null) {
			loginError = null;
			loginFailed(error);
		}
		PacketSender.Packet p;
		// Drains every queued packet; poll returns null once the queue is empty.
		while ((p = packetSender.poll()) != null) {
			switch (p.opcode) {
				case PacketSender.LOGIN_RESULT:
					// A byte of 1 means success, and the string is a welcome line; any other value
					// closes the link, and the string is the reason shown.
					if (p.u8() == 1) {
						enterGame(p.str());
					} else {
						packetSender.close();
						loginFailed(p.str());
					}
					break;
				case PacketSender.MESSAGE:
					addChat(p.str());
					break;
				case PacketSender.CLOSE_INTERFACE:
					LansanorUi.onInterfaceClosedByServer();
					break;
				case LansanorUiProtocol.OPCODE:
					LansanorUi.onPacket(p.payload, p.payload.length);
					break;
				// In game this logs out; during an attempt it shows a failure. Otherwise it is
				// ignored, e.g. the close after a rejected login, since that rejection already
				// cleared hideButtons.
				case PacketSender.LOST:
					if (loggedIn) {
						logout("The connection to the game server was lost.");
					} else if (login.hideButtons) {
						loginFailed("The game server closed the connection.");
					}
					break;
			}
		}
		// Once the socket is up but no result has come, the status changes from "Connecting..." to
		// "Authenticating...".
		if (!loggedIn && login.hideButtons && packetSender.connected()) {
			login.message1 = "Authenticating...";
		}
	}

	/** LOG IN: connect on a thread of its own, which then reads the server's packets. */
	void attemptLogin() {
		// The username is trimmed, but the password is used as typed.
		final String user = login.username.trim();
		final String pass = login.password;
		if (user.isEmpty() || pass.isEmpty()) {
			setLoginMessage("Enter your username & password.");
			return;
		}
		// Set before the thread starts; loginClick and loginKey ignore form input while it is
		// true, so only one attempt runs at a time.
		login.hideButtons = true;
		setLoginMessage("Connecting...");
		// Read on the game thread at each attempt, so a changed server property applies to the
		// next login.
		final String address = Configuration.server();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// On success the result reaches the game thread as packets; only a thrown
					// exception sets loginError.
					packetSender.login(address, user, pass);
				} catch (IOException | RuntimeException e) {
					loginError = "Couldn't connect to the game server.";
				}
			}
		}, "lansanor-login");
		// A daemon thread, so a hanging connect does not keep the process alive.
		t.setDaemon(true);
		t.start();
	}

	private void loginFailed(String message) {
		login.hideButtons = false;
		setLoginMessage(message);
	}

	private void setLoginMessage(String message) {
		login.message1 = message;
		login.message2 = "";
	}

	private void enterGame(String welcome) {
		// Must be set before saveRemembered, which writes myUsername rather than the form field.
		myUsername = login.username.trim();
		login.hideButtons = false;
		setLoginMessage("");
		// The file is written even with both flags off; it then holds no keys, so the next start
		// loads neither.
		saveRemembered();
		// The chat is cleared before the welcome line is added, so a new session starts with only
		// that line.
		chatRows.clear();
		chatInput = "";
		loggedIn = true;
		if (!welcome.isEmpty()) {
			addChat(welcome);
		}
		// ClientCapsLines groups the tokens into command lines, and each line is sent as a
		// command.
		List<String> caps = ClientCapsLines.lines(Arrays.asList(CAPS_TOKENS));
		for (String line : caps) {
			packetSender.sendCommand(line);
		}
		SidePanelHub.onLogin(myUsername);
	}

	/** Back to the login form with a message, dropping the game's state. */
	void logout(String message) {
		// Cleared first so the next draw shows the login screen; screen 2 returns to the form with
		// the username kept.
		loggedIn = false;
		packetSender.close();
		LansanorUi.reset();
		menu = null;
		login.screen = 2;
		login.hideButtons = false;
		setLoginMessage(message);
	}

	// ---- the login screen ----

	private void loginTick() {
		int w = frameWidth, h = frameHeight;
		// The form's hit boxes are in coordinates relative to the form's origin, so the mouse and
		// click are shifted by it.
		int ox = LansanorLoginScreen.originX(w), oy = LansanorLoginScreen.originY(h);
		int lx = mouseX - ox, ly = mouseY - oy;
		boolean form = login.screen == 2;
		// Hover flags are set only on the form screen and cleared elsewhere.
		login.rememberUserHover = form && in(LansanorLoginScreen.REMEMBER_USER, lx, ly);
		login.rememberPassHover = form && in(LansanorLoginScreen.REMEMBER_PASS, lx, ly);
		login.forgotHover = form && in(LansanorLoginScreen.FORGOT, lx, ly);
		if (clickMode == 1) {
			loginClick(clickX, clickY, clickX - ox, clickY - oy);
		}
		// Drains every character typed since the last tick.
		for (int c; (c = readChar()) != -1; ) {
			loginKey(c);
		}
	}

	private void loginClick(int x, int y, int lx, int ly) {
		// The music button and website link are tested in frame coordinates and answer on any
		// screen, even during an attempt.
		if (in(LansanorLoginScreen.musicButton(frameWidth, frameHeight), x, y)) {
			login.music = !login.music;
		} else if (login.showWebsite && in(LansanorLoginScreen.websiteLink(frameWidth, frameHeight), x, y)) {
			openWebsite();
		} else if (login.screen != 2) {
			if (in(LansanorLoginScreen.WELCOME_LOGIN, lx, ly)) {
				login.screen = 2;
				login.cursor = 0;
				setLoginMessage("");
			}
		} else if (!login.hideButtons) {
			if (in(LansanorLoginScreen.LOGIN_BUTTON, lx, ly)) {
				attemptLogin();
			} else if (in(LansanorLoginScreen.CANCEL_BUTTON, lx, ly)) {
				login.screen = 0;
				setLoginMessage("");
			} else if (in(LansanorLoginScreen.REMEMBER_USER, lx, ly)) {
				login.rememberUser = !login.rememberUser;
			} else if (in(LansanorLoginScreen.REMEMBER_PASS, lx, ly)) {
				login.rememberPass = !login.rememberPass;
			} else if (in(LansanorLoginScreen.FORGOT, lx, ly)) {
				openWebsite();
			} else if (lx >= LansanorLoginScreen.LOGIN_BUTTON[0] && lx <= LansanorLoginScreen.CANCEL_BUTTON[1]) {
				if (ly >= LansanorLoginScreen.USER_ROW_TOP && ly < LansanorLoginScreen.USER_ROW_BOTTOM) {
					login.cursor = 0;
				} else if (ly >= LansanorLoginScreen.PASS_ROW_TOP && ly <= LansanorLoginScreen.PASS_ROW_BOTTOM) {
					login.cursor = 1;
				}
			}
		}
	}

	private void loginKey(int c) {
		if (login.screen != 2 || login.hideButtons) {
			return;
		}
		// Tab (9) flips the cursor between 0 and 1.
		if (c == 9) {
			login.cursor ^= 1;
		} else if (c == 10) {
			if (login.cursor == 0) {
				login.cursor = 1;
			} else {
				attemptLogin();
			}
		} else if (login.cursor == 0) {
			login.username = edit(login.username, c, MAX_USERNAME);
		} else {
			login.password = edit(login.password, c, MAX_PASSWORD);
		}
	}

	/** Backspace deletes; a printable character is added while the text is under max. */
	static String edit(String text, int c, int max) {
		// Backspace (8) on empty text leaves it empty.
		if (c == 8) {
			return text.isEmpty() ? text : text.substring(0, text.length() - 1);
		}
		// Only printable ASCII 32..126 is added; with max 12, a 12-character name ignores further
		// keys, but backspace still works.
		if (c >= 32 && c < 127 && text.length() < max) {
			return text + (char) c;
		}
		return text;
	}

	private void openWebsite() {
		// Does nothing when the bridge is not installed.
		if (AndroidBridge.installed()) {
			AndroidBridge.frontend().openUrl(LansanorLauncher.WEBSITE);
		}
	}

	/** Hit boxes are {left, right, top, bottom}, inclusive on every side. */
	static boolean in(int[] box, int x, int y) {
		// E.g. for box {10, 50, 20, 30}, the point (50, 30) is inside and (51, 30) is not.
		return x >= box[0] && x <= box[1] && y >= box[2] && y <= box[3];
	}

	private File rememberFile() {
		return new File(Configuration.APP_DIRECTORY, "login.properties");
	}

	private void loadRemembered() {
		Properties p = new Properties();
		// A missing or unreadable file leaves the form at its defaults.
		try (InputStream in = new FileInputStream(rememberFile())) {
			p.load(in);
		} catch (IOException none) {
			return;
		}
		String user = p.getProperty("username");
		String pass = p.getProperty("password");
		// Each remember flag is on exactly when its key is present in the file.
		login.rememberUser = user != null;
		login.rememberPass = pass != null;
		if (user != null) {
			login.username = user;
		}
		if (pass != null) {
			login.password = pass;
		}
	}

	private void saveRemembered() {
		Properties p = new Properties();
		if (login.rememberUser) {
			p.setProperty("username", myUsername);
		}
		if (login.rememberPass) {
			p.setProperty("password", login.password);
		}
		// Each successful login overwrites the file; a write failure is only logged.
		try (OutputStream out = new FileOutputStream(rememberFile())) {
			p.store(out, "Lansanor's RSPS login");
		} catch (IOException e) {
			System.err.println("[lansanor] login details not saved: " + e);
		}
	}

	// ---- the game frame ----

	/**
	 * Projects a world point onto the screen. The world view is a plain viewport with no scene,
	 * so nothing in the world is ever on screen.
	 */
	public void calcEntityScreenPos(int x, int height, int y) {
		spriteDrawX = -1;
		spriteDrawY = -1;
	}

	private void gameTick() {
		// At most one sidebar command is forwarded per tick.
		String sidebar = LansanorSidebar.pollCommand();
		if (sidebar != null) {
			packetSender.sendCommand(sidebar);
		}
		SidePanelHub.gameCycle();
		SidePanelHub.sendQueued();
		boolean taken = false;
		// An open menu takes any click. A left click at or below its 19 px title picks row (clickY
		// - top - 19) / 15; e.g. a menu at y 100 clicked at 140 picks row 1.
		if (menu != null && clickMode != 0) {
			// Any click closes the open menu; a left click on an entry chooses it.
			if (clickMode == 1 && menuRect.contains(clickX, clickY) && clickY >= menuRect.y + 19) {
				menuChosen((clickY - menuRect.y - 19) / 15);
			}
			menu = null;
			taken = true;
		}
		if (!taken) {
			// The panels see the click before the HUD buttons; the last flag is true only for a
			// click outside the chat box.
			taken = LansanorUi.processInput(mouseX, mouseY, mouseButton == 1, clickMode, clickX, clickY,
					clickMode != 0 && !inChatBox(clickX, clickY));
		}
		// HUD buttons see only a click that neither the menu nor the panels took.
		int button = taken || clickMode == 0 ? -1 : hudButtonAt(clickX, clickY);
		// A right click on a HUD button opens a one-entry menu with its text; elsewhere the panels
		// supply the options, and null means no menu. A left click on a button sends its command
		// at once.
		if (!taken && clickMode == 2) {
			String[] options = button >= 0 ? new String[] {HudButtons.BUTTONS[button].menuText}
					: LansanorUi.hudMenuOptions(clickX, clickY);
			if (options != null) {
				openMenu(options, button, clickX, clickY);
			}
		} else if (button >= 0) {
			packetSender.sendCommand(HudButtons.BUTTONS[button].command);
		}
		if (wheelNotches != 0) {
			if (!LansanorUi.wheel(wheelNotches)) {
				// The panels get the wheel first; otherwise zoom moves 40 per notch, e.g. 600 with
				// -3 notches becomes 480.
				cameraZoom = Math.max(200, Math.min(1200, cameraZoom + wheelNotches * 40));
			}
			wheelNotches = 0;
		}
		if (mouseButton == 2) {
			if (yawAtDragStart < 0) {
				yawAtDragStart = cameraYaw;
			}
			// Worked from the yaw at drag start, so errors do not build up; e.g. start 100 and a
			// 30 px drag right give (100 - 120) & 2047 = 2028.
			cameraYaw = (yawAtDragStart - cameraDragX * 4) & 2047;
		} else {
			yawAtDragStart = -1;
		}
		for (int c; (c = readChar()) != -1; ) {
			gameKey(c);
		}
	}

	private void gameKey(int c) {
		// Escape (27) closes an open menu first and only otherwise goes to the panels; while the
		// panels want keys, they get every other key too.
		if (c == 27) {
			if (menu != null) {
				menu = null;
			} else {
				LansanorUi.escapePressed();
			}
		} else if (LansanorUi.wantsKeys()) {
			LansanorUi.keyTyped(c);
		} else if (c == 10) {
			sendChat();
		} else {
			chatInput = edit(chatInput, c, MAX_CHAT);
		}
	}

	/** Enter: a "::" line goes to the server as a command, anything else as chat. */
	private void sendChat() {
		// E.g. "::home" sends the command "home", and a bare "::" sends nothing; the input is
		// cleared either way.
		String text = chatInput.trim();
		chatInput = "";
		WebTextInput.chatEntered();
		if (text.startsWith("::")) {
			if (text.length() > 2) {
				packetSender.sendCommand(text.substring(2));
			}
		} else if (!text.isEmpty()) {
			packetSender.sendChat(text);
			// The local echo escapes both the name and the text, so markup typed by the player
			// shows as plain characters.
			addChat(Text.escape(myUsername) + ": <col=0000ff>" + Text.escape(text) + "</col>");
		}
	}

	/** Add a chat box line, wrapped to the box's width. */
	void addChat(String line) {
		// Copied into a final local for the anonymous metrics object.
		final RSFont font = newRegularFont;
		ChatWrap.Metrics m = new ChatWrap.Metrics() {
			@Override
			public int width(String run) {
				return font.getTextWidth(run);
			}
		};
		// Both limits passed to ChatWrap come from the box width: 503 and 493 pixels.
		chatRows.addAll(ChatWrap.wrap(line, m, CHAT_W - 16, CHAT_W - 26));
		// Keeps only the newest 100 rows by dropping the oldest.
		while (chatRows.size() > 100) {
			chatRows.remove(0);
		}
	}

	private boolean inChatBox(int x, int y) {
		// The box covers x below 519 and the bottom 165 px of the frame; a hidden chat box never
		// counts.
		return showChatComponents && x < CHAT_W && y >= frameHeight - CHAT_H;
	}

	private int hudButtonAt(int x, int y) {
		// Positions are recomputed on each call from the frame size, so hit tests follow resizes.
		Rect[] buttons = hudButtons();
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/** The four HUD buttons' boxes, in button order. */
	private Rect[] hudButtons() {
		int[][] at = HudButtons.positions(frameMode == ScreenMode.FIXED, frameWidth, frameHeight, false, true);
		Rect[] boxes = new Rect[at.length];
		for (int i = 0; i < at.length; i++) {
			boxes[i] = new Rect(at[i][0], at[i][1], HudButtons.SIZE, HudButtons.SIZE);
		}
		return boxes;
	}

	private void openMenu(String[] options, int button, int x, int y) {
		// Adds a final "Cancel" entry; menuChosen ignores that index, so choosing it only closes
		// the menu.
		menu = Arrays.copyOf(options, options.length + 1);
		menu[options.length] = "Cancel";
		menuButton = button;
		// Width is the widest of the title and entries plus 8; height is 22 plus 15 per entry,
		// e.g. 67 for two options and Cancel.
		int w = newBoldFont.getTextWidth("Choose Option") + 8;
		for (String o : menu) {
			w = Math.max(w, newBoldFont.getTextWidth(o) + 8);
		}
		int h = 22 + menu.length * 15;
		// Centred on the click across and topped at it, then clamped into the frame, and to 0 when
		// the menu is larger than the frame.
		menuRect = new Rect(Math.max(0, Math.min(x - w / 2, frameWidth - w)), Math.max(0, Math.min(y, frameHeight - h)), w, h);
	}

	private void menuChosen(int index) {
		// Negative rows and the Cancel row do nothing.
		if (index < 0 || index >= menu.length - 1) {
			return;
		}
		if (menuButton >= 0) {
			packetSender.sendCommand(HudButtons.BUTTONS[menuButton].command);
		} else {
			LansanorUi.hudMenuSelected(index);
		}
	}

	private void drawGame(int w, int h) {
		// The world view: the 3D scene is not part of this client, so a plain ground shows, drawn
		// where the scene would be (at twice the size while anti-aliasing is on).
		SceneAA.begin();
		// Uses the rasterizer's size, not w and h, because SceneAA may have enlarged the target.
		Gfx.fillRect(0, 0, Rasterizer2D.width, Rasterizer2D.height, 0x2B3A22);
		SceneAA.end();
		// Yaw to degrees, e.g. 512 shows as 90.
		Text.center(newRegularFont, "Camera " + cameraYaw * 360 / 2048 + "\u00B0, zoom " + cameraZoom,
				w / 2, 20, 0x9FB88A, 0);
		if (showChatComponents) {
			drawChatBox(h);
		}
		Rect[] buttons = hudButtons();
		long now = System.currentTimeMillis();
		for (int i = 0; i < buttons.length; i++) {
			boolean hover = buttons[i].contains(mouseX, mouseY);
			// Only the battle pass and armour buttons can show a badge dot: the first when rewards
			// are ready, the second when an upgrade is waiting.
			boolean dot = i == HudButtons.BATTLE_PASS ? BattlePassScreen.rewardsReady() > 0
					: i == HudButtons.ARMOUR && ArmourScreen.upgradeWaiting();
			HudButtons.draw(i, buttons[i].x, buttons[i].y, hover, dot, now);
		}
		// The HUD panels keep clear of the buttons.
		LansanorUi.setHudAvoid(buttons);
		LansanorUi.render(new Rect(0, 0, w, h), mouseX, mouseY);
		if (menu != null) {
			// Drawn last so the menu sits above the panels.
			drawMenu();
		}
	}

	private void drawChatBox(int h) {
		int top = h - CHAT_H;
		Gfx.fillRect(0, top, CHAT_W, CHAT_H, 0xD8CBA0, 200);
		Gfx.rect(0, top, CHAT_W, CHAT_H, 0x5A4A2A, 255);
		int y = top + CHAT_H - 28;
		// Rows go upward from the newest, 14 px apart, from baseline top + 137 while above top +
		// 4, so at most 10 rows show.
		for (int i = chatRows.size() - 1; i >= 0 && y > top + 4; i--, y -= CHAT_ROW_H) {
			drawMarkup(newRegularFont, chatRows.get(i), 8, y, 0x000000, -1);
		}
		Gfx.hline(4, top + CHAT_H - 22, CHAT_W - 8, 0x5A4A2A, 255);
		// The caret shows for 20 ticks and hides for the next 20.
		String caret = (tick / 20 & 1) == 0 ? "*" : "";
		drawMarkup(newRegularFont, Text.escape(myUsername) + ": <col=0000ff>" + Text.escape(chatInput) + caret,
				8, top + CHAT_H - 7, 0x000000, -1);
	}

	private void drawMenu() {
		Rect r = menuRect;
		Gfx.fillRect(r.x, r.y, r.w, r.h, 0x5D5447);
		Gfx.fillRect(r.x + 1, r.y + 1, r.w - 2, 16, 0x000000);
		Gfx.rect(r.x + 1, r.y + 18, r.w - 2, r.h - 19, 0x000000, 255);
		drawMarkup(newBoldFont, "Choose Option", r.x + 3, r.y + 14, 0x5D5447, -1);
		for (int i = 0; i < menu.length; i++) {
			// Rows start 19 px below the top at 15 px each, the same layout menuChosen divides by.
			int y = r.y + 19 + i * 15;
			boolean hover = mouseX >= r.x && mouseX < r.right() && mouseY >= y && mouseY < y + 15;
			drawMarkup(newBoldFont, menu[i], r.x + 3, y + 12, hover ? 0xFFFF00 : 0xFFFFFF, 0);
		}
	}

	/** Text with the engine's markup (colour tags, crowns) drawn as markup, on a baseline at y. */
	private static void drawMarkup(RSFont font, String text, int x, int y, int color, int shadow) {
		// The colour and shadow stay set on the shared font, so they are set again before every
		// draw.
		font.setDefaultTextEffectValues(color, shadow, 256);
		font.drawBasicString(text, x, y);
	}

	/** The soft keyboard follows what the frame's click and state ask for. */
	private void updateTextInput() {
		// Copies the frame, login and click state into the shared state before update reads it.
		WebTextInput.State s = WebTextInput.state();
		s.fixed = frameMode == ScreenMode.FIXED;
		s.frameWidth = frameWidth;
		s.frameHeight = frameHeight;
		s.loginCanvasWidth = frameWidth;
		s.loggedIn = loggedIn;
		s.loginScreenState = login.screen;
		s.loginScreenCursorPos = login.cursor;
		s.loginOriginX = LansanorLoginScreen.originX(frameWidth);
		s.loginOriginY = LansanorLoginScreen.originY(frameHeight);
		s.clickMode = clickMode;
		s.clickX = clickX;
		s.clickY = clickY;
		s.chatLineShown = loggedIn && showChatComponents;
		s.lansanorWantsKeys = LansanorUi.wantsKeys();
		WebTextInput.update();
	}
}
