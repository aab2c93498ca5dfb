/*
 * Tests GraphicsOptions.load and save against a graphics.properties file in a fresh temporary
 * folder, checking the static option fields. load also pushes drawDistance into
 * SceneGraph.renderDistance. save takes no path, and the round-trip test expects it to write to
 * the folder given to the last load.
 */
package com.bribevex.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bribevex.scene.SceneGraph;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** graphics.properties in the game directory, loaded into the options and the scene. */
public class GraphicsOptionsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void savedOptionsAreLoadedAndReachTheScene() throws IOException {
        // One valid value for each of the four options.
        write("drawDistance=25\ndisplayScale=2x\nantiAliasing=2x\ntextureFiltering=bilinear\n");

        GraphicsOptions.load(dir.getRoot().getPath());

        assertEquals(25, GraphicsOptions.drawDistance);
        assertEquals(25, SceneGraph.renderDistance);
        // "2x" for display scale is read as the number 2, while "2x" for anti-aliasing becomes
        // AA_SSAA_2X.
        assertEquals(2, GraphicsOptions.displayScale);
        assertEquals(GraphicsOptions.AA_SSAA_2X, GraphicsOptions.antiAliasing);
        assertTrue(GraphicsOptions.textureFiltering);
    }

    @Test
    public void saveThenLoadGivesTheSameOptions() {
        // Loading from the empty folder first gives save its directory.
        GraphicsOptions.load(dir.getRoot().getPath());
        GraphicsOptions.drawDistance = 33;
        GraphicsOptions.displayScale = GraphicsOptions.SCALE_FIT;
        GraphicsOptions.antiAliasing = GraphicsOptions.AA_SSAA_2X;
        GraphicsOptions.textureFiltering = true;
        GraphicsOptions.save();

        // The fields are overwritten with other values, so the asserts can pass only if the reload
        // reads the saved file.
        GraphicsOptions.drawDistance = 20;
        GraphicsOptions.displayScale = 1;
        GraphicsOptions.antiAliasing = GraphicsOptions.AA_OFF;
        GraphicsOptions.textureFiltering = false;
        GraphicsOptions.load(dir.getRoot().getPath());

        assertEquals(33, GraphicsOptions.drawDistance);
        assertEquals(33, SceneGraph.renderDistance);
        assertEquals(GraphicsOptions.SCALE_FIT, GraphicsOptions.displayScale);
        assertEquals(GraphicsOptions.AA_SSAA_2X, GraphicsOptions.antiAliasing);
        assertTrue(GraphicsOptions.textureFiltering);
    }

    @Test
    public void badValuesFallBack() throws IOException {
        // Each value is unreadable or unsupported, so each option falls back to its default.
        write("drawDistance=far\ndisplayScale=5x\nantiAliasing=8x\ntextureFiltering=trilinear\n");
        GraphicsOptions.load(dir.getRoot().getPath());

        assertEquals(GraphicsOptions.defaultDrawDistance(), GraphicsOptions.drawDistance);
        assertEquals(GraphicsOptions.SCALE_AUTO, GraphicsOptions.displayScale);
        assertEquals(GraphicsOptions.AA_OFF, GraphicsOptions.antiAliasing);
        assertFalse(GraphicsOptions.textureFiltering);

        // Out of range is clamped to 20..40.
        write("drawDistance=5\n");
        GraphicsOptions.load(dir.getRoot().getPath());
        assertEquals(20, SceneGraph.renderDistance);
    }

    /**
     * Replaces the whole file each time, so a later write drops the earlier keys.
     */
    private void write(String text) throws IOException {
        Files.write(new File(dir.getRoot(), "graphics.properties").toPath(),
                text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
