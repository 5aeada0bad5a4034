/*
 * Sets up process-wide state at app start. onCreate reads screen metrics, preferences and resource
 * flags into public static fields and into Constants, starts UpdateService, configures the shared
 * ImageLoader and loads sounds on a background thread. Other classes read and write these statics
 * directly; the adapter, for example, stores the current selection and resets PUZZLE_MODE. They
 * therefore act as shared mutable state without locking. Android runs Application.onCreate before
 * any activity of the process, so code that reads prefs, res, the screen size or ImageLoader can
 * rely on it having run.
 */
package com.renrimex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.cms.helpers.CMSHelperFunctions;
import com.renrimex.helpers.SoundManager;
import com.renrimex.helpers.UpdateService;
import com.renrimex.helpers.Utils;
import com.renrimex.models.Category;
import com.renrimex.models.Item;
import com.renrimex.models.PuzzleGame;
import com.renrimex.models.PuzzleListItem;
import com.renrimex.models.PuzzleMode;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

//ovo je klasa koja se prva inicijalizuje prilikom pozivanja aplikacije, postoji jedna ovakva klasa u aplikaciji
public class UIApplication extends MultiDexApplication {

    public static int screenWidth;
    public static int screenHeight;
    public static Resources res;

    public static double screenInches = 0;

    public static String currentCategoryName; //trenutno izabrana kategorija slagalica
    public static PuzzleGame currentSelectedPuzzle; //trenutno izabrana slagalica
    public static PuzzleListItem currentSelectedListItem; //trenutno izabrana slagalica
    public static Bitmap bluredBgdImage; //sluzi za bluranje pozadine kada je popup
    public static Bitmap currentPuzzleImage; //trenutno izabrana slagalica

    public static ImageSize targetSize; //resolucija slika slagalice

    public static boolean isRewardVideoStarted = false; //ovaj flag oznacava da li je reklama zapocela ili nije

    /**
     * Both are created once in onCreate; editor is one shared Editor, so edits made through it are
     * saved only when some caller applies or commits it.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor editor;

    public static ArrayList<PuzzleListItem> listOfPuzzles;
    public static ArrayList<Item> listOfItems;
    public static ArrayList<Category> listOfAllCategories;

    public static int[] numOfMoves = new int[2];
    public static long[] gameElipsedTime = new long[2];
    public static int numOfHints;

    public static int currentChosenDimension;
    public static int currentChosenIndexInList;

    public static boolean MASTER_APP_MODE; //da li je aplikacija master ili ne
    public static boolean MASTER_APP_AD_ENABLED;
    public static PuzzleMode PUZZLE_MODE; //odakle aplikacija pocinje

    public static boolean lockForPuzzleSolvedAnimation = false;

    /**
     * The default true only holds until onCreate replaces it with the stored "soundOn" preference.
     */
    public static boolean soundOn = true;
    public static boolean SHOP_TAB_HINTS = true;
    /**
     * The placeholder 1 is replaced in onCreate by a value derived from the screen width.
     */
    public static int gridCellSpacing = 1;

    /**
     * Handler, runnable and toastCounter serve only showToastMessage; the Handler is built while
     * the application object is constructed on the main thread, so its delayed posts run there.
     */
    Handler handler = new Handler();
    Runnable runnable;
    int toastCounter = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("puzzle_logic", "Application -> onCreate() is called");
        // Builds the full XML URL as base + package name + suffix and writes it back into the same
        // static field.
        Constants.XML_URL = Constants.XML_URL + getPackageName() + Constants.XML_URL_VERSION_SUFIX;

        // prefs must exist before the soundOn and numOfHints reads below, and before any other
        // class uses UIApplication.prefs.
        prefs = getSharedPreferences("shared_prefs", Context.MODE_PRIVATE);
        editor = prefs.edit();
        startService(new Intent(this, UpdateService.class));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // Spacing is 5/115 of the width in integer math: a 1080 px wide screen gives 5400 / 115 =
        // 46 px.
        gridCellSpacing = (screenWidth * 5) / 115;

        screenInches = Utils.getScreenSizeInInches(getApplicationContext());

        // Create global configuration and initialize ImageLoader with this configuration
        initImageLoader(getApplicationContext());
        res = getResources();
        soundOn = prefs.getBoolean("soundOn", true);
        // Pushes the stored sound setting into SoundManager before the sound files are loaded on
        // the thread started below.
        SoundManager.getInstance(this).setSoundState(soundOn);

        // An empty package name disables the ad. A name starting with "com." enables it. Any other
        // value disables it, and also shows the warning toast when the build was not installed
        // from Google Play.
        if (!getString(R.string.masterAppAdPackageName).equalsIgnoreCase("")) {
            if (getString(R.string.masterAppAdPackageName).startsWith("com.")) {
                MASTER_APP_AD_ENABLED = true;
            } else {
                if (!CMSHelperFunctions.checkFromGooglePlay(getApplicationContext())) {
                    showToastMessage("<big><b>Package name master app koju reklamiramo nije lepo upisan, mora da bude formata com.NekiPacgageName</b></big>");
                }
                MASTER_APP_AD_ENABLED = false;
            }
        } else {
            MASTER_APP_AD_ENABLED = false;
        }

        // Uses the saved hint count, or the startHints resource when nothing has been saved yet.
        numOfHints = prefs.getInt("numOfHints", getResources().getInteger(R.integer.startHints));
        // Master mode is on exactly when the category string resource is empty.
        MASTER_APP_MODE = getString(R.string.category).equalsIgnoreCase("");
        // The check ignores case, so "yes" also enables in-app locking; otherwise index 0 is
        // stored.
        if (getString(R.string.enableInApps).equalsIgnoreCase("YES")) {
            Constants.FIRST_LOCKED_PUZZLE_INDEX = getResources().getInteger(R.integer.unlockedPuzzles);
        } else {
            Constants.FIRST_LOCKED_PUZZLE_INDEX = 0;
        }

        Constants.NATIVE_ADS_ROWS_SKIPPER = getResources().getInteger(R.integer.nativeAdsRowsSkipper);
        Constants.WATCH_VIDEO_REWARD_HINTS = getResources().getInteger(R.integer.bonusHints);

        // Both flags give COMBINATION and slide alone gives SLIDE; every other case, including
        // neither flag set, falls to JIGSAW.
        if (getResources().getBoolean(R.bool.slide) && getResources().getBoolean(R.bool.jigsaw)) {
            PUZZLE_MODE = PuzzleMode.COMBINATION;
        } else {
            if (getResources().getBoolean(R.bool.slide)) {
                PUZZLE_MODE = PuzzleMode.SLIDE;
            } else {
                PUZZLE_MODE = PuzzleMode.JIGSAW;
            }
        }

        // Loading the seven raw sounds runs on its own thread, so onCreate does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SoundManager.getInstance(getApplicationContext()).init(5);
                SoundManager.getInstance(getApplicationContext())
                        .loadSounds(R.raw.click, R.raw.collect_reward, R.raw.forward, R.raw.back,
                                R.raw.popup_in, R.raw.popup_out, R.raw.reward_ready);
            }
        }).start();

        // Screens of at least 6.5 inches allow up to 12; smaller ones allow 8.
        if (screenInches >= 6.5) {
            Constants.MAX_DIMENSION = 12;
        } else {
            Constants.MAX_DIMENSION = 8;
        }
    }

    /**
     * The runnable shows the toast at once and re-posts itself every 3000 ms while toastCounter is
     * below 3. Counter values 0, 1 and 2 each schedule one more run, so the message appears four
     * times in total.
     */
    private void showToastMessage(String messageToShow) {
        runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), Html.fromHtml(messageToShow), Toast.LENGTH_LONG).show();
                if (toastCounter < 3) {
                    toastCounter++;
                    handler.postDelayed(this, 3000);
                }
            }
        };
        runnable.run();
    }

    /**
     * Must run before any displayImage call, since ImageLoader.getInstance() is used elsewhere
     * without its own init.
     */
    public static void initImageLoader(Context context) {
        // The primary cache is the app's internal cache directory (preferExternal false); the
        // default cache directory serves as the reserve when the primary cannot be used.
        File cacheDir = StorageUtils.getCacheDirectory(context, false);
        File reserveCacheDir = StorageUtils.getCacheDirectory(context);
        UnlimitedDiskCache unlimitedDiskCache = new UnlimitedDiskCache(cacheDir, reserveCacheDir, DefaultConfigurationFactory.createFileNameGenerator());

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // MAX_PRIORITY is 10, so loader threads run at priority 5.
        config.threadPriority(Thread.MAX_PRIORITY - 5);
        // Keeps at most one decoded size per image URI in the memory cache.
        config.denyCacheImageMultipleSizesInMemory();
        // LIFO serves the most recently requested images first, which favours rows that just
        // scrolled into view.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.diskCache(unlimitedDiskCache);

        // debug logs only for builds not installed from Google Play
        if (!CMSHelperFunctions.checkFromGooglePlay(context)) {
            config.writeDebugLogs();
        }

        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }
}
