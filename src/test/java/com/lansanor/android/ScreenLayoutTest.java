/*
 * Tests ScreenLayout. logicalSize picks the game's width and rows from the screen's landscape
 * aspect, with a minimum width and row count. fit scales the game frame uniformly into the surface
 * and centres it, and reports scale, offsets and whether the scale is whole. toGameX and toGameY
 * map surface points back to game pixels, clamped to the frame.
 */
package com.lansanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's logical size and the fit of its frame into the surface. */
public class ScreenLayoutTest {

    @Test public void logicalSizeFollowsTheLandscapeAspectInEitherOrientation() {
        // The aspect is 2400 / 1080, so 540 rows give 1200 columns; swapping width and height
        // gives the same result.
        assertArrayEquals(new int[] {1200, 540}, ScreenLayout.logicalSize(2400, 1080, 540));
        assertArrayEquals(new int[] {1200, 540}, ScreenLayout.logicalSize(1080, 2400, 540));
    }

    @Test public void logicalSizeKeepsTheMinimumWidthAndRows() {
        // Too square for 800 columns at 540 rows: the rows follow the aspect from 800 columns.
        assertArrayEquals(new int[] {800, 600}, ScreenLayout.logicalSize(1024, 768, 540));
        // Rows below 503 are raised: round(503 * 2400 / 1080) = 1118.
        assertArrayEquals(new int[] {1118, 503}, ScreenLayout.logicalSize(2400, 1080, 400));
        // A zero dimension falls back to 960x540.
        assertArrayEquals("unknown screen", new int[] {960, 540}, ScreenLayout.logicalSize(0, 1080, 540));
    }

    @Test public void aWiderSurfaceIsPillarboxedAndCentred() {
        ScreenLayout l = new ScreenLayout();
        // The scale is min(2400 / 960, 1080 / 540) = 2, so the frame is 1920 wide and (2400 -
        // 1920) / 2 = 240 px bars sit on each side.
        l.fit(960, 540, 2400, 1080);
        assertEquals(2f, l.scale(), 0f);
        assertEquals(240f, l.offsetX(), 0f);
        assertEquals(0f, l.offsetY(), 0f);
        assertTrue(l.integerScale());
    }

    @Test public void aTallerSurfaceIsLetterboxedAtAFractionalScale() {
        ScreenLayout l = new ScreenLayout();
        l.fit(960, 540, 1280, 800);                   // scale 4/3: 1280x720, 40 px bars top and bottom
        // min(1280 / 960, 800 / 540) is 4/3.
        assertEquals(4f / 3f, l.scale(), 1e-6f);
        assertEquals(0f, l.offsetX(), 0f);
        assertEquals(40f, l.offsetY(), 1e-4f);
        assertFalse(l.integerScale());
    }

    @Test public void surfacePointsMapToGamePixelsClampedToTheFrame() {
        ScreenLayout l = new ScreenLayout();
        l.fit(960, 540, 2400, 1080);                  // scale 2, bars 240 px wide
        // (441.9 - 240) / 2 = 100.95, truncated to 100.
        assertEquals(100, l.toGameX(240 + 201.9f));
        // 101 / 2 = 50.5, truncated to 50.
        assertEquals(50, l.toGameY(101f));
        // (239.5 - 240) / 2 = -0.25, clamped to 0.
        assertEquals("left bar", 0, l.toGameX(239.5f));
        // (2399 - 240) / 2 = 1079.5, clamped to the last column, 959.
        assertEquals("right bar", 959, l.toGameX(2399f));
        assertEquals("below", 539, l.toGameY(5000f));
    }

    @Test public void anEmptySurfaceKeepsScaleOne() {
        ScreenLayout l = new ScreenLayout();
        // With zero sizes the scale stays 1 rather than coming from a division by zero, and every
        // point clamps to 0.
        l.fit(0, 0, 0, 0);
        assertEquals(1f, l.scale(), 0f);
        assertEquals(0, l.toGameX(10f));
        assertEquals(0, l.toGameY(-10f));
    }
}
