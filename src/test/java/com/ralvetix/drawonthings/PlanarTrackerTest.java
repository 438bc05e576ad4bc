/*
 * Exercises PlanarTracker on synthetic grayscale frames of a marked surface. capture locks onto a
 * quad from one frame, then update is fed later frames whose timestamps rise by 40 ms each. Frames
 * come from surface(), which seeds its random generator the same way on every call, so equal
 * limits give the same marks, shifted only by dx, and tests can compare tracked corners against a
 * known shift. A new tracker is built before each test and closed after it.
 */
package com.ralvetix.drawonthings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlanarTrackerTest {
    /** 40 ms between frames, in nanoseconds. */
    private static final long FRAME = 40_000_000L;
    /**
     * A 200x200 square listed clockwise on screen (y grows downward), lying inside the 480x640
     * frame.
     */
    private static final Point[] QUAD = {new Point(140, 220), new Point(340, 220), new Point(340, 420), new Point(140, 420)};
    private PlanarTracker tracker;
    private long time;

    /**
     * The native OpenCV library must be loaded before any Mat is created, the tracker's included.
     */
    @Before public void opencv() {
        System.loadLibrary("opencv_java4");
        tracker = new PlanarTracker();
    }

    @After public void close() { tracker.close(); }

    /** A light 480x640 surface with dark marks, moved right by dx; marks only left of {@code limit}. */
    static Mat surface(double dx, int limit) {
        // Mat takes rows then columns, so this is 480 wide and 640 tall, filled with gray 230.
        Mat frame = new Mat(640, 480, CvType.CV_8UC1, new Scalar(230));
        Random random = new Random(9);
        for (int i = 0; i < 170; i++) {
            double x = random.nextDouble() * 480, y = random.nextDouble() * 640, size = 6 + random.nextDouble() * 14;
            // The limit is tested against the unshifted x. A skipped mark skips its nextInt(90)
            // call too, so with a limit below 480 the later marks follow a different random
            // sequence from the full surface.
            if (x >= limit) continue;
            Scalar ink = new Scalar(random.nextInt(90));
            // Even marks are filled rectangles, size by 0.7 size; odd marks are filled circles of
            // radius size/2. A thickness of -1 means filled.
            if (i % 2 == 0) Imgproc.rectangle(frame, new Point(x + dx, y), new Point(x + dx + size, y + size * .7), ink, -1);
            else Imgproc.circle(frame, new Point(x + dx, y), (int) (size / 2), ink, -1);
        }
        return frame;
    }

    /**
     * Time advances before the call, so every frame passed here is newer than the last. The Mat is
     * released because callers always pass a fresh one.
     */
    private boolean update(Mat frame) {
        time += FRAME;
        boolean active = tracker.update(frame, time);
        frame.release();
        return active;
    }

    @Test public void captureRejectsBadQuadsAndBareOrLopsidedSurfaces() {
        Mat marked = surface(0, 480);
        Point[] counterClockwise = {QUAD[3], QUAD[2], QUAD[1], QUAD[0]};
        Point[] tiny = {new Point(200, 300), new Point(215, 300), new Point(215, 315), new Point(200, 315)};
        // Each of these must give 0: an empty frame, corners in reverse order, a 15x15 quad, and a
        // surface with no marks.
        assertEquals(0, tracker.capture(new Mat(), QUAD, 1));
        assertEquals(0, tracker.capture(marked, counterClockwise, 1));
        assertEquals(0, tracker.capture(marked, tiny, 1));
        assertEquals(0, tracker.capture(new Mat(640, 480, CvType.CV_8UC1, new Scalar(230)), QUAD, 1));
        // Marks only in a thin strip at the quad's left edge: enough corners, too little spread.
        assertEquals(0, tracker.capture(surface(0, 170), QUAD, 1));
        assertFalse(tracker.isLocked());
        assertTrue(tracker.capture(marked, QUAD, 1) >= 14);
        assertTrue(tracker.isLocked() && tracker.isActive());
    }

    @Test public void updateFollowsAMovedSurfaceAndIgnoresStaleTimestamps() {
        time = 1;
        assertTrue(tracker.capture(surface(0, 480), QUAD, time) >= 14);
        // Five updates of 3 px each leave the surface 15 px right, so each corner should sit
        // within 1 px of QUAD's x plus 15 at an unchanged y.
        for (int dx = 3; dx <= 15; dx += 3) assertTrue(update(surface(dx, 480)));
        Point[] moved = tracker.quad();
        for (int i = 0; i < 4; i++) {
            assertEquals(QUAD[i].x + 15, moved[i].x, 1);
            assertEquals(QUAD[i].y, moved[i].y, 1);
        }
        // A frame that is not newer does nothing.
        assertTrue(tracker.update(surface(40, 480), time));
        assertEquals(moved[0].x, tracker.quad()[0].x, 1e-9);
    }

    /**
     * The gray disc, 45 px in radius at (240, 330), lies inside QUAD. The first 24 covered frames
     * keep the pose held, the 25th returns false while staying locked, and one clear frame makes
     * update succeed again and ends the hold.
     */
    @Test public void anOccluderHoldsThePoseFor24FramesThenDropsIt() {
        time = 1;
        tracker.capture(surface(0, 480), QUAD, time);
        for (int frame = 1; frame <= 24; frame++) {
            Mat covered = surface(0, 480);
            Imgproc.circle(covered, new Point(240, 330), 45, new Scalar(140), -1);
            assertTrue(update(covered));
            assertTrue(tracker.isHolding());
        }
        Mat covered = surface(0, 480);
        Imgproc.circle(covered, new Point(240, 330), 45, new Scalar(140), -1);
        assertFalse(update(covered));
        assertTrue(tracker.isLocked());
        assertTrue(update(surface(0, 480)));
        assertFalse(tracker.isHolding());
    }

    @Test public void learningAddsNewStableStrokesOnlyWhileOn() {
        // The first pass turns learning off and the second leaves it on. Resetting time to 1 and
        // capturing again restarts tracking for each pass.
        for (boolean learning : new boolean[] {false, true}) {
            time = 1;
            tracker.capture(surface(0, 480), QUAD, time);
            if (!learning) tracker.setLearning(false);
            for (int frame = 0; frame < 80; frame++) {
                Mat drawn = surface(0, 480);
                // Six 2 px zigzag strokes in gray 110, drawn inside QUAD in the same place on each
                // of the 80 frames.
                for (int i = 0; i < 6; i++) Imgproc.line(drawn, new Point(170 + i * 25, 250 + i % 2 * 60), new Point(195 + i * 25, 310 - i % 2 * 60), new Scalar(110), 2);
                assertTrue(update(drawn));
            }
            assertEquals(learning, tracker.learnedCount() > 0);
            tracker.setLearning(true);
        }
    }
}
