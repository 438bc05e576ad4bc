/*
 * Starts the real MainActivity on the host (Robolectric) with the stand-in rear camera filming a
 * picture file (-Dpicture=PATH, else stubs/camera/surface.png). It grants the camera permission
 * when the app asks, as the user would, delivers frames for a few seconds, prints each status line
 * that the app shows, and writes a PNG of the screen (-Dscreen=PATH, else target/screen.png).
 * It presses no buttons. Run it with: mvn -q test -Dtest=StartApp
 */
package com.ralvetix.drawonthings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void run() throws Exception {
        File picture = new File(System.getProperty("picture", "stubs/camera/surface.png"));
        File screenFile = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        Bitmap filmed;
        try (FileInputStream in = new FileInputStream(picture)) { filmed = BitmapFactory.decodeStream(in); }
        if (filmed == null) throw new IllegalArgumentException("Not a picture: " + picture);
        StandInCamera.install(RuntimeEnvironment.getApplication());
        StandInCamera.film(filmed);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandInCamera.settle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        }
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView status = (TextView) root.getChildAt(2);
        String shown = null;
        Bitmap screen = null;
        // About four seconds of camera frames at 30 per second.
        for (int frame = 0; frame < 120; frame++) {
            screen = StandInCamera.frame(activity);
            String line = status.getText().toString();
            if (!line.equals(shown)) System.out.println("status: " + (shown = line));
        }
        screenFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(screenFile)) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screen: " + screenFile);
    }
}
