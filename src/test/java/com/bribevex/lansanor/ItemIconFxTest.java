/*
 * Draws the RareFx and CapeFx effects into a 200x100 pixel array set as the Rasterizer2D drawing
 * area, then checks which pixels came out non-zero. Pixels are indexed y * W + x, and a zero pixel
 * means nothing was drawn there. RareFx.forcedTime pins the effect clock during a test and is
 * reset afterwards.
 */
package com.bribevex.lansanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bribevex.draw.Rasterizer2D;
import com.bribevex.graphics.sprite.Sprite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Item icon effects paint into the 2D raster around a 32x32 icon slot at (50, 30). */
public class ItemIconFxTest {

    static final int W = 200, H = 100, X = 50, Y = 30;

    final int[] pixels = new int[W * H];

    @Before
    public void raster() {
        // Height comes before width in this call.
        Rasterizer2D.initDrawingArea(H, W, pixels);
    }

    @After
    public void unpin() {
        // Resets the pinned clock so that later tests run on live time.
        RareFx.forcedTime = -1;
    }

    @Test
    public void rareFxGlowsAroundTheIconInsideTheClip() {
        // The icon is opaque only in its centre 12x12 square: screen x 60..71, y 40..51.
        int[] icon = new int[32 * 32];
        // Rows and columns 10 to 21; with the slot at (50, 30), these are screen x 60 to 71 and y
        // 40 to 51.
        for (int y = 10; y < 22; y++) {
            for (int x = 10; x < 22; x++) {
                icon[y * 32 + x] = 0x808080;
            }
        }
        Sprite sprite = new Sprite(32, 32, 0, 0, icon);
        RareFx.forcedTime = 280;
        // Clips the drawing area's left edge at x 58, which the assertions below check.
        Rasterizer2D.setDrawingArea(H, 58, W, 0);

        RareFx.drawBehind(962, X, Y, sprite);

        // x 58 is 2 px left of the first opaque column, 60.
        assertNotEquals("rim, 2 px off the icon", 0, pixel(58, 45));
        assertEquals("left of the clip", 0, pixel(57, 45));
        // x 100 is 29 px right of the last opaque column, 71.
        assertEquals("past rim and haze", 0, pixel(100, 45));

        // At 280 ms the glint band crosses the icon's diagonal, on opaque pixels only.
        Rasterizer2D.clear();
        RareFx.drawFront(962, X, Y, sprite);
        assertNotEquals(0, pixel(X + 16, Y + 16));
        // (55, 57) lies in the slot's transparent lower-left corner, where the glint leaves pixels
        // untouched.
        assertEquals(0, pixel(X + 5, Y + 27));
    }

    @Test
    public void capeFxGlowsBehindAndSparklesWithinTheSlot() {
        CapeFx.drawBehind(4315, X, Y);
        assertNotEquals(0, pixel(X + 16, Y + 16));
        // x 86 is 20 px from the slot's centre at 66, just past a radius of 19.
        assertEquals("radius 19", 0, pixel(X + 16 + 20, Y + 16));

        Rasterizer2D.clear();
        CapeFx.drawFront(4315, X, Y);
        // Counts lit pixels and requires every one of them to lie in the slot, x 50 to 81 and y 30
        // to 61.
        int lit = 0;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (pixel(x, y) != 0) {
                    lit++;
                    assertTrue(x + "," + y, x >= X && x < X + 32 && y >= Y && y < Y + 32);
                }
            }
        }
        assertTrue(lit > 0);
    }

    private int pixel(int x, int y) {
        return pixels[y * W + x];
    }
}
