package net.veldevel.android;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int coin_btc = 2131034112;

    public static int coin_doge = 2131034113;

    public static int coin_eth = 2131034114;

    public static int coin_irt = 2131034115;

    public static int coin_ltc = 2131034116;

    public static int coin_sang = 2131034117;

    public static int coin_usd = 2131034118;

    public static int coin_usdt = 2131034119;

    public static int coin_xmr = 2131034120;

    public static int ic_apps = 2131034121;

    public static int ic_content_shield = 2131034128;

    public static int ic_device_laptop = 2131034129;

    public static int ic_device_phone = 2131034130;

    public static int ic_device_tablet = 2131034131;

    public static int ic_domain = 2131034132;

    public static int ic_globe = 2131034133;

    public static int ic_indirect_routing = 2131034134;

    public static int ic_launcher_foreground = 2131034135;

    public static int ic_network = 2131034136;

    public static int ic_power = 2131034137;

    public static int ic_row_chevron = 2131034138;

    public static int ic_row_devices = 2131034139;

    public static int ic_row_plan = 2131034140;

    public static int ic_row_usage = 2131034141;

    public static int ic_row_user = 2131034142;

    public static int ic_server = 2131034143;

    public static int ic_signal_off = 2131034144;

    public static int ic_signal_ready = 2131034145;

    public static int ic_split = 2131034146;

    public static int ic_star_filled = 2131034147;

    public static int ic_star_outline = 2131034148;

    public static int ic_stat_logo = 2131034149;

    public static int ic_stone = 2131034150;

    public static int ic_tile = 2131034151;

    public static int ic_welcome_adblock = 2131034152;

    public static int ic_welcome_lock = 2131034153;

    public static int ic_welcome_noads = 2131034154;

    public static int ic_welcome_nologs = 2131034155;

    public static int ic_welcome_server = 2131034156;

    public static int ic_welcome_ticket = 2131034157;

    public static int ic_welcome_tracker = 2131034158;

    public static int ic_welcome_wallet = 2131034159;

    public static int ic_widget_check = 2131034160;

    public static int launch_background = 2131034161;

    public static int launch_stone = 2131034162;

    public static int launch_stone_animated = 2131034163;

    public static int widget_background = 2131034177;

    public static int widget_button = 2131034178;

    public static int widget_dot = 2131034179;

    public static int widget_power_off = 2131034180;

    public static int widget_power_on = 2131034181;

    public static int widget_progress = 2131034182;

    public static int widget_row = 2131034183;

    public static int widget_row_selected = 2131034184;

    public static int widget_stat_bg = 2131034185;
  }

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130903044;

    public static int launch_navy = 2130903045;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131689472;

    public static int locales_config = 2131689473;

    public static int sang_dashboard_widget_info = 2131689474;

    public static int sang_data_widget_info = 2131689475;

    public static int sang_overview_widget_info = 2131689476;

    public static int sang_power_widget_info = 2131689477;

    public static int sang_servers_widget_info = 2131689478;

    public static int sang_session_widget_info = 2131689479;

    public static int sang_speed_widget_info = 2131689480;

    public static int sang_widget_info = 2131689481;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;

    public static int ic_launcher_round = 2131361793;
  }

  public static final class style {
    private style() {}

    public static int Theme_VeldeVel = 2131558409;
  }

  public static final class plurals {
    private plurals() {}

    public static int months = 2131427328;

    public static int seats_limit = 2131427329;

    public static int sensitive_count = 2131427330;

    public static int usage_range = 2131427331;
  }

  public static final class layout {
    private layout() {}

    public static int widget_connect = 2131296265;

    public static int widget_dashboard = 2131296266;

    public static int widget_data = 2131296267;

    public static int widget_overview = 2131296268;

    public static int widget_power = 2131296269;

    public static int widget_servers = 2131296270;

    public static int widget_session = 2131296271;

    public static int widget_speed = 2131296272;
  }

  public static final class font {
    private font() {}

    public static int comic_relief_bold = 2131099648;

    public static int comic_relief_regular = 2131099649;

    public static int koodak = 2131099650;
  }

  public static final class id {
    private id() {}

    public static int widget_action = 2131165275;

    public static int widget_cell1_label = 2131165276;

    public static int widget_cell1_value = 2131165277;

    public static int widget_cell2_label = 2131165278;

    public static int widget_cell2_value = 2131165279;

    public static int widget_cell3_label = 2131165280;

    public static int widget_cell3_value = 2131165281;

    public static int widget_chart = 2131165282;

    public static int widget_chart_box = 2131165283;

    public static int widget_detail = 2131165284;

    public static int widget_dot = 2131165285;

    public static int widget_down = 2131165286;

    public static int widget_down_label = 2131165287;

    public static int widget_footer = 2131165288;

    public static int widget_header = 2131165289;

    public static int widget_idle = 2131165290;

    public static int widget_label = 2131165291;

    public static int widget_list = 2131165292;

    public static int widget_list_title = 2131165293;

    public static int widget_power_button = 2131165294;

    public static int widget_power_icon = 2131165295;

    public static int widget_progress = 2131165296;

    public static int widget_root = 2131165297;

    public static int widget_row1 = 2131165298;

    public static int widget_row1_mark = 2131165299;

    public static int widget_row1_name = 2131165300;

    public static int widget_row1_signal = 2131165301;

    public static int widget_row2 = 2131165302;

    public static int widget_row2_mark = 2131165303;

    public static int widget_row2_name = 2131165304;

    public static int widget_row2_signal = 2131165305;

    public static int widget_row3 = 2131165306;

    public static int widget_row3_mark = 2131165307;

    public static int widget_row3_name = 2131165308;

    public static int widget_row3_signal = 2131165309;

    public static int widget_row4 = 2131165310;

    public static int widget_row4_mark = 2131165311;

    public static int widget_row4_name = 2131165312;

    public static int widget_row4_signal = 2131165313;

    public static int widget_server = 2131165314;

    public static int widget_signal = 2131165315;

    public static int widget_status = 2131165316;

    public static int widget_title = 2131165317;

    public static int widget_totals = 2131165318;

    public static int widget_up = 2131165319;

    public static int widget_up_label = 2131165320;

    public static int widget_value = 2131165321;
  }

  public static final class animator {
    private animator() {}

    public static int launch_crack = 2130771968;

    public static int launch_left = 2130771969;

    public static int launch_right = 2130771970;
  }

  public static final class string {
    private string() {}

    public static int about_everywhere_body = 2131492864;

    public static int about_everywhere_button = 2131492865;

    public static int about_everywhere_title = 2131492866;

    public static int about_tagline = 2131492867;

    public static int about_title = 2131492868;

    public static int about_version = 2131492869;

    public static int account = 2131492870;

    public static int account_info_name = 2131492871;

    public static int account_info_renewal = 2131492872;

    public static int account_info_seats = 2131492873;

    public static int account_info_traffic = 2131492874;

    public static int account_network_error = 2131492875;

    public static int account_plan_required = 2131492876;

    public static int account_row_devices = 2131492877;

    public static int account_row_devices_hint = 2131492878;

    public static int account_row_info = 2131492879;

    public static int account_row_plan = 2131492880;

    public static int account_row_plan_ends = 2131492881;

    public static int account_row_redeem_hint = 2131492882;

    public static int account_row_usage = 2131492883;

    public static int account_row_usage_hint = 2131492884;

    public static int account_row_wallet = 2131492885;

    public static int ad_exceptions = 2131492886;

    public static int ad_filter_limits = 2131492887;

    public static int add_domain = 2131492888;

    public static int add_rule = 2131492889;

    public static int add_sang = 2131492890;

    public static int allow_domain = 2131492891;

    public static int allowance_ends = 2131492892;

    public static int allowance_left_of = 2131492893;

    public static int allowance_none = 2131492894;

    public static int allowance_of = 2131492895;

    public static int allowance_personal = 2131492896;

    public static int allowance_turquoise_kind = 2131492897;

    public static int allowance_turquoise_none = 2131492898;

    public static int allowance_turquoise_paused = 2131492899;

    public static int allowance_used = 2131492900;

    public static int allowances_hint = 2131492901;

    public static int allowances_title = 2131492902;

    public static int allowed_domain = 2131492903;

    public static int amount_sang = 2131492904;

    public static int app_name = 2131492906;

    public static int apply_body = 2131492907;

    public static int apply_title = 2131492908;

    public static int apps_all = 2131492909;

    public static int apps_installed_only = 2131492910;

    public static int apps_visibility = 2131492911;

    public static int auth_signin_hint = 2131492912;

    public static int auth_signup_hint = 2131492913;

    public static int auto_renew_checkbox = 2131492914;

    public static int auto_renew_off = 2131492915;

    public static int auto_renew_on = 2131492916;

    public static int back = 2131492918;

    public static int blackout_failed = 2131492919;

    public static int blackout_none = 2131492920;

    public static int blackout_ok = 2131492921;

    public static int blackout_open = 2131492922;

    public static int blackout_title = 2131492923;

    public static int blackout_use = 2131492924;

    public static int blocked_domain = 2131492925;

    public static int buy = 2131492926;

    public static int bypass_lan = 2131492927;

    public static int bypass_lan_hint = 2131492928;

    public static int cancel = 2131492936;

    public static int cancel_payment = 2131492937;

    public static int change_loading = 2131492938;

    public static int change_period = 2131492939;

    public static int change_plan = 2131492940;

    public static int change_unavailable = 2131492941;

    public static int check_updates = 2131492942;

    public static int checking_updates = 2131492943;

    public static int confirm_change = 2131492946;

    public static int confirm_free_body = 2131492947;

    public static int confirm_password = 2131492948;

    public static int confirm_pay = 2131492949;

    public static int confirmations = 2131492950;

    public static int connect = 2131492951;

    public static int connection_link = 2131492952;

    public static int connection_method = 2131492953;

    public static int connection_method_note = 2131492954;

    public static int consent_text = 2131492955;

    public static int content_blocking = 2131492956;

    public static int content_filter_updates = 2131492957;

    public static int copied = 2131492958;

    public static int copy_address = 2131492959;

    public static int copy_amount = 2131492960;

    public static int create_account = 2131492961;

    public static int create_payment = 2131492962;

    public static int creating_account = 2131492963;

    public static int credit_history = 2131492964;

    public static int credited_amount = 2131492965;

    public static int currency_sang_only = 2131492966;

    public static int currency_toman = 2131492967;

    public static int current_plan = 2131492968;

    public static int current_plan_badge = 2131492969;

    public static int custom_blocks = 2131492970;

    public static int custom_hint = 2131492971;

    public static int custom_plan_name = 2131492972;

    public static int custom_summary = 2131492973;

    public static int custom_title = 2131492974;

    public static int default_route = 2131492977;

    public static int delete_account = 2131492978;

    public static int delete_account_hint = 2131492979;

    public static int delete_account_warning = 2131492980;

    public static int device_cancel = 2131492981;

    public static int device_connected = 2131492982;

    public static int device_idle = 2131492983;

    public static int device_rename = 2131492984;

    public static int device_rename_hint = 2131492985;

    public static int device_sign_out = 2131492986;

    public static int device_sign_out_confirm = 2131492987;

    public static int device_this = 2131492988;

    public static int device_unnamed = 2131492989;

    public static int devices_empty = 2131492990;

    public static int devices_failed = 2131492991;

    public static int devices_label = 2131492992;

    public static int devices_note = 2131492993;

    public static int devices_of = 2131492994;

    public static int devices_of_unlimited = 2131492995;

    public static int devices_remove_failed = 2131492996;

    public static int devices_title = 2131492997;

    public static int diagnostics_copied = 2131492998;

    public static int diagnostics_copy = 2131492999;

    public static int disconnect = 2131493000;

    public static int disconnect_to_select = 2131493001;

    public static int dismiss = 2131493002;

    public static int domain_invalid = 2131493003;

    public static int domain_routing_hint = 2131493004;

    public static int domain_rules = 2131493005;

    public static int download_update = 2131493006;

    public static int email_hint = 2131493008;

    public static int email_not_set = 2131493009;

    public static int email_optional = 2131493010;

    public static int email_recovery_hint = 2131493011;

    public static int email_row = 2131493012;

    public static int enable_filter = 2131493013;

    public static int enterprise_badge = 2131493014;

    public static int enterprise_pool_only = 2131493015;

    public static int enterprise_shared_pool_label = 2131493016;

    public static int err_active_paid_plan = 2131493017;

    public static int err_active_plan = 2131493018;

    public static int err_amount_range = 2131493019;

    public static int err_code_expired = 2131493020;

    public static int err_code_invalid = 2131493021;

    public static int err_code_rate_limited = 2131493022;

    public static int err_code_unavailable = 2131493023;

    public static int err_code_used = 2131493024;

    public static int err_custom_disabled = 2131493025;

    public static int err_insufficient_sang = 2131493026;

    public static int err_invalid_choice = 2131493027;

    public static int err_invalid_code = 2131493028;

    public static int err_invalid_email = 2131493029;

    public static int err_invalid_profile = 2131493030;

    public static int err_method_unavailable = 2131493031;

    public static int err_not_found = 2131493032;

    public static int err_password_same = 2131493033;

    public static int err_payments_unavailable = 2131493034;

    public static int err_too_many_pending = 2131493035;

    public static int err_turquoise_disabled = 2131493036;

    public static int err_turquoise_needs_plan = 2131493037;

    public static int err_wrong_password = 2131493038;

    public static int expired_hint = 2131493039;

    public static int expires_in = 2131493040;

    public static int filter_ads = 2131493041;

    public static int filter_adult = 2131493042;

    public static int filter_exempt_apps = 2131493043;

    public static int filter_exempt_apps_hint = 2131493044;

    public static int filter_exempt_choose = 2131493045;

    public static int filter_exempt_done = 2131493046;

    public static int filter_gambling = 2131493047;

    public static int filter_malware = 2131493048;

    public static int filter_phishing = 2131493049;

    public static int filter_safe_search = 2131493050;

    public static int filter_social = 2131493051;

    public static int filter_trackers = 2131493052;

    public static int flagged_hint = 2131493053;

    public static int font_note = 2131493054;

    public static int font_sang = 2131493055;

    public static int font_system = 2131493056;

    public static int font_title = 2131493057;

    public static int forgot_password = 2131493058;

    public static int free_plan_hint = 2131493059;

    public static int gaps_none = 2131493060;

    public static int gaps_summary = 2131493061;

    public static int gb_value = 2131493062;

    public static int get_beta_versions = 2131493063;

    public static int have_account_sign_in = 2131493064;

    public static int hide_password = 2131493065;

    public static int history_more = 2131493066;

    public static int home = 2131493067;

    public static int home_devices_hint = 2131493068;

    public static int home_devices_title = 2131493069;

    public static int home_method_chosen = 2131493070;

    public static int home_method_not_connected = 2131493071;

    public static int home_method_title = 2131493072;

    public static int import_action = 2131493073;

    public static int import_body = 2131493074;

    public static int import_failed = 2131493075;

    public static int import_server = 2131493076;

    public static int import_title = 2131493077;

    public static int indirect_always = 2131493080;

    public static int indirect_in_use = 2131493081;

    public static int indirect_mode = 2131493082;

    public static int indirect_needed = 2131493083;

    public static int indirect_off = 2131493084;

    public static int indirect_routing = 2131493085;

    public static int indirect_routing_hint = 2131493086;

    public static int invoice_title = 2131493087;

    public static int ip_address = 2131493088;

    public static int ip_invalid = 2131493089;

    public static int ip_title = 2131493090;

    public static int keep_connected = 2131493091;

    public static int kill_applies_next = 2131493092;

    public static int kill_body = 2131493093;

    public static int kill_mode_all = 2131493094;

    public static int kill_mode_all_hint = 2131493095;

    public static int kill_mode_direct = 2131493096;

    public static int kill_mode_direct_hint = 2131493097;

    public static int kill_mode_sensitive = 2131493098;

    public static int kill_mode_sensitive_hint = 2131493099;

    public static int kill_mode_title = 2131493100;

    public static int kill_switch = 2131493101;

    public static int language = 2131493102;

    public static int language_english = 2131493103;

    public static int language_persian = 2131493104;

    public static int language_system = 2131493105;

    public static int ledger_custom = 2131493106;

    public static int ledger_gift = 2131493107;

    public static int ledger_payment = 2131493108;

    public static int ledger_plan = 2131493109;

    public static int ledger_redeem = 2131493110;

    public static int ledger_refund = 2131493111;

    public static int ledger_renewal = 2131493112;

    public static int legal_title = 2131493113;

    public static int load_failed = 2131493114;

    public static int loading_apps = 2131493115;

    public static int lockdown_note = 2131493116;

    public static int lockdown_state_off = 2131493117;

    public static int lockdown_state_on = 2131493118;

    public static int lockdown_state_unknown = 2131493119;

    public static int lockdown_warning = 2131493120;

    public static int malware_confirm_body = 2131493178;

    public static int malware_confirm_title = 2131493179;

    public static int manage_servers = 2131493180;

    public static int manage_subscription = 2131493181;

    public static int method_agate = 2131493182;

    public static int method_agate_hint = 2131493183;

    public static int method_amethyst = 2131493184;

    public static int method_amethyst_hint = 2131493185;

    public static int method_auto = 2131493186;

    public static int method_auto_hint = 2131493187;

    public static int method_charoite = 2131493188;

    public static int method_charoite_hint = 2131493189;

    public static int method_in_use = 2131493190;

    public static int method_in_use_auto = 2131493191;

    public static int method_jasper = 2131493192;

    public static int method_jasper_hint = 2131493193;

    public static int method_lapis = 2131493194;

    public static int method_lapis_hint = 2131493195;

    public static int method_lazurite = 2131493196;

    public static int method_lazurite_hint = 2131493197;

    public static int method_malachite = 2131493198;

    public static int method_malachite_hint = 2131493199;

    public static int method_obsidian = 2131493200;

    public static int method_obsidian_hint = 2131493201;

    public static int method_sodalite = 2131493202;

    public static int method_sodalite_hint = 2131493203;

    public static int method_turquoise = 2131493204;

    public static int method_turquoise_hint = 2131493205;

    public static int motto_connect_pro = 2131493206;

    public static int motto_connect_pros = 2131493207;

    public static int motto_free = 2131493208;

    public static int motto_pro_vpn = 2131493209;

    public static int net_to_balance = 2131493211;

    public static int net_to_pay = 2131493212;

    public static int network_btc = 2131493213;

    public static int network_doge = 2131493214;

    public static int network_eth = 2131493215;

    public static int network_ltc = 2131493216;

    public static int network_usdt_erc20 = 2131493217;

    public static int network_warning = 2131493218;

    public static int network_warning_usdt = 2131493219;

    public static int network_xmr = 2131493220;

    public static int no_apps = 2131493221;

    public static int no_ip_hint = 2131493222;

    public static int no_ip_rules = 2131493223;

    public static int no_methods = 2131493224;

    public static int no_protection = 2131493225;

    public static int no_release_info = 2131493226;

    public static int no_server = 2131493227;

    public static int no_server_hint = 2131493228;

    public static int no_server_name = 2131493229;

    public static int no_server_needs_plan = 2131493230;

    public static int no_server_requires = 2131493231;

    public static int no_servers_available = 2131493232;

    public static int no_wallet = 2131493233;

    public static int node_address = 2131493234;

    public static int node_address_home_hint = 2131493235;

    public static int node_address_note = 2131493236;

    public static int node_ip_fallback = 2131493237;

    public static int node_ip_fallback_hint = 2131493238;

    public static int node_ip_ipv4 = 2131493239;

    public static int node_ip_ipv4_hint = 2131493240;

    public static int node_ip_ipv6 = 2131493241;

    public static int node_ip_ipv6_hint = 2131493242;

    public static int not_connected = 2131493243;

    public static int nothing_yet = 2131493245;

    public static int open_payments = 2131493246;

    public static int open_wallet = 2131493247;

    public static int org_policy_invalid = 2131493248;

    public static int org_policy_note = 2131493249;

    public static int password = 2131493250;

    public static int password_change_hint = 2131493251;

    public static int password_change_title = 2131493252;

    public static int password_changed = 2131493253;

    public static int password_confirm = 2131493254;

    public static int password_current = 2131493255;

    public static int password_mismatch = 2131493256;

    public static int password_new = 2131493257;

    public static int password_reset_done = 2131493258;

    public static int password_row = 2131493259;

    public static int pay_with = 2131493260;

    public static int payment_history = 2131493261;

    public static int payment_network = 2131493262;

    public static int pending_hint = 2131493263;

    public static int per_month_quota = 2131493264;

    public static int period_label = 2131493265;

    public static int phishing_confirm_title = 2131493266;

    public static int plan_expired = 2131493267;

    public static int plan_expiry = 2131493268;

    public static int plans_hint = 2131493269;

    public static int plans_unavailable = 2131493270;

    public static int presence_challenge_expired = 2131493271;

    public static int presence_confirmed = 2131493272;

    public static int presence_gate_unreachable = 2131493273;

    public static int presence_lost = 2131493274;

    public static int presence_not_proven = 2131493275;

    public static int presence_retrying = 2131493276;

    public static int price_calculating = 2131493277;

    public static int price_equiv = 2131493278;

    public static int privacy_body = 2131493279;

    public static int privacy_policy = 2131493280;

    public static int privacy_title = 2131493281;

    public static int profile_edit = 2131493282;

    public static int profile_nickname = 2131493283;

    public static int profile_nickname_hint = 2131493284;

    public static int profile_save = 2131493285;

    public static int profile_saved = 2131493286;

    public static int protection_gap_title = 2131493287;

    public static int protection_title = 2131493288;

    public static int purchase_after = 2131493289;

    public static int purchase_balance = 2131493290;

    public static int purchase_short = 2131493291;

    public static int purchase_success = 2131493292;

    public static int purchase_title = 2131493293;

    public static int qr_description = 2131493294;

    public static int quota_exhausted = 2131493295;

    public static int quota_per_month = 2131493296;

    public static int quota_usage = 2131493297;

    public static int quote_discount = 2131493298;

    public static int quote_extra_devices = 2131493299;

    public static int quote_monthly = 2131493300;

    public static int quote_subtotal = 2131493301;

    public static int quote_traffic = 2131493302;

    public static int range_between = 2131493303;

    public static int range_max = 2131493305;

    public static int range_min = 2131493306;

    public static int rate_line = 2131493308;

    public static int readiness_title = 2131493309;

    public static int reconnect_now = 2131493310;

    public static int recovery_code = 2131493311;

    public static int recovery_hint = 2131493312;

    public static int recovery_sent = 2131493313;

    public static int redeem_action = 2131493314;

    public static int redeem_code_label = 2131493315;

    public static int redeem_got_plan = 2131493316;

    public static int redeem_got_sang = 2131493317;

    public static int redeem_hint = 2131493318;

    public static int redeem_open = 2131493319;

    public static int redeem_success = 2131493320;

    public static int redeem_title = 2131493321;

    public static int redeem_where = 2131493322;

    public static int refresh_servers = 2131493323;

    public static int refund_full = 2131493324;

    public static int refund_line = 2131493325;

    public static int refund_reduced = 2131493326;

    public static int relay_auto_hint = 2131493327;

    public static int relay_hint = 2131493328;

    public static int relay_selected = 2131493329;

    public static int relay_title = 2131493330;

    public static int remove_exception = 2131493331;

    public static int remove_rule = 2131493332;

    public static int remove_server = 2131493333;

    public static int renewal_hint = 2131493334;

    public static int renewal_title = 2131493335;

    public static int replace_server = 2131493336;

    public static int retry_connection = 2131493337;

    public static int route_block = 2131493338;

    public static int route_direct = 2131493339;

    public static int route_proxy = 2131493340;

    public static int routing_title = 2131493341;

    public static int rule_domain = 2131493342;

    public static int rules_count = 2131493343;

    public static int safe_search_hint = 2131493344;

    public static int sang_amount = 2131493345;

    public static int sang_balance = 2131493346;

    public static int save_failed = 2131493347;

    public static int save_pct = 2131493348;

    public static int save_up_to = 2131493349;

    public static int scan_hint = 2131493350;

    public static int search_apps = 2131493351;

    public static int seats_unlimited = 2131493352;

    public static int security_label = 2131493353;

    public static int select_server = 2131493354;

    public static int select_server_named = 2131493355;

    public static int selected_server = 2131493357;

    public static int send_exactly = 2131493358;

    public static int send_only = 2131493359;

    public static int sensitive = 2131493360;

    public static int sensitive_hint = 2131493361;

    public static int sensitive_summary = 2131493362;

    public static int server = 2131493363;

    public static int server_auto = 2131493364;

    public static int server_auto_best = 2131493365;

    public static int server_auto_hint = 2131493366;

    public static int server_enterprise_of = 2131493367;

    public static int server_favourite = 2131493368;

    public static int server_hint = 2131493369;

    public static int server_ready = 2131493370;

    public static int server_unavailable = 2131493371;

    public static int server_unfavourite = 2131493372;

    public static int servers = 2131493373;

    public static int session_expired = 2131493374;

    public static int settings = 2131493375;

    public static int settings_connected_note = 2131493376;

    public static int settings_missing = 2131493377;

    public static int show_password = 2131493378;

    public static int show_prices_in = 2131493379;

    public static int sign_in = 2131493380;

    public static int sign_in_invalid = 2131493381;

    public static int sign_in_rate_limited = 2131493382;

    public static int sign_out = 2131493383;

    public static int sign_out_body = 2131493384;

    public static int sign_up_email_invalid = 2131493385;

    public static int sign_up_invalid = 2131493386;

    public static int sign_up_password_hint = 2131493387;

    public static int sign_up_rate_limited = 2131493388;

    public static int sign_up_submit = 2131493389;

    public static int sign_up_username_hint = 2131493390;

    public static int signing_in = 2131493391;

    public static int speed_auto = 2131493393;

    public static int speed_down = 2131493394;

    public static int speed_kbps = 2131493395;

    public static int speed_mbps = 2131493396;

    public static int speed_mbps_fraction = 2131493397;

    public static int speed_note = 2131493398;

    public static int speed_title = 2131493399;

    public static int speed_up = 2131493400;

    public static int split_tunneling = 2131493401;

    public static int status_confirmed = 2131493406;

    public static int status_expired = 2131493407;

    public static int status_flagged = 2131493408;

    public static int status_pending = 2131493409;

    public static int status_rejected = 2131493410;

    public static int stop_body = 2131493411;

    public static int stop_title = 2131493412;

    public static int subscription = 2131493413;

    public static int subscription_active = 2131493414;

    public static int subscription_inactive = 2131493415;

    public static int subscription_title = 2131493416;

    public static int super_badge = 2131493417;

    public static int switch_to_free = 2131493419;

    public static int tagline = 2131493421;

    public static int terms_of_service = 2131493423;

    public static int to_address = 2131493424;

    public static int topup_equivalent = 2131493427;

    public static int total_quota = 2131493428;

    public static int trace_connected_in = 2131493429;

    public static int trace_details = 2131493430;

    public static int trace_hide = 2131493431;

    public static int trace_seconds = 2131493432;

    public static int trace_step_engine = 2131493433;

    public static int trace_step_links = 2131493434;

    public static int trace_step_refresh = 2131493435;

    public static int trace_step_saved = 2131493436;

    public static int traffic_connected_for = 2131493437;

    public static int traffic_detecting = 2131493438;

    public static int traffic_scope = 2131493439;

    public static int traffic_session = 2131493440;

    public static int traffic_speed = 2131493441;

    public static int traffic_vpn_ip = 2131493442;

    public static int transport = 2131493443;

    public static int turquoise_add_sang = 2131493444;

    public static int turquoise_amount = 2131493445;

    public static int turquoise_balance_row = 2131493446;

    public static int turquoise_bought = 2131493447;

    public static int turquoise_buy = 2131493448;

    public static int turquoise_buy_title = 2131493449;

    public static int turquoise_chosen = 2131493450;

    public static int turquoise_how_1 = 2131493451;

    public static int turquoise_how_2 = 2131493452;

    public static int turquoise_how_3 = 2131493453;

    public static int turquoise_how_4 = 2131493454;

    public static int turquoise_how_title = 2131493455;

    public static int turquoise_left = 2131493456;

    public static int turquoise_manage = 2131493457;

    public static int turquoise_need_first = 2131493458;

    public static int turquoise_needs_plan = 2131493459;

    public static int turquoise_none = 2131493460;

    public static int turquoise_not_enough = 2131493461;

    public static int turquoise_note = 2131493462;

    public static int turquoise_offline = 2131493463;

    public static int turquoise_page_title = 2131493464;

    public static int turquoise_price_row = 2131493465;

    public static int turquoise_price_value = 2131493466;

    public static int turquoise_title = 2131493467;

    public static int turquoise_total = 2131493468;

    public static int turquoise_use = 2131493469;

    public static int turquoise_use_hint = 2131493470;

    public static int unit_bps = 2131493471;

    public static int unit_bytes = 2131493472;

    public static int unit_gb = 2131493473;

    public static int unit_kb = 2131493474;

    public static int unit_kbps = 2131493475;

    public static int unit_mb = 2131493476;

    public static int unit_mbps = 2131493477;

    public static int up_to_date = 2131493478;

    public static int update_allow_install = 2131493479;

    public static int update_available = 2131493480;

    public static int update_check_failed = 2131493481;

    public static int update_downloading = 2131493482;

    public static int update_downloading_unknown = 2131493483;

    public static int update_failed = 2131493484;

    public static int update_installing = 2131493485;

    public static int update_later = 2131493486;

    public static int update_modal_body = 2131493487;

    public static int update_modal_title = 2131493488;

    public static int update_now = 2131493489;

    public static int usage_average = 2131493490;

    public static int usage_day_value = 2131493491;

    public static int usage_empty = 2131493492;

    public static int usage_failed = 2131493493;

    public static int usage_peak = 2131493494;

    public static int usage_title = 2131493495;

    public static int usage_total = 2131493496;

    public static int username = 2131493497;

    public static int username_or_email = 2131493498;

    public static int username_unavailable = 2131493499;

    public static int vpn_channel = 2131493500;

    public static int vpn_connected = 2131493501;

    public static int vpn_connected_body = 2131493502;

    public static int vpn_consent_denied = 2131493503;

    public static int vpn_engine_failed = 2131493504;

    public static int vpn_guarded = 2131493505;

    public static int vpn_guarded_body = 2131493506;

    public static int vpn_guarded_body_direct = 2131493507;

    public static int vpn_guarded_body_sensitive = 2131493508;

    public static int vpn_guarded_partial = 2131493509;

    public static int vpn_health_failed = 2131493510;

    public static int vpn_profile_missing = 2131493511;

    public static int vpn_revoked = 2131493512;

    public static int vpn_settings = 2131493513;

    public static int vpn_starting = 2131493514;

    public static int vpn_starting_body = 2131493515;

    public static int wallet_balance = 2131493516;

    public static int wallet_title = 2131493517;

    public static int welcome_back = 2131493518;

    public static int welcome_block_tagline = 2131493519;

    public static int welcome_block_title = 2131493520;

    public static int welcome_f_ads = 2131493521;

    public static int welcome_f_apps = 2131493522;

    public static int welcome_f_codes = 2131493523;

    public static int welcome_f_crypto = 2131493524;

    public static int welcome_f_domains = 2131493525;

    public static int welcome_f_encrypted = 2131493526;

    public static int welcome_f_filters = 2131493527;

    public static int welcome_f_ips = 2131493528;

    public static int welcome_f_no_ads = 2131493529;

    public static int welcome_f_no_logs = 2131493530;

    public static int welcome_f_server = 2131493531;

    public static int welcome_f_trackers = 2131493532;

    public static int welcome_motto = 2131493533;

    public static int welcome_next = 2131493534;

    public static int welcome_pay_tagline = 2131493535;

    public static int welcome_pay_title = 2131493536;

    public static int welcome_privacy_note = 2131493537;

    public static int welcome_privacy_tagline = 2131493538;

    public static int welcome_privacy_title = 2131493539;

    public static int welcome_skip = 2131493540;

    public static int welcome_split_tagline = 2131493541;

    public static int welcome_split_title = 2131493542;

    public static int welcome_start = 2131493543;

    public static int welcome_title = 2131493544;

    public static int widget_balance = 2131493545;

    public static int widget_data_left = 2131493546;

    public static int widget_data_of = 2131493547;

    public static int widget_desc_dashboard = 2131493548;

    public static int widget_desc_data = 2131493549;

    public static int widget_desc_overview = 2131493550;

    public static int widget_desc_power = 2131493551;

    public static int widget_desc_servers = 2131493552;

    public static int widget_desc_session = 2131493553;

    public static int widget_desc_speed = 2131493554;

    public static int widget_description = 2131493555;

    public static int widget_downloaded = 2131493556;

    public static int widget_exit_ip = 2131493557;

    public static int widget_expires = 2131493558;

    public static int widget_expires_label = 2131493559;

    public static int widget_label_connect = 2131493560;

    public static int widget_label_dashboard = 2131493561;

    public static int widget_label_data = 2131493562;

    public static int widget_label_overview = 2131493563;

    public static int widget_label_power = 2131493564;

    public static int widget_label_servers = 2131493565;

    public static int widget_label_session = 2131493566;

    public static int widget_label_speed = 2131493567;

    public static int widget_no_servers = 2131493568;

    public static int widget_sample_value = 2131493569;

    public static int widget_selected = 2131493570;

    public static int widget_server_none = 2131493571;

    public static int widget_servers_locked = 2131493572;

    public static int widget_servers_title = 2131493573;

    public static int widget_session_time = 2131493574;

    public static int widget_session_totals = 2131493575;

    public static int widget_sign_in = 2131493576;

    public static int widget_speed_down = 2131493577;

    public static int widget_speed_up = 2131493578;

    public static int widget_status_connected = 2131493579;

    public static int widget_status_off = 2131493580;

    public static int widget_status_reconnecting = 2131493581;

    public static int widget_tap_connect = 2131493582;

    public static int widget_uploaded = 2131493583;

    public static int you_pay_about = 2131493584;
  }
}
