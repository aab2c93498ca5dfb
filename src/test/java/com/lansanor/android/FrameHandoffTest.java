/*
 * Tests FrameHandoff, a one-slot mailbox between two threads. publish stores a copy of the given
 * pixels with their size, replacing any unread frame. take returns that frame once, or null after
 * waiting up to its timeout. clear drops a pending frame. close wakes a blocked take with null and
 * makes later publishes leave nothing to take.
 */
package com.lansanor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The latest-frame mailbox between the game thread and the draw thread. */
public class FrameHandoffTest {

    @Test public void onlyTheNewestFrameIsHandedOverAsACopy() throws Exception {
        FrameHandoff frames = new FrameHandoff();
        int[] live = {1, 1};
        frames.publish(live, 2, 1);
        live[0] = 2;
        live[1] = 3;
        // This second publish replaces the unread first frame, so only {2, 3} at 1x2 can be taken.
        frames.publish(live, 1, 2);
        live[0] = 9;                                  // the game redraws its array after publishing

        FrameHandoff.Frame f = frames.take(0);
        // Reading {2, 3} rather than {9, 3} shows that publish copied the array.
        assertArrayEquals(new int[] {2, 3}, f.pixels);
        assertEquals(1, f.width);
        assertEquals(2, f.height);
        // After the frame was taken the slot is empty, so take waits out its timeout and gives
        // null.
        assertNull("taken once", frames.take(10));

        frames.publish(live, 2, 1);
        frames.clear();
        assertNull("cleared", frames.take(10));
    }

    @Test public void closeWakesAWaitingTakeAndEndsPublishing() throws Exception {
        final FrameHandoff frames = new FrameHandoff();
        final AtomicReference<Object> got = new AtomicReference<Object>("none yet");
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                try { got.set(frames.take(10000)); } catch (InterruptedException e) { got.set(e); }
            }
        });
        t.start();
        // Gives the thread time to block inside take before close runs.
        Thread.sleep(50);
        frames.close();
        t.join(2000);

        assertFalse("take returned", t.isAlive());
        // A take woken by close returns null; it does not end with an InterruptedException.
        assertNull(got.get());
        assertTrue(frames.isClosed());
        // After close, publish leaves nothing behind, so take(0) still returns null.
        frames.publish(new int[] {1}, 1, 1);
        assertNull(frames.take(0));
    }
}
