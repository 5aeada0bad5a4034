/*
 * Stand-in for the support library's MultiDexApplication, which no registry here serves: on the
 * platforms this app runs on, multidex is built in, so it is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

/**
 * Unlike the library class, attachBaseContext does not call MultiDex.install.
 */
public class MultiDexApplication extends Application {
}
