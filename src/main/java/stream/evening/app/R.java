package stream.evening.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131099691;
        public static int colorPrimary = 2131099692;
        public static int colorPrimaryDark = 2131099693;
        public static int evening_bg = 2131099700;
        public static int ic_launcher_background = 2131099712;
        public static int tv_brand = 2131099749;
        public static int tv_focus = 2131099750;
        public static int tv_muted = 2131099751;
        public static int tv_panel = 2131099752;
        public static int tv_panel_focused = 2131099753;
        public static int tv_rail_icon = 2131099754;
        public static int tv_scrim = 2131099755;
        public static int tv_text = 2131099756;

        private color() {
        }
    }

    public static final class drawable {
        public static int evening_icon = 2131230809;
        public static int ic_tv_home = 2131230897;
        public static int ic_tv_lists = 2131230898;
        public static int ic_tv_search = 2131230899;
        public static int ic_tv_settings = 2131230900;
        public static int tv_banner = 2131230918;
        public static int tv_chip_selected = 2131230919;
        public static int tv_focus_ring = 2131230920;
        public static int tv_hero_scrim = 2131230921;
        public static int tv_player_scrim_top = 2131230922;

        private drawable() {
        }
    }

    public static final class id {
        public static int tv_card_meta = 2131362039;
        public static int tv_card_poster = 2131362040;
        public static int tv_card_title = 2131362041;
        public static int tv_detail_description = 2131362042;
        public static int tv_detail_done = 2131362043;
        public static int tv_detail_episodes = 2131362044;
        public static int tv_detail_episodes_label = 2131362045;
        public static int tv_detail_kicker = 2131362046;
        public static int tv_detail_meta = 2131362047;
        public static int tv_detail_play = 2131362048;
        public static int tv_detail_poster = 2131362049;
        public static int tv_detail_retry = 2131362050;
        public static int tv_detail_routes = 2131362051;
        public static int tv_detail_routes_label = 2131362052;
        public static int tv_detail_scroll = 2131362053;
        public static int tv_detail_status = 2131362054;
        public static int tv_detail_title = 2131362055;
        public static int tv_detail_want = 2131362056;
        public static int tv_group_cards = 2131362057;
        public static int tv_group_meta = 2131362058;
        public static int tv_group_title = 2131362059;
        public static int tv_hero = 2131362060;
        public static int tv_hero_badge = 2131362061;
        public static int tv_hero_meta = 2131362062;
        public static int tv_hero_play = 2131362063;
        public static int tv_hero_poster = 2131362064;
        public static int tv_hero_title = 2131362065;
        public static int tv_home_content = 2131362066;
        public static int tv_home_rows = 2131362067;
        public static int tv_home_scroll = 2131362068;
        public static int tv_home_status = 2131362069;
        public static int tv_list_item_meta = 2131362070;
        public static int tv_list_item_open = 2131362071;
        public static int tv_list_item_poster = 2131362072;
        public static int tv_list_item_progress = 2131362073;
        public static int tv_list_item_remove = 2131362074;
        public static int tv_list_item_title = 2131362075;
        public static int tv_lists_items = 2131362076;
        public static int tv_lists_status = 2131362077;
        public static int tv_lists_tab_done = 2131362078;
        public static int tv_lists_tab_want = 2131362079;
        public static int tv_lists_tab_watching = 2131362080;
        public static int tv_lists_undo = 2131362081;
        public static int tv_lists_undo_bar = 2131362082;
        public static int tv_lists_undo_message = 2131362083;
        public static int tv_player_actions = 2131362084;
        public static int tv_player_controls = 2131362085;
        public static int tv_player_episode = 2131362086;
        public static int tv_player_info = 2131362087;
        public static int tv_player_meta = 2131362088;
        public static int tv_player_next = 2131362089;
        public static int tv_player_retry = 2131362090;
        public static int tv_player_route = 2131362091;
        public static int tv_player_route_switch = 2131362092;
        public static int tv_player_scrim = 2131362093;
        public static int tv_player_seek = 2131362094;
        public static int tv_player_state = 2131362095;
        public static int tv_player_status = 2131362096;
        public static int tv_player_time = 2131362097;
        public static int tv_player_title = 2131362098;
        public static int tv_player_toggle = 2131362099;
        public static int tv_player_view = 2131362100;
        public static int tv_rail = 2131362101;
        public static int tv_rail_hint = 2131362102;
        public static int tv_rail_home = 2131362103;
        public static int tv_rail_lists = 2131362104;
        public static int tv_rail_me = 2131362105;
        public static int tv_rail_search = 2131362106;
        public static int tv_row_cards = 2131362107;
        public static int tv_row_label = 2131362108;
        public static int tv_row_status = 2131362109;
        public static int tv_search_count = 2131362110;
        public static int tv_search_hint = 2131362111;
        public static int tv_search_input = 2131362112;
        public static int tv_search_keyboard = 2131362113;
        public static int tv_search_recent = 2131362114;
        public static int tv_search_recent_section = 2131362115;
        public static int tv_search_results = 2131362116;
        public static int tv_search_scroll = 2131362117;
        public static int tv_search_status = 2131362118;
        public static int tv_search_title = 2131362119;
        public static int tv_settings_auto_next = 2131362120;
        public static int tv_settings_backup_button = 2131362121;
        public static int tv_settings_backup_status = 2131362122;
        public static int tv_settings_sources = 2131362123;
        public static int tv_settings_sources_status = 2131362124;
        public static int tv_settings_update_check = 2131362125;
        public static int tv_settings_update_install = 2131362126;
        public static int tv_settings_update_last = 2131362127;
        public static int tv_settings_update_notes = 2131362128;
        public static int tv_settings_update_status = 2131362129;
        public static int tv_settings_version = 2131362130;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558428;
        public static int activity_tv_detail = 2131558429;
        public static int activity_tv_lists = 2131558430;
        public static int activity_tv_player = 2131558431;
        public static int activity_tv_search = 2131558432;
        public static int activity_tv_settings = 2131558433;
        public static int tv_card = 2131558460;
        public static int tv_chip = 2131558461;
        public static int tv_home = 2131558462;
        public static int tv_home_row = 2131558463;
        public static int tv_key = 2131558464;
        public static int tv_list_item = 2131558465;
        public static int tv_search_group = 2131558466;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int custom_url_scheme = 2131689508;
        public static int package_name = 2131689562;
        public static int title_activity_main = 2131689565;
        public static int tv_brand = 2131689566;
        public static int tv_brand_sub = 2131689567;
        public static int tv_detail_done = 2131689568;
        public static int tv_detail_done_added = 2131689569;
        public static int tv_detail_done_added_status = 2131689570;
        public static int tv_detail_done_removed_status = 2131689571;
        public static int tv_detail_episode_count = 2131689572;
        public static int tv_detail_episode_truncated = 2131689573;
        public static int tv_detail_episode_unsupported = 2131689574;
        public static int tv_detail_episodes = 2131689575;
        public static int tv_detail_failed = 2131689576;
        public static int tv_detail_hint = 2131689577;
        public static int tv_detail_kicker = 2131689578;
        public static int tv_detail_lists_unavailable = 2131689579;
        public static int tv_detail_loading = 2131689580;
        public static int tv_detail_no_episodes = 2131689581;
        public static int tv_detail_no_routes = 2131689582;
        public static int tv_detail_play = 2131689583;
        public static int tv_detail_retry = 2131689584;
        public static int tv_detail_route_unsupported = 2131689585;
        public static int tv_detail_routes = 2131689586;
        public static int tv_detail_unplayable = 2131689587;
        public static int tv_detail_unsupported = 2131689588;
        public static int tv_detail_want = 2131689589;
        public static int tv_detail_want_added = 2131689590;
        public static int tv_detail_want_added_status = 2131689591;
        public static int tv_detail_want_removed_status = 2131689592;
        public static int tv_home_continue = 2131689593;
        public static int tv_home_continue_stale = 2131689594;
        public static int tv_home_hero_failed = 2131689595;
        public static int tv_home_hero_loading = 2131689596;
        public static int tv_home_hero_meta = 2131689597;
        public static int tv_home_hint = 2131689598;
        public static int tv_home_loading = 2131689599;
        public static int tv_home_offline = 2131689600;
        public static int tv_home_play = 2131689601;
        public static int tv_home_row_empty = 2131689602;
        public static int tv_home_row_loading = 2131689603;
        public static int tv_home_row_retry = 2131689604;
        public static int tv_home_sources_failed = 2131689605;
        public static int tv_home_unplayable = 2131689606;
        public static int tv_keyboard_clear = 2131689607;
        public static int tv_keyboard_delete = 2131689608;
        public static int tv_keyboard_letter = 2131689609;
        public static int tv_keyboard_letters = 2131689610;
        public static int tv_keyboard_numbers = 2131689611;
        public static int tv_keyboard_search = 2131689612;
        public static int tv_keyboard_space = 2131689613;
        public static int tv_keyboard_switch = 2131689614;
        public static int tv_lists_count = 2131689615;
        public static int tv_lists_empty_done = 2131689616;
        public static int tv_lists_empty_want = 2131689617;
        public static int tv_lists_empty_watching = 2131689618;
        public static int tv_lists_hint = 2131689619;
        public static int tv_lists_progress = 2131689620;
        public static int tv_lists_remove_done = 2131689621;
        public static int tv_lists_remove_want = 2131689622;
        public static int tv_lists_remove_watching = 2131689623;
        public static int tv_lists_removed = 2131689624;
        public static int tv_lists_stale = 2131689625;
        public static int tv_lists_tab_done = 2131689626;
        public static int tv_lists_tab_want = 2131689627;
        public static int tv_lists_tab_watching = 2131689628;
        public static int tv_lists_title = 2131689629;
        public static int tv_lists_undo = 2131689630;
        public static int tv_nav_home = 2131689631;
        public static int tv_nav_lists = 2131689632;
        public static int tv_nav_search = 2131689633;
        public static int tv_nav_settings = 2131689634;
        public static int tv_paused = 2131689635;
        public static int tv_player_buffering = 2131689636;
        public static int tv_player_detail_failed = 2131689637;
        public static int tv_player_detail_loading = 2131689638;
        public static int tv_player_ended = 2131689639;
        public static int tv_player_ended_replay = 2131689640;
        public static int tv_player_episode_label = 2131689641;
        public static int tv_player_failed = 2131689642;
        public static int tv_player_failed_state = 2131689643;
        public static int tv_player_first_episode = 2131689644;
        public static int tv_player_hint = 2131689645;
        public static int tv_player_last_episode = 2131689646;
        public static int tv_player_loading = 2131689647;
        public static int tv_player_next = 2131689648;
        public static int tv_player_next_hint = 2131689649;
        public static int tv_player_no_other_route = 2131689650;
        public static int tv_player_no_routes = 2131689651;
        public static int tv_player_pause = 2131689652;
        public static int tv_player_play = 2131689653;
        public static int tv_player_retry = 2131689654;
        public static int tv_player_route_label = 2131689655;
        public static int tv_player_seek_back = 2131689656;
        public static int tv_player_seek_forward = 2131689657;
        public static int tv_player_switch_route = 2131689658;
        public static int tv_playing = 2131689659;
        public static int tv_search_all_failed = 2131689660;
        public static int tv_search_count = 2131689661;
        public static int tv_search_empty = 2131689662;
        public static int tv_search_failed_sources = 2131689663;
        public static int tv_search_hint = 2131689664;
        public static int tv_search_keyboard_hint = 2131689665;
        public static int tv_search_loading = 2131689666;
        public static int tv_search_no_sources = 2131689667;
        public static int tv_search_progress = 2131689668;
        public static int tv_search_recent = 2131689669;
        public static int tv_search_recent_empty = 2131689670;
        public static int tv_search_sources = 2131689671;
        public static int tv_search_title = 2131689672;
        public static int tv_search_truncated = 2131689673;
        public static int tv_settings_auto_next = 2131689674;
        public static int tv_settings_backup_button = 2131689675;
        public static int tv_settings_backup_done = 2131689676;
        public static int tv_settings_backup_empty = 2131689677;
        public static int tv_settings_backup_failed = 2131689678;
        public static int tv_settings_backup_hint = 2131689679;
        public static int tv_settings_backup_importing = 2131689680;
        public static int tv_settings_backup_title = 2131689681;
        public static int tv_settings_backup_unavailable = 2131689682;
        public static int tv_settings_help = 2131689683;
        public static int tv_settings_help_title = 2131689684;
        public static int tv_settings_source_failing = 2131689685;
        public static int tv_settings_source_media = 2131689686;
        public static int tv_settings_source_playing = 2131689687;
        public static int tv_settings_sources_hint = 2131689688;
        public static int tv_settings_sources_keep = 2131689689;
        public static int tv_settings_sources_off = 2131689690;
        public static int tv_settings_sources_on = 2131689691;
        public static int tv_settings_sources_title = 2131689692;
        public static int tv_settings_sources_unavailable = 2131689693;
        public static int tv_settings_store_unavailable = 2131689694;
        public static int tv_settings_title = 2131689695;
        public static int tv_settings_update_available = 2131689696;
        public static int tv_settings_update_check = 2131689697;
        public static int tv_settings_update_checking = 2131689698;
        public static int tv_settings_update_current = 2131689699;
        public static int tv_settings_update_download = 2131689700;
        public static int tv_settings_update_download_failed = 2131689701;
        public static int tv_settings_update_downloading = 2131689702;
        public static int tv_settings_update_failed = 2131689703;
        public static int tv_settings_update_install = 2131689704;
        public static int tv_settings_update_install_failed = 2131689705;
        public static int tv_settings_update_installer_opened = 2131689706;
        public static int tv_settings_update_last = 2131689707;
        public static int tv_settings_update_never = 2131689708;
        public static int tv_settings_update_notes = 2131689709;
        public static int tv_settings_update_permission = 2131689710;
        public static int tv_settings_update_ready = 2131689711;
        public static int tv_settings_update_unsupported = 2131689712;
        public static int tv_settings_version = 2131689713;
        public static int tv_settings_version_unknown = 2131689714;
        public static int update_install_unavailable = 2131689715;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppTheme_NoActionBar = 2131755014;
        public static int AppTheme_NoActionBarLaunch = 2131755015;
        public static int TvActionButton = 2131755328;
        public static int TvChip = 2131755329;
        public static int TvKey = 2131755330;
        public static int TvRailItem = 2131755331;
        public static int TvTheme = 2131755332;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131886080;
        public static int file_paths = 2131886081;

        private xml() {
        }
    }
}
