/*
 * Drives the real client under Robolectric against the loopback TestServer, with one launch shared
 * by every test: the first start() builds the server, the activity and the client, and later tests
 * reuse them through static fields. Tests feed input through postInput, with taps as a press then
 * a release and typed text as key-down events. They then poll the client's login, chat and panel
 * state with Launch.until, and read what the server received, in order, with server.next().
 * loginForm brings the client back to a logged-out form with empty fields, so each test that calls
 * it starts from the same point.
 */
package com.bribevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.bribevex.lansanor.HudButtons;
import com.bribevex.lansanor.LansanorLauncher;
import com.bribevex.lansanor.LansanorLoginScreen;
import com.bribevex.lansanor.ui.LansanorUi;
import com.bribevex.lansanor.ui.UiDriver;
import com.lansanor.android.BitmapSurface;
import com.lansanor.android.LansanorActivity;
import com.lansanor.android.Launch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Login, the game frame, chat and commands, through the running client and a loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class ClientTest {
    /**
     * Shared by every test: made once by the first start() and closed by stop() after the class.
     */
    static TestServer server;
    /**
     * Stays null until the first start(), which is how start() knows to launch only once.
     */
    static ActivityController<LansanorActivity> app;
    static Client client;
    /**
     * Captured right after launch, before any loginForm clears the fields, so
     * rememberedDetailsAreFilledInAtTheStart can still see what was loaded from login.properties.
     */
    static String startUsername;
    static boolean startRememberUser;

    @Before
    public void start() throws Exception {
        // Only the first test launches; later tests inherit the same server and client, logged in
        // or out as the previous test left them.
        if (app == null) {
            // Made before the launch, because the TestServer constructor sets the lansanor.server
            // system property to its port.
            server = new TestServer();
            // Details remembered by an earlier run are filled in at the start.
            File remembered = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lansanor/login.properties");
            // The lansanor directory may not exist yet in a fresh application files directory.
            remembered.getParentFile().mkdirs();
            // The file holds only a username, yet rememberedDetailsAreFilledInAtTheStart expects
            // rememberUser to be true after it is loaded.
            Files.write(remembered.toPath(), "username=zoe\n".getBytes(StandardCharsets.ISO_8859_1));
            app = Launch.start();
            // Allows up to 30 s, until Client.instance exists and has its newRegularFont.
            Launch.until("the client", 30000, () -> Client.instance != null && Client.instance.newRegularFont != null);
            client = Client.instance;
            // Waits for the first tick before the login fields are read.
            Launch.until("the login screen", 10000, () -> Client.tick > 0);
            startUsername = client.login.username;
            startRememberUser = client.login.rememberUser;
        }
        // Every test starts with an empty queue, so server.next() returns only what that test
        // caused.
        server.received.clear();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Closing the listening socket makes the serve loop's accept fail, and that loop ends.
        server.close();
    }

    /**
     * box holds login-screen-relative bounds as {x0, x1, y0, y1}; the tap lands on its centre,
     * shifted by the screen origin for the fixed launch size. For example, a box {100, 140, 200,
     * 220} is tapped at the origin plus (120, 210).
     */
    static void tapBox(int[] box) throws InterruptedException {
        int x = LansanorLoginScreen.originX(Launch.WIDTH) + (box[0] + box[1]) / 2;
        int y = LansanorLoginScreen.originY(Launch.HEIGHT) + (box[2] + box[3]) / 2;
        tap(x, y);
    }

    /**
     * A press with last argument 1, then a release; the 100 ms sleep gives the client time to
     * handle both before the test goes on.
     */
    static void tap(int x, int y) throws InterruptedException {
        client.postInput(GameApplet.EV_PRESS, x, y, 1);
        client.postInput(GameApplet.EV_RELEASE, 0, 0, 0);
        Thread.sleep(100);
    }

    /**
     * Each character, including \t, \n and \b, is posted as a key-down event with the char as the
     * third argument; the tests rely on these three to switch field, submit and delete.
     */
    static void type(String text) throws InterruptedException {
        for (char c : text.toCharArray()) {
            client.postInput(GameApplet.EV_KEY_DOWN, 0, c, 0);
        }
        Thread.sleep(100);
    }

    /** The login form, logged out, with both fields empty. */
    static void loginForm() throws Exception {
        // A kick is the only way out of the game used here, so a test that was left logged in is
        // dropped back to the login screen first.
        if (Client.loggedIn) {
            server.kick();
            Launch.until("the logout", 5000, () -> !Client.loggedIn);
        }
        // Screen 2 is the form; from any other screen, a tap on the welcome screen's login box is
        // used to reach it.
        if (client.login.screen != 2) tapBox(LansanorLoginScreen.WELCOME_LOGIN);
        Launch.until("the form", 5000, () -> client.login.screen == 2);
        // The fields and remember flags are cleared directly rather than through input, so every
        // test types into an empty form with nothing set to be saved.
        client.login.username = "";
        client.login.password = "";
        client.login.cursor = 0;
        client.login.rememberUser = false;
        client.login.rememberPass = false;
    }

    static void logIn(String name, String password) throws Exception {
        loginForm();
        // The name, a tab to move to the password, the password, then Enter to submit.
        type(name + "\t" + password + "\n");
    }

    @Test
    public void theFormTakesTheFieldsAndEntersTheGameThenSendsTheClientCaps() throws Exception {
        loginForm();
        // The \b removes the final x, so the password becomes secre while the username stays
        // alice.
        type("alice\tsecrex\b");
        Launch.until("the typing", 5000, () -> client.login.password.equals("secre"));
        assertEquals("alice", client.login.username);
        // Turning remember-user on before logging in is what the test later checks in
        // login.properties: the username is saved and no password is.
        tapBox(LansanorLoginScreen.REMEMBER_USER);
        type("t");
        tapBox(LansanorLoginScreen.LOGIN_BUTTON);
        // The server queues the login first, then the clientcaps command the client sends once in
        // the game.
        assertEquals("login alice", server.next());
        Launch.until("the game", 5000, () -> Client.loggedIn);
        String caps = server.next();
        assertTrue(caps, caps.startsWith("command clientcaps ") && caps.contains("goopyui1"));
        // The saved file lives under Configuration.APP_DIRECTORY.
        String saved = new String(Files.readAllBytes(new File(Configuration.APP_DIRECTORY, "login.properties").toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(saved, saved.contains("username=alice") && !saved.contains("password"));
    }

    @Test
    public void rememberedDetailsAreFilledInAtTheStart() {
        assertEquals("zoe", startUsername);
        assertTrue(startRememberUser);
    }

    @Test
    public void anEmptyFieldIsRefusedWithoutConnecting() throws Exception {
        loginForm();
        int before = server.connections;
        // The password is left empty, so the client must refuse the submit and show its message
        // before any connection is made.
        type("bob\n\n");
        Launch.until("the message", 5000, () -> "Enter your username & password.".equals(client.login.message1));
        // The extra 300 ms lets a late connection show up in the count before it is compared.
        Thread.sleep(300);
        assertEquals(before, server.connections);
        assertFalse(client.login.hideButtons);
    }

    @Test
    public void aRefusalShowsTheServersMessageAndBringsTheButtonsBack() throws Exception {
        // TestServer refuses only the password "wrong", and answers it with "Wrong password.".
        logIn("carol", "wrong");
        Launch.until("the refusal", 5000, () -> "Wrong password.".equals(client.login.message1));
        assertFalse(client.login.hideButtons);
        assertFalse(Client.loggedIn);
    }

    @Test
    public void typedLinesGoToTheServerAsChatOrCommands() throws Exception {
        logIn("dave", "pw");
        Launch.until("the game", 5000, () -> Client.loggedIn);
        // Drops the login and clientcaps lines, so the next two entries are the ones typed here.
        server.received.clear();
        // A line starting with :: goes out as a command without the prefix; any other line goes
        // out as chat.
        type("::bp\nhello there\n");
        assertEquals("command bp", server.next());
        assertEquals("chat hello there", server.next());
        // The player's own chat row ends in a </col> tag after the text.
        Launch.until("the chat line", 5000, () -> client.chatRows.get(client.chatRows.size() - 1).endsWith("hello there</col>"));

        String longLine = "A very long announcement from the server that cannot fit on one row of the chat box at all, so it wraps.";
        // Opcode 2 carrying one length-prefixed string, a server message too long for a single
        // chat row.
        server.send(2, TestServer.str(longLine));
        // Wrapping needs at least two rows: the last ends with the tail and the one before it
        // starts with the head.
        Launch.until("the wrapped line", 5000, () -> client.chatRows.size() >= 3
                && client.chatRows.get(client.chatRows.size() - 1).endsWith("so it wraps."));
        assertTrue(client.chatRows.get(client.chatRows.size() - 2).startsWith("A very long"));
    }

    @Test
    public void aDroppedConnectionGoesBackToTheLoginScreen() throws Exception {
        logIn("erin", "pw");
        Launch.until("the game", 5000, () -> Client.loggedIn);
        // Closing the socket from the server side stands for a dropped connection.
        server.kick();
        Launch.until("the login screen", 5000,
                () -> "The connection to the game server was lost.".equals(client.login.message1));
        assertFalse(Client.loggedIn);
        // The client returns to the form (screen 2), with no Lansanor UI panel left open.
        assertEquals(2, client.login.screen);
        assertFalse(LansanorUi.isOpen());
    }

    /** A frame carrying one whole Lansanor UI message, as the server sends it (opcode 129). */
    static byte[] uiFrame(int screen, int type, UiDriver.Msg body) {
        // Prefixes the body with five bytes: 1, the screen, the type, 0 and 1.
        return TestServer.concat(new byte[] {1, (byte) screen, (byte) type, 0, 1}, body.bytes());
    }

    @Test
    public void panelsHudButtonsAndBackJoinTheGame() throws Exception {
        logIn("fay", "pw");
        Launch.until("the game", 5000, () -> Client.loggedIn);
        // The welcome panel's body, sent on screen 22 as type 1.
        UiDriver.Msg welcome = new UiDriver.Msg().str("Welcome").str("Pick a mode.").u8(0)
                .u8(1).u8(7).str("Normal").str("x50").str("").str("").u8(1).str("");
        server.send(129, uiFrame(22, 1, welcome));
        Launch.until("the welcome panel", 5000, LansanorUi::isOpen);
        server.received.clear();
        // Back closes the panel, and the client reports it to the server as "gui 1 22 later".
        app.get().onBackPressed();
        Launch.until("Back to close it", 5000, () -> !LansanorUi.isOpen());
        assertEquals("command gui 1 22 later", server.next());

        server.send(129, uiFrame(22, 1, welcome));
        Launch.until("the welcome panel", 5000, LansanorUi::isOpen);
        // Gives the reopened panel time to settle before the server closes it.
        Thread.sleep(400);
        // Opcode 3 with an empty payload closes the panel from the server side, and the client
        // still sends the same "later" command.
        server.send(3, new byte[0]);
        Launch.until("the server's close", 5000, () -> !LansanorUi.isOpen());
        assertEquals("command gui 1 22 later", server.next());

        int[][] at = HudButtons.positions(false, Launch.WIDTH, Launch.HEIGHT, false, true);
        // Taps 5 px inside the collection log button's top-left corner.
        int x = at[HudButtons.COLLECTION_LOG][0] + 5, y = at[HudButtons.COLLECTION_LOG][1] + 5;
        tap(x, y);
        assertEquals("command log", server.next());

        // A long press opens the button's menu; a tap on the menu's title only closes it.
        client.postInput(GameApplet.EV_PRESS, x, y, 3);
        client.postInput(GameApplet.EV_RELEASE, 0, 0, 0);
        Thread.sleep(100);
        // 8 px below the press lands on the menu's title, which only closes the menu.
        tap(x, y + 8);
        // The next queued line being "command armour" shows that the title tap sent nothing and
        // the HUD takes taps again.
        tap(at[HudButtons.ARMOUR][0] + 5, at[HudButtons.ARMOUR][1] + 5);
        assertEquals("command armour", server.next());
    }

    @Test
    public void theWebsiteLinkOpensTheWebsite() throws Exception {
        loginForm();
        int[] link = LansanorLoginScreen.websiteLink(Launch.WIDTH, Launch.HEIGHT);
        // websiteLink returns screen coordinates, so unlike tapBox no origin offset is added.
        tap((link[0] + link[1]) / 2, (link[2] + link[3]) / 2);
        Launch.until("the browser", 5000, () -> {
            // Robolectric records the started activity's intent, and the test waits for one whose
            // data is the website address.
            android.content.Intent i = shadowOf(app.get()).peekNextStartedActivity();
            return i != null && LansanorLauncher.WEBSITE.equals(i.getDataString());
        });
    }
}
