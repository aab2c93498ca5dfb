package com.lansanor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Touch gestures turned into the game's input opcodes (1 move, 2 press, 3 drag, 4 release, 5 wheel). */
public class TouchControllerTest {

    /** Records each post as "op a b c"; the camera area is game x below 300. */
    private static final class Recorder implements TouchController.Sink {
        final List<String> posts = new ArrayList<String>();
        @Override public void post(int opcode, int a, int b, int c) { posts.add(opcode + " " + a + " " + b + " " + c); }
        @Override public boolean cameraArea(int gameX, int gameY) { return gameX < 300; }
    }

    private Recorder sink;
    private TouchController touch;

    @Before public void setUp() {
        ScreenLayout layout = new ScreenLayout();
        layout.fit(960, 540, 1920, 1080);             // scale 2, no bars: game = surface / 2
        sink = new Recorder();
        touch = new TouchController(sink, layout, 10f);
    }

    private void expect(String... posts) {
        assertEquals(Arrays.asList(posts), sink.posts);
    }

    @Test public void aTapMovesOnDownThenPressesAndReleasesAtTheDownPointOnUp() {
        touch.down(0, 1000, 400, 0);
        touch.move(0, 1008, 404, 50);                 // within the slop
        touch.tick(100);
        touch.up(0, 120);
        expect("1 500 200 0", "2 500 200 1", "4 0 0 0");
    }

    @Test public void aLongPressRightClicksOnceAtTheThreshold() {
        touch.down(0, 1000, 400, 1000);
        touch.tick(1000 + TouchController.LONG_PRESS_MS - 1);
        assertTrue(touch.waitingForLongPress());
        touch.tick(1000 + TouchController.LONG_PRESS_MS);
        touch.tick(2000);
        touch.up(0, 2100);
        expect("1 500 200 0", "2 500 200 3", "4 0 0 0");
        assertFalse(touch.waitingForLongPress());
    }

    @Test public void aDragOutsideTheCameraAreaFollowsTheFingerWithTheLeftButton() {
        touch.down(0, 1000, 400, 0);
        touch.move(0, 1100, 440, 10);
        touch.move(0, 5000, 440, 20);                 // past the frame: clamped
        touch.tick(1000);                             // a drag never becomes a long press
        touch.up(0, 1100);
        expect("1 500 200 0", "2 500 200 1", "3 550 220 0", "3 959 220 0", "4 0 0 0");
    }

    @Test public void aDragInTheCameraAreaPressesButton2AndMovesHalfTheGameDelta() {
        touch.down(0, 400, 400, 0);                   // game (200, 200): camera area
        // The finger leaves the camera area, but the down point decided. Delta (800, -100) screen px
        // = (400, -50) game px, halved: (200, -25).
        touch.move(0, 1200, 300, 10);
        touch.up(0, 20);
        expect("1 200 200 0", "2 200 200 2", "3 400 175 0", "4 0 0 0");
    }

    @Test public void aPinchReleasesTheDragThenPostsNotchesBySpreadAndIgnoresAThirdAndTheLeftoverFinger() {
        touch.down(0, 800, 500, 0);
        touch.move(0, 700, 500, 10);                  // a drag from game (400, 250)
        touch.down(1, 900, 500, 20);                  // 200 px apart, midpoint game (400, 250)
        touch.move(1, 950, 500, 30);                  // ratio 1.25: 4.45 notches, spreading -> -1 each
        touch.down(2, 100, 100, 32);                  // a third finger's tap leaves the pinch going
        touch.up(2, 34);
        touch.move(1, 860, 500, 40);                  // ratio 0.8: -4.45, closing -> +1 each
        touch.up(0, 50);
        touch.move(1, 1500, 500, 60);                 // the finger left over drags nothing
        touch.down(2, 100, 100, 70);                  // nor does a new one until both are up
        touch.up(1, 80);
        touch.up(2, 90);
        List<String> want = new ArrayList<String>(Arrays.asList(
                "1 400 250 0", "2 400 250 1", "3 350 250 0", "4 0 0 0", "1 400 250 0"));
        for (int i = 0; i < 4; i++) want.add("5 -1 0 0");
        for (int i = 0; i < 8; i++) want.add("5 1 0 0");
        assertEquals(want, sink.posts);
    }

    @Test public void pinchNotchesAreSixPercentEachAcceleratedAndSigned() {
        assertEquals(1, (int) TouchController.pinchNotches(1.06));
        assertEquals(-1, (int) TouchController.pinchNotches(1 / 1.06));
        assertTrue("accelerated", TouchController.pinchNotches(Math.pow(1.06, 10)) > 14);
        assertEquals(0, TouchController.pinchNotches(0), 0);
        assertEquals(0, TouchController.pinchNotches(Double.NaN), 0);
        assertEquals(0, TouchController.pinchNotches(Double.POSITIVE_INFINITY), 0);
    }

    @Test public void cancelReleasesOnlyAGestureThatPressed() {
        touch.down(0, 1000, 400, 0);
        touch.cancel();
        touch.down(0, 1000, 400, 10);
        touch.move(0, 1100, 400, 20);
        touch.cancel();
        touch.up(0, 30);                              // after a cancel the up posts nothing
        expect("1 500 200 0", "1 500 200 0", "2 500 200 1", "3 550 200 0", "4 0 0 0");
    }

    @Test public void hoverMovesOnlyWhenIdleAndTheWheelPostsWholeNotchesAtItsPosition() {
        touch.hover(100, 100);
        touch.down(0, 1000, 400, 0);
        touch.hover(200, 200);                        // ignored during a touch
        touch.scroll(600, 300, 0.6f);                 // wheel up 0.6: no whole notch yet
        touch.scroll(600, 300, 0.6f);                 // 1.2: one notch, negative like zoom in
        expect("1 50 50 0", "1 500 200 0", "1 300 150 0", "5 -1 0 0");
    }
}
