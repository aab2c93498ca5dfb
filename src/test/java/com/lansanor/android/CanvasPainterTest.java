/*
 * Checks CanvasPainter on a Robolectric host. Each test calls begin with a size, draws with
 * fillRect or text, and calls end to copy the surface into a caller-owned int array of width *
 * height pixels, indexed row * width + column. The text test also compares the columns that text
 * inks against what textWidth reports.
 */
package com.lansanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The painter's surface: transparent start, straight ARGB out, text drawn as measured. */
@RunWith(RobolectricTestRunner.class)
public class CanvasPainterTest {

    private final CanvasPainter painter = new CanvasPainter();

    @Test public void beginClearsTheReusedSurfaceToTransparent() {
        painter.begin(4, 3);
        painter.fillRect(0, 0, 4, 3, 0xFFFF0000);
        painter.end(new int[12]);
        painter.begin(4, 3);
        int[] out = new int[12];
        // The array is prefilled with 7, so an end that wrote nothing could not pass as all
        // transparent.
        Arrays.fill(out, 7);
        painter.end(out);
        assertArrayEquals(new int[12], out);
    }

    @Test public void anOpaqueRectComesOutExactlyWhereItWasFilled() {
        painter.begin(8, 8);
        painter.fillRect(2, 2, 4, 4, 0xFF336699);
        int[] out = new int[64];
        painter.end(out);
        // fillRect(2, 2, 4, 4) covers columns and rows 2 to 5, so (3,3) and (5,5) are inked while
        // (1,1) and (6,6) stay zero.
        assertEquals(0xFF336699, out[3 * 8 + 3]);
        assertEquals(0xFF336699, out[5 * 8 + 5]);
        assertEquals(0, out[1 * 8 + 1]);
        assertEquals(0, out[6 * 8 + 6]);
    }

    @Test public void aHalfTransparentColourKeepsItsAlphaAndStraightColour() {
        painter.begin(2, 2);
        painter.fillRect(0, 0, 2, 2, 0x80FF8040);
        int[] out = new int[4];
        painter.end(out);
        int p = out[0];
        assertEquals(0x80, p >>> 24);
        // Premultiplied it would read 80 40 20.
        assertEquals(0xFF, (p >> 16) & 0xFF, 1);
        assertEquals(0x80, (p >> 8) & 0xFF, 2);
        assertEquals(0x40, p & 0xFF, 2);
    }

    @Test public void textInksAboutTheWidthItMeasures() {
        int w = 200, h = 40;
        painter.begin(w, h);
        painter.text("Hello world", 10, 28, 20, false, 0xFF000000);
        int[] out = new int[w * h];
        painter.end(out);
        int right = -1;
        // Finds the rightmost column, i % w, holding any pixel with nonzero alpha; -1 means
        // nothing was drawn.
        for (int i = 0; i < out.length; i++) if ((out[i] >>> 24) != 0) right = Math.max(right, i % w);

        float width = painter.textWidth("Hello world", 20, false);
        assertTrue("drew something", right >= 0);
        // The ink must end past 80% of the measured advance from x = 10, and at most 2 px beyond
        // the full advance.
        assertTrue("ink " + right + " vs advance " + width, right > 10 + width * 0.8f && right <= 10 + width + 2);
        assertTrue(painter.textWidth("Hello world!!", 20, false) > width);
        // With the flag set, the same text measures at least as wide.
        assertTrue(painter.textWidth("Hello world", 20, true) >= width);
    }
}
