/*
 * Runs the app from its launch intent to the game screen under Robolectric with native graphics,
 * so the final screen can be drawn into a bitmap. Each round of the loop in start answers a
 * pending permission request, advances the main looper 100 ms and opens any activity the current
 * one started. open builds each activity through setup, and print walks the finished view tree
 * depth first.
 */
package com.selbera.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbera.qctf.stub.VendorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app, with Robolectric as the phone (README: the start command; not part of the
 * test run). It does the host's part only: starts the stand-in servers, lets the application start,
 * opens the manifest's launcher activity, grants the permissions asked for, answers as the system
 * does, and runs the main looper, opening each activity started, until the game screen is up. It
 * prints each activity and the final view tree and saves target/game-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        VendorServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity current = open(intent);
        // One minute of wall time, not looper time, bounds the walk.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!(current instanceof UnityPlayerActivity)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the game screen did not open");
            }
            // A request counts as pending only when an activity outside this package was also
            // started, which is taken to be the system's permission screen. That intent is
            // consumed so it is never opened as the next screen.
            ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
            if (request != null && shadowOf(current).peekNextStartedActivity() != null
                    && !app.getPackageName().equals(shadowOf(current).peekNextStartedActivity().getPackage())) {
                shadowOf(current).getNextStartedActivity();
                // Grants in the shadow application first so later permission checks pass, then
                // calls back with every result granted.
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("  permissions granted: " + Arrays.toString(request.requestedPermissions));
                current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            // Each round advances 100 ms of looper time so delayed posts can fire before the next
            // started activity is picked up.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                current = open(next);
            }
        }
        // the floating icon shows after its 3-second wait and the menu's fetch from the stand-in
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        View screen = current.getWindow().getDecorView();
        System.out.println("view tree:");
        print(screen, "  ");
        File png = new File("target", "game-screen.png");
        // Uses the decor view's laid-out size; a width or height of zero would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws Exception {
        // The class comes from the intent's explicit component; an intent without one fails here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("activity: " + cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        // Views without an id get no name. An id the resources cannot name falls back to its
        // number.
        if (view.getId() != View.NO_ID && view.getResources() != null) {
            try {
                line.append(" id/").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" id=").append(view.getId());
            }
        }
        line.append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view.getBackground() instanceof ColorDrawable) {
            // The color is printed as eight hex digits, alpha first, and only for plain color
            // backgrounds.
            line.append(String.format(" bg=#%08X", ((ColorDrawable) view.getBackground()).getColor()));
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        // Children are printed two spaces deeper per level.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
