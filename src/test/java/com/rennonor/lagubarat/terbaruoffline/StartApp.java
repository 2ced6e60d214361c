/*
 * Launches each audio screen through Host, then walks the decor view depth first to print its
 * visible texts before drawing the same view into a PNG. Text is gathered in full and printed
 * before drawing starts, so a failure while drawing still leaves the screen's text in the output.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its host does (README: the start command): each audio screen from the
 * launcher, under Robolectric, printing what it shows and drawing it into target/NAME.png.
 * Not part of the test run (pom.xml leaves it out); run it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void audio599364() throws Exception {
        show(Host.launch(Audio599364.class));
    }

    @Test
    public void audio599368() throws Exception {
        show(Host.launch(Audio599368.class));
    }

    /**
     * The bitmap takes the decor view's measured size, so the screen must already be laid out;
     * Bitmap.createBitmap throws when the width or height is zero.
     */
    private static void show(Activity screen) throws Exception {
        View root = screen.getWindow().getDecorView();
        StringBuilder text = new StringBuilder("== " + screen.getClass().getSimpleName() + "\n");
        collect(root, text);
        System.out.print(text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the run must start from the project
        // root, where target exists, or FileOutputStream fails.
        String file = "target/" + screen.getClass().getSimpleName() + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   drawn into " + file);
    }

    private static void collect(View view, StringBuilder text) {
        // Returning here, before the recursion, drops the whole subtree of an invisible or gone
        // view, even children marked visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView is not a ViewGroup, so each view is written at most once; views with empty
        // text add no blank lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
