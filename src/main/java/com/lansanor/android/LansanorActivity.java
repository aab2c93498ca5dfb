package com.lansanor.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bribevex.Client;
import com.bribevex.GameApplet;
import com.bribevex.lansanor.ClientLog;
import com.bribevex.lansanor.WebTextInput;
import com.bribevex.platform.AndroidBridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's single Activity: a full-screen host of {@link GameView}. The game files are provisioned and
 * the {@link Client} is created and started on a separate start thread.
 */
public final class LansanorActivity extends Activity {
    private GameView view;

    /** App-private dir holding the synced game files and the log (see {@link CacheProvisioner}). */
    private File appDir;

    /** True while a start/sync attempt is in flight, so a second one is not launched. */
    private static volatile boolean starting;
    /** True once the activity finished for good: a re-created activity only shows a closing message. */
    private static volatile boolean exiting;

    /**
     * The running client and the activity/view currently showing it. These deliberately OUTLIVE the
     * Activity: the activity can be re-created while the game thread keeps running, and the new
     * activity then puts the same client back on screen.
     */
    private static volatile GameView currentView;

    /**
     * The retry and close actions read this at run time, so they reach whichever activity is live
     * then, not the one that started the thread. It is cleared only while it still points at the
     * destroyed activity.
     */
    private static volatile LansanorActivity currentActivity;

    /**
     * Once set, it is never cleared. startGame refuses to run while it is non-null, and a
     * re-created activity re-attaches it.
     */
    private static volatile Client client;
    private static boolean crashHandlerInstalled;
    /** Set once the game has stopped for good, so a re-created activity shows the stopped-game screen again. */
    private static volatile Throwable stoppedBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appDir = new File(getFilesDir(), "lansanor");
        appDir.mkdirs();
        // Point the game at our private files dir, with a trailing separator.
        System.setProperty("lansanor.appdir", appDir.getAbsolutePath() + File.separator);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        view = new GameView(this);
        setContentView(view);
        immersive();
        installCrashHandler();
        // Publish this activity and view before startGame, because the start thread writes its
        // status text through currentView.
        currentActivity = this;
        currentView = view;
        AndroidBridge.install(view);

        Client c = client;
        // This check must come before the client check. After a deliberate finish the destroyed
        // client is still referenced until the process dies, so re-attaching it would show a dead
        // game.
        if (exiting) {
            // Quitting is in progress; just show a message.
            view.showStatus("Lansanor's RSPS", "The game is closing.\nOpen the app again in a moment.", -1, null);
        } else if (stoppedBy != null) {
            // The game thread already died: show the stopped-game screen instead of the dead client.
            gameStopped(stoppedBy);
        } else if (c != null) {
            // The activity was re-created while the game is still running: put the EXISTING client
            // back on screen instead of creating a new one.
            System.out.println("[lansanor] activity re-created: re-attaching the running client");
            WebTextInput.listener = view;
            view.attachClient(c);
            // onPause of the previous activity paused it.
            c.setPaused(false);
        } else {
            startGame();
        }
    }

    /** Provision the cache (start thread), then create + start the game -- at most once at a time. */
    private void startGame() {
        // A retry tap while a sync is running, or after the client exists, does nothing.
        if (starting || client != null) return;
        starting = true;
        // Read everything that needs the Activity (files dir, assets, package manager) here on the
        // calling thread. The start thread then uses only statics and these captured values.
        final File dir = appDir;
        final CacheProvisioner.Bundled bundled = bundledCache();
        final String version = appVersion();
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    prepareAndStart(dir, bundled, version);
                } catch (Throwable boot) {
                    System.err.println("[lansanor] start failed:");
                    boot.printStackTrace();
                    // No client yet, so the failure came before creation. Offer a retry that goes
                    // through currentActivity, so it still works after a re-creation.
                    if (client == null) {
                        currentView.showStatus("Lansanor's RSPS",
                                "The game couldn't start (" + boot.getClass().getSimpleName() + ").\n"
                                        + "Check the internet connection and free storage.",
                                -1, new Runnable() {
                                    @Override public void run() {
                                        LansanorActivity a = currentActivity;
                                        if (a != null) a.startGame();
                                    }
                                });
                    } else {
                        // The client already exists: show the stopped-game screen, so tapping still
                        // closes the app and the log path is shown.
                        gameStopped(boot);
                    }
                } finally {
                    // Cleared on success and on failure. After a success, client != null keeps
                    // blocking a second start.
                    starting = false;
                }
            }
        }, "lansanor-start");
        t.start();
    }

    /** Runs on the start thread: cache sync (progress shown live), then create + start the client. */
    private static void prepareAndStart(File appDir, CacheProvisioner.Bundled bundled, String version) {
        // currentView is read on every update, so a re-created activity receives the progress.
        currentView.showStatus("Lansanor's RSPS", "Checking the game files...", -1, null);
        CacheProvisioner p = new CacheProvisioner(System.getProperty("lansanor.files", "https://game-files.example"), appDir, bundled,
                new CacheProvisioner.Progress() {
                    @Override public void update(final int percent, final String message) {
                        currentView.showStatus("Lansanor's RSPS", message, percent, null);
                    }
                });
        CacheProvisioner.Result r = p.run();
        if (!r.ok) {
            currentView.showStatus("Lansanor's RSPS", r.message, -1, new Runnable() {
                @Override public void run() {
                    LansanorActivity a = currentActivity;
                    if (a != null) a.startGame();
                }
            });
            // starting is reset by the finally block in startGame, which lets the retry run.
            return;
        }
        GameView v = currentView;
        v.showStatus("Lansanor's RSPS", "Starting the game...", -1, null);
        // File logging must be live before the game's first print.
        ClientLog.install(appDir.getAbsolutePath() + File.separator);
        System.out.println("Lansanor's RSPS Android " + version + " | game files: " + r.message
                + " | game size " + v.logicalWidth() + "x" + v.logicalHeight()
                + " | max memory " + (Runtime.getRuntime().maxMemory() >> 20) + " MB");
        Client c = new Client();
        // Wire the listeners BEFORE the game starts.
        GameView latestView = currentView;
        // The listeners are wired, then client is published, then init runs. If init throws,
        // client is already set, so the catch shows the stopped-game screen instead of a retry
        // that startGame would refuse.
        WebTextInput.listener = latestView;
        latestView.attachClient(c);
        client = c;
        c.init();  // starts the game
    }

    private String appVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // "?" only when the package lookup throws.
            return "?";
        }
    }

    /**
     * Process-wide crash handling, installed once (survives re-creating the activity). Every uncaught
     * exception is logged. A main-thread death goes to the system handler (or kills the process when
     * there is none); a death of the game thread shows the stopped-game screen; any other thread just
     * ends.
     */
    private static synchronized void installCrashHandler() {
        if (crashHandlerInstalled) return;
        crashHandlerInstalled = true;
        // Captured before it is replaced, so main-thread deaths still reach the system handler.
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        final Thread main = Looper.getMainLooper().getThread();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                // A failure while logging must not stop the handling below.
                try { Log.e("Lansanor", "uncaught exception in thread " + t.getName(), e); } catch (Throwable ignore) {}
                if (t == main) {
                    // Let the system handler deal with a main-thread death; without one, kill the process.
                    if (systemHandler != null) systemHandler.uncaughtException(t, e);
                    else android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
                // Deaths of other threads are only logged; the process keeps running.
                if (GameApplet.isGameThread(t)) {
                    gameStopped(e);
                }
            }
        });
    }

    /** The game has stopped for good: show the message; a tap closes the app and kills the process. */
    private static void gameStopped(Throwable e) {
        stoppedBy = e;
        GameView v = currentView;
        // No view has been created yet, so there is nothing to show.
        if (v == null) return;
        String why = (e instanceof OutOfMemoryError) ? "The phone ran out of memory for the game."
                : "Something went wrong (" + e.getClass().getSimpleName() + ").";
        v.showCrash("Lansanor's RSPS stopped",
                why + "\nOpen the app again to keep playing."
                        + "\nThe log is in files/lansanor/logs/client.log.",
                new Runnable() {
                    @Override public void run() {
                        LansanorActivity a = currentActivity;
                        // With no live activity the process is still killed.
                        if (a != null) a.finishAndRemoveTask();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
    }

    /**
     * The game files bundled into the APK as assets/cache/cache.zip, or null when the APK has no bundle.
     */
    private CacheProvisioner.Bundled bundledCache() {
        try {
            // This only probes for the asset. open() below opens a fresh stream on every call.
            InputStream probe = getAssets().open("cache/cache.zip");
            probe.close();
        } catch (IOException noBundle) {
            return null; // no bundle in this build
        }
        return new CacheProvisioner.Bundled() {
            @Override public InputStream open() throws IOException {
                return getAssets().open("cache/cache.zip");
            }
            @Override public String version() {
                try (InputStream in = getAssets().open("cache/version.txt")) {
                    byte[] b = new byte[64];
                    // One read of at most 64 bytes; longer text is cut. An empty file or end of
                    // stream gives "bundled".
                    int n = in.read(b);
                    return n > 0 ? new String(b, 0, n, "UTF-8").trim() : "bundled";
                } catch (IOException e) {
                    return "bundled";
                }
            }
        };
    }

    private void immersive() {
        // The system can clear these flags, for example after focus loss, so they are set again on
        // focus gain and on resume.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
        // Tell the game about the window focus change.
        Client c = client;
        if (c != null) c.postInput(GameApplet.EV_FOCUS, hasFocus ? 1 : 0, 0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Client c = client;
        if (c != null) {
            c.setPaused(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        immersive();
        Client c = client;
        if (c != null) c.setPaused(false);
    }

    /** While the game runs, Back acts as Escape in the game. */
    @Override
    public void onBackPressed() {
        // Without a client, Back keeps its default behaviour.
        if (client != null) view.escape(); else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs on every destroy, including a re-creation; the client is not touched unless
        // the activity is finishing.
        view.shutdown();
        if (currentActivity == this) currentActivity = null;
        Client c = client;
        // isFinishing() is false for a re-creation such as a rotation, so the game keeps running.
        if (c != null && isFinishing()) {
            // A deliberate finish: stop the client, then kill the process off the main thread.
            exiting = true;
            c.destroy();
            Thread exit = new Thread(new Runnable() {
                @Override public void run() {
                    // Give the game thread a moment to end before killing the process.
                    GameApplet.awaitGameThreadEnd(3000L);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }, "lansanor-exit");
            exit.setDaemon(true);
            exit.start();
        }
    }
}
