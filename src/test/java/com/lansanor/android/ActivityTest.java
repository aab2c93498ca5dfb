package com.lansanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bribevex.Client;
import com.bribevex.GameApplet;
import com.bribevex.draw.GraphicsOptions;
import com.bribevex.lansanor.LansanorLoginScreen;
import com.bribevex.scene.SceneGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's start: files, settings, the login screen, the log, pause, re-creation and a finish. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurface.class, qualifiers = "w960dp-h540dp-land-mdpi")
public class ActivityTest {

    /** The surface shows exactly the login screen's welcome card, away from the ABC button. */
    static boolean showsWelcomeCard(GameView v) {
        LansanorLoginScreen.State s = new LansanorLoginScreen.State();
        s.canvasWidth = Launch.WIDTH;
        s.canvasHeight = Launch.HEIGHT;
        s.mouseX = s.mouseY = -1;
        int[] expected = LansanorLoginScreen.render(s).pixels.clone();
        Bitmap screen = Launch.screen(v);
        for (int y = 60; y < Launch.HEIGHT; y += 37) {
            for (int x = 80; x < Launch.WIDTH; x += 41) {
                if (screen.getPixel(x, y) != (expected[y * Launch.WIDTH + x] | 0xFF000000)) return false;
            }
        }
        return true;
    }

    @Test
    public void startsToTheLoginScreenThenReattachesAndFinishes() throws Exception {
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lansanor/graphics.properties");
        options.getParentFile().mkdirs();
        Files.write(options.toPath(), "drawDistance=25\nantiAliasing=2x\n".getBytes(StandardCharsets.ISO_8859_1));
        ActivityController<LansanorActivity> c = Launch.start();
        GameView first = Launch.view(c.get());
        Launch.until("the login screen", 30000, () -> showsWelcomeCard(first));
        String log = new String(Files.readAllBytes(new File(c.get().getFilesDir(), "lansanor/logs/client.log").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Lansanor's RSPS Android") && log.contains("game files: version 1"));
        Client client = Client.instance;
        // The graphics options in the app dir are applied at the start.
        assertEquals(25, SceneGraph.renderDistance);
        assertEquals(GraphicsOptions.AA_SSAA_2X, GraphicsOptions.antiAliasing);

        // In the background the game keeps running but shows nothing; it shows again on resume.
        c.pause();
        assertTrue(client.isPaused());
        c.resume();
        assertFalse(client.isPaused());

        // A rotation re-creates the activity; the running client is put on the new view.
        c.recreate();
        GameView second = Launch.view(c.get());
        assertNotSame(first, second);
        Launch.until("the login screen on the new view", 10000, () -> showsWelcomeCard(second));
        assertSame(client, Client.instance);

        // Finishing for good ends the game thread.
        c.get().finish();
        c.pause().stop().destroy();
        assertTrue(GameApplet.awaitGameThreadEnd(3000));
    }
}
