package com.google.firebase.firebase_common;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static final int font = 2130968859;
    public static final int fontProviderAuthority = 2130968861;
    public static final int fontProviderCerts = 2130968862;
    public static final int fontProviderFetchStrategy = 2130968863;
    public static final int fontProviderFetchTimeout = 2130968864;
    public static final int fontProviderPackage = 2130968865;
    public static final int fontProviderQuery = 2130968866;
    public static final int fontStyle = 2130968867;
    public static final int fontWeight = 2130968869;
  }

  public static final class bool {
    private bool() {}

    public static final int abc_action_bar_embed_tabs = 2131034112;
  }

  public static final class color {
    private color() {}

    public static final int notification_action_color_filter = 2131099831;
    public static final int notification_icon_bg_color = 2131099832;
    public static final int notification_material_background_media_default_color = 2131099833;
    public static final int primary_text_default_material_dark = 2131099839;
    public static final int ripple_material_light = 2131099844;
    public static final int secondary_text_default_material_dark = 2131099845;
    public static final int secondary_text_default_material_light = 2131099846;
  }

  public static final class dimen {
    private dimen() {}

    public static final int compat_button_inset_horizontal_material = 2131165269;
    public static final int compat_button_inset_vertical_material = 2131165270;
    public static final int compat_button_padding_horizontal_material = 2131165271;
    public static final int compat_button_padding_vertical_material = 2131165272;
    public static final int compat_control_corner_material = 2131165273;
    public static final int notification_action_icon_size = 2131165418;
    public static final int notification_action_text_size = 2131165419;
    public static final int notification_big_circle_margin = 2131165420;
    public static final int notification_content_margin_start = 2131165421;
    public static final int notification_large_icon_height = 2131165422;
    public static final int notification_large_icon_width = 2131165423;
    public static final int notification_main_column_padding_top = 2131165424;
    public static final int notification_media_narrow_margin = 2131165425;
    public static final int notification_right_icon_size = 2131165426;
    public static final int notification_right_side_padding_top = 2131165427;
    public static final int notification_small_icon_background_padding = 2131165428;
    public static final int notification_small_icon_size_as_large = 2131165429;
    public static final int notification_subtext_size = 2131165430;
    public static final int notification_top_pad = 2131165431;
    public static final int notification_top_pad_large_text = 2131165432;
  }

  public static final class drawable {
    private drawable() {}

    public static final int notification_action_background = 2131231170;
    public static final int notification_bg = 2131231171;
    public static final int notification_bg_low = 2131231172;
    public static final int notification_bg_low_normal = 2131231173;
    public static final int notification_bg_low_pressed = 2131231174;
    public static final int notification_bg_normal = 2131231175;
    public static final int notification_bg_normal_pressed = 2131231176;
    public static final int notification_icon_background = 2131231177;
    public static final int notification_template_icon_bg = 2131231178;
    public static final int notification_template_icon_low_bg = 2131231179;
    public static final int notification_tile_bg = 2131231180;
    public static final int notify_panel_notification_icon_bg = 2131231181;
  }

  public static final class id {
    private id() {}

    public static final int action0 = 2131296298;
    public static final int action_container = 2131296306;
    public static final int action_divider = 2131296308;
    public static final int action_image = 2131296309;
    public static final int action_text = 2131296315;
    public static final int actions = 2131296316;
    public static final int async = 2131296325;
    public static final int blocking = 2131296343;
    public static final int cancel_action = 2131296368;
    public static final int chronometer = 2131296377;
    public static final int end_padder = 2131296457;
    public static final int forever = 2131296476;
    public static final int icon = 2131296495;
    public static final int icon_group = 2131296496;
    public static final int info = 2131296512;
    public static final int italic = 2131296513;
    public static final int line1 = 2131296522;
    public static final int line3 = 2131296523;
    public static final int media_actions = 2131296530;
    public static final int normal = 2131296600;
    public static final int notification_background = 2131296612;
    public static final int notification_main_column = 2131296613;
    public static final int notification_main_column_container = 2131296614;
    public static final int right_icon = 2131296659;
    public static final int right_side = 2131296660;
    public static final int status_bar_latest_event_content = 2131296716;
    public static final int text = 2131296731;
    public static final int text2 = 2131296732;
    public static final int time = 2131296746;
    public static final int title = 2131296747;
  }

  public static final class integer {
    private integer() {}

    public static final int cancel_button_image_alpha = 2131361796;
    public static final int google_play_services_version = 2131361805;
    public static final int status_bar_notification_info_maxnum = 2131361816;
  }

  public static final class layout {
    private layout() {}

    public static final int notification_action = 2131492953;
    public static final int notification_action_tombstone = 2131492954;
    public static final int notification_media_action = 2131492955;
    public static final int notification_media_cancel_action = 2131492956;
    public static final int notification_template_big_media = 2131492957;
    public static final int notification_template_big_media_custom = 2131492958;
    public static final int notification_template_big_media_narrow = 2131492959;
    public static final int notification_template_big_media_narrow_custom = 2131492960;
    public static final int notification_template_custom_big = 2131492961;
    public static final int notification_template_icon_group = 2131492962;
    public static final int notification_template_lines_media = 2131492963;
    public static final int notification_template_media = 2131492964;
    public static final int notification_template_media_custom = 2131492965;
    public static final int notification_template_part_chronometer = 2131492966;
    public static final int notification_template_part_time = 2131492967;
  }

  public static final class string {
    private string() {}

    public static final int common_google_play_services_unknown_issue = 2131689559;
    public static final int status_bar_notification_info_overflow = 2131689739;
  }

  public static final class style {
    private style() {}

    public static final int TextAppearance_Compat_Notification = 2131755325;
    public static final int TextAppearance_Compat_Notification_Info = 2131755326;
    public static final int TextAppearance_Compat_Notification_Info_Media = 2131755327;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131755328;
    public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755329;
    public static final int TextAppearance_Compat_Notification_Media = 2131755330;
    public static final int TextAppearance_Compat_Notification_Time = 2131755331;
    public static final int TextAppearance_Compat_Notification_Time_Media = 2131755332;
    public static final int TextAppearance_Compat_Notification_Title = 2131755333;
    public static final int TextAppearance_Compat_Notification_Title_Media = 2131755334;
    public static final int Widget_Compat_NotificationActionContainer = 2131755531;
    public static final int Widget_Compat_NotificationActionText = 2131755532;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] FontFamily = {
      2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFetchStrategy = 2;

    public static final int FontFamily_fontProviderFetchTimeout = 3;

    public static final int FontFamily_fontProviderPackage = 4;

    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = {
      16844082, 16844083, 16844095, 16844143, 16844144, 2130968859,
      2130968867, 2130968868, 2130968869, 2130969190
    };

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;
  }
}
