package com.evnenor;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int window_background = 2131100758;
  }
  public static final class drawable {
    private drawable() {}

    public static int ic_stat_app_update = 2131230984;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231121;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231122;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231123;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231124;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231125;
    public static int rn_edit_text_material = 2131231143;
    public static int src_presentation_assets_images_addafriendbg = 2131231149;
    public static int src_presentation_assets_images_additionalinfo = 2131231150;
    public static int src_presentation_assets_images_additionalinfoclose = 2131231151;
    public static int src_presentation_assets_images_backbutton = 2131231152;
    public static int src_presentation_assets_images_cardsicon = 2131231153;
    public static int src_presentation_assets_images_discovercastbg = 2131231154;
    public static int src_presentation_assets_images_logo = 2131231155;
    public static int src_presentation_assets_images_matchesicon = 2131231156;
    public static int src_presentation_assets_images_noicon = 2131231157;
    public static int src_presentation_assets_images_settingsbutton = 2131231158;
    public static int src_presentation_assets_images_superlikebackground = 2131231159;
    public static int src_presentation_assets_images_superlikeicon = 2131231160;
    public static int src_presentation_assets_images_swipeleft = 2131231161;
    public static int src_presentation_assets_images_swiperight = 2131231162;
    public static int src_presentation_assets_images_swipeup = 2131231163;
    public static int src_presentation_assets_images_yesicon = 2131231164;
    public static int src_presentation_assets_report_appicon = 2131231165;
    public static int src_presentation_assets_report_fannumbers = 2131231166;
    public static int src_presentation_assets_report_fanplusones = 2131231167;
    public static int src_presentation_assets_report_fanwildside = 2131231168;
    public static int src_presentation_assets_report_mesh = 2131231169;
  }
  public static final class font {
    private font() {}

    public static int oswald = 2131296256;
    public static int oswald_bold = 2131296257;
    public static int oswald_extra_light = 2131296258;
    public static int oswald_light = 2131296259;
    public static int oswald_medium = 2131296260;
    public static int oswald_regular = 2131296261;
    public static int oswald_semi_bold = 2131296262;
  }
  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427402;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131689472;
    public static int ic_launcher_background = 2131689473;
    public static int ic_launcher_round = 2131689474;
  }
  public static final class raw {
    private raw() {}

    public static int keep = 2131820545;
    public static int node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 2131820546;
    public static int node_modules_reactnativevectoricons_materialdesignicons_fonts_materialdesignicons = 2131820547;
    public static int src_presentation_assets_videos_intro = 2131820548;
  }
  public static final class string {
    private string() {}

    public static int app_name = 2131886111;
    public static int default_web_client_id = 2131886187;
    public static int firebase_database_url = 2131886273;
    public static int gcm_defaultSenderId = 2131886274;
    public static int google_api_key = 2131886275;
    public static int google_app_id = 2131886276;
    public static int google_crash_reporting_api_key = 2131886277;
    public static int google_storage_bucket = 2131886278;
    public static int project_id = 2131886411;
    public static int react_native_dev_server_ip = 2131886413;
  }
  public static final class style {
    private style() {}

    public static int AppTheme = 2131951629;
  }
  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2132082688;
  }
}
