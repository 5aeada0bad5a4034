/*
 * Stand-in for the support library's ContextCompat (not in support-v4 r7, the only version a
 * registry here serves): the one call the app makes.
 */
package android.support.v4.content;

import android.content.Context;

/**
 * Needs API 23 or later; the library falls back to Resources.getColor on older versions.
 */
public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
