package com.renrimex.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.Constants;
import com.renrimex.R;
import com.renrimex.UIApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Small helpers shared by the screens.
 */
public class Utils {

    public static double getScreenSizeInInches(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels over dots per inch gives inches on each axis, and the diagonal follows by
        // Pythagoras.
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /** Dark navigation bar, so the soft keys do not stand out over the game. */
    public static void darkSoftKey(Activity activity) {
        // setNavigationBarColor exists only from API level 21 on.
        activity.getWindow().setNavigationBarColor(Color.BLACK);
    }

    public static int convertDipToPixels(float dips, Context context) {
        // Example: 20 dp at density 1.5 gives 30 px.
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    /** Shows the banner holder; the banner view itself is put in by the CMS library. */
    public static void addBannerToLayout(Activity activity, RelativeLayout bannerHolder, String actionID) {
        // A null holder is skipped. activity and actionID are not used here.
        if (bannerHolder != null) {
            bannerHolder.setVisibility(View.VISIBLE);
        }
    }

    /** Adds hints and keeps the new count; with showMessage the player hears and reads it. */
    public static void addRewardHints(Context context, boolean showMessage, int hints) {
        // The count is raised in memory and written to the preferences; apply writes it in the
        // background.
        UIApplication.numOfHints += hints;
        UIApplication.editor.putInt("numOfHints", UIApplication.numOfHints).apply();
        if (showMessage) {
            SoundManager.getInstance(context).playSounds(R.raw.collect_reward);
            // rewardHintsMessage is formatted with the number of hints added, not the new total.
            Toast.makeText(context, context.getString(R.string.rewardHintsMessage, hints), Toast.LENGTH_SHORT).show();
        }
    }

    public static void startActivityAnimation(Activity activity) {
        SoundManager.getInstance(activity).playSounds(R.raw.forward);
        // Takes effect only when called right after startActivity or finish.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void exitActivityAnimation(Activity activity) {
        SoundManager.getInstance(activity).playSounds(R.raw.back);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean fileExistsInAssetFolder(Context context, String path) {
        try {
            // Opening is the test: success means the asset exists, and the stream is closed at
            // once.
            context.getAssets().open(path).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The ImageLoader address of a puzzle file bundled in assets. */
    public static String resolvePuzzleURL(String fileName) {
        return "assets://internal_puzzles/" + fileName;
    }

    /**
     * Downloads the XML at url and keeps it in the preferences under cacheKey, where the parsers
     * read it back. An answer other than 200 keeps nothing; a failed connection throws.
     */
    public static void saveXMLFromServer(String url, String cacheKey) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // 3 s to connect and 3 s for each read; a timeout throws an IOException to the caller.
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // The whole body is gathered in memory, and nothing is stored until it has all
                // been read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                // Always decoded as UTF-8, whatever charset the server gives.
                UIApplication.editor.putString(cacheKey, out.toString("UTF-8")).apply();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static boolean checkIfCacheFileExist(String cacheKey) {
        // An empty stored string counts as missing, just like an absent key.
        return UIApplication.prefs.getString(cacheKey, "").length() > 0;
    }

    public static Activity getActivity(Context context) {
        // Unwraps wrapper contexts until an Activity turns up. Returns null when the chain ends in
        // anything else, such as the application context.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static View getRootViewForActivity(Activity activity) {
        return activity.getWindow().getDecorView().getRootView();
    }

    /** A picture of what the view shows now, or null before it has a size. */
    public static Bitmap loadBitmapFromView(View view) {
        // Before layout the size is 0, and createBitmap throws for a zero size.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A blurred, quarter sized copy (shown stretched behind popups), or null for null. */
    public static Bitmap blurImage(Context context, Bitmap image, int radius) {
        if (image == null) {
            return null;
        }
        // Example: 1080x1920 becomes 270x480 and radius 20 becomes 5. That is 16 times fewer
        // pixels at the same blur relative to the picture. max keeps tiny images and radii below 4
        // working.
        Bitmap small = Bitmap.createScaledBitmap(image, Math.max(1, image.getWidth() / 4), Math.max(1, image.getHeight() / 4), true);
        return fastblur(context, small, Math.max(1, radius / 4));
    }

    /** A blurred copy of the same size: a box blur across, then down, run twice. */
    public static Bitmap fastblur(Context context, Bitmap image, int radius) {
        // A mutable copy, so the bitmap passed in is not changed.
        Bitmap result = image.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth(), h = result.getHeight();
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);
        // Repeating the box blur softens the hard edges a single pass leaves.
        for (int pass = 0; pass < 2; pass++) {
            // Rows first: length w, step 1, and the next row starts w further on. Then columns:
            // length h, step w, and the next column starts 1 further on.
            boxBlur(pixels, w, h, radius, 1, w);
            boxBlur(pixels, h, w, radius, w, 1);
        }
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /** Averages each pixel with its neighbours along lines of length pixels (step apart). */
    private static void boxBlur(int[] pixels, int length, int lines, int radius, int step, int lineStep) {
        // The line is copied first, so every average uses the values from before this pass and not
        // ones already written.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the ends, so edge pixels average fewer values. Example:
                // radius 2 at i = 0 takes 3 pixels and count is 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int c = line[k];
                    // >>> keeps alpha from going negative; the other channels are masked to
                    // 0..255.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                    count++;
                }
                pixels[start + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    public static Bitmap grayScaleImage(Bitmap image) {
        Bitmap gray = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 makes every colour grey and leaves alpha as it was.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(image, 0, 0, paint);
        return gray;
    }

    /** Milliseconds shown by a chronometer text, "MM:SS" or "H:MM:SS". */
    public static long getElipsedTimeInMilliSec(String chronometerText) {
        long seconds = 0;
        // Each part multiplies the running total by 60. Example: "1:02:03" gives (1 * 60 + 2) * 60
        // + 3 = 3723 s, or 3723000 ms. An empty or non-numeric part throws NumberFormatException.
        for (String part : chronometerText.trim().split(":")) {
            seconds = seconds * 60 + Long.parseLong(part.trim());
        }
        return seconds * 1000;
    }

    /** Shows the time left as "HH:MM:SS", or "MM:SS" without hours. */
    public static void displayTimer(long millisUntilFinished, TextView view, boolean withHours) {
        // The part under a second is dropped: 59999 ms shows as 00:59.
        long seconds = millisUntilFinished / 1000;
        if (withHours) {
            // Locale.US keeps Western digits whatever the device language. Minutes wrap at 60 only
            // in this form. Without hours they do not: 3700 s shows as 61:40.
            view.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / Constants.HOUR_IN_SECONDS, seconds / 60 % 60, seconds % 60));
        } else {
            view.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }
    }

    /** Where a jigsaw game of this puzzle and size is saved; it exists while one can be resumed. */
    public static String getPuzzleDirectoryLocation(Context context, String puzzleID, int dimension) {
        // Example: puzzle "p7" at dimension 4 gives files/jigsaw/p7_4, so each size keeps its own
        // save.
        return context.getFilesDir() + "/jigsaw/" + puzzleID + "_" + dimension;
    }
}
