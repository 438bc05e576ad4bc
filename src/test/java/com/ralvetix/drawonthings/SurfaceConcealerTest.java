/*
 * Checks SurfaceConcealer.cover on 300x300 four-channel images: a reference surface with one dark
 * rectangle, and a frame of it with shapes added. An identity homography makes surface and frame
 * pixels line up one to one. The checks require that skin-coloured change inside the quad takes
 * the reference's pixels, while skin outside it and non-skin changes keep the frame's. They also
 * require that an unusable homography gives back a separate copy of the frame.
 */
package com.ralvetix.drawonthings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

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
public class SurfaceConcealerTest {
    private static final Scalar SKIN = new Scalar(224, 160, 128, 255), BLUE = new Scalar(30, 60, 200, 255);
    /**
     * The quad spans 40 to 260 on both axes, so (20, 150) lies outside it and (150, 150) and (220,
     * 220) lie inside.
     */
    private static final Point[] SURFACE = {new Point(40, 40), new Point(260, 40), new Point(260, 260), new Point(40, 260)};

    @Before public void opencv() { System.loadLibrary("opencv_java4"); }

    private static Mat surface() {
        Mat surface = new Mat(300, 300, CvType.CV_8UC4, new Scalar(235, 230, 220, 255));
        Imgproc.rectangle(surface, new Point(60, 60), new Point(90, 80), new Scalar(20, 20, 20, 255), -1);
        return surface;
    }

    /**
     * Takes x then y, while Mat.get takes row then column.
     */
    private static double[] at(Mat image, int x, int y) { return image.get(y, x); }

    @Test public void coversOnlySkinThatChangedInsideTheSurface() {
        Mat surface = surface(), frame = surface();
        Imgproc.circle(frame, new Point(150, 150), 40, SKIN, -1);
        Imgproc.circle(frame, new Point(20, 150), 15, SKIN, -1);
        Imgproc.circle(frame, new Point(220, 220), 20, BLUE, -1);
        Mat covered = SurfaceConcealer.cover(frame, surface, Mat.eye(3, 3, CvType.CV_64F), SURFACE);
        // The skin disc's centre must match the reference surface within 2 per channel.
        assertArrayEquals(at(surface, 150, 150), at(covered, 150, 150), 2);
        // Skin outside the surface, and a change that is not skin, stay as filmed.
        assertArrayEquals(at(frame, 20, 150), at(covered, 20, 150), 2);
        assertArrayEquals(at(frame, 220, 220), at(covered, 220, 220), 2);
    }

    @Test public void aFailureGivesAClone() {
        Mat frame = surface();
        Imgproc.circle(frame, new Point(150, 150), 40, SKIN, -1);
        // An empty Mat as the homography is the failing case; the check at zero tolerance requires
        // an exact copy of the frame.
        Mat result = SurfaceConcealer.cover(frame, surface(), new Mat(), SURFACE);
        assertNotSame(frame, result);
        assertEquals(frame.size(), result.size());
        assertArrayEquals(at(frame, 150, 150), at(result, 150, 150), 0);
    }
}
