package com.renrimex.customComponents;

/**
 * The screens' header. While the shop it opens is on its way, list taps are ignored.
 */
public class HeaderFragment {

    /**
     * Static, so one flag serves every screen. It stays set until some code clears it.
     */
    public static boolean shopPressedLock = false;
}
