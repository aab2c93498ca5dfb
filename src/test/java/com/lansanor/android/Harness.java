/*
 * Runs the app under Robolectric from a script of commands. The script comes from the script
 * property, either as a file path or as inline text. The activity is created, its view gets a
 * bitmap surface sized to the display, and then the rest of the lifecycle runs. Each script line
 * is split into a command word and its arguments. step turns the command into touch, key, text or
 * lifecycle calls and then idles. report logs changes in the soft keyboard and any opened intents.
 * The finish command returns false, which ends the loop.
 */
package com.lansanor.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bribevex.GameApplet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The run harness: Robolectric hosts LansanorActivity on a 960x540 surface (one game pixel a
 * screen pixel) and a script drives it. Not part of the test suite; the README's start command
 * runs it with -Dscript=FILE (or the script itself, commands separated by ';').
 * Commands: wait MS, tap X Y, hold X Y, drag X1 Y1 X2 Y2, type TEXT, key enter|tab|backspace|escape,
 * back, pause, resume, shot FILE.png, finish.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class Harness {

    private ActivityController<LansanorActivity> controller;
    private GameView view;
    /**
     * The soft keyboard state last printed, so report logs only changes.
     */
    private boolean keyboard;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script", "wait 5000; shot start.png");
        File file = new File(script);
        // If the property names an existing file, that file's UTF-8 text is used; otherwise the
        // property value is the script itself.
        String text = file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : script;
        // The surface is made right after onCreate, before the window shows, so the start's first
        // screens are seen even when the files come at once.
        controller = Robolectric.buildActivity(LansanorActivity.class).create();
        // The GameView is the first child of the activity's content view.
        view = (GameView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        DisplayMetrics dm = controller.get().getResources().getDisplayMetrics();
        ((BitmapSurface) Shadow.extract(view)).create(dm.widthPixels, dm.heightPixels);
        controller.start().postCreate(null).resume().visible();
        // Both ';' and newline separate commands, so a script works inline or from a file; blank
        // lines and lines starting with '#' are skipped.
        for (String line : text.split("[;\n]")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("[harness] " + line);
            // The arguments are everything after the first space, kept whole, so "type hello
            // world" commits "hello world" with its space.
            if (!step(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "")) break;
            // Runs only after a step that did not end the script.
            report();
        }
    }

    private boolean step(String command, String args) throws Exception {
        // Numeric commands use this split; type and key read the raw args instead.
        String[] a = args.split("\\s+");
        switch (command) {
            case "wait": idle(Long.parseLong(a[0])); break;
            // A tap is a down, 30 ms of idling, then an up at the same point.
            case "tap": touch(MotionEvent.ACTION_DOWN, a[0], a[1]); idle(30); touch(MotionEvent.ACTION_UP, a[0], a[1]); break;
            case "hold":
                touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
                // Unlike idle, this advances the main looper's clock by 600 ms without real
                // sleeping, so callbacks delayed up to that time fire while the finger is still
                // down.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                touch(MotionEvent.ACTION_UP, a[0], a[1]);
                break;
            case "drag":
                touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
                // Ten moves go from the start toward the end, with i / 10 of the way covered at
                // step i; the last move lands exactly on the end point.
                for (int i = 1; i <= 10; i++) {
                    idle(20);
                    touch(MotionEvent.ACTION_MOVE, lerp(a[0], a[2], i), lerp(a[1], a[3], i));
                }
                touch(MotionEvent.ACTION_UP, a[2], a[3]);
                break;
            case "type": {
                // The text enters through the view's InputConnection, as if committed by a soft
                // keyboard.
                InputConnection ic = view.onCreateInputConnection(new EditorInfo());
                ic.commitText(args, 1);
                break;
            }
            case "key": {
                // Any name other than enter, tab or backspace, misspelled ones included, sends
                // escape.
                int code = args.equals("enter") ? KeyEvent.KEYCODE_ENTER : args.equals("tab") ? KeyEvent.KEYCODE_TAB
                        : args.equals("backspace") ? KeyEvent.KEYCODE_DEL : KeyEvent.KEYCODE_ESCAPE;
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "back": controller.get().onBackPressed(); break;
            case "pause": controller.pause(); break;
            case "resume": controller.resume(); break;
            case "shot": shot(args); break;
            case "finish":
                controller.get().finish();
                // Runs the full teardown, then prints whether the game thread ended within 3000
                // ms.
                controller.pause().stop().destroy();
                System.out.println("[harness] game thread ended: " + GameApplet.awaitGameThreadEnd(3000));
                return false;
            default: System.out.println("[harness] unknown command: " + command);
        }
        // Every step except finish is followed by 60 ms of idling, so its effects settle before
        // report and the next command.
        idle(60);
        return true;
    }

    /** Real time passes for the game thread while the main looper runs what was posted to it. */
    private void idle(long ms) throws InterruptedException {
        // The loop runs at least once; each sleep lasts from 1 to 20 ms, so idle(30) sleeps about
        // 20 and then 10. The last idle runs whatever was posted during the final sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(Math.min(20, Math.max(1, end - System.currentTimeMillis())));
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set on each ACTION_DOWN and reused by the following moves and the up, so the events form one
     * gesture.
     */
    private long downTime;

    private void touch(int action, Object x, Object y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent e = MotionEvent.obtain(downTime, now, action, Float.parseFloat(x.toString()), Float.parseFloat(y.toString()), 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static String lerp(String from, String to, int i) {
        float f = Float.parseFloat(from);
        // Returns the point i tenths of the way from from to to, for example from 100 to 200 at i
        // = 3 gives "130.0".
        return Float.toString(f + (Float.parseFloat(to) - f) * i / 10f);
    }

    private void shot(String name) throws Exception {
        Bitmap screen = ((BitmapSurface) Shadow.extract(view)).holder().screen();
        // Shots go to the directory named by the shots property, or to the working directory.
        File out = new File(System.getProperty("shots", "."), name);
        // getAbsoluteFile ensures a bare file name still has a parent directory to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        System.out.println("[harness] saved " + out.getAbsolutePath());
    }

    /** Prints what a person would notice besides the screen: the soft keyboard and opened URLs. */
    private void report() {
        InputMethodManager imm = (InputMethodManager) controller.get().getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean shown = shadowOf(imm).isSoftInputVisible();
        if (shown != keyboard) {
            keyboard = shown;
            System.out.println("[harness] soft keyboard " + (shown ? "shown" : "hidden"));
        }
        Intent opened;
        // Drains every activity started since the last report, so each opened intent is printed
        // once.
        while ((opened = shadowOf(controller.get().getApplication()).getNextStartedActivity()) != null) {
            System.out.println("[harness] opened " + opened.getDataString());
        }
    }
}
