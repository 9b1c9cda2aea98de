package com.google.android.gms.ads;

public final class R {

  private R() {}

  public static final class string {
    public static final int common_android_wear_notification_needs_update_text = 0x7f0d01c1;
    public static final int common_android_wear_update_text = 0x7f0d01c2;
    public static final int common_android_wear_update_title = 0x7f0d01c3;
    public static final int common_google_play_services_enable_button = 0x7f0d01c4;
    public static final int common_google_play_services_enable_text = 0x7f0d01c5;
    public static final int common_google_play_services_enable_title = 0x7f0d01c6;
    public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f0d01c7;
    public static final int common_google_play_services_install_button = 0x7f0d01c8;
    public static final int common_google_play_services_install_text_phone = 0x7f0d01c9;
    public static final int common_google_play_services_install_text_tablet = 0x7f0d01ca;
    public static final int common_google_play_services_install_title = 0x7f0d01cb;
    public static final int common_google_play_services_invalid_account_text = 0x7f0d01cc;
    public static final int common_google_play_services_invalid_account_title = 0x7f0d01cd;
    public static final int common_google_play_services_needs_enabling_title = 0x7f0d01ce;
    public static final int common_google_play_services_network_error_text = 0x7f0d01cf;
    public static final int common_google_play_services_network_error_title = 0x7f0d01d0;
    public static final int common_google_play_services_notification_needs_installation_title = 0x7f0d01d1;
    public static final int common_google_play_services_notification_needs_update_title = 0x7f0d01d2;
    public static final int common_google_play_services_notification_ticker = 0x7f0d01d3;
    public static final int common_google_play_services_sign_in_failed_text = 0x7f0d01d4;
    public static final int common_google_play_services_sign_in_failed_title = 0x7f0d01d5;
    public static final int common_google_play_services_unknown_issue = 0x7f0d01d6;
    public static final int common_google_play_services_unsupported_text = 0x7f0d01d7;
    public static final int common_google_play_services_unsupported_title = 0x7f0d01d8;
    public static final int common_google_play_services_update_button = 0x7f0d01d9;
    public static final int common_google_play_services_update_text = 0x7f0d01da;
    public static final int common_google_play_services_update_title = 0x7f0d01db;
    public static final int common_open_on_phone = 0x7f0d01dc;
    public static final int common_signin_button_text = 0x7f0d01dd;
    public static final int common_signin_button_text_long = 0x7f0d01de;
    public static final int commono_google_play_services_api_unavailable_text = 0x7f0d01df;
    public static final int create_calendar_message = 0x7f0d01e0;
    public static final int create_calendar_title = 0x7f0d01e1;
    public static final int store_picture_message = 0x7f0d020b;
    public static final int store_picture_title = 0x7f0d020c;
    public static final int wallet_buy_button_place_holder = 0x7f0d0210;
    public static final int decline= 0x7f0d01f5;
    public static final int accept= 0x7f0d01bc;

    private string() {}
  }

  public static final class drawable {
    public static final int common_full_open_on_phone = 0x7f07006b;
    public static final int common_ic_googleplayservices = 0x7f07006c;
    public static final int common_signin_btn_icon_dark = 0x7f07006d;
    public static final int common_signin_btn_icon_disabled_dark = 0x7f07006e;
    public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f07006f;
    public static final int common_signin_btn_icon_disabled_focus_light = 0x7f070070;
    public static final int common_signin_btn_icon_disabled_light = 0x7f070071;
    public static final int common_signin_btn_icon_focus_dark = 0x7f070072;
    public static final int common_signin_btn_icon_focus_light = 0x7f070073;
    public static final int common_signin_btn_icon_light = 0x7f070074;
    public static final int common_signin_btn_icon_normal_dark = 0x7f070075;
    public static final int common_signin_btn_icon_normal_light = 0x7f070076;
    public static final int common_signin_btn_icon_pressed_dark = 0x7f070077;
    public static final int common_signin_btn_icon_pressed_light = 0x7f070078;
    public static final int common_signin_btn_text_dark = 0x7f070079;
    public static final int common_signin_btn_text_disabled_dark = 0x7f07007a;
    public static final int common_signin_btn_text_disabled_focus_dark = 0x7f07007b;
    public static final int common_signin_btn_text_disabled_focus_light = 0x7f07007c;
    public static final int common_signin_btn_text_disabled_light = 0x7f07007d;
    public static final int common_signin_btn_text_focus_dark = 0x7f07007e;
    public static final int common_signin_btn_text_focus_light = 0x7f07007f;
    public static final int common_signin_btn_text_light = 0x7f070080;
    public static final int common_signin_btn_text_normal_dark = 0x7f070081;
    public static final int common_signin_btn_text_normal_light = 0x7f070082;
    public static final int common_signin_btn_text_pressed_dark = 0x7f070083;
    public static final int common_signin_btn_text_pressed_light = 0x7f070084;
    public static final int ic_plusone_medium_off_client = 0x7f07009d;
    public static final int ic_plusone_small_off_client = 0x7f07009e;
    public static final int ic_plusone_standard_off_client = 0x7f07009f;
    public static final int ic_plusone_tall_off_client = 0x7f0700a0;
    public static final int powered_by_google_dark = 0x7f0700cd;
    public static final int powered_by_google_light = 0x7f0700ce;

    private drawable() {}
  }

  public static final class raw {
    public static final int gtm_analytics = 0x7f0c0000;

    private raw() {}
  }

  public static final class integer {
    public static final int google_play_services_version = 0x7f090001;

    private integer() {}
  }

  public static final class id {
    public static final int adjust_height = 0x7f080199;
    public static final int adjust_width = 0x7f08019a;
    public static final int buyButton = 0x7f08019f;
    public static final int classic = 0x7f0801a3;
    public static final int grayscale = 0x7f0801b1;
    public static final int holo_dark = 0x7f0801b2;
    public static final int holo_light = 0x7f0801b3;
    public static final int hybrid = 0x7f0801b6;
    public static final int match_parent = 0x7f0801bc;
    public static final int monochrome = 0x7f0801be;
    public static final int none = 0x7f0801c1;
    public static final int normal = 0x7f0801c2;
    public static final int production = 0x7f0801c3;
    public static final int satellite = 0x7f0801c8;
    public static final int sandbox = 0x7f0801c7;
    public static final int selectionDetails = 0x7f0801d3;
    public static final int slide = 0x7f0801d8;
    public static final int strict_sandbox = 0x7f0801da;
    public static final int terrain = 0x7f0801dd;
    public static final int wrap_content = 0x7f0801e3;
    public static final int donate_with_google = 0x7f0801a9;
    public static final int book_now = 0x7f08019d;
    public static final int buy_now = 0x7f0801a0;
    public static final int buy_with_google = 0x7f0801a1;

    private id() {}
  }

  public static final class color {
    public static final int common_action_bar_splitter = 0x7f050025;
    public static final int common_signin_btn_dark_text_default = 0x7f050026;
    public static final int common_signin_btn_dark_text_disabled = 0x7f050027;
    public static final int common_signin_btn_dark_text_focused = 0x7f050028;
    public static final int common_signin_btn_dark_text_pressed = 0x7f050029;
    public static final int common_signin_btn_default_background = 0x7f05002a;
    public static final int common_signin_btn_light_text_default = 0x7f05002b;
    public static final int common_signin_btn_light_text_disabled = 0x7f05002c;
    public static final int common_signin_btn_light_text_focused = 0x7f05002d;
    public static final int common_signin_btn_light_text_pressed = 0x7f05002e;
    public static final int common_signin_btn_text_dark = 0x7f05002f;
    public static final int common_signin_btn_text_light = 0x7f050030;
    public static final int wallet_bright_foreground_disabled_holo_light = 0x7f05006a;
    public static final int wallet_bright_foreground_holo_dark = 0x7f05006b;
    public static final int wallet_bright_foreground_holo_light = 0x7f05006c;
    public static final int wallet_dim_foreground_disabled_holo_dark = 0x7f05006d;
    public static final int wallet_dim_foreground_holo_dark = 0x7f05006e;
    public static final int wallet_dim_foreground_inverse_disabled_holo_dark = 0x7f05006f;
    public static final int wallet_dim_foreground_inverse_holo_dark = 0x7f050070;
    public static final int wallet_highlighted_text_holo_dark = 0x7f050071;
    public static final int wallet_highlighted_text_holo_light = 0x7f050072;
    public static final int wallet_hint_foreground_holo_dark = 0x7f050073;
    public static final int wallet_hint_foreground_holo_light = 0x7f050074;
    public static final int wallet_holo_blue_light = 0x7f050075;
    public static final int wallet_link_text_light = 0x7f050076;
    public static final int wallet_primary_text_holo_light = 0x7f050077;
    public static final int wallet_secondary_text_holo_dark = 0x7f050078;

    private color() {}
  }

  public static final class attr {
    public static final int adSize = 0x7f030022;
    public static final int adSizes = 0x7f030023;
    public static final int adUnitId = 0x7f030024;
    public static final int appTheme = 0x7f030025;
    public static final int buyButtonAppearance = 0x7f03002e;
    public static final int buyButtonHeight = 0x7f03002f;
    public static final int buyButtonText = 0x7f030030;
    public static final int buyButtonWidth = 0x7f030031;
    public static final int cameraBearing = 0x7f030032;
    public static final int cameraTargetLat = 0x7f030033;
    public static final int cameraTargetLng = 0x7f030034;
    public static final int cameraTilt = 0x7f030035;
    public static final int cameraZoom = 0x7f030036;
    public static final int circleCrop = 0x7f030037;
    public static final int environment = 0x7f030057;
    public static final int fragmentMode = 0x7f030059;
    public static final int fragmentStyle = 0x7f03005a;
    public static final int imageAspectRatio = 0x7f030063;
    public static final int imageAspectRatioAdjust = 0x7f030064;
    public static final int liteMode = 0x7f030072;
    public static final int mapType = 0x7f030074;
    public static final int maskedWalletDetailsBackground = 0x7f030075;
    public static final int maskedWalletDetailsButtonBackground = 0x7f030076;
    public static final int maskedWalletDetailsButtonTextAppearance = 0x7f030077;
    public static final int maskedWalletDetailsHeaderTextAppearance = 0x7f030078;
    public static final int maskedWalletDetailsLogoImageType = 0x7f030079;
    public static final int maskedWalletDetailsLogoTextColor = 0x7f03007a;
    public static final int maskedWalletDetailsTextAppearance = 0x7f03007b;
    public static final int uiCompass = 0x7f0300c2;
    public static final int uiMapToolbar = 0x7f0300c3;
    public static final int uiRotateGestures = 0x7f0300c4;
    public static final int uiScrollGestures = 0x7f0300c5;
    public static final int uiTiltGestures = 0x7f0300c6;
    public static final int uiZoomControls = 0x7f0300c7;
    public static final int uiZoomGestures = 0x7f0300c8;
    public static final int useViewLifecycle = 0x7f0300c9;
    public static final int windowTransitionStyle = 0x7f0300d2;
    public static final int zOrderOnTop = 0x7f0300d3;

    private attr() {}
  }


  public static final class style {
    public static final int Theme_IAPTheme = 0x7f0e00b4;
    public static final int WalletFragmentDefaultButtonTextAppearance = 0x7f0e00ba;
    public static final int WalletFragmentDefaultDetailsHeaderTextAppearance = 0x7f0e00bb;
    public static final int WalletFragmentDefaultDetailsTextAppearance = 0x7f0e00bc;
    public static final int WalletFragmentDefaultStyle = 0x7f0e00bd;

    private style() {}
  }

  public static final class styleable {

    public static final int[] AdsAttrs = { 0x7f030022, 0x7f030023, 0x7f030024 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;

    public static final int[] CustomWalletTheme = { 0x7f0300d2 };
    public static final int CustomWalletTheme_windowTransitionStyle = 0;

    public static final int[] LoadingImageView = { 0x7f030037, 0x7f030063, 0x7f030064 };
    public static final int LoadingImageView_circleCrop = 0;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 2;

    public static final int[] MapAttrs = { 0x7f030032, 0x7f030033, 0x7f030034, 0x7f030035, 0x7f030036, 0x7f030072,
        0x7f030074, 0x7f0300c2, 0x7f0300c3, 0x7f0300c4, 0x7f0300c5, 0x7f0300c6, 0x7f0300c7, 0x7f0300c8,
        0x7f0300c9, 0x7f0300d3 };
    public static final int MapAttrs_cameraBearing = 0;
    public static final int MapAttrs_cameraTargetLat = 1;
    public static final int MapAttrs_cameraTargetLng = 2;
    public static final int MapAttrs_cameraTilt = 3;
    public static final int MapAttrs_cameraZoom = 4;
    public static final int MapAttrs_liteMode = 5;
    public static final int MapAttrs_mapType = 6;
    public static final int MapAttrs_uiCompass = 7;
    public static final int MapAttrs_uiMapToolbar = 8;
    public static final int MapAttrs_uiRotateGestures = 9;
    public static final int MapAttrs_uiScrollGestures = 10;
    public static final int MapAttrs_uiTiltGestures = 11;
    public static final int MapAttrs_uiZoomControls = 12;
    public static final int MapAttrs_uiZoomGestures = 13;
    public static final int MapAttrs_useViewLifecycle = 14;
    public static final int MapAttrs_zOrderOnTop = 15;

    public static final int[] WalletFragmentOptions = { 0x7f030025, 0x7f030057, 0x7f030059, 0x7f03005a };
    public static final int WalletFragmentOptions_appTheme = 0;
    public static final int WalletFragmentOptions_environment = 1;
    public static final int WalletFragmentOptions_fragmentMode = 2;
    public static final int WalletFragmentOptions_fragmentStyle = 3;

    public static final int[] WalletFragmentStyle = { 0x7f03002e, 0x7f03002f, 0x7f030030, 0x7f030031, 0x7f030075,
        0x7f030076, 0x7f030077, 0x7f030078, 0x7f030079, 0x7f03007a, 0x7f03007b };
    public static final int WalletFragmentStyle_buyButtonAppearance = 0;
    public static final int WalletFragmentStyle_buyButtonHeight = 1;
    public static final int WalletFragmentStyle_buyButtonText = 2;
    public static final int WalletFragmentStyle_buyButtonWidth = 3;
    public static final int WalletFragmentStyle_maskedWalletDetailsBackground = 4;
    public static final int WalletFragmentStyle_maskedWalletDetailsButtonBackground = 5;
    public static final int WalletFragmentStyle_maskedWalletDetailsButtonTextAppearance = 6;
    public static final int WalletFragmentStyle_maskedWalletDetailsHeaderTextAppearance = 7;
    public static final int WalletFragmentStyle_maskedWalletDetailsLogoImageType = 8;
    public static final int WalletFragmentStyle_maskedWalletDetailsLogoTextColor = 9;
    public static final int WalletFragmentStyle_maskedWalletDetailsTextAppearance = 10;

    private styleable() {}
  }
}
