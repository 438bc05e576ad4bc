package com.ralvetix.drawonthings;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an input image as a Path object.
 * It erodes the image until it is 1 pixel in thickness so it can be traced without backtracking.
 */
final class TraceOutline {

    final Path path;
    final int width, height;

    /**
     * Set up for tracing by converting image to a Path object.
     * @param img The image to convert
     */
    TraceOutline(Bitmap img){
        // Erode image to be one pixel wide
        width = img.getWidth();
        height = img.getHeight();
        int[] pixels = new int[width*height];
        img.getPixels(pixels,0,width,0,0,width,height);
        boolean[] bitmap = new boolean[pixels.length];
        final int BLACK_ALPHA_THRESHOLD = 90;
        final int BLACK_THRESHOLD = 380;
        // A pixel counts as black when its alpha is above 90 and red+green+blue is under 380
        // (maximum 765). Mid-grey (128,128,128) sums to 384 and is treated as white.
        for (int i = 0; i < bitmap.length; i++) bitmap[i] = Color.alpha(pixels[i]) > BLACK_ALPHA_THRESHOLD && (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i]) < BLACK_THRESHOLD);
        final int MAX_ERODE = 160;
        int step;
        List<Integer> toRemove = new ArrayList<>();
        boolean repeat = true;
        int count = 0;
        // At most 160 passes. Thinning stops earlier once a whole pass, both steps, removes
        // nothing.
        while (repeat && count++ < MAX_ERODE){
            repeat = false;
            // We iterate twice since each one is only checking one direction
            for (step = 0; step < 2; step++) {
                toRemove.clear();
                // We don't want to change the edges of the image, so we only check the inner part of the image
                for (int j = 1; j < height - 1; j++) {
                    for (int i = 1; i < width - 1; i++) {
                        // Only check black pixels
                        int cur = j * width + i;
                        if (!bitmap[cur]) continue;
                        // Count # of white -> black transitions
                        int transitions = 0;
                        // Neighbours go clockwise from the pixel above: 0 above, 2 right, 4 below,
                        // 6 left. The loop bounds keep all eight indices inside the array.
                        boolean[] values = {bitmap[cur - width], bitmap[cur - width + 1],
                                bitmap[cur + 1], bitmap[cur + width + 1], bitmap[cur + width],
                                bitmap[cur + width - 1], bitmap[cur - 1], bitmap[cur - width - 1]};
                        for (int k = 0; k < values.length; k++) {
                            // The modulo wraps index 7 back to 0, so the ring is checked as a
                            // closed loop.
                            if (!values[k] && values[(k + 1) % values.length]) transitions++;
                        }
                        // Count # of neighbors black
                        int neighbors = 0;
                        for (boolean v : values) if (v) neighbors++;
                        // There should only be 1 transition, and there should be 2-6 neighbors
                        if (transitions != 1 || neighbors < 2 || neighbors > 6) continue;
                        // Depending on what step we're on, we check a different set of values, which are combined with ANDs and ORs.
                        if (step == 0){
                            if (values[0] && values[2] && values[4] || values[2] && values[4] && values[6]) continue;
                            toRemove.add(cur);
                        }
                        else{
                            if (values[0] && values[2] && values[6] || values[0] && values[4] && values[6]) continue;
                            toRemove.add(cur);
                        }
                    }
                }
                if (!toRemove.isEmpty()) repeat = true;
                // Removal waits until the scan is complete, so every decision in a step sees the
                // same image.
                for (int i : toRemove) bitmap[i] = false;
            }
        }
        // Add all of the black pixels to the path
        path = new Path();
        for (int j = 1; j < height - 1; j++){
            for (int i = 1; i < width - 1; i++){
                if (!bitmap[j * width + i]) continue;
                // Check every possible line that could potentially extend from this black pixel
                int[] x2 = {1, -1, 0, 1};
                // Only right, down-left, down and down-right are checked, so each adjacent pair is
                // joined exactly once.
                int[] y2 = {0, 1, 1, 1};
                boolean dead = true;
                for (int k = 0; k < 4; k++){
                    int nx = i + x2[k];
                    int ny = j + y2[k];
                    if (bitmap[ny * width + nx]){
                        // Adding 0.5 places points at pixel centres.
                        path.moveTo(i + 0.5f,j + 0.5f);
                        path.lineTo(i + x2[k] + 0.5f,j + y2[k] + 0.5f);
                        dead = false;
                    }
                }
                // If a point is completely by itself, we need to draw it
                if (dead){
                    path.moveTo(i+0.5f, j+0.5f);
                    // An isolated pixel gets a segment 0.01 long so it still produces a visible
                    // stroke.
                    path.lineTo(i+0.51f, j+0.51f);
                }
            }
        }
    }

}
