package com.fentazo.auctions.recommerce412llc;

public final class R {
    private R() {
    }

    public static final class array {
        public static int com_braze_internal_sdk_metadata = 2130903041;

        private array() {
        }
    }

    public static final class bool {
        public static int com_braze_firebase_cloud_messaging_registration_enabled = 2131034114;
        public static int com_braze_geofences_enabled = 2131034115;
        public static int com_braze_handle_push_deep_links_automatically = 2131034116;
        public static int com_braze_sdk_authentication_enabled = 2131034117;

        private bool() {
        }
    }

    public static final class color {
        public static int colorPrimary = 2131099703;
        public static int colorPrimaryDark = 2131099704;
        public static int com_braze_default_notification_accent_color = 2131099723;
        public static int iconBackground = 2131099832;
        public static int iconBackgroundJuly4th = 2131099833;
        public static int notification_icon_color = 2131100499;
        public static int splashscreen_background = 2131100521;

        private color() {
        }
    }

    public static final class drawable {
        public static int assets_images_bidstatuslosing = 2131230857;
        public static int assets_images_bidstatusnone = 2131230858;
        public static int assets_images_bidstatuswinning = 2131230859;
        public static int assets_images_icons_iconbackarrow = 2131230860;
        public static int assets_images_icons_iconbidpromptiswinning = 2131230861;
        public static int assets_images_icons_iconbidpromptmakebid = 2131230862;
        public static int assets_images_icons_iconbidpromptoutbid = 2131230863;
        public static int assets_images_icons_iconbox = 2131230864;
        public static int assets_images_icons_iconbuyersassuranceshieldcheck = 2131230865;
        public static int assets_images_icons_iconchevrondown = 2131230866;
        public static int assets_images_icons_iconchevronleft = 2131230867;
        public static int assets_images_icons_iconchevronright = 2131230868;
        public static int assets_images_icons_iconchevronup = 2131230869;
        public static int assets_images_icons_iconchip = 2131230870;
        public static int assets_images_icons_iconclosex = 2131230871;
        public static int assets_images_icons_iconcurrentlocation = 2131230872;
        public static int assets_images_icons_iconellipsis = 2131230873;
        public static int assets_images_icons_iconinformation = 2131230874;
        public static int assets_images_icons_iconitematlocation = 2131230875;
        public static int assets_images_icons_iconitemdiamond = 2131230876;
        public static int assets_images_icons_iconitemgem = 2131230877;
        public static int assets_images_icons_iconitemnottransferable = 2131230878;
        public static int assets_images_icons_iconitemtransferable = 2131230879;
        public static int assets_images_icons_iconmagnifyingglass = 2131230880;
        public static int assets_images_icons_iconmap = 2131230881;
        public static int assets_images_icons_iconmappin = 2131230882;
        public static int assets_images_icons_iconopenurl = 2131230883;
        public static int assets_images_icons_iconqr = 2131230884;
        public static int assets_images_icons_iconscrollpromptleft = 2131230885;
        public static int assets_images_icons_iconsharearrow = 2131230886;
        public static int assets_images_icons_iconthumbsdown = 2131230887;
        public static int assets_images_icons_iconthumbsup = 2131230888;
        public static int assets_images_icons_icontransfertruckgrey = 2131230889;
        public static int assets_images_icons_icontransfertruckyellow = 2131230890;
        public static int assets_images_icons_money = 2131230891;
        public static int assets_images_logos_charityauctionsicon = 2131230892;
        public static int assets_images_logos_mac_bidlogocolor = 2131230893;
        public static int assets_images_logos_macbidwhitelogo = 2131230894;
        public static int assets_images_logos_promo_code_gift_860x448 = 2131230895;
        public static int assets_images_onboard_appliances = 2131230896;
        public static int assets_images_onboard_baby = 2131230897;
        public static int assets_images_onboard_checked = 2131230898;
        public static int assets_images_onboard_electronics = 2131230899;
        public static int assets_images_onboard_furniture = 2131230900;
        public static int assets_images_onboard_golf = 2131230901;
        public static int assets_images_onboard_homegoods = 2131230902;
        public static int assets_images_onboard_kitchen = 2131230903;
        public static int assets_images_onboard_pets = 2131230904;
        public static int assets_images_onboard_tip01 = 2131230905;
        public static int assets_images_onboard_tip02 = 2131230906;
        public static int assets_images_onboard_tip03 = 2131230907;
        public static int assets_images_onboard_tip04 = 2131230908;
        public static int assets_images_onboard_tip05 = 2131230909;
        public static int assets_images_onboard_tip06 = 2131230910;
        public static int assets_images_onboard_tools = 2131230911;
        public static int assets_images_onboard_toys = 2131230912;
        public static int assets_images_rewardsicon = 2131230913;
        public static int assets_images_splash_splashgradient = 2131230914;
        public static int assets_images_watchlistempty = 2131230915;
        public static int ic_launcher_background = 2131231113;
        public static int node_modules_exporouter_assets_arrow_down = 2131231294;
        public static int node_modules_exporouter_assets_error = 2131231295;
        public static int node_modules_exporouter_assets_file = 2131231296;
        public static int node_modules_exporouter_assets_forward = 2131231297;
        public static int node_modules_exporouter_assets_pkg = 2131231298;
        public static int node_modules_exporouter_assets_sitemap = 2131231299;
        public static int node_modules_exporouter_assets_unmatched = 2131231300;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231301;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231302;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231303;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231304;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231305;
        public static int node_modules_rnmapbox_maps_lib_module_assets_heading = 2131231306;
        public static int notification_icon = 2131231314;
        public static int rn_edit_text_material = 2131231334;
        public static int splashscreen_full = 2131231346;
        public static int splashscreen_fullscreen = 2131231347;
        public static int splashscreen_logo = 2131231348;

        private drawable() {
        }
    }

    public static final class integer {
        public static int com_braze_logger_initial_log_level = 2131427333;
        public static int com_braze_trigger_action_minimum_time_interval_seconds = 2131427334;
        public static int react_native_dev_server_port = 2131427400;

        private integer() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;
        public static int ic_launcher_foreground_july4th = 2131755010;
        public static int ic_launcher_july4th = 2131755011;
        public static int ic_launcher_round = 2131755012;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int keep = 2131886081;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign = 2131886083;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo = 2131886084;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons = 2131886085;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather = 2131886086;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome = 2131886087;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands = 2131886088;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular = 2131886089;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid = 2131886090;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands = 2131886091;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular = 2131886092;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid = 2131886093;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto = 2131886094;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation = 2131886095;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131886096;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons = 2131886097;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons = 2131886098;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons = 2131886099;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons = 2131886100;
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial = 2131886101;
        public static int node_modules_expogooglefonts_rubik_300light_italic_rubik_300light_italic = 2131886102;
        public static int node_modules_expogooglefonts_rubik_300light_rubik_300light = 2131886103;
        public static int node_modules_expogooglefonts_rubik_400regular_italic_rubik_400regular_italic = 2131886104;
        public static int node_modules_expogooglefonts_rubik_400regular_rubik_400regular = 2131886105;
        public static int node_modules_expogooglefonts_rubik_500medium_italic_rubik_500medium_italic = 2131886106;
        public static int node_modules_expogooglefonts_rubik_500medium_rubik_500medium = 2131886107;
        public static int node_modules_expogooglefonts_rubik_600semibold_italic_rubik_600semibold_italic = 2131886108;
        public static int node_modules_expogooglefonts_rubik_600semibold_rubik_600semibold = 2131886109;
        public static int node_modules_expogooglefonts_rubik_700bold_italic_rubik_700bold_italic = 2131886110;
        public static int node_modules_expogooglefonts_rubik_700bold_rubik_700bold = 2131886111;
        public static int node_modules_expogooglefonts_rubik_800extrabold_italic_rubik_800extrabold_italic = 2131886112;
        public static int node_modules_expogooglefonts_rubik_800extrabold_rubik_800extrabold = 2131886113;
        public static int node_modules_expogooglefonts_rubik_900black_italic_rubik_900black_italic = 2131886114;
        public static int node_modules_expogooglefonts_rubik_900black_rubik_900black = 2131886115;
        public static int notification = 2131886116;
        public static int notification_sound = 2131886117;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131951648;
        public static int com_braze_api_key = 2131951704;
        public static int com_braze_custom_endpoint = 2131951705;
        public static int com_braze_firebase_cloud_messaging_sender_id = 2131951709;
        public static int default_web_client_id = 2131951771;
        public static int expo_splash_screen_resize_mode = 2131951848;
        public static int expo_splash_screen_status_bar_translucent = 2131951849;
        public static int expo_system_ui_user_interface_style = 2131951850;
        public static int facebook_app_id = 2131951856;
        public static int facebook_client_token = 2131951857;
        public static int fb_login_protocol_scheme = 2131951861;
        public static int firebase_database_url = 2131951873;
        public static int gcm_defaultSenderId = 2131951874;
        public static int google_api_key = 2131951878;
        public static int google_app_id = 2131951879;
        public static int google_crash_reporting_api_key = 2131951880;
        public static int google_storage_bucket = 2131951881;
        public static int project_id = 2131952033;
        public static int react_native_dev_server_ip = 2131952037;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017165;
        public static int Theme_App_SplashScreen = 2132017987;

        private style() {
        }
    }
}
