/*
 * Holds the values the settings screen and the book view fall back on when a key has no stored
 * value, together with the code strings for navigation actions and text alignment. Int defaults
 * are converted to text before they are compared with stored string codes, so each one must match
 * the string form of an entry in its codes array to show a readable label.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences;

import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;

public class BookViewPreferencesConstants {
  public static final String defaultFontFamily = "georgia";

  /**
   * The settings screen reads this key as a string, so it compares the value as "16".
   */
  public static final int defaultFontSize = 16;

  public static final String defaultFontWeight = "normal";

  public static final int defaultLineHeight = 160;

  public static final int defaultHPadding = 10;

  public static final int defaultVPadding = 10;

  public static final int defaultScrollDuration = 1200;

  /**
   * Comes from the build configuration rather than being fixed here.
   */
  public static final boolean defaultEnableCSS = AppConfiguration.ENABLE_CSS_DEFAULT;

  public static final boolean defaultUseNightTheme = false;

  public static final boolean defaultOpenLinksOnTap = false;

  public static final boolean defaultEnableVolumeKeysControl = true;

  public static final String defaultDayFontColor = "#000000";

  public static final String defaultDayBackgroundColor = "#FFFFFF";

  public static final String defaultDayLinkColor = "#4682B4";

  public static final String defaultDayHighlightColor = "#ADFF2F";

  public static final String defaultNightFontColor = "#FFFFFF";

  public static final String defaultNightBackgroundColor = "#000000";

  public static final String defaultNightLinkColor = "#FFFFFF";

  public static final String defaultNightHighlightColor = "#006400";

  public static final boolean defaultPortraitDisplayOrientation = true;

  public static final boolean defaultLockDisplayOrientation = false;

  public static final boolean defaultTapSplitVertical = false;

  public static final boolean defaultShowScrollBar = true;

  /**
   * These codes are the values stored for the tap and fling keys and matched against
   * navigation_controls_codes.
   */
  public static final String NAVIGATION_CONTROLS_NEXT_PAGE = "NEXT_PAGE";

  public static final String NAVIGATION_CONTROLS_PREVIOUS_PAGE = "PREVIOUS_PAGE";

  public static final String NAVIGATION_CONTROLS_IGNORE = "IGNORE";

  public static final String defaultLeftTap = NAVIGATION_CONTROLS_PREVIOUS_PAGE;

  public static final String defaultRightTap = NAVIGATION_CONTROLS_NEXT_PAGE;

  public static final String defaultTopTap = NAVIGATION_CONTROLS_IGNORE;

  public static final String defaultBottomTap = NAVIGATION_CONTROLS_IGNORE;

  /**
   * Flings go the opposite way from taps: a left fling turns to the next page and a left tap to
   * the previous one.
   */
  public static final String defaultLeftFling = NAVIGATION_CONTROLS_NEXT_PAGE;

  public static final String defaultRightFling = NAVIGATION_CONTROLS_PREVIOUS_PAGE;

  public static final String defaultUpwardFling = NAVIGATION_CONTROLS_IGNORE;

  public static final String defaultDownwardFling = NAVIGATION_CONTROLS_IGNORE;

  public static final boolean defaultDisplayPowerLock = true;

  public static final float defaultDisplayBrightness = 1f;

  /**
   * Only the left edge is on by default, which fits the settings screen's rule of at most one
   * checked edge.
   */
  public static final boolean defaultBrightnessControlLeftEdge = true;

  public static final boolean defaultBrightnessControlRightEdge = false;

  public static final boolean defaultBrightnessControlTopEdge = false;

  public static final boolean defaultBrightnessControlBottomEdge = false;

  /**
   * These are the alignment codes stored under "text_alignment"; DEFAULT is also its fallback.
   */
  public static final String TEXT_ALIGN_DEFAULT = "DEFAULT";

  public static final String TEXT_ALIGN_LEFT = "LEFT";

  public static final String TEXT_ALIGN_RIGHT = "RIGHT";

  public static final String TEXT_ALIGN_JUSTIFY = "JUSTIFY";

  public static final String defaultTextAlignment = TEXT_ALIGN_DEFAULT;

  /**
   * The private constructor keeps this holder of static values from being instantiated.
   */
  private BookViewPreferencesConstants() {
  }
}
