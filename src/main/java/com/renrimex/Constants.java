/*
 * Holds app-wide values: request codes, preference keys, file names, and state and type codes,
 * plus a few static settings that can be reassigned. A lazily created single instance adds a
 * string map of settings and a per-instance transition time.
 */
package com.renrimex;

import java.util.HashMap;

@SuppressWarnings("unused")
public class Constants {
  /**
   * Multiplier from ticks to milliseconds, as used in the DRManager setup.
   */
  public static final int TICK_IN_MILLISEC = 1000;
  public static final int HOUR_IN_SECONDS = 3600;
  public static final String SHARED_IMAGE_NAME = "sharable_puzzle.png";
  public static final String SAVED_IMAGE_NAME = "saved_puzzle.png";

  public static final int START_PAUSED_ACT_RESULT = 10;

  public static final String QUIT_FROM_PAUSE_ACTIVITY = "quit_from_pause";

  public static final String LOG_TAG = "puzzle_logic";

  public static final String KEY_CURRENT_SELECTED_PUZZLE_ITEM = "currentSelectedPuzzleItem";
  public static final String KEY_CURRENT_SELECTED_LIST_ITEM = "currentSelectedListItem";

  public static final int LAST_DIMENSION_PLAYED_DEFAULT = 4;
  public static final int LAST_DIMENSION_PLAYED_UNAVAILABLE = 0;

  public static final String INTERNAL_PUZZLES_FOLDER = "internal_puzzles";

  public static final int PARSE_FROM_INTEGRATED_RESULT = 33;

  public static final String CROP_INTENT = "com.android.camera.action.CROP";

  public static final int START_SHARE_INTENT = 300;
  public static final int START_CROP_INTENT = 301;

  public static final int ORIGINAL_SHARABLE_IMAGE_DIM = 1200;

  public static final String CASHED_CATEGORY_XML = "puzzle_xml";

  public static final String CASHED_ALL_CATEGORIES_XML = "categories_xml";
  public static final String CASHED_ALL_EXTERNAL_CATEGORIES_XML = "external_categories_xml";

  public static final String XML_CATEGORY_PREFIX = "http://puzzles-backend.example/Puzzles/getAllCategories.php?id=";

  /**
   * Non-final, unlike XML_CATEGORY_PREFIX, so other code may reassign it at run time.
   */
  public static String XML_URL = "https://puzzles-backend.example/Puzzles/back/getAllPuzzles.php?identity=";
  public static String XML_URL_VERSION_SUFIX = "&version=1.0";

  public static int MAX_DIMENSION = 12;

  public static final int SHOP_ITEM_TYPE_CATEGORY_PACK = 0;
  public static final int SHOP_ITEM_TYPE_HINTS_PACK = 1;
  public static final int SHOP_ITEM_TYPE_REMOVE_ADS = 2;
  public static final int SHOP_ITEM_TYPE_RESTORE_PURCHASES = 3;
  public static final int SHOP_ITEM_TYPE_WATCH_VIDEO = 4;

  public static final int PUZZLES_SHOP_TAB = 0;
  public static final int HINTS_SHOP_TAB = 1;

  /**
   * State codes 4–8 and type codes 5–7 share values, so a number is only meaningful next to the
   * field it is compared with.
   */
  public static final int PUZZLE_STATE_NONE = 4;
  public static final int PUZZLE_STATE_LOCKED = 5;
  public static final int PUZZLE_STATE_PAUSED = 6;
  public static final int PUZZLE_STATE_SOLVED = 7;
  public static final int PUZZLE_STATE_UNLOCKED = 8;

  public static final int TYPE_CATEGORY = 5;
  public static final int TYPE_PUZZLE = 6;
  public static final int TYPE_MASTER_APP_AD = 7;

  public static final int START_PUZZLE_GAME = 11;

  public static final int RESTART_PUZZLE_MODE = 100;
  public static final int RESUME_PUZZLE_MODE = 101;

  public static final int APP_MODE_MASTER = 0;
  public static final int APP_MODE_HEFT = 1;

  /**
   * Has the same value as START_PUZZLE_GAME, so a result handler cannot tell the two apart by
   * number alone.
   */
  public static final int START_PUZZLE_SOLVE_ACT_RESULT = 11;

  public static final String SHARED_PREFS_NAME = "shared_prefs";


  /**
   * Created on the first getInstance call; every later call returns that same object.
   */
  private static Constants ourInstance;

  public static Constants getInstance() {
    if (ourInstance == null)
      ourInstance = new Constants();

    return ourInstance;
  }

  public static int FIRST_LOCKED_PUZZLE_INDEX = 0;

  public static int WATCH_VIDEO_REWARD_HINTS = 5;

  public static int NATIVE_ADS_ROWS_SKIPPER = 3;

  public HashMap<String, String> settings;

  /**
   * Private, so getInstance is the only way to build one; the blank final transition time must be
   * assigned here.
   */
  private Constants() {
    MAX_ACTIVITY_TRANSITION_TIME_MS = 1000;

    settings = new HashMap<String, String>();
  }

  /**
   * Returns true once stored; HashMap accepts null keys and values, and a repeated key replaces
   * the earlier value.
   */
  public boolean putValue(String key, String value) {
    try {
      settings.put(key, value);
      return true;

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Returns null for a key that was never stored.
   */
  public String getValue(String key) {
    return settings.get(key);
  }

  /**
   * Set to 1000 in the constructor, so the value belongs to the instance and is read through
   * getInstance.
   */
  public final long MAX_ACTIVITY_TRANSITION_TIME_MS;
}
