package com.ralvetix.drawonthings;

import java.util.Arrays;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Paints a tracked drawing surface's own pixels over skin-coloured
 * regions of the camera frame that lie inside the tracked surface and
 * differ clearly from the surface image, so a hand on the surface is
 * hidden behind the surface's own picture.
 */
final class SurfaceConcealer {

    /**
     * Builds a frame, at the size of {@code surface}, in which skin-coloured
     * pixels inside {@code corners} that differ from {@code surface} warped
     * by {@code homography} are replaced by the warped surface pixels, with
     * a feathered edge. On failure a clone of {@code target} is returned.
     * Neither {@code target} nor {@code surface} is released.
     */
    static Mat cover(Mat target, Mat surface, Mat homography, Point[] corners) {
        // Every temporary is created before the try so the finally block can release each one
        // wherever a failure happens.
        Mat resized = new Mat();
        Mat warped = new Mat();
        Mat rgb = new Mat();
        Mat ycrcb = new Mat();
        Mat skin = new Mat();
        Mat change = new Mat();
        Mat gray = new Mat();
        Mat warpedGray = new Mat();
        Mat mask = new Mat();
        Mat mask4 = new Mat();
        Mat invMask = new Mat();
        Mat frame32 = new Mat();
        Mat warped32 = new Mat();
        Mat output = new Mat();
        // Stays null until polygonMask returns, which is why its release is guarded.
        Mat surfaceMask = null;
        try {
            // Bring the frame to the surface's size and warp the surface
            // into perspective at that same size.
            Imgproc.resize(target, resized, surface.size());
            Imgproc.warpPerspective(surface, warped, homography, surface.size());

            // The alpha channel is dropped first because the YCrCb conversion expects three
            // channels.
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_RGBA2RGB);
            Imgproc.cvtColor(rgb, ycrcb, Imgproc.COLOR_RGB2YCrCb);
            // Broad human-skin band in YCrCb.
            Core.inRange(ycrcb, new Scalar(0, 135, 77), new Scalar(255, 180, 130), skin);

            // Only count the region where the live frame and the warped
            // surface clearly diverge.
            Imgproc.cvtColor(resized, gray, Imgproc.COLOR_RGBA2GRAY);
            Imgproc.cvtColor(warped, warpedGray, Imgproc.COLOR_RGBA2GRAY);
            Core.absdiff(gray, warpedGray, change);
            // Keeps only grey differences above 28; a pixel at 100 against 125 (difference 25) is
            // dropped.
            Imgproc.threshold(change, change, 28, 255, Imgproc.THRESH_BINARY);
            // Restrict the result to the tracked surface's polygon.
            surfaceMask = PlanarTracker.polygonMask(gray, corners);

            // A pixel survives only if it is skin, has clearly changed, and lies inside the
            // polygon.
            Core.bitwise_and(skin, change, skin);
            Core.bitwise_and(skin, surfaceMask, skin);
            // The blur turns the hard 0/255 edge into a ramp, and that ramp is what feathers the
            // blend.
            Imgproc.GaussianBlur(skin, skin, new Size(7, 7), 1.5);

            // Feathered 4-channel blend: frame * (1 - mask) + warped * mask.
            skin.convertTo(mask, CvType.CV_32F, 1.0 / 255.0);
            // The mask is copied to all four channels so alpha is blended as well.
            Core.merge(Arrays.asList(mask, mask, mask, mask), mask4);
            invMask.create(mask4.size(), CvType.CV_32FC4);
            invMask.setTo(new Scalar(1, 1, 1, 1));
            Core.subtract(invMask, mask4, invMask);
            // Without a scale factor the values stay in 0..255. Because the weights sum to 1, mask
            // 0.25 with frame 200 and surface 100 gives 150 + 25 = 175.
            resized.convertTo(frame32, CvType.CV_32FC4);
            warped.convertTo(warped32, CvType.CV_32FC4);
            Core.multiply(frame32, invMask, frame32);
            Core.multiply(warped32, mask4, warped32);
            Core.add(frame32, warped32, output);
            // Converting back to 8 bits rounds and saturates to 0..255.
            output.convertTo(output, CvType.CV_8UC4);
            return output;
        } catch (RuntimeException ignored) {
            output.release();
            return target.clone();
        } finally {
            resized.release();
            warped.release();
            rgb.release();
            ycrcb.release();
            skin.release();
            change.release();
            gray.release();
            warpedGray.release();
            if (surfaceMask != null) surfaceMask.release();
            mask.release();
            mask4.release();
            invMask.release();
            frame32.release();
            warped32.release();
        }
    }
}
