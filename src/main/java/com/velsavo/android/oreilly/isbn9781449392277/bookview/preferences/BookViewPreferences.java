/*
 * Shows the book view settings screen and keeps each row's summary in step with the stored value.
 * onCreate loads the preference XML, caches the rows by key, registers the activity as a
 * SharedPreferences listener and fills every summary once. After that, onSharedPreferenceChanged
 * routes each changed key to its matching update method. Most update methods turn a stored code
 * into a readable label through mapStringInArrays. Two groups act on other rows: the vertical tap
 * split enables one pair of tap rows, and the four brightness edge checkboxes are kept to at most
 * one checked.
 */
package com.velsavo.android.oreilly.isbn9781449392277.bookview.preferences;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.velsavo.android.oreilly.isbn9781449392277.R;
import com.velsavo.android.oreilly.isbn9781449392277.utilities.AppConfiguration;

/**
 * Serves as both the settings screen and its own change listener, so cached rows and summaries are
 * refreshed from the same SharedPreferences that the screen writes.
 */
public class BookViewPreferences extends PreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Rows are found once in onCreate by key and cached so the update methods can rewrite their
   * summaries without searching again.
   */
  private Preference mFontFamilyPreference;

  private Preference mFontSizePreference;

  private Preference mFontWeightPreference;

  private Preference mLineHeightPreference;

  private Preference mVPaddingPreference;

  private Preference mHPaddingPreference;

  private Preference mScrollDuration;

  private Preference mDayFontColorPreference;

  private Preference mDayBackgroundColorPreference;

  private Preference mDayLinkColorPreference;

  private Preference mDayHighlightColorPreference;

  private Preference mNightFontColorPreference;

  private Preference mNightBackgroundColorPreference;

  private Preference mNightLinkColorPreference;

  private Preference mNightHighlightColorPreference;

  /**
   * The tap and fling rows all take their labels from the navigation_controls arrays.
   */
  private Preference mLeftTap;

  private Preference mRightTap;

  private Preference mTopTap;

  private Preference mBottomTap;

  private Preference mLeftFling;

  private Preference mRightFling;

  private Preference mUpwardFling;

  private Preference mDownwardFling;

  private Preference mTextAlign;

  /**
   * These rows are typed as CheckBoxPreference so the edge update methods can uncheck them, and
   * the casts in onCreate need the XML to declare these keys as checkboxes.
   */
  private CheckBoxPreference mBrightnessControlTopEdge;

  private CheckBoxPreference mBrightnessControlLeftEdge;

  private CheckBoxPreference mBrightnessControlRightEdge;

  private CheckBoxPreference mBrightnessControlBottomEdge;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    addPreferencesFromResource(R.xml.bookview_preferences);
    // The advanced rows are appended to the same screen, after the basic ones, only when the app
    // is not built as stand-alone.
    if (! AppConfiguration.IS_STAND_ALONE) {
      addPreferencesFromResource(R.xml.bookview_preferences_advanced);
    }
    
    // These keys must match the XML keys; findPreference returns null for an absent key, and the
    // later setSummary or setEnabled call would then throw NullPointerException.
    mFontFamilyPreference = findPreference("font_family");
    mFontSizePreference = findPreference("font_size");
    mFontWeightPreference = findPreference("font_weight");
    mLineHeightPreference = findPreference("line_height");
    mHPaddingPreference = findPreference("hpadding_size");
    mVPaddingPreference = findPreference("vpadding_size");
    mScrollDuration = findPreference("scroll_duration");
    mDayFontColorPreference = findPreference("day_theme_font_color");
    mDayBackgroundColorPreference = findPreference("day_theme_background_color");
    mDayLinkColorPreference = findPreference("day_theme_link_color");
    mDayHighlightColorPreference = findPreference("day_theme_highlight_color");
    mNightFontColorPreference = findPreference("night_theme_font_color");
    mNightBackgroundColorPreference = findPreference("night_theme_background_color");
    mNightLinkColorPreference = findPreference("night_theme_link_color");
    mNightHighlightColorPreference = findPreference("night_theme_highlight_color");
    mLeftTap = findPreference("left_tap");
    mRightTap = findPreference("right_tap");
    mTopTap = findPreference("top_tap");
    mBottomTap = findPreference("bottom_tap");
    mLeftFling = findPreference("left_fling");
    mRightFling = findPreference("right_fling");
    mUpwardFling = findPreference("upward_fling");
    mDownwardFling = findPreference("downward_fling");
    mTextAlign = findPreference("text_alignment");
    mBrightnessControlLeftEdge = (CheckBoxPreference)findPreference("brightness_control_left_edge");
    mBrightnessControlRightEdge = (CheckBoxPreference)findPreference("brightness_control_right_edge");
    mBrightnessControlTopEdge = (CheckBoxPreference)findPreference("brightness_control_top_edge");
    mBrightnessControlBottomEdge = (CheckBoxPreference)findPreference("brightness_control_bottom_edge");

    final Resources r = getResources();
    final SharedPreferences sp = PreferenceManager
    .getDefaultSharedPreferences(this);

    // Registered before the first round of updates because the brightness updates below may call
    // setChecked, which writes to the same preferences and fires this listener.
    sp.registerOnSharedPreferenceChangeListener(this);

    // Summaries are filled from the stored values here because the listener reports only later
    // changes, not the starting state.
    updateFontFamilySummary(r, sp);
    updateFontSizeSummary(r, sp);
    updateFontWeightSummary(r, sp);
    updateLineHeightSummary(r, sp);
    updateHorizontalPaddingSummary(r, sp);
    updateVerticalPaddingSummary(r, sp);
    updateScrollDurationSummary(r, sp);
    updateDayFontColorSummary(r, sp);
    updateDayBackgroundColorSummary(r, sp);
    updateDayLinkColorSummary(r, sp);
    updateDayHighlightColorSummary(r, sp);
    updateNightFontColorSummary(r, sp);
    updateNightBackgroundColorSummary(r, sp);
    updateNightLinkColorSummary(r, sp);
    updateNightHighlightColorSummary(r, sp);
    // The tap split sets which tap rows are enabled and does not touch their summaries, so its
    // position among these calls does not matter.
    updateTapSplitVertical(r, sp);
    updateLeftTap(r, sp);
    updateRightTap(r, sp);
    updateTopTap(r, sp);
    updateBottomTap(r, sp);
    updateLeftFling(r, sp);
    updateRightFling(r, sp);
    updateUpwardFling(r, sp);
    updateDownwardFling(r, sp);
    updateTextAlignment(r, sp);
    // This order sets precedence when more than one edge is stored as true. If top is true it
    // unchecks the other three, so the later left, right and bottom calls read false and change
    // nothing; otherwise the first true edge in the order left, right, bottom keeps its check.
    updateBrightnessControlTopEdge(r, sp);
    updateBrightnessControlLeftEdge(r, sp);
    updateBrightnessControlRightEdge(r, sp);
    updateBrightnessControlBottomEdge(r, sp);
  }

  @Override
  public void onSharedPreferenceChanged(final SharedPreferences sp, final String prefKey) {
    final Resources r = getResources();

    // Keys not listed here are ignored. "tap_split_vertical" has no cached row of its own but
    // changes which tap rows are enabled.
    if (prefKey.equals("font_family")) {
      updateFontFamilySummary(r, sp);
    }
    else if (prefKey.equals("font_size")) {
      updateFontSizeSummary(r, sp);
    }
    else if (prefKey.equals("font_weight")) {
      updateFontWeightSummary(r, sp);
    }
    else if (prefKey.equals("line_height")) {
      updateLineHeightSummary(r, sp);
    }
    else if (prefKey.equals("hpadding_size")) {
      updateHorizontalPaddingSummary(r, sp);
    }
    else if (prefKey.equals("vpadding_size")) {
      updateVerticalPaddingSummary(r, sp);
    }
    else if (prefKey.equals("scroll_duration")) {
      updateScrollDurationSummary(r, sp);
    }
    else if (prefKey.equals("day_theme_font_color")) {
      updateDayFontColorSummary(r, sp);
    }
    else if (prefKey.equals("day_theme_background_color")) {
      updateDayBackgroundColorSummary(r, sp);
    }
    else if (prefKey.equals("day_theme_link_color")) {
      updateDayLinkColorSummary(r, sp);
    }
    else if (prefKey.equals("day_theme_highlight_color")) {
      updateDayHighlightColorSummary(r, sp);
    }
    else if (prefKey.equals("night_theme_font_color")) {
      updateNightFontColorSummary(r, sp);
    }
    else if (prefKey.equals("night_theme_background_color")) {
      updateNightBackgroundColorSummary(r, sp);
    }
    else if (prefKey.equals("night_theme_link_color")) {
      updateNightLinkColorSummary(r, sp);
    }
    else if (prefKey.equals("night_theme_highlight_color")) {
      updateNightHighlightColorSummary(r, sp);
    }
    else if (prefKey.equals("tap_split_vertical")) {
      updateTapSplitVertical(r, sp);
    }
    else if (prefKey.equals("left_tap")) {
      updateLeftTap(r, sp);
    }
    else if (prefKey.equals("right_tap")) {
      updateRightTap(r, sp);
    }
    else if (prefKey.equals("top_tap")) {
      updateTopTap(r, sp);
    }
    else if (prefKey.equals("bottom_tap")) {
      updateBottomTap(r, sp);
    }
    else if (prefKey.equals("left_fling")) {
      updateLeftFling(r, sp);
    }
    else if (prefKey.equals("right_fling")) {
      updateRightFling(r, sp);
    }
    else if (prefKey.equals("upward_fling")) {
      updateUpwardFling(r, sp);
    }
    else if (prefKey.equals("downward_fling")) {
      updateDownwardFling(r, sp);
    }
    else if (prefKey.equals("text_alignment")) {
      updateTextAlignment(r, sp);
    }
    else if (prefKey.equals("brightness_control_left_edge")) {
      updateBrightnessControlLeftEdge(r, sp);
    }
    else if (prefKey.equals("brightness_control_right_edge")) {
      updateBrightnessControlRightEdge(r, sp);
    }
    else if (prefKey.equals("brightness_control_top_edge")) {
      updateBrightnessControlTopEdge(r, sp);
    }
    else if (prefKey.equals("brightness_control_bottom_edge")) {
      updateBrightnessControlBottomEdge(r, sp);
    }
  }

  /**
   * Every colour summary works the same way: the stored code, or the matching default colour
   * string, is looked up in color_codes, and the label at the same index in color is shown. A code
   * with no match is shown as stored.
   */
  private void updateNightHighlightColorSummary(final Resources r, final SharedPreferences sp) {
    mNightHighlightColorPreference.setSummary(mapStringInArrays(sp.getString(
        "night_theme_highlight_color", String.valueOf(BookViewPreferencesConstants.defaultNightHighlightColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateNightLinkColorSummary(final Resources r, final SharedPreferences sp) {
    mNightLinkColorPreference.setSummary(mapStringInArrays(sp.getString(
        "night_theme_link_color", String.valueOf(BookViewPreferencesConstants.defaultNightLinkColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateNightBackgroundColorSummary(final Resources r, final SharedPreferences sp) {
    mNightBackgroundColorPreference.setSummary(mapStringInArrays(sp.getString(
        "night_theme_background_color", String.valueOf(BookViewPreferencesConstants.defaultNightBackgroundColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateNightFontColorSummary(final Resources r, final SharedPreferences sp) {
    mNightFontColorPreference.setSummary(mapStringInArrays(sp.getString(
        "night_theme_font_color", String.valueOf(BookViewPreferencesConstants.defaultNightFontColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateDayLinkColorSummary(final Resources r, final SharedPreferences sp) {
    mDayLinkColorPreference.setSummary(mapStringInArrays(sp.getString(
        "day_theme_link_color", String.valueOf(BookViewPreferencesConstants.defaultDayLinkColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateDayHighlightColorSummary(final Resources r, final SharedPreferences sp) {
    mDayHighlightColorPreference.setSummary(mapStringInArrays(sp.getString(
        "day_theme_highlight_color", String.valueOf(BookViewPreferencesConstants.defaultDayHighlightColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateDayBackgroundColorSummary(final Resources r, final SharedPreferences sp) {
    mDayBackgroundColorPreference.setSummary(mapStringInArrays(sp.getString(
        "day_theme_background_color", String.valueOf(BookViewPreferencesConstants.defaultDayBackgroundColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  private void updateDayFontColorSummary(final Resources r, final SharedPreferences sp) {
    mDayFontColorPreference.setSummary(mapStringInArrays(sp.getString(
        "day_theme_font_color", String.valueOf(BookViewPreferencesConstants.defaultDayFontColor)),
        r.getStringArray(R.array.color_codes),
        r.getStringArray(R.array.color)));
  }

  /**
   * Both padding rows share the paddingsize arrays. The int default is turned into text, so 10
   * becomes "10" before the lookup.
   */
  private void updateVerticalPaddingSummary(final Resources r, final SharedPreferences sp) {
    mVPaddingPreference.setSummary(mapStringInArrays(sp.getString(
        "vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)),
        r.getStringArray(R.array.paddingsize_codes),
        r.getStringArray(R.array.paddingsize)));
  }

  private void updateHorizontalPaddingSummary(final Resources r,
      final SharedPreferences sp) {
    mHPaddingPreference.setSummary(mapStringInArrays(sp.getString(
        "hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)),
        r.getStringArray(R.array.paddingsize_codes),
        r.getStringArray(R.array.paddingsize)));
  }

  /**
   * The int default 160 is turned into "160" and then matched against lineheight_codes.
   */
  private void updateLineHeightSummary(final Resources r, final SharedPreferences sp) {
    mLineHeightPreference.setSummary(mapStringInArrays(sp.getString(
        "line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)),
        r.getStringArray(R.array.lineheight_codes),
        r.getStringArray(R.array.lineheight)));
  }

  /**
   * defaultFontWeight is already a String, so String.valueOf leaves it as it is.
   */
  private void updateFontWeightSummary(final Resources r, final SharedPreferences sp) {
    mFontWeightPreference.setSummary(mapStringInArrays(sp.getString(
        "font_weight", String.valueOf(BookViewPreferencesConstants.defaultFontWeight)),
        r.getStringArray(R.array.fontweight_codes),
        r.getStringArray(R.array.fontweight)));
  }

  /**
   * The font size is read as a string; when nothing is stored, the default 16 becomes "16" and is
   * matched against fontsize_codes.
   */
  private void updateFontSizeSummary(final Resources r, final SharedPreferences sp) {
    mFontSizePreference.setSummary(mapStringInArrays(sp.getString(
        "font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)),
        r.getStringArray(R.array.fontsize_codes),
        r.getStringArray(R.array.fontsize)));
  }

  /**
   * This is the only summary whose default is passed straight through, because defaultFontFamily
   * is already a String.
   */
  private void updateFontFamilySummary(final Resources r, final SharedPreferences sp) {
    mFontFamilyPreference.setSummary(mapStringInArrays(sp.getString(
        "font_family", BookViewPreferencesConstants.defaultFontFamily),
        r.getStringArray(R.array.fontfamily_codes),
        r.getStringArray(R.array.fontfamily)));
  }

  /**
   * When nothing is stored, the default duration 1200 becomes "1200" before it is matched against
   * scrollduration_codes.
   */
  private void updateScrollDurationSummary(final Resources r, final SharedPreferences sp) {
    mScrollDuration.setSummary(mapStringInArrays(sp.getString(
        "scroll_duration", String.valueOf(BookViewPreferencesConstants.defaultScrollDuration)),
        r.getStringArray(R.array.scrollduration_codes),
        r.getStringArray(R.array.scrollduration)));
  }

  /**
   * A true value enables the top and bottom tap rows and disables left and right; false, the
   * default, does the reverse. Only the enabled state changes, and the stored tap values stay as
   * they are.
   */
  private void updateTapSplitVertical(final Resources r, final SharedPreferences sp) {
    boolean tapSplitVertical = sp.getBoolean("tap_split_vertical",
        BookViewPreferencesConstants.defaultTapSplitVertical);

    mTopTap.setEnabled(tapSplitVertical);
    mBottomTap.setEnabled(tapSplitVertical);
    mLeftTap.setEnabled(!tapSplitVertical);
    mRightTap.setEnabled(!tapSplitVertical);

  }

  /**
   * The four tap methods and the four fling methods differ only in key, row and default. Each maps
   * a code such as "PREVIOUS_PAGE", the left tap default, through navigation_controls_codes to its
   * label.
   */
  private void updateLeftTap(final Resources r, final SharedPreferences sp) {
    mLeftTap.setSummary(mapStringInArrays(sp.getString(
        "left_tap", String.valueOf(BookViewPreferencesConstants.defaultLeftTap)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateRightTap(final Resources r, final SharedPreferences sp) {
    mRightTap.setSummary(mapStringInArrays(sp.getString(
        "right_tap", String.valueOf(BookViewPreferencesConstants.defaultRightTap)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateTopTap(final Resources r, final SharedPreferences sp) {
    mTopTap.setSummary(mapStringInArrays(sp.getString(
        "top_tap", String.valueOf(BookViewPreferencesConstants.defaultTopTap)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateBottomTap(final Resources r, final SharedPreferences sp) {
    mBottomTap.setSummary(mapStringInArrays(sp.getString(
        "bottom_tap", String.valueOf(BookViewPreferencesConstants.defaultBottomTap)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateLeftFling(final Resources r, final SharedPreferences sp) {
    mLeftFling.setSummary(mapStringInArrays(sp.getString(
        "left_fling", String.valueOf(BookViewPreferencesConstants.defaultLeftFling)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateRightFling(final Resources r, final SharedPreferences sp) {
    mRightFling.setSummary(mapStringInArrays(sp.getString(
        "right_fling", String.valueOf(BookViewPreferencesConstants.defaultRightFling)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateUpwardFling(final Resources r, final SharedPreferences sp) {
    mUpwardFling.setSummary(mapStringInArrays(sp.getString(
        "upward_fling", String.valueOf(BookViewPreferencesConstants.defaultUpwardFling)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  private void updateDownwardFling(final Resources r, final SharedPreferences sp) {
    mDownwardFling.setSummary(mapStringInArrays(sp.getString(
        "downward_fling", String.valueOf(BookViewPreferencesConstants.defaultDownwardFling)),
        r.getStringArray(R.array.navigation_controls_codes),
        r.getStringArray(R.array.navigation_controls)));
  }

  /**
   * The default code "DEFAULT" is looked up in textalign_codes like any stored value.
   */
  private void updateTextAlignment(final Resources r, final SharedPreferences sp) {
    mTextAlign.setSummary(mapStringInArrays(sp.getString(
        "text_alignment", String.valueOf(BookViewPreferencesConstants.defaultTextAlignment)),
        r.getStringArray(R.array.textalign_codes),
        r.getStringArray(R.array.textalign)));
  }

  /**
   * The four edge methods make the edges mutually exclusive: when this edge is true, the other
   * three are unchecked. setChecked on a persistent checkbox stores false, which fires the
   * listener for those keys, but their update methods then read false and do nothing, so the chain
   * ends there. A false value leaves the others alone, so all four may be unchecked at once.
   */
  private void updateBrightnessControlTopEdge(final Resources r, final SharedPreferences sp) {
    boolean enableBrightnessControlTopEdge = sp.getBoolean(
        "brightness_control_top_edge", BookViewPreferencesConstants.defaultBrightnessControlTopEdge);
    if (enableBrightnessControlTopEdge) {
      mBrightnessControlLeftEdge.setChecked(false);
      mBrightnessControlRightEdge.setChecked(false);
      mBrightnessControlBottomEdge.setChecked(false);
    }
  }

  private void updateBrightnessControlLeftEdge(final Resources r, final SharedPreferences sp) {
    boolean enableBrightnessControlLeftEdge = sp.getBoolean(
        "brightness_control_left_edge", BookViewPreferencesConstants.defaultBrightnessControlLeftEdge);
    if (enableBrightnessControlLeftEdge) {
      mBrightnessControlRightEdge.setChecked(false);
      mBrightnessControlTopEdge.setChecked(false);
      mBrightnessControlBottomEdge.setChecked(false);
    }
  }

  private void updateBrightnessControlRightEdge(final Resources r, final SharedPreferences sp) {
    boolean enableBrightnessControlRightEdge = sp.getBoolean(
        "brightness_control_right_edge", BookViewPreferencesConstants.defaultBrightnessControlRightEdge);
    if (enableBrightnessControlRightEdge) {
      mBrightnessControlLeftEdge.setChecked(false);
      mBrightnessControlTopEdge.setChecked(false);
      mBrightnessControlBottomEdge.setChecked(false);
    }
  }

  private void updateBrightnessControlBottomEdge(final Resources r, final SharedPreferences sp) {
    boolean enableBrightnessControlBottomEdge = sp.getBoolean(
        "brightness_control_bottom_edge", BookViewPreferencesConstants.defaultBrightnessControlBottomEdge);
    if (enableBrightnessControlBottomEdge) {
      mBrightnessControlLeftEdge.setChecked(false);
      mBrightnessControlRightEdge.setChecked(false);
      mBrightnessControlTopEdge.setChecked(false);
    }
  }

  /**
   * Returns the label whose index matches the first code equal to selected. If no code matches, it
   * returns selected itself. With codes {"a","b"} and labels {"A","B"}, "b" returns "B" and "c"
   * returns "c". labels must be at least as long as codes, or a match near the end throws
   * ArrayIndexOutOfBoundsException.
   */
  private static String mapStringInArrays(final String selected, final String[] codes, final String[] labels) {
    final int size = codes.length;

    String ret = selected;
    for (int i=0; i < size; ++i) {
      // codes[i] is the receiver, so a null selected simply finds no match and is returned as
      // null. If codes holds duplicates, the earliest one wins because of the break.
      if (codes[i].equals(selected)) {
        ret = labels[i];
        break;
      }
    }
    return ret;
  }

}
