package com.quaranex.max;

public final class R {

    public static final class anim {
        public static int dialog_enter = 2130772009;
        public static int dialog_exit = 2130772010;
        public static int slide_in_right = 2130772052;
        public static int slide_out_right = 2130772053;

        private anim() {
        }
    }

    public static final class attr {
        public static int buttonColor = 2130968729;
        public static int strokeWidthRatio = 2130969940;

        private attr() {
        }
    }

    public static final class color {
        public static int black = 2131099688;
        public static int current_progress = 2131099736;
        public static int first_color = 2131099789;
        public static int main_bg = 2131100265;
        public static int purple_200 = 2131100513;
        public static int purple_500 = 2131100514;
        public static int purple_700 = 2131100515;
        public static int teal_200 = 2131100529;
        public static int teal_700 = 2131100530;
        public static int total_progress = 2131100535;
        public static int white = 2131100618;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_danmaku_dialog = 2131230937;
        public static int bg_dl = 2131230938;
        public static int ic_add = 2131231121;
        public static int ic_add_comment = 2131231122;
        public static int ic_add_msg = 2131231123;
        public static int ic_arrow_left = 2131231125;
        public static int ic_back_left = 2131231128;
        public static int ic_bar_search = 2131231129;
        public static int ic_cement = 2131231136;
        public static int ic_change = 2131231137;
        public static int ic_checked = 2131231138;
        public static int ic_checklist = 2131231140;
        public static int ic_close = 2131231143;
        public static int ic_close_dialog = 2131231144;
        public static int ic_close_white = 2131231145;
        public static int ic_danmaku_scope = 2131231146;
        public static int ic_danmu_close = 2131231147;
        public static int ic_danmu_open = 2131231148;
        public static int ic_danmu_setting = 2131231149;
        public static int ic_down_video = 2131231152;
        public static int ic_download = 2131231153;
        public static int ic_edit = 2131231154;
        public static int ic_favorite = 2131231155;
        public static int ic_favorite_normal = 2131231156;
        public static int ic_font_simple = 2131231157;
        public static int ic_fullscreen = 2131231158;
        public static int ic_home = 2131231191;
        public static int ic_home_normal = 2131231192;
        public static int ic_hot = 2131231193;
        public static int ic_hot_normal = 2131231194;
        public static int ic_image_placeholder = 2131231195;
        public static int ic_instant_messaging = 2131231196;
        public static int ic_instant_messaging_noraml = 2131231197;
        public static int ic_launcher_foreground = 2131231199;
        public static int ic_light_mode = 2131231200;
        public static int ic_load_error = 2131231201;
        public static int ic_lock = 2131231202;
        public static int ic_logo = 2131231203;
        public static int ic_mark__read = 2131231207;
        public static int ic_member = 2131231214;
        public static int ic_mine = 2131231215;
        public static int ic_mine_normal = 2131231216;
        public static int ic_msg = 2131231348;
        public static int ic_nav_fav = 2131231353;
        public static int ic_nav_home = 2131231354;
        public static int ic_nav_hot = 2131231355;
        public static int ic_nav_live = 2131231356;
        public static int ic_nav_mine = 2131231357;
        public static int ic_next = 2131231358;
        public static int ic_normal_screen = 2131231359;
        public static int ic_offline = 2131231360;
        public static int ic_page_error = 2131231361;
        public static int ic_password = 2131231362;
        public static int ic_pause = 2131231363;
        public static int ic_pic_placeholder = 2131231364;
        public static int ic_pip = 2131231365;
        public static int ic_play = 2131231366;
        public static int ic_play_history = 2131231367;
        public static int ic_round_arrow_right_24 = 2131231368;
        public static int ic_screen_lock = 2131231369;
        public static int ic_screen_mirror = 2131231370;
        public static int ic_screen_unlock = 2131231371;
        public static int ic_share = 2131231373;
        public static int ic_sort = 2131231374;
        public static int ic_speed_3x = 2131231375;
        public static int ic_unchecked = 2131231377;
        public static int ic_unread = 2131231379;
        public static int ic_upgrade_header = 2131231380;
        public static int ic_user = 2131231381;
        public static int ic_video = 2131231382;
        public static int ic_video_cache = 2131231383;
        public static int ic_video_normal = 2131231384;
        public static int ic_volume = 2131231393;
        public static int ic_zd = 2131231394;
        public static int iv_scale_ratio = 2131231400;
        public static int progress_credits = 2131231828;
        public static int progress_video_seek = 2131231829;
        public static int progress_video_volume_bg = 2131231830;
        public static int shape_blue_bottom = 2131231876;
        public static int shape_blue_item = 2131231877;
        public static int shape_cast_left = 2131231878;
        public static int shape_cast_right = 2131231879;
        public static int shape_circle_bg = 2131231880;
        public static int shape_dialog_bg = 2131231881;
        public static int shape_dm_circle_bg = 2131231883;
        public static int shape_episode_item = 2131231884;
        public static int shape_red_item = 2131231885;
        public static int shape_send_dm = 2131231886;
        public static int shape_video_dialog_funciton = 2131231887;
        public static int thumb_ios_switch = 2131231911;
        public static int track_ios_switch = 2131231914;

        private drawable() {
        }
    }

    public static final class font {
        public static int shu_hei_ti_bold = 2131296257;

        private font() {
        }
    }

    public static final class id {
        public static int back = 2131361931;
        public static int brightness_progressbar = 2131361959;
        public static int btn_send_dm = 2131361967;
        public static int cl_cast = 2131362015;
        public static int compose_content = 2131362025;
        public static int compose_view = 2131362027;
        public static int content = 2131362040;
        public static int current = 2131362053;
        public static int danmaku_view = 2131362058;
        public static int episode = 2131362118;
        public static int et_dm = 2131362120;
        public static int fullscreen = 2131362198;
        public static int gsy_player = 2131362211;
        public static int head_tail = 2131362213;
        public static int iv_danmu = 2131362249;
        public static int iv_danmu_input = 2131362250;
        public static int iv_danmu_setting = 2131362251;
        public static int iv_font_large = 2131362253;
        public static int iv_font_normal = 2131362254;
        public static int iv_font_small = 2131362255;
        public static int iv_icon = 2131362256;
        public static int layout_bottom = 2131362942;
        public static int layout_top = 2131362944;
        public static int ll_ad = 2131362961;
        public static int ll_font_simple = 2131362963;
        public static int ll_full_ad = 2131362964;
        public static int ll_func = 2131362965;
        public static int ll_speed = 2131362966;
        public static int loading = 2131362971;
        public static int lock_screen = 2131362975;
        public static int next = 2131363118;
        public static int pip = 2131363172;
        public static int play_root = 2131363173;
        public static int progress = 2131363186;
        public static int rl_error = 2131363239;
        public static int root_player_source = 2131363241;
        public static int rv_color = 2131363249;
        public static int rv_episode = 2131363250;
        public static int rv_scope = 2131363251;
        public static int sb_argb = 2131363256;
        public static int sb_closing_credits = 2131363257;
        public static int sb_opening_credits = 2131363258;
        public static int scale = 2131363259;
        public static int screen_mirror = 2131363261;
        public static int source = 2131363378;
        public static int speed = 2131363384;
        public static int start = 2131363401;
        public static int surface_container = 2131363417;
        public static int switch_open = 2131363419;
        public static int tc_datetime = 2131363435;
        public static int tc_time = 2131363436;
        public static int thumb = 2131363457;
        public static int title = 2131363459;
        public static int total = 2131363472;
        public static int tv_ad_action = 2131363513;
        public static int tv_ad_copywriting = 2131363514;
        public static int tv_ad_jump = 2131363515;
        public static int tv_ad_tip = 2131363516;
        public static int tv_argb = 2131363522;
        public static int tv_argb_progress = 2131363523;
        public static int tv_change = 2131363524;
        public static int tv_closing_credits = 2131363525;
        public static int tv_closing_credits_time = 2131363526;
        public static int tv_credits = 2131363528;
        public static int tv_episode = 2131363532;
        public static int tv_episodes = 2131363533;
        public static int tv_error_tip = 2131363534;
        public static int tv_exit = 2131363535;
        public static int tv_font_size = 2131363536;
        public static int tv_hint = 2131363538;
        public static int tv_line = 2131363539;
        public static int tv_loading = 2131363543;
        public static int tv_next_source = 2131363544;
        public static int tv_num = 2131363545;
        public static int tv_opening_credits = 2131363546;
        public static int tv_opening_credits_time = 2131363547;
        public static int tv_retry = 2131363550;
        public static int tv_source = 2131363551;
        public static int tv_speed = 2131363553;
        public static int tv_tip = 2131363554;
        public static int tv_title = 2131363555;
        public static int video_size = 2131363567;
        public static int view_circle = 2131363568;
        public static int volume_progressbar = 2131363585;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_local_play = 2131558429;
        public static int activity_play = 2131558432;
        public static int dialog_brightness_volume = 2131558462;
        public static int dialog_compose = 2131558464;
        public static int dialog_credits_settings = 2131558467;
        public static int dialog_danmaku_settings = 2131558468;
        public static int dialog_episode = 2131558469;
        public static int dialog_layout = 2131558470;
        public static int dialog_loading = 2131558471;
        public static int dialog_video_volume = 2131558472;
        public static int item_color = 2131558487;
        public static int item_dm_argb = 2131558488;
        public static int item_episode = 2131558489;
        public static int item_player_source = 2131558490;
        public static int item_speed = 2131558491;
        public static int player_full = 2131558781;
        public static int player_normal = 2131558782;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_arrow_right = 2131689472;
        public static int ic_cache = 2131689473;
        public static int ic_danmaku_close = 2131689474;
        public static int ic_danmaku_open = 2131689475;
        public static int ic_default_user = 2131689476;
        public static int ic_diamond = 2131689477;
        public static int ic_favorites = 2131689478;
        public static int ic_func_about = 2131689479;
        public static int ic_func_clear = 2131689480;
        public static int ic_func_down = 2131689481;
        public static int ic_func_msg = 2131689482;
        public static int ic_func_share = 2131689483;
        public static int ic_func_theme = 2131689484;
        public static int ic_introduction = 2131689485;
        public static int ic_launcher = 2131689486;
        public static int ic_launcher_round = 2131689487;
        public static int ic_mine_settings = 2131689488;
        public static int ic_share = 2131689489;
        public static int ic_tab_indicator = 2131689490;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int loading_hourglass = 2131820545;
        public static int page_loading = 2131820546;
        public static int play_pause = 2131820547;
        public static int playing = 2131820548;
        public static int video_loading = 2131820550;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int offline_tip = 2131886531;
        public static int progress = 2131886537;
        public static int second = 2131886544;
        public static int video_size = 2131886749;

        private string() {
        }
    }

    public static final class style {
        public static int SplashTheme = 2131952089;
        public static int Theme_SeeVideo = 2131952344;
        public static int center_animation = 2131952853;
        public static int loading_dialog = 2131952873;
        public static int right_animation = 2131952875;
        public static int video_function_dialog = 2131952903;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] PlayPauseButton = {R.attr.buttonColor, R.attr.strokeWidthRatio};
        public static int PlayPauseButton_buttonColor = 0;
        public static int PlayPauseButton_strokeWidthRatio = 1;

        private styleable() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082690;
        public static int file_paths = 2132082691;
        public static int pangle_file_paths = 2132082694;

        private xml() {
        }
    }

    private R() {
    }
}
