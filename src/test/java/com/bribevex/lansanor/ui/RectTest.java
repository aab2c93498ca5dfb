/*
 * Checks Rect geometry: contains counts the left and top edges as inside but x + w and y + h as
 * outside, and below, inset and offset return new rects while the source keeps its values.
 */
package com.bribevex.lansanor.ui;

import org.junit.Test;

import static org.junit.Assert.*;

public class RectTest {

    private static void assertRect(int x, int y, int w, int h, Rect r) {
        assertArrayEquals(new int[] {x, y, w, h}, new int[] {r.x, r.y, r.w, r.h});
    }

    @Test
    public void containsIsHalfOpen() {
        Rect r = new Rect(10, 20, 30, 40);
        assertTrue(r.contains(10, 20));
        assertTrue(r.contains(39, 59));
        assertFalse(r.contains(40, 20));
        assertFalse(r.contains(10, 60));
        assertFalse(r.contains(9, 20));
    }

    @Test
    public void belowInsetAndOffsetMakeNewRects() {
        Rect r = new Rect(10, 20, 30, 40);
        // below(26, 6) starts at 20 + 26 + 6 = 52 and keeps 40 − 32 = 8 px of height; inset(4, 2)
        // trims 8 from the width and 4 from the height.
        assertRect(10, 52, 30, 8, r.below(26, 6));
        assertRect(16, 26, 18, 28, r.inset(6));
        assertRect(14, 22, 22, 36, r.inset(4, 2));
        assertRect(13, 18, 30, 40, r.offset(3, -2));
        assertRect(10, 20, 30, 40, r);
    }
}
