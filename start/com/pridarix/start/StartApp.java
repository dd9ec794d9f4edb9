/*
 * Follows the app's startup chain one activity at a time inside a single JUnit test, which main
 * also runs as a plain program. Each activity is built from the intent the previous one started.
 * The looper is then drained, and the screen and any showing dialog are drawn to numbered PNGs.
 * The walk ends when nothing new is started or after MAX_SCREENS activities.
 */
package com.pridarix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ServerTestRunner;
import stubserver.StubServer;

/**
 * The host's part of a start, under Robolectric: the stand-in server runs and the app points at it
 * (ServerTestRunner), the launcher activity starts through getLaunchIntentForPackage, the main looper
 * runs, and each activity the app starts is started in turn. It prints which activity shows and
 * saves a PNG of each screen (and of a dialog shown over it) to target/screens/.
 * Run: mvn -q -B test-compile exec:exec@start
 */
@RunWith(ServerTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Caps the walk so two activities that start each other cannot loop forever: at most 8
     * activities and 16 images.
     */
    private static final int MAX_SCREENS = 8;
    private final File screens = new File("target/screens");
    /**
     * One counter for screens and dialogs alike, so file names sort in the order taken, e.g. 01-X,
     * 02-X-dialog.
     */
    private int shot;

    /**
     * Exit code 0 or 1 lets a build step tell whether the start succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.out.println("start failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        screens.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in server: " + StubServer.shared().baseUrl());
        // Null when the package has no launcher activity, and then the loop body never runs.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; intent != null && i < MAX_SCREENS; i++) {
            // The intent must name its component explicitly, since getComponent() is read without
            // a check.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            idle();
            System.out.println("showing: " + activity.getClass().getName());
            save(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
            // The latest dialog may belong to an earlier activity, so isShowing keeps dismissed
            // ones out.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog over " + activity.getClass().getSimpleName());
                save(dialog.getWindow().getDecorView(), activity.getClass().getSimpleName() + "-dialog");
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /**
     * Fifty passes with 20 ms pauses, about one second, give background threads time to post
     * results back to the main thread before drawing; an interrupt ends the wait early.
     */
    private static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void save(View root, String name) throws Exception {
        // A view never laid out reports 0 by 0, which createBitmap rejects, so each side is at
        // least 1 pixel.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(screens, String.format("%02d-%s.png", ++shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getPath());
    }
}
