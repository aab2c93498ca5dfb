/*
 * Starts the activity and waits for the login screen. It then clears the graphics field of
 * Client.instance so that the game thread fails on its next frame. It waits until the view's title
 * and a pixel of its screen both show the stopped state, recreates the activity, and checks that
 * the new view shows the same state.
 */
package com.lansanor.android;

import com.bribevex.Client;
import com.bribevex.GameApplet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * A game thread that dies shows the stopped-game screen, also on a view re-created after it. Its own
 * class: the game is per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class GameCrashTest {

    @Test
    public void aCrashOfTheGameThreadShowsTheStoppedScreenAlsoAfterARotation() throws Exception {
        ActivityController<LansanorActivity> c = Launch.start();
        GameView v = Launch.view(c.get());
        Launch.until("the login screen", 30000, () -> ActivityTest.showsWelcomeCard(v));
        // The field is not public, so it is reached by reflection with setAccessible.
        Field canvas = GameApplet.class.getDeclaredField("graphics");
        canvas.setAccessible(true);
        canvas.set(Client.instance, null);   // the next frame fails on the game thread

        Field title = GameView.class.getDeclaredField("statusTitle");
        title.setAccessible(true);
        Launch.until("the stopped screen", 10000, () -> showsStopped(title, v));

        // recreate builds a new activity and a new GameView, so the stopped state must carry over
        // to a view that never saw the crash.
        c.recreate();
        GameView second = Launch.view(c.get());
        Launch.until("the stopped screen on the new view", 10000, () -> showsStopped(title, second));
    }

    private static boolean showsStopped(Field title, GameView v) {
        try {
            // Both the title text and the drawn pixel at (2, 2) must match, so the view's state
            // and what it has drawn agree.
            return "Lansanor's RSPS stopped".equals(title.get(v)) && Launch.screen(v).getPixel(2, 2) == 0xFF0A160D;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
