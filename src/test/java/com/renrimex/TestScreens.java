package com.renrimex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Helpers to run and read screens under Robolectric. */
public class TestScreens {

    /** Runs the main thread, its clock moving with real time, while background loads finish. */
    public static void settle(long millis) throws InterruptedException {
        // The loop is bounded by wall-clock time, so millis of 0 or less runs only the final idle.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // This moves the looper clock 50 ms, and the sleep lets loader threads post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs what background threads posted after the last step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // An INVISIBLE or GONE view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Writes what view shows to a PNG file (needs native graphics to show real pixels). */
    public static void writePng(View view, String path) throws Exception {
        // A view not yet laid out has width 0, and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
