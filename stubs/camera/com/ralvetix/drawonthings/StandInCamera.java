/*
 * Stand-in for the phone's rear camera, a device that the host cannot have. It registers one rear
 * camera with Robolectric's camera service and films a picture that its caller gives: each frame
 * is a YUV_420_888 image of the app's ImageReader size, made from the picture as a sensor mounted
 * at 90 degrees sees it. The app's own camera code (ArRenderer) opens it, configures its session
 * and handles the frames unchanged. The host draws no window by itself, so frame() also draws the
 * activity's window onto a bitmap, as the phone's display would, and returns that screenshot.
 */
package com.ralvetix.drawonthings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class StandInCamera {
    /** One frame's time at 30 fps. */
    private static final Duration FRAME = Duration.ofMillis(33);
    private static volatile Bitmap picture;
    private static volatile ImageReader live;

    private StandInCamera() {}

    /** Registers the rear camera: facing back, sensor at 90 degrees, YUV sizes and fps ranges. */
    public static void install(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 960))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)});
        ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
        manager.addCamera("0", characteristics);
    }

    /** The picture in front of the camera, upright as the screen shows it; it may change between frames. */
    public static void film(Bitmap value) { picture = value; }

    /**
     * Delivers one frame to the open camera's reader and returns once the app's threads have
     * handled it, then returns the screen as the display would show it.
     */
    public static Bitmap frame(Activity activity) {
        settle();
        ImageReader reader = live;
        if (reader != null && picture != null) {
            shadowOf(Looper.getMainLooper()).idleFor(FRAME);
            Surface surface = reader.getSurface();
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
            settle();
        }
        return screen(activity);
    }

    /** Draws the activity's window onto a bitmap. */
    public static Bitmap screen(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        return shot;
    }

    /** Runs what the app's threads have queued, back and forth, until the camera thread's work is done. */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric's ImageReader, whose acquireLatestImage returns the filmed picture. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;

        @Implementation protected Image acquireLatestImage() {
            Bitmap current = picture;
            return current == null ? null : new Frame(current, reader.getWidth(), reader.getHeight());
        }

        @Implementation @Override protected Surface nativeGetSurface() {
            live = reader;
            return super.nativeGetSurface();
        }

        @Implementation @Override protected void close() {
            if (live == reader) live = null;
            super.close();
        }
    }

    /** A YUV_420_888 frame: full-size Y plane, then quarter-size U and V planes (BT.601, video range). */
    private static final class Frame extends Image {
        private final int width, height;
        private final long timestamp = SystemClock.uptimeMillis() * 1_000_000L;
        private final Plane[] planes;

        Frame(Bitmap upright, int width, int height) {
            this.width = width;
            this.height = height;
            // The sensor is turned 90 degrees: the upright picture, height x width, seen turned back.
            Bitmap scaled = Bitmap.createScaledBitmap(upright, height, width, true);
            int[] argb = new int[width * height];
            scaled.getPixels(argb, 0, height, 0, 0, height, width);
            byte[] y = new byte[width * height], u = new byte[width * height / 4], v = new byte[width * height / 4];
            int[] uSum = new int[u.length], vSum = new int[v.length];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    int c = argb[column * height + (height - 1 - row)];
                    int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                    y[row * width + column] = (byte) Math.round(16 + .257 * r + .504 * g + .098 * b);
                    int chroma = row / 2 * (width / 2) + column / 2;
                    uSum[chroma] += Math.round(128 - .148 * r - .291 * g + .439 * b);
                    vSum[chroma] += Math.round(128 + .439 * r - .368 * g - .071 * b);
                }
            }
            for (int i = 0; i < u.length; i++) { u[i] = (byte) (uSum[i] / 4); v[i] = (byte) (vSum[i] / 4); }
            planes = new Plane[] {new Frame.Bytes(y, width), new Frame.Bytes(u, width / 2), new Frame.Bytes(v, width / 2)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}

        private static final class Bytes extends Plane {
            private final ByteBuffer buffer;
            private final int rowStride;

            Bytes(byte[] data, int rowStride) { buffer = ByteBuffer.wrap(data); this.rowStride = rowStride; }

            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        }
    }
}
