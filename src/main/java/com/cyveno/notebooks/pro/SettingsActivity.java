/*
 * Shows the current theme and font as preference summaries and lets the user pick new ones from
 * radio-button dialogs or open a backup and restore screen. The starting theme and font numbers
 * come from the launching intent, default 1, and are turned into radio button ids. Those ids drive
 * the summary methods, which write the numbers back into themeId and fontId. The two listener
 * classes store the picked id, set the matching changed flag and refresh the summary. On finish
 * all flags and numbers go back to the caller in the launching intent with result code 1.
 */
package com.cyveno.notebooks.pro;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

public class SettingsActivity extends PreferenceActivity {
  
  /**
   * Holds the chooser dialog shown last; the checked-change listeners dismiss this one after a
   * pick.
   */
  AlertDialog dialog;
  
  /**
   * Set by ThemeChangeListener and never reset in this activity, so picking another theme and then
   * the first one again still counts as a change.
   */
  boolean themeChanged = false;
  
  /**
   * Set only from the backup screen's result.
   */
  private boolean restored = false;
  
  /**
   * Radio button view ids, not theme or font numbers; the summary methods map them back to
   * numbers.
   */
  int selectedThemeId;
  
  int selectedFontId;
  
  boolean fontChanged = false;
      
  private int themeToViewId(int themeId) {
    
    // Numbers with no case, such as 0 or 8, fall back to the first theme's button.
    int selectedThemeId = R.id.theme_1;
    
    switch(themeId) {
      case 1 : selectedThemeId = R.id.theme_1; break;
      case 2 : selectedThemeId = R.id.theme_2; break;
      case 3 : selectedThemeId = R.id.theme_3; break;
      case 4 : selectedThemeId = R.id.theme_4; break;
      case 5 : selectedThemeId = R.id.theme_5; break;
      case 6 : selectedThemeId = R.id.theme_6; break;
      case 7 : selectedThemeId = R.id.theme_7; break;
    }
    
    return selectedThemeId;
  }
  
  /**
   * The numbers sent back on finish; they start from the intent extras and are rewritten by each
   * summary update.
   */
  private int themeId = 1;
  
  private int fontId = 1;

  
  private void updateThemeSummary(Preference pref) {
    
    // Sets the summary and themeId together, for example R.id.theme_3 gives themeId 3. An id with
    // no case changes neither.
    switch(selectedThemeId) {
      case R.id.theme_1 :  pref.setSummary("Black on  white"); themeId = 1; break;
      case R.id.theme_2 :  pref.setSummary("White on black"); themeId = 2; break;
      case R.id.theme_3 :  pref.setSummary("Black on light yellow #1"); themeId = 3; break;
      case R.id.theme_4 :  pref.setSummary("Black on light yellow #2"); themeId = 4; break;
      case R.id.theme_5 :  pref.setSummary("Black on light Blue"); themeId = 5; break;
      case R.id.theme_6 :  pref.setSummary("Yellow on Black"); themeId = 6; break;
      case R.id.theme_7 :  pref.setSummary("Black on Pink"); themeId = 7; break;
    }    
  }
  
          
  private int fontToViewId(int fontId) {
    
    // Numbers outside 1 to 13 fall back to the default font's button.
    int selectedFontId = R.id.font_1;
    
    switch(fontId) {
      case 1 : selectedFontId = R.id.font_1; break;
      case 2 : selectedFontId = R.id.font_2; break;
      case 3 : selectedFontId = R.id.font_3; break;
      case 4 : selectedFontId = R.id.font_4; break;
      case 5 : selectedFontId = R.id.font_5; break;
      case 6 : selectedFontId = R.id.font_6; break;
      case 7 : selectedFontId = R.id.font_7; break;
      case 8 : selectedFontId = R.id.font_8; break;
      case 9 : selectedFontId = R.id.font_9; break;
      case 10 : selectedFontId = R.id.font_10; break;
      case 11 : selectedFontId = R.id.font_11; break;  
      case 12 : selectedFontId = R.id.font_12; break;
      case 13 : selectedFontId = R.id.font_13; break;
    }
    
    return selectedFontId;
  }  
  private void updateFontSummary(Preference pref) {
    switch(selectedFontId) {
      case R.id.font_1 : pref.setSummary("Default"); fontId = 1; break;
      case R.id.font_2 : pref.setSummary("Belligerent"); fontId = 2; break;
      case R.id.font_3 : pref.setSummary("Blokletters-Balpen"); fontId = 3; break;
      case R.id.font_4 : pref.setSummary("Calluna-Regular"); fontId = 4; break;
      case R.id.font_5 : pref.setSummary("Architects Daughter"); fontId = 5; break;
      case R.id.font_6 : pref.setSummary("Pacifico"); fontId = 6; break;
      case R.id.font_7 : pref.setSummary("ShortStack-Regular"); fontId = 7; break;
      case R.id.font_8 : pref.setSummary("Lintel-Regular"); fontId = 8; break;
      case R.id.font_9 : pref.setSummary("NotoSans-Regular"); fontId = 9; break;
      case R.id.font_10 : pref.setSummary("NotoSerif-Regular"); fontId = 10; break;
      case R.id.font_11 : pref.setSummary("Heuristica-Regular"); fontId = 11; break;
      case R.id.font_12 : pref.setSummary("ComicRelief");  fontId = 12;break;
      case R.id.font_13 : pref.setSummary("AlexBrush-Regular"); fontId = 13; break;
    }
  }
  
  @Override
  public void finish() {
    
    // The launching intent is reused, so its other extras travel back as well, and fontId and
    // themeId replace the values it came with.
    Intent intent = getIntent();
    intent.putExtra("isThemeChanged", themeChanged);
    intent.putExtra("isRestore",restored);    
    intent.putExtra("isFontChanged", fontChanged);
    intent.putExtra("fontId", fontId);
    intent.putExtra("themeId", themeId);
    
    // Result code 1 is sent however the screen was left, so the caller reads the flags to learn
    // what changed.
    setResult(1, intent);
    super.finish();
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
      
     // 1234 is the request code used when opening BackupRestoreActivity; any other result only
     // reaches the superclass.
     if(requestCode == 1234) {
      if(data != null) {
        // Null data keeps the previous value; data without the extra sets false.
        restored = data.getBooleanExtra("isRestore", false);
      }
    }
    
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    
    fontId = getIntent().getIntExtra("fontId",1);
    themeId = getIntent().getIntExtra("themeId",1);
    
    // Turned into view ids first because the summary methods read selectedThemeId and
    // selectedFontId.
    selectedThemeId = themeToViewId(themeId);
    selectedFontId = fontToViewId(fontId);
    
    addPreferencesFromResource(R.xml.preferences);
    
    // findPreference can find these keys only after the XML above has been added.
    Preference themePref = findPreference("diary_page_theme");
    updateThemeSummary(themePref); 
    
    Preference fontPref = findPreference("fonts");
    updateFontSummary(fontPref);

  }
  
  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
  
    // Keys must match exactly; a null or empty key matches no branch and goes only to the
    // superclass.
    if(!TextUtils.isEmpty(preference.getKey()) && (preference.getKey().compareTo("backup_restore") == 0)) {   
      startActivityForResult(new Intent(getApplicationContext(), BackupRestoreActivity.class), 1234);
    }
    else if(!TextUtils.isEmpty(preference.getKey()) && (preference.getKey().compareTo("fonts") == 0)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Pick a Font");
      LayoutInflater inflater = getLayoutInflater();
      
      RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.font_chooser_layout, null);
      
      RadioGroup group = dialogView.findViewById(R.id.font_radio_group);
      
      // The current choice is checked before the listener is attached, so this first check sets no
      // flag and dismisses nothing.
      group.check(selectedFontId);    
      
      group.setOnCheckedChangeListener(new FontChangeListener(this));
   
      builder.setView(dialogView);

      // Kept in the field so the listener can dismiss it once a choice is made.
      dialog = builder.create();
      dialog.show();  
    }
    else if(!TextUtils.isEmpty(preference.getKey()) && (preference.getKey().compareTo("diary_page_theme") == 0)) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Pick a Theme");
      LayoutInflater inflater = getLayoutInflater();
      
      RelativeLayout dialogView = (RelativeLayout) inflater.inflate(R.layout.theme_chooser_layout, null);
      
      RadioGroup group = dialogView.findViewById(R.id.theme_radio_group);
      
      group.check(selectedThemeId);    
      
      group.setOnCheckedChangeListener(new ThemeChangeListener(this));
   
      builder.setView(dialogView);

      dialog = builder.create();
      dialog.show();  
    }

    // Every click, handled here or not, is also passed to the superclass, and its result is
    // returned.
    return super.onPreferenceTreeClick(preferenceScreen, preference);
    
  }

  /**
   * Records the font picked in the chooser, shows it in the summary and closes the dialog.
   */
  static class FontChangeListener implements RadioGroup.OnCheckedChangeListener {
    private final SettingsActivity activity;

    FontChangeListener(SettingsActivity activity) {
      this.activity = activity;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
      // Any checked id is stored, but updateFontSummary changes fontId only when the id is one of
      // the thirteen font buttons.
      activity.selectedFontId = checkedId;
      activity.fontChanged = true;
      activity.updateFontSummary(activity.findPreference("fonts"));
      activity.dialog.dismiss();
    }
  }

  /**
   * Records the theme picked in the chooser, shows it in the summary and closes the dialog.
   */
  static class ThemeChangeListener implements RadioGroup.OnCheckedChangeListener {
    private final SettingsActivity activity;

    ThemeChangeListener(SettingsActivity activity) {
      this.activity = activity;
    }

    public void onCheckedChanged(RadioGroup group, int checkedId) {
      // Same flow as fonts: an id that is not one of the seven theme buttons leaves themeId
      // unchanged.
      activity.selectedThemeId = checkedId;
      activity.themeChanged = true;
      activity.updateThemeSummary(activity.findPreference("diary_page_theme"));
      activity.dialog.dismiss();
    }
  }
}
