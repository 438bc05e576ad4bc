/*
 * Stand-in for OpenCV's Android-only org.opencv.android.Utils, which no served package has for the
 * JVM. It holds just the two members that the app calls: an ARGB_8888 Bitmap to and from an 8-bit
 * four-channel RGBA Mat of the bitmap's size. Pixels go through getPixels/setPixels (ARGB ints), so
 * the result does not depend on the byte order of the host's raw Bitmap buffer.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16); rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c; rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (mat.type() != CvType.CV_8UC4 || mat.cols() != width || mat.rows() != height)
            throw new IllegalArgumentException("Mat must be 8-bit RGBA of the bitmap's size");
        byte[] rgba = new byte[width * height * 4];
        mat.get(0, 0, rgba);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 255) << 24 | (rgba[i * 4] & 255) << 16
                    | (rgba[i * 4 + 1] & 255) << 8 | rgba[i * 4 + 2] & 255;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
