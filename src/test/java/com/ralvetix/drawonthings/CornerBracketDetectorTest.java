/*
 * Checks CornerBracketDetector on synthetic pages: a white 480x640 single-channel Mat with up to
 * four dark L-shaped brackets at fixed corners, fed repeatedly through update, which returns null
 * until it reports four corners. The tests pin down its frame-count behaviour: four identical
 * frames before a result, none from three brackets, a restart after a large jump, and the last
 * corners held across misses until the track drops. The native OpenCV library is loaded before
 * each detector is made, and each detector is closed after its test.
 */
package com.ralvetix.drawonthings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
public class CornerBracketDetectorTest {
    /**
     * Inner corners of the four brackets, clockwise from top left, in the order update is expected
     * to return them; assertCorners allows 4 px either way.
     */
    private static final double[][] CORNERS = {{90, 140}, {390, 140}, {390, 500}, {90, 500}};
    private CornerBracketDetector detector;

    @Before public void opencv() {
        System.loadLibrary("opencv_java4");
        detector = new CornerBracketDetector();
    }

    @After public void close() { detector.close(); }

    /** White 480x640 page with the first {@code count} brackets drawn, moved by dx. */
    private static Mat page(int count, double dx) {
        Mat page = new Mat(640, 480, CvType.CV_8UC1, new Scalar(255));
        for (int i = 0; i < count; i++) {
            // sx and sy point each bracket's arms inward: bracket 0 at (90, 140) gets sx=1, sy=1,
            // so its arms run right and down; bracket 2 at (390, 500) gets sx=-1, sy=-1 and runs
            // left and up. dx shifts only x.
            double x = CORNERS[i][0] + dx, y = CORNERS[i][1], sx = i == 0 || i == 3 ? 1 : -1, sy = i < 2 ? 1 : -1;
            // Horizontal arm 60 by 6 px, filled (thickness -1) at level 20; the next line draws
            // the 6 by 60 vertical arm.
            Imgproc.rectangle(page, new Point(x, y), new Point(x + sx * 60, y + sy * 6), new Scalar(20), -1);
            Imgproc.rectangle(page, new Point(x, y), new Point(x + sx * 6, y + sy * 60), new Scalar(20), -1);
        }
        return page;
    }

    private static void assertCorners(Point[] found, double dx) {
        assertNotNull(found);
        for (int i = 0; i < 4; i++) {
            assertEquals(CORNERS[i][0] + dx, found[i].x, 4);
            assertEquals(CORNERS[i][1], found[i].y, 4);
        }
    }

    @Test public void findsFourBracketsInOrderOnceSteady() {
        Mat page = page(4, 0);
        // Frames 1 to 3 give null; the fourth identical frame is the first to give corners.
        for (int frame = 1; frame < 4; frame++) assertNull(detector.update(page));
        assertCorners(detector.update(page), 0);
    }

    @Test public void threeBracketsAreNotEnough() {
        Mat page = page(3, 0);
        for (int frame = 0; frame < 8; frame++) assertNull(detector.update(page));
    }

    @Test public void aJumpRestartsTheSmoothingAndNineMissesDropTheTrack() {
        // Four frames settle the track on the unmoved corners before the jump.
        for (int frame = 0; frame < 4; frame++) detector.update(page(4, 0));
        // 50 px is beyond 7% of the 480 px side: tracking starts again from the new corners.
        Mat moved = page(4, 50);
        boolean restarted = false;
        Point[] found = null;
        for (int frame = 0; frame < 12; frame++) {
            found = detector.update(moved);
            // Stops once a null has been seen and a result follows it, so found then holds the
            // corners at their new place, 50 px right.
            if (found == null) restarted = true; else if (restarted) break;
        }
        assertTrue(restarted);
        assertCorners(found, 50);
        // Misses are checked every third frame; the last corners stay until the ninth miss.
        Mat blank = page(0, 0);
        // For twenty blank frames update still returns the last corners.
        for (int frame = 0; frame < 20; frame++) assertCorners(detector.update(blank), 50);
        for (int frame = 0; frame < 10; frame++) detector.update(blank);
        // After thirty-one blank frames in all, the track is gone.
        assertNull(detector.update(blank));
        detector.reset();
        // After reset a single frame of the moved page is not enough to report corners again.
        assertNull(detector.update(moved));
    }
}
