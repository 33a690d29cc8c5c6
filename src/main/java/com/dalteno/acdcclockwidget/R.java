package com.dalteno.acdcclockwidget;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int fade_in = 2130771996;
        public static int fade_out = 2130771997;
        public static int slide_down = 2130772014;
        public static int slide_in_left = 2130772015;
        public static int slide_in_right = 2130772016;
        public static int slide_out_left = 2130772017;
        public static int slide_out_right = 2130772018;
        public static int slide_up = 2130772019;
        public static int sonar = 2130772020;
        public static int stay = 2130772021;

        private anim() {
        }
    }

    public static final class array {
        public static int ani_global_keep_alive_strings = 2130903040;

        private array() {
        }
    }

    public static final class attr {
        public static int bottomLeftRadius = 2130968701;
        public static int bottomRightRadius = 2130968703;
        public static int colorCorner = 2130968833;
        public static int gnt_template_type = 2130969110;
        public static int portraitOrientation = 2130969485;
        public static int topLeftRadius = 2130969777;
        public static int topRightRadius = 2130969778;

        private attr() {
        }
    }

    public static final class bool {
        public static int isLandscape = 2131034117;

        private bool() {
        }
    }

    public static final class color {
        public static int color_accent = 2131099699;
        public static int color_activity_background = 2131099700;
        public static int color_ad_native_button_background = 2131099701;
        public static int color_ad_native_icon_background = 2131099702;
        public static int color_ad_native_section_background = 2131099703;
        public static int color_black = 2131099704;
        public static int color_button_background = 2131099705;
        public static int color_button_background_disabled = 2131099706;
        public static int color_button_background_negative = 2131099707;
        public static int color_button_background_secondary = 2131099708;
        public static int color_button_icon = 2131099709;
        public static int color_button_ripple = 2131099710;
        public static int color_button_text = 2131099711;
        public static int color_button_text_disabled = 2131099712;
        public static int color_checkable_image_view_border = 2131099713;
        public static int color_checkable_image_view_check_icon_background = 2131099714;
        public static int color_checkable_image_view_check_icon_foreground = 2131099715;
        public static int color_checkable_image_view_checked = 2131099716;
        public static int color_clock_dummy_background = 2131099717;
        public static int color_clock_hands_src_tint = 2131099718;
        public static int color_clock_marker_src_tint = 2131099719;
        public static int color_clock_shape_src_tint = 2131099720;
        public static int color_common_text = 2131099721;
        public static int color_dark_grey = 2131099722;
        public static int color_darkening = 2131099723;
        public static int color_dialog_answer_text = 2131099724;
        public static int color_dialog_question_text = 2131099725;
        public static int color_filter_dummy = 2131099726;
        public static int color_grey = 2131099727;
        public static int color_light_grey = 2131099728;
        public static int color_pager_background = 2131099729;
        public static int color_popup_background = 2131099730;
        public static int color_popup_mask = 2131099731;
        public static int color_preview_window_1 = 2131099732;
        public static int color_preview_window_2 = 2131099733;
        public static int color_preview_window_bare_icon = 2131099734;
        public static int color_preview_window_text = 2131099735;
        public static int color_primary = 2131099736;
        public static int color_secondary = 2131099737;
        public static int color_section_background = 2131099738;
        public static int color_section_header_info = 2131099739;
        public static int color_section_header_text = 2131099740;
        public static int color_section_icon_warning = 2131099741;
        public static int color_section_text = 2131099742;
        public static int color_seek_bar_background = 2131099743;
        public static int color_seek_bar_progress_background = 2131099744;
        public static int color_semi_transparent = 2131099745;
        public static int color_solid_block = 2131099746;
        public static int color_switch_thumb_active = 2131099747;
        public static int color_switch_thumb_inactive = 2131099748;
        public static int color_switch_track = 2131099749;
        public static int color_tab_background = 2131099750;
        public static int color_toggle_button_background = 2131099751;
        public static int color_toggle_button_background_unselected = 2131099752;
        public static int color_toggle_button_text = 2131099753;
        public static int color_toggle_button_text_unselected = 2131099754;
        public static int color_white = 2131099755;
        public static int gnt_ad_green = 2131099813;
        public static int gnt_black = 2131099814;
        public static int gnt_blue = 2131099815;
        public static int gnt_gray = 2131099816;
        public static int gnt_green = 2131099817;
        public static int gnt_outline = 2131099818;
        public static int gnt_red = 2131099819;
        public static int gnt_test_background_color = 2131099820;
        public static int gnt_test_background_color_2 = 2131099821;
        public static int gnt_white = 2131099822;
        public static int ic_launcher_background = 2131099825;

        private color() {
        }
    }

    public static final class dimen {
        public static int ani_header_font_size = 2131165265;
        public static int ani_preview_height = 2131165266;
        public static int app_header_height = 2131165267;
        public static int button_radius = 2131165271;
        public static int checkable_border_stroke_width = 2131165275;
        public static int checkable_image_view_stroke_width = 2131165276;
        public static int clock_image_load_first_width_max = 2131165278;
        public static int clock_install_button_length = 2131165279;
        public static int clock_padding_unit = 2131165280;
        public static int clock_preview_radius = 2131165281;
        public static int color_swatch_length = 2131165282;
        public static int color_swatch_radius = 2131165283;
        public static int common_text_size = 2131165284;
        public static int common_text_size_larger = 2131165285;
        public static int common_text_size_largest = 2131165286;
        public static int common_text_size_smaller = 2131165287;
        public static int common_text_size_smallest = 2131165288;
        public static int control_container_min_height = 2131165296;
        public static int gnt_ad_indicator_bar_height = 2131165351;
        public static int gnt_ad_indicator_bottom_margin = 2131165352;
        public static int gnt_ad_indicator_height = 2131165353;
        public static int gnt_ad_indicator_text_size = 2131165354;
        public static int gnt_ad_indicator_top_margin = 2131165355;
        public static int gnt_ad_indicator_width = 2131165356;
        public static int gnt_default_margin = 2131165357;
        public static int gnt_media_view_weight = 2131165358;
        public static int gnt_medium_cta_button_height = 2131165359;
        public static int gnt_medium_template_bottom_weight = 2131165360;
        public static int gnt_medium_template_top_weight = 2131165361;
        public static int gnt_no_margin = 2131165362;
        public static int gnt_no_size = 2131165363;
        public static int gnt_small_cta_button_height = 2131165364;
        public static int gnt_text_row_weight = 2131165365;
        public static int gnt_text_size_large = 2131165366;
        public static int gnt_text_size_small = 2131165367;
        public static int popup_mask_elevation = 2131166016;
        public static int popup_picker_background_radius = 2131166017;
        public static int popup_window_elevation = 2131166018;
        public static int scrolling_container_bottom_margin = 2131166019;
        public static int scrolling_container_top_margin = 2131166020;
        public static int section_double_padding = 2131166021;
        public static int section_elevation = 2131166022;
        public static int section_header_text_size = 2131166023;
        public static int section_margin_horizontal = 2131166024;
        public static int section_margin_vertical = 2131166025;
        public static int section_padding = 2131166026;
        public static int section_radius = 2131166027;
        public static int seekbar_thumb_length = 2131166028;
        public static int space_extra_small = 2131166029;
        public static int space_large = 2131166030;
        public static int space_medium = 2131166031;
        public static int space_minimum = 2131166032;
        public static int space_small = 2131166033;
        public static int tab_radius = 2131166034;
        public static int toggle_button_radius = 2131166035;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int acdc_digits_base = 2131230840;
        public static int acdc_digits_highlight = 2131230841;
        public static int acdc_digits_outline = 2131230842;
        public static int acdc_digits_shadow = 2131230843;
        public static int acdc_mono = 2131230844;
        public static int ani_black_ice_angus = 2131230848;
        public static int ani_black_ice_thumb = 2131230849;
        public static int ani_black_ice_wheel_big = 2131230850;
        public static int ani_black_ice_wheel_big_lo = 2131230851;
        public static int ani_black_ice_wheel_small = 2131230852;
        public static int ani_black_ice_wheel_small_lo = 2131230853;
        public static int ani_black_logo = 2131230854;
        public static int ani_black_logo_lit = 2131230855;
        public static int ani_black_thumb = 2131230856;
        public static int ani_dancing_horns_horns_dim = 2131230857;
        public static int ani_dancing_horns_horns_lit = 2131230858;
        public static int ani_dancing_horns_thumb = 2131230859;
        public static int ani_devil_face = 2131230860;
        public static int ani_devil_jaw = 2131230861;
        public static int ani_devil_thumb = 2131230862;
        public static int ani_flame_flame_1 = 2131230863;
        public static int ani_flame_flame_2 = 2131230864;
        public static int ani_flame_flame_3 = 2131230865;
        public static int ani_flame_logo = 2131230866;
        public static int ani_flame_logo_1 = 2131230867;
        public static int ani_flame_logo_2 = 2131230868;
        public static int ani_flame_logo_3 = 2131230869;
        public static int ani_flame_thumb = 2131230870;
        public static int ani_fly_eyeball = 2131230871;
        public static int ani_fly_face = 2131230872;
        public static int ani_fly_fly_fly = 2131230873;
        public static int ani_fly_fly_walk_1 = 2131230874;
        public static int ani_fly_fly_walk_2 = 2131230875;
        public static int ani_fly_iris = 2131230876;
        public static int ani_fly_thumb = 2131230877;
        public static int ani_fly_wall = 2131230878;
        public static int ani_hells_bells_bell_0 = 2131230879;
        public static int ani_hells_bells_bell_1 = 2131230880;
        public static int ani_hells_bells_bell_2 = 2131230881;
        public static int ani_hells_bells_clapper_0 = 2131230882;
        public static int ani_hells_bells_clapper_1 = 2131230883;
        public static int ani_hells_bells_clapper_2 = 2131230884;
        public static int ani_hells_bells_flame_1 = 2131230885;
        public static int ani_hells_bells_flame_2 = 2131230886;
        public static int ani_hells_bells_flame_3 = 2131230887;
        public static int ani_hells_bells_flame_4 = 2131230888;
        public static int ani_hells_bells_flame_5 = 2131230889;
        public static int ani_hells_bells_skeleton1_chain = 2131230890;
        public static int ani_hells_bells_skeleton1_feet = 2131230891;
        public static int ani_hells_bells_skeleton1_head = 2131230892;
        public static int ani_hells_bells_skeleton1_right_lower_arm_and_chain = 2131230893;
        public static int ani_hells_bells_skeleton1_right_upper_arm = 2131230894;
        public static int ani_hells_bells_skeleton1_torso = 2131230895;
        public static int ani_hells_bells_skeleton2_body = 2131230896;
        public static int ani_hells_bells_skeleton2_head_jawless = 2131230897;
        public static int ani_hells_bells_skeleton2_jaw = 2131230898;
        public static int ani_hells_bells_skeleton3_jaw = 2131230899;
        public static int ani_hells_bells_spark_big = 2131230900;
        public static int ani_hells_bells_spark_medium = 2131230901;
        public static int ani_hells_bells_spark_small = 2131230902;
        public static int ani_hells_bells_thumb = 2131230903;
        public static int ani_high_voltage_background = 2131230904;
        public static int ani_high_voltage_logo = 2131230905;
        public static int ani_high_voltage_logo_lo = 2131230906;
        public static int ani_high_voltage_thumb = 2131230907;
        public static int ani_neon_3_flash = 2131230908;
        public static int ani_neon_4 = 2131230909;
        public static int ani_neon_4_dead = 2131230910;
        public static int ani_neon_classic_bad = 2131230911;
        public static int ani_neon_classic_good = 2131230912;
        public static int ani_neon_classic_mask = 2131230913;
        public static int ani_neon_classic_thumb = 2131230914;
        public static int ani_neon_thumb = 2131230915;
        public static int ani_pause = 2131230916;
        public static int ani_thunderstruck_glow_point = 2131230917;
        public static int ani_thunderstruck_glow_translucent = 2131230918;
        public static int ani_thunderstruck_logo = 2131230919;
        public static int ani_thunderstruck_thumb = 2131230920;
        public static int baseline_access_time_24 = 2131230923;
        public static int baseline_add_24 = 2131230924;
        public static int baseline_animation_24 = 2131230925;
        public static int baseline_help_outline_24 = 2131230926;
        public static int baseline_info_outline_24 = 2131230927;
        public static int baseline_wallpaper_24 = 2131230928;
        public static int blank = 2131230929;
        public static int button_background = 2131230938;
        public static int button_background_negative = 2131230939;
        public static int button_background_secondary = 2131230940;
        public static int button_text_color = 2131230941;
        public static int clock_dummy_round_background = 2131230942;
        public static int clock_install_button_background = 2131230943;
        public static int clock_loading = 2131230944;
        public static int clock_placeholder_circle = 2131230945;
        public static int clock_placeholder_rectangle = 2131230946;
        public static int clock_preview = 2131230947;
        public static int color_patch = 2131230948;
        public static int color_sample_background_left = 2131230949;
        public static int color_sample_background_right = 2131230950;
        public static int color_swatch = 2131230951;
        public static int digits_base = 2131230976;
        public static int digits_bevel2 = 2131230977;
        public static int digits_outline = 2131230978;
        public static int gnt_outline_shape = 2131230979;
        public static int gnt_rounded_corners_shape = 2131230980;
        public static int hell = 2131230983;
        public static int ic_checkable_check = 2131230991;
        public static int ic_launcher_background = 2131230995;
        public static int ic_launcher_foreground = 2131230996;
        public static int icon_preset_random = 2131231005;
        public static int popup_picker_background = 2131231081;
        public static int preset_01_thumb = 2131231082;
        public static int preset_02_thumb = 2131231083;
        public static int preset_03_thumb = 2131231084;
        public static int preset_04_thumb = 2131231085;
        public static int preset_05_thumb = 2131231086;
        public static int preview_window_background = 2131231087;
        public static int preview_window_background_landscape = 2131231088;
        public static int section_ad_background = 2131231089;
        public static int section_background = 2131231090;
        public static int seekbar_thumb_shape = 2131231091;
        public static int small_texture_cement = 2131231092;
        public static int small_texture_electric_cloud = 2131231093;
        public static int small_texture_ember2 = 2131231094;
        public static int small_texture_face = 2131231095;
        public static int small_texture_flame = 2131231096;
        public static int small_texture_gradient1 = 2131231097;
        public static int small_texture_grill = 2131231098;
        public static int small_texture_grill2 = 2131231099;
        public static int small_texture_grunge = 2131231100;
        public static int small_texture_ice2 = 2131231101;
        public static int small_texture_ice_red = 2131231102;
        public static int small_texture_leather = 2131231103;
        public static int small_texture_metal_corrugated = 2131231104;
        public static int small_texture_metal_diagonal = 2131231105;
        public static int small_texture_metal_plate = 2131231106;
        public static int small_texture_metal_scratched = 2131231107;
        public static int small_texture_money = 2131231108;
        public static int small_texture_rust = 2131231109;
        public static int small_texture_stone = 2131231110;
        public static int small_texture_wood = 2131231111;
        public static int texture_cement = 2131231113;
        public static int texture_electric_cloud = 2131231114;
        public static int texture_ember2 = 2131231115;
        public static int texture_faces = 2131231116;
        public static int texture_flame = 2131231117;
        public static int texture_gradient1 = 2131231118;
        public static int texture_grill = 2131231119;
        public static int texture_grill2 = 2131231120;
        public static int texture_grunge = 2131231121;
        public static int texture_ice2 = 2131231122;
        public static int texture_ice_red = 2131231123;
        public static int texture_leather = 2131231124;
        public static int texture_metal_corrugated = 2131231125;
        public static int texture_metal_diagonal = 2131231126;
        public static int texture_metal_plate = 2131231127;
        public static int texture_metal_scratched = 2131231128;
        public static int texture_money = 2131231129;
        public static int texture_rust = 2131231130;
        public static int texture_stone = 2131231131;
        public static int texture_wood = 2131231132;
        public static int toggle_background_center = 2131231133;
        public static int toggle_background_left = 2131231134;
        public static int toggle_background_right = 2131231135;
        public static int toggle_text = 2131231136;
        public static int wallpaper_black = 2131231139;
        public static int wallpaper_black_thumb = 2131231140;
        public static int wallpaper_chrome = 2131231141;
        public static int wallpaper_chrome_thumb = 2131231142;
        public static int wallpaper_flame = 2131231143;
        public static int wallpaper_flame_thumb = 2131231144;
        public static int wallpaper_fly2 = 2131231145;
        public static int wallpaper_fly2_thumb = 2131231146;
        public static int wallpaper_garage = 2131231147;
        public static int wallpaper_garage_thumb = 2131231148;
        public static int wallpaper_gears = 2131231149;
        public static int wallpaper_gears_thumb = 2131231150;
        public static int wallpaper_grey = 2131231151;
        public static int wallpaper_grey_small = 2131231152;
        public static int wallpaper_hells_bells = 2131231153;
        public static int wallpaper_hells_bells_thumb = 2131231154;
        public static int wallpaper_high_voltage = 2131231155;
        public static int wallpaper_high_voltage_small = 2131231156;
        public static int wallpaper_highway_to_hell = 2131231157;
        public static int wallpaper_highway_to_hell_thumb = 2131231158;
        public static int wallpaper_hot_metal = 2131231159;
        public static int wallpaper_hot_metal_thumb = 2131231160;
        public static int wallpaper_neon_classic = 2131231161;
        public static int wallpaper_neon_classic_thumb = 2131231162;
        public static int wallpaper_orange_bolt = 2131231163;
        public static int wallpaper_orange_bolt_thumb = 2131231164;
        public static int wallpaper_peek = 2131231165;
        public static int wallpaper_peek_thumb = 2131231166;
        public static int wallpaper_razor2 = 2131231167;
        public static int wallpaper_razor2_thumb = 2131231168;
        public static int wallpaper_thunderstruck = 2131231169;
        public static int wallpaper_thunderstruck_thumb = 2131231170;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins_bold = 2131296256;
        public static int roboto_condensed_regular = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static int ClockFragmentBase = 2131361796;
        public static int WallpaperFragmentBase = 2131361807;
        public static int activityMainBase = 2131361863;
        public static int activityWallpaperLiveBase = 2131361864;
        public static int ad_notification_view = 2131361866;
        public static int ani_native_template = 2131361875;
        public static int background = 2131361887;
        public static int body = 2131361894;
        public static int buttonClockApplyChanges = 2131361905;
        public static int buttonClockInstall = 2131361906;
        public static int buttonColorPickerCancel = 2131361907;
        public static int buttonColorPickerOK = 2131361908;
        public static int buttonForceCloseAllAppWidget = 2131361909;
        public static int buttonOpenBatteryOptimization = 2131361910;
        public static int buttonSaveAniBlack = 2131361912;
        public static int buttonSaveAniBlackIce = 2131361913;
        public static int buttonSaveAniDancingHorns = 2131361914;
        public static int buttonSaveAniDevil = 2131361915;
        public static int buttonSaveAniFlame = 2131361916;
        public static int buttonSaveAniFly = 2131361917;
        public static int buttonSaveAniHellsBells = 2131361918;
        public static int buttonSaveAniHighVoltage = 2131361919;
        public static int buttonSaveAniNeon = 2131361920;
        public static int buttonSaveAniNeonClassic = 2131361921;
        public static int buttonSaveAniThunderstruck = 2131361922;
        public static int buttonWallpaperTargetBoth = 2131361923;
        public static int buttonWallpaperTargetCancel = 2131361924;
        public static int buttonWallpaperTargetHome = 2131361925;
        public static int buttonWallpaperTargetLock = 2131361926;
        public static int clock_native_template = 2131361946;
        public static int colorPickerWindow = 2131361950;
        public static int containerBevel = 2131361955;
        public static int containerButtonClockApplyChanges = 2131361956;
        public static int containerClockReminder = 2131361957;
        public static int containerColorPicker = 2131361958;
        public static int containerDate = 2131361959;
        public static int containerFaceFillTexture = 2131361960;
        public static int containerForceCloseWidgets = 2131361961;
        public static int containerOutline = 2131361962;
        public static int containerShadow = 2131361963;
        public static int containerWallpaperTargetPicker = 2131361964;
        public static int content = 2131361965;
        public static int cta = 2131361973;
        public static int firstWindow = 2131362030;
        public static int headline = 2131362052;
        public static int icon = 2131362059;
        public static int imageViewClock = 2131362066;
        public static int imageViewClockPreview = 2131362067;
        public static int imageViewColorPicker = 2131362068;
        public static int imageViewFaceFillTexture01 = 2131362069;
        public static int imageViewFaceFillTexture02 = 2131362070;
        public static int imageViewFaceFillTexture03 = 2131362071;
        public static int imageViewFaceFillTexture04 = 2131362072;
        public static int imageViewFaceFillTexture05 = 2131362073;
        public static int imageViewFaceFillTexture06 = 2131362074;
        public static int imageViewFaceFillTexture07 = 2131362075;
        public static int imageViewFaceFillTexture08 = 2131362076;
        public static int imageViewFaceFillTexture09 = 2131362077;
        public static int imageViewFaceFillTexture10 = 2131362078;
        public static int imageViewFaceFillTexture11 = 2131362079;
        public static int imageViewFaceFillTexture12 = 2131362080;
        public static int imageViewFaceFillTexture13 = 2131362081;
        public static int imageViewFaceFillTexture14 = 2131362082;
        public static int imageViewFaceFillTexture15 = 2131362083;
        public static int imageViewFaceFillTexture16 = 2131362084;
        public static int imageViewFaceFillTexture17 = 2131362085;
        public static int imageViewFaceFillTexture18 = 2131362086;
        public static int imageViewFaceFillTexture19 = 2131362087;
        public static int imageViewFaceFillTexture20 = 2131362088;
        public static int imageViewPreset01 = 2131362089;
        public static int imageViewPreset02 = 2131362090;
        public static int imageViewPreset03 = 2131362091;
        public static int imageViewPreset04 = 2131362092;
        public static int imageViewPreset05 = 2131362093;
        public static int imageViewWallpaper01 = 2131362094;
        public static int imageViewWallpaper02 = 2131362095;
        public static int imageViewWallpaper03 = 2131362096;
        public static int imageViewWallpaper04 = 2131362097;
        public static int imageViewWallpaper05 = 2131362098;
        public static int imageViewWallpaper06 = 2131362099;
        public static int imageViewWallpaper07 = 2131362100;
        public static int imageViewWallpaper08 = 2131362101;
        public static int imageViewWallpaper09 = 2131362102;
        public static int imageViewWallpaper10 = 2131362103;
        public static int imageViewWallpaper11 = 2131362104;
        public static int imageViewWallpaper12 = 2131362105;
        public static int imageViewWallpaper13 = 2131362106;
        public static int imageViewWallpaper14 = 2131362107;
        public static int imageViewWallpaper15 = 2131362108;
        public static int imageViewWallpaper16 = 2131362109;
        public static int media_view = 2131362157;
        public static int middle = 2131362159;
        public static int native_ad_view = 2131362192;
        public static int pager = 2131362235;
        public static int primary = 2131362250;
        public static int radioButtonDateDayOfWeekLong = 2131362254;
        public static int radioButtonDateDayOfWeekOff = 2131362255;
        public static int radioButtonDateDayOfWeekShort = 2131362256;
        public static int radioButtonDateMonthLong = 2131362257;
        public static int radioButtonDateMonthShort = 2131362258;
        public static int radioButtonDateOrderDMY = 2131362259;
        public static int radioButtonDateOrderMDY = 2131362260;
        public static int radioButtonDateOrderYMD = 2131362261;
        public static int radioButtonDateYearLong = 2131362262;
        public static int radioButtonDateYearOff = 2131362263;
        public static int radioButtonDateYearShort = 2131362264;
        public static int radioButtonFaceFillColor = 2131362265;
        public static int radioButtonFaceFillNone = 2131362266;
        public static int radioButtonFaceFillTexture = 2131362267;
        public static int radioButtonTapAlarm = 2131362268;
        public static int radioButtonTapApp = 2131362269;
        public static int radioButtonTapNone = 2131362270;
        public static int rating_bar = 2131362271;
        public static int row_two = 2131362282;
        public static int secondary = 2131362303;
        public static int seekBarBevelHighlight = 2131362304;
        public static int seekBarBevelShadow = 2131362305;
        public static int seekBarBlackIceSpinSpeedYY = 2131362306;
        public static int seekBarBlackVoltage = 2131362307;
        public static int seekBarDancingHornsCount = 2131362308;
        public static int seekBarDancingHornsExcitement = 2131362309;
        public static int seekBarDateFontScale = 2131362310;
        public static int seekBarDevilHeat = 2131362311;
        public static int seekBarFlameCameraSpin = 2131362312;
        public static int seekBarFlameSize = 2131362313;
        public static int seekBarFlyEyeNervousness = 2131362314;
        public static int seekBarFlyFlyAggressiveness = 2131362315;
        public static int seekBarHellsBellsBellVersion = 2131362316;
        public static int seekBarHellsBellsFlame = 2131362317;
        public static int seekBarHighVoltageLightning = 2131362318;
        public static int seekBarKeepAlive = 2131362319;
        public static int seekBarNeonClassicSparkFrequency = 2131362320;
        public static int seekBarNeonClassicSparkSize = 2131362321;
        public static int seekBarNeonSparkFrequency = 2131362322;
        public static int seekBarNeonSparkSize = 2131362323;
        public static int seekBarOutlineOpacity = 2131362324;
        public static int seekBarShadowBlurRadius = 2131362325;
        public static int seekBarShadowDirection = 2131362326;
        public static int seekBarShadowDistance = 2131362327;
        public static int seekBarShadowOpacity = 2131362328;
        public static int seekBarThunderstruckFlash = 2131362329;
        public static int seekBarThunderstruckLightning = 2131362330;
        public static int switchBevel = 2131362372;
        public static int switchBlackGlowEffect = 2131362373;
        public static int switchClock24Hour = 2131362374;
        public static int switchDancingHornsFlash = 2131362375;
        public static int switchDate = 2131362376;
        public static int switchOutline = 2131362377;
        public static int switchSettingsResolutionHigh = 2131362378;
        public static int switchSettingsSmoothEdges = 2131362379;
        public static int switchShadow = 2131362380;
        public static int switchShowPaused = 2131362381;
        public static int tabs = 2131362383;
        public static int textViewAppVersion = 2131362404;
        public static int textViewBevelHighlightColor = 2131362405;
        public static int textViewBevelShadowColor = 2131362406;
        public static int textViewButtonClockInstallLabel = 2131362407;
        public static int textViewColorNew = 2131362408;
        public static int textViewColorOld = 2131362409;
        public static int textViewDateColor = 2131362410;
        public static int textViewFaceFillColor = 2131362411;
        public static int textViewKeepAlive = 2131362412;
        public static int textViewOutlineColor = 2131362413;
        public static int textViewShadowColor = 2131362414;
        public static int wallpaper_native_template = 2131362457;

        private id() {
        }
    }

    public static final class integer {
        public static int common_animation_time = 2131427333;
        public static int wallpaper_live_column_count_total = 2131427398;
        public static int wallpaper_live_column_size_control = 2131427399;
        public static int wallpaper_live_column_size_preview = 2131427400;

        private integer() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int clock_widget = 2131558432;
        public static int color_picker_1 = 2131558433;
        public static int fragment_clock = 2131558450;
        public static int fragment_help = 2131558451;
        public static int fragment_live_wallpaper = 2131558452;
        public static int fragment_wallpaper = 2131558453;
        public static int gnt_medium_template_view = 2131558454;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class string {
        public static int ad_attribution = 2131820571;
        public static int ani_black_glow_effect = 2131820573;
        public static int ani_black_ice_spin_speed_title = 2131820574;
        public static int ani_black_ice_title = 2131820575;
        public static int ani_black_title = 2131820576;
        public static int ani_black_voltage = 2131820577;
        public static int ani_dancing_horns_count = 2131820578;
        public static int ani_dancing_horns_excitement = 2131820579;
        public static int ani_dancing_horns_flash = 2131820580;
        public static int ani_dancing_horns_title = 2131820581;
        public static int ani_devil_heat = 2131820582;
        public static int ani_devil_title = 2131820583;
        public static int ani_eye_nervousness = 2131820584;
        public static int ani_flame_camera_movement = 2131820585;
        public static int ani_flame_size = 2131820586;
        public static int ani_flame_title = 2131820587;
        public static int ani_fly_aggressiveness = 2131820588;
        public static int ani_fly_title = 2131820589;
        public static int ani_global_resolution_high = 2131820590;
        public static int ani_global_settings = 2131820591;
        public static int ani_global_settings_info = 2131820592;
        public static int ani_global_settings_keep_alive_title = 2131820593;
        public static int ani_global_settings_show_paused = 2131820594;
        public static int ani_global_smooth_edges = 2131820595;
        public static int ani_hells_bells_bell_instruction = 2131820596;
        public static int ani_hells_bells_bell_version = 2131820597;
        public static int ani_hells_bells_flame = 2131820598;
        public static int ani_hells_bells_title = 2131820599;
        public static int ani_high_voltage_lightning = 2131820600;
        public static int ani_high_voltage_title = 2131820601;
        public static int ani_neon_classic_sparks_frequency = 2131820602;
        public static int ani_neon_classic_sparks_size = 2131820603;
        public static int ani_neon_classic_title = 2131820604;
        public static int ani_neon_sparks_frequency = 2131820605;
        public static int ani_neon_sparks_size = 2131820606;
        public static int ani_neon_title = 2131820607;
        public static int ani_thunderstruck_flash = 2131820608;
        public static int ani_thunderstruck_lightning = 2131820609;
        public static int ani_thunderstruck_title = 2131820610;
        public static int app_name = 2131820611;
        public static int auto_pinned_widget_done = 2131820613;
        public static int auto_pinned_widget_not_supported = 2131820614;
        public static int clock_24_hour = 2131820632;
        public static int clock_apply_changes_success = 2131820633;
        public static int clock_bevel_highlight_color = 2131820634;
        public static int clock_bevel_highlight_opacity = 2131820635;
        public static int clock_bevel_info = 2131820636;
        public static int clock_bevel_shadow_color = 2131820637;
        public static int clock_bevel_shadow_opacity = 2131820638;
        public static int clock_bevel_title = 2131820639;
        public static int clock_date_color = 2131820640;
        public static int clock_date_day_of_week = 2131820641;
        public static int clock_date_font_scale = 2131820642;
        public static int clock_date_font_size = 2131820643;
        public static int clock_date_format = 2131820644;
        public static int clock_date_info = 2131820645;
        public static int clock_date_item_long = 2131820646;
        public static int clock_date_item_off = 2131820647;
        public static int clock_date_item_on = 2131820648;
        public static int clock_date_item_short = 2131820649;
        public static int clock_date_month = 2131820650;
        public static int clock_date_order = 2131820651;
        public static int clock_date_order_dmy = 2131820652;
        public static int clock_date_order_mdy = 2131820653;
        public static int clock_date_order_ymd = 2131820654;
        public static int clock_date_title = 2131820655;
        public static int clock_date_year = 2131820656;
        public static int clock_face_fill = 2131820657;
        public static int clock_face_fill_color = 2131820658;
        public static int clock_face_fill_none = 2131820659;
        public static int clock_face_fill_texture = 2131820660;
        public static int clock_face_info = 2131820661;
        public static int clock_face_title = 2131820662;
        public static int clock_other_settings_title = 2131820663;
        public static int clock_outline_color = 2131820664;
        public static int clock_outline_info = 2131820665;
        public static int clock_outline_opacity = 2131820666;
        public static int clock_outline_title = 2131820667;
        public static int clock_preset_info = 2131820668;
        public static int clock_preset_title = 2131820669;
        public static int clock_reload_saved_settings = 2131820670;
        public static int clock_reminder_button_label = 2131820671;
        public static int clock_reminder_settings_not_found = 2131820672;
        public static int clock_reminder_text = 2131820673;
        public static int clock_save_and_apply_changes_success = 2131820674;
        public static int clock_shadow_blur_radius = 2131820675;
        public static int clock_shadow_color = 2131820676;
        public static int clock_shadow_direction = 2131820677;
        public static int clock_shadow_distance = 2131820678;
        public static int clock_shadow_info = 2131820679;
        public static int clock_shadow_opacity = 2131820680;
        public static int clock_shadow_title = 2131820681;
        public static int clock_tap_action_alarm = 2131820682;
        public static int clock_tap_action_alarm_notification = 2131820683;
        public static int clock_tap_action_app = 2131820684;
        public static int clock_tap_action_off = 2131820685;
        public static int clock_tap_action_title = 2131820686;
        public static int clock_widget_install = 2131820687;
        public static int color_picker_new = 2131820688;
        public static int color_picker_old = 2131820689;
        public static int content_description = 2131820708;
        public static int generic_cancel = 2131820718;
        public static int generic_done = 2131820719;
        public static int generic_go = 2131820720;
        public static int generic_lorem = 2131820721;
        public static int generic_lorem_ipsum = 2131820722;
        public static int generic_lorem_ipsum_long = 2131820723;
        public static int generic_ok = 2131820724;
        public static int generic_preview = 2131820725;
        public static int generic_save_and_apply_changes = 2131820726;
        public static int help_force_close_content = 2131820727;
        public static int help_force_close_title = 2131820728;
        public static int help_frozen_content = 2131820729;
        public static int help_frozen_title = 2131820730;
        public static int help_frozen_turn_on_content = 2131820731;
        public static int help_frozen_turn_on_title = 2131820732;
        public static int help_install_content = 2131820733;
        public static int help_install_lock_screen_content = 2131820734;
        public static int help_install_lock_screen_title = 2131820735;
        public static int help_install_title = 2131820736;
        public static int help_resize_content = 2131820737;
        public static int help_resize_title = 2131820738;
        public static int help_title = 2131820739;
        public static int tab_text_clock = 2131820876;
        public static int tab_text_help = 2131820877;
        public static int tab_text_live_wallpaper = 2131820878;
        public static int tab_text_wallpaper = 2131820879;
        public static int wallpaper_failed = 2131820880;
        public static int wallpaper_success = 2131820881;
        public static int wallpaper_target = 2131820882;
        public static int wallpaper_target_both = 2131820883;
        public static int wallpaper_target_home = 2131820884;
        public static int wallpaper_target_lock = 2131820885;

        private string() {
        }
    }

    public static final class style {
        public static int ActivityBase = 2131886080;
        public static int AdAttribution = 2131886081;
        public static int AniControlContainer = 2131886084;
        public static int AniPreview = 2131886085;
        public static int Base_Theme_ACDCClockWidget3 = 2131886159;
        public static int Box = 2131886372;
        public static int BoxContainer = 2131886378;
        public static int Box_ClockHands = 2131886373;
        public static int Box_ClockMarker = 2131886374;
        public static int Box_ClockShape = 2131886375;
        public static int Box_Rounded = 2131886376;
        public static int Box_Wallpaper = 2131886377;
        public static int ColorPicker = 2131886382;
        public static int ColorPickerMask = 2131886383;
        public static int ColorPickerPalette = 2131886384;
        public static int ColorPickerSamplesAndButtonsContainer = 2131886385;
        public static int CommonButton = 2131886386;
        public static int CommonButton_Ad = 2131886387;
        public static int CommonButton_Ani = 2131886388;
        public static int CommonButton_Negative = 2131886389;
        public static int CommonButton_Secondary = 2131886390;
        public static int CommonCheckBox = 2131886391;
        public static int CommonRadioButton = 2131886392;
        public static int CommonSwitchStyle = 2131886393;
        public static int CommonText = 2131886394;
        public static int CommonText_Help = 2131886395;
        public static int CommonText_Info = 2131886396;
        public static int CommonText_Info_Ani = 2131886397;
        public static int CommonText_PreviewButtonLabel = 2131886398;
        public static int ControlButton = 2131886399;
        public static int ControlButton_Negative = 2131886400;
        public static int ControlContainer = 2131886401;
        public static int ControlImageView = 2131886402;
        public static int ControlSeekBar = 2131886403;
        public static int ControlSwitch = 2131886404;
        public static int ControlText = 2131886405;
        public static int ControlToggleButton = 2131886406;
        public static int CustomActivityAnimation = 2131886407;
        public static int FirstWindow = 2131886408;
        public static int LiveWallpaperApplyButtonContainer = 2131886409;
        public static int PopupMask = 2131886444;
        public static int PopupPickerWindow = 2131886445;
        public static int PreviewImage = 2131886446;
        public static int ScrollingContainer = 2131886464;
        public static int SecondWindow = 2131886465;
        public static int Section = 2131886466;
        public static int SectionHeader = 2131886468;
        public static int SectionHeader_Ani = 2131886469;
        public static int SectionHeader_Help = 2131886470;
        public static int Section_Ani = 2131886467;
        public static int SubSection = 2131886533;
        public static int SwitchHeader = 2131886534;
        public static int TabStyle = 2131886535;
        public static int Theme_ACDCClockWidget3 = 2131886656;
        public static int Theme_YourPhotoClockWidget_Dialog = 2131886763;
        public static int ToggleButton = 2131886878;
        public static int ToggleButton_Center = 2131886879;
        public static int ToggleButton_Left = 2131886880;
        public static int ToggleButton_Right = 2131886881;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CustomRoundedImageView = {2130968701, 2130968703, 2130968833, 2130969777, 2130969778};
        public static int CustomRoundedImageView_bottomLeftRadius = 0;
        public static int CustomRoundedImageView_bottomRightRadius = 1;
        public static int CustomRoundedImageView_colorCorner = 2;
        public static int CustomRoundedImageView_topLeftRadius = 3;
        public static int CustomRoundedImageView_topRightRadius = 4;
        public static int[] ImageViewAniPreview = {2130969485};
        public static int ImageViewAniPreview_portraitOrientation = 0;
        public static int[] TemplateView = {2130969110};
        public static int TemplateView_gnt_template_type = 0;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int black = 2132017153;
        public static int black_ice = 2132017154;
        public static int clock_widget_info = 2132017155;
        public static int dancing_horns = 2132017156;
        public static int data_extraction_rules = 2132017157;
        public static int devil = 2132017158;
        public static int flame = 2132017159;
        public static int fly = 2132017160;
        public static int hells_bells = 2132017162;
        public static int high_voltage = 2132017163;
        public static int neon = 2132017165;
        public static int neon_classic = 2132017166;
        public static int thunderstruck = 2132017167;

        private xml() {
        }
    }
}
