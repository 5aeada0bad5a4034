package com.renrimex;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the game as a phone would (the README's start): Robolectric creates UIApplication and
 * launches MainActivity on a phone-sized screen, lets it settle, prints the texts shown and
 * writes a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Settling in real time gives three seconds for background loads and start-up dialogs.
        TestScreens.settle(3000);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : TestScreens.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The shown list can hold dialogs already dismissed, so only open ones are printed.
            if (dialog.isShowing()) {
                System.out.println("Dialog:");
                for (String text : TestScreens.texts(dialog.getWindow().getDecorView())) {
                    System.out.println("  " + text);
                }
            }
        }
        // The target folder must exist, because FileOutputStream does not create it.
        TestScreens.writePng(activity.getWindow().getDecorView(), "target/screen.png");
        System.out.println("Picture of the screen: target/screen.png");
    }
}
