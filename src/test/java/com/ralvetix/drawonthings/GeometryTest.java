package com.ralvetix.drawonthings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The placement quad, the view-to-image mapping, and the outline tracing that the preview draws. */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {
    @Test public void centredQuadScalesClampsFitsAndTurns() {
        // Size .65 is scale 1: half-extents of 19% of the view height.
        assertArrayEquals(new float[] {310, 310, 690, 310, 690, 690, 310, 690}, PreviewGeometry.centeredQuad(1000, 1000, .65f, 1, 0), .01f);
        // The scale stops at .18, and at 2.8 where the fit to 32% of the height shrinks it.
        assertArrayEquals(new float[] {465.8f, 465.8f, 534.2f, 465.8f, 534.2f, 534.2f, 465.8f, 534.2f}, PreviewGeometry.centeredQuad(1000, 1000, .01f, 1, 0), .01f);
        assertArrayEquals(new float[] {180, 180, 820, 180, 820, 820, 180, 820}, PreviewGeometry.centeredQuad(1000, 1000, 10, 1, 0), .01f);
        // A wide outline is fitted to 39% of the width.
        float[] wide = PreviewGeometry.centeredQuad(1000, 1000, .65f, 4, 0);
        assertEquals(110, wide[0], .01f);
        assertEquals(500 - 390 / 4f, wide[1], .01f);
        // Turned 90 degrees, the top-left corner goes to the top right.
        float[] turned = PreviewGeometry.centeredQuad(1000, 1000, .65f, 2, 90);
        assertEquals(500 + 190, turned[0], .01f);
        assertEquals(500 - 380, turned[1], .01f);
    }

    @Test public void viewToImageUndoesTheCentreCrop() {
        // A 480x640 frame in a 360x780 view: scale 780/640, cropped 112.5 px on either side.
        float scale = 780 / 640f, offset = (360 - 480 * scale) / 2;
        float[] view = {offset, 0, 480 * scale + offset, 0, 480 * scale + offset, 780, offset, 780};
        float[] original = view.clone();
        assertArrayEquals(new float[] {0, 0, 480, 0, 480, 640, 0, 640}, CameraPreview.viewToImage(view, 360, 780, 480, 640), .01f);
        assertArrayEquals(original, view, 0);
        // A wide frame in a tall view fills its height; the view's left edge is a quarter in.
        assertArrayEquals(new float[] {75, 0, 125, 0, 125, 100, 75, 100}, CameraPreview.viewToImage(new float[] {0, 0, 200, 0, 200, 400, 0, 400}, 200, 400, 200, 100), .01f);
    }

    private static Bitmap page(int color) {
        Bitmap page = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.TRANSPARENT);
        Paint paint = new Paint();
        paint.setColor(color);
        new Canvas(page).drawRect(10, 30, 110, 42, paint);
        return page;
    }

    @Test public void traceThinsAThickBarToAOnePixelLine() {
        TraceOutline trace = new TraceOutline(page(Color.BLACK));
        assertEquals(120, trace.width);
        Bitmap drawn = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        Paint pen = new Paint();
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(0);
        new Canvas(drawn).drawPath(trace.path, pen);
        int widest = 0, columns = 0;
        for (int x = 0; x < 120; x++) {
            int count = 0;
            for (int y = 0; y < 80; y++) if (Color.alpha(drawn.getPixel(x, y)) > 0) count++;
            widest = Math.max(widest, count);
            if (count > 0) columns++;
        }
        assertTrue("widest " + widest, widest <= 2);
        assertTrue("columns " + columns, columns > 60);
    }

    @Test public void traceIgnoresLightAndSeeThroughPixels() {
        assertTrue(new TraceOutline(page(Color.rgb(128, 128, 128))).path.isEmpty());
        assertTrue(new TraceOutline(page(Color.argb(80, 0, 0, 0))).path.isEmpty());
    }
}
