package com.velledex.res;

/**
 * Resource ids of the app under the nested names its screens use (ids, strings, layouts, drawables, menus, styles, xml, arrays, colours, dimens).
 * Every field reads the value of the generated {@link R} of this package; no id is numbered here.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class Id {
        private Id() {
        }

        public static final int SuportRequestLayout = R.id.SuportRequestLayout;
        public static final int action_connection_monitor = R.id.action_connection_monitor;
        public static final int action_debug = R.id.action_debug;
        public static final int action_help = R.id.action_help;
        public static final int action_report_problem = R.id.action_report_problem;
        public static final int action_search = R.id.action_search;
        public static final int action_settings = R.id.action_settings;
        public static final int action_subscriptions = R.id.action_subscriptions;
        public static final int add_security_dialog_add_button = R.id.add_security_dialog_add_button;
        public static final int add_security_dialog_checkbox = R.id.add_security_dialog_checkbox;
        public static final int add_security_dialog_checkbox_parent = R.id.add_security_dialog_checkbox_parent;
        public static final int add_security_dialog_decline_button = R.id.add_security_dialog_decline_button;
        public static final int add_security_dialog_description = R.id.add_security_dialog_description;
        public static final int add_security_dialog_title_icon = R.id.add_security_dialog_title_icon;
        public static final int add_security_dialog_title_text = R.id.add_security_dialog_title_text;
        public static final int add_security_dialog_warnings_for_unsecured = R.id.add_security_dialog_warnings_for_unsecured;
        public static final int app_icon = R.id.app_icon;
        public static final int app_name = R.id.app_name;
        public static final int appbar_layout = R.id.appbar_layout;
        public static final int btnCancel = R.id.btnCancel;
        public static final int btnSubmit = R.id.btnSubmit;
        public static final int button1 = R.id.button1;
        public static final int button2 = R.id.button2;
        public static final int bytes_saved = R.id.bytes_saved;
        public static final int chart_parent = R.id.chart_parent;
        public static final int chkAttachExtra = R.id.chkAttachExtra;
        public static final int clear_cache_button = R.id.clear_cache_button;
        public static final int clear_stats_button = R.id.clear_stats_button;
        public static final int data_saver_button = R.id.data_saver_button;
        public static final int data_savings_level_text = R.id.data_savings_level_text;
        public static final int data_savings_seekbar = R.id.data_savings_seekbar;
        public static final int debug_domain_textview_supplemental1 = R.id.debug_domain_textview_supplemental1;
        public static final int debug_domain_textview_supplemental2 = R.id.debug_domain_textview_supplemental2;
        public static final int debug_domain_textview_supplemental3 = R.id.debug_domain_textview_supplemental3;
        public static final int debug_domain_textview_supplemental4 = R.id.debug_domain_textview_supplemental4;
        public static final int debug_totals_row_video_savings_bytes_saved = R.id.debug_totals_row_video_savings_bytes_saved;
        public static final int debug_totals_row_video_savings_requests_throttled = R.id.debug_totals_row_video_savings_requests_throttled;
        public static final int debug_totals_row_video_savings_title = R.id.debug_totals_row_video_savings_title;
        public static final int description = R.id.description;
        public static final int descriptionLayout = R.id.descriptionLayout;
        public static final int descriptionText = R.id.descriptionText;
        public static final int dialog_cancel_button = R.id.dialog_cancel_button;
        public static final int dialog_description = R.id.dialog_description;
        public static final int dialog_next_button = R.id.dialog_next_button;
        public static final int dialog_title_icon = R.id.dialog_title_icon;
        public static final int dialog_title_text = R.id.dialog_title_text;
        public static final int dns_checkBox_enable = R.id.dns_checkBox_enable;
        public static final int dns_primary_ip_editText = R.id.dns_primary_ip_editText;
        public static final int dns_secondary_ip_editText = R.id.dns_secondary_ip_editText;
        public static final int dns_spinner = R.id.dns_spinner;
        public static final int dns_textView1 = R.id.dns_textView1;
        public static final int dns_textView2 = R.id.dns_textView2;
        public static final int dns_textView3 = R.id.dns_textView3;
        public static final int do_not_warn_list_item_text = R.id.do_not_warn_list_item_text;
        public static final int do_not_warn_list_listview = R.id.do_not_warn_list_listview;
        public static final int do_not_warn_list_text_id = R.id.do_not_warn_list_text_id;
        public static final int do_not_warn_list_toolbar = R.id.do_not_warn_list_toolbar;
        public static final int domain_text_view = R.id.domain_text_view;
        public static final int doughnut_parent = R.id.doughnut_parent;
        public static final int editDescription = R.id.editDescription;
        public static final int editEmail = R.id.editEmail;
        public static final int editMoreInfo = R.id.editMoreInfo;
        public static final int editName = R.id.editName;
        public static final int footerLayout = R.id.footerLayout;
        public static final int footerLbl = R.id.footerLbl;
        public static final int fragment_container = R.id.fragment_container;
        public static final int graph_parent = R.id.graph_parent;
        public static final int header_text_view = R.id.header_text_view;
        public static final int icon = R.id.icon;
        public static final int items_blocked_text = R.id.items_blocked_text;
        public static final int logo_image = R.id.logo_image;
        public static final int main_cacheFront_UI = R.id.main_cacheFront_UI;
        public static final int main_layout = R.id.main_layout;
        public static final int mbs_saved = R.id.mbs_saved;
        public static final int mitm_warning_dialog_cancel_button = R.id.mitm_warning_dialog_cancel_button;
        public static final int mitm_warning_dialog_description = R.id.mitm_warning_dialog_description;
        public static final int mitm_warning_dialog_disconnect_button = R.id.mitm_warning_dialog_disconnect_button;
        public static final int mitm_warning_dialog_title_text = R.id.mitm_warning_dialog_title_text;
        public static final int noStats = R.id.noStats;
        public static final int panelStats = R.id.panelStats;
        public static final int percentage_savings = R.id.percentage_savings;
        public static final int premiumButton = R.id.premiumButton;
        public static final int premiumLabelText = R.id.premiumLabelText;
        public static final int premiumLayout = R.id.premiumLayout;
        public static final int premiumTextIcon = R.id.premiumTextIcon;
        public static final int premiumTitle = R.id.premiumTitle;
        public static final int premiumTitleDivider = R.id.premiumTitleDivider;
        public static final int premiumTitleLayout = R.id.premiumTitleLayout;
        public static final int radiogroup = R.id.radiogroup;
        public static final int rectangle_shape = R.id.rectangle_shape;
        public static final int remove_from_do_not_warn_dialog_cancel_button = R.id.remove_from_do_not_warn_dialog_cancel_button;
        public static final int remove_from_do_not_warn_dialog_forget_button = R.id.remove_from_do_not_warn_dialog_forget_button;
        public static final int remove_from_do_not_warn_dialog_title_text = R.id.remove_from_do_not_warn_dialog_title_text;
        public static final int remove_warnings_dialog_description = R.id.remove_warnings_dialog_description;
        public static final int remove_warnings_dialog_gotit_button = R.id.remove_warnings_dialog_gotit_button;
        public static final int root = R.id.root;
        public static final int safe_web_button = R.id.safe_web_button;
        public static final int scroll_down_arrow = R.id.scroll_down_arrow;
        public static final int scroll_down_arrow_background_circle = R.id.scroll_down_arrow_background_circle;
        public static final int scroll_view = R.id.scroll_view;
        public static final int search_src_text = R.id.search_src_text;
        public static final int secure_wifi_button = R.id.secure_wifi_button;
        public static final int setup_button = R.id.setup_button;
        public static final int setup_cancel_text = R.id.setup_cancel_text;
        public static final int setup_description = R.id.setup_description;
        public static final int setup_icon = R.id.setup_icon;
        public static final int setup_preferences = R.id.setup_preferences;
        public static final int setup_subtitle = R.id.setup_subtitle;
        public static final int setup_subtitle_desc_vert_margin = R.id.setup_subtitle_desc_vert_margin;
        public static final int setup_title = R.id.setup_title;
        public static final int simple_data_saver_activity_savings_layout = R.id.simple_data_saver_activity_savings_layout;
        public static final int simple_data_saver_activity_savings_textview = R.id.simple_data_saver_activity_savings_textview;
        public static final int simple_data_saver_preference_fragment_id = R.id.simple_data_saver_preference_fragment_id;
        public static final int simple_parent_activity_button = R.id.simple_parent_activity_button;
        public static final int simple_parent_activity_gray_margin = R.id.simple_parent_activity_gray_margin;
        public static final int simple_parent_activity_icon = R.id.simple_parent_activity_icon;
        public static final int simple_parent_activity_textview_big = R.id.simple_parent_activity_textview_big;
        public static final int simple_parent_activity_textview_small = R.id.simple_parent_activity_textview_small;
        public static final int simple_parent_activity_viewgroup = R.id.simple_parent_activity_viewgroup;
        public static final int simple_safe_web_activity_textview_big = R.id.simple_safe_web_activity_textview_big;
        public static final int simple_safe_web_preference_fragment_id = R.id.simple_safe_web_preference_fragment_id;
        public static final int simple_wifiboost_activity_mb = R.id.simple_wifiboost_activity_mb;
        public static final int simple_wifiboost_activity_performance_percentage = R.id.simple_wifiboost_activity_performance_percentage;
        public static final int simple_wifiboost_bytes_mb = R.id.simple_wifiboost_bytes_mb;
        public static final int survey_web_view = R.id.survey_web_view;
        public static final int text = R.id.text;
        public static final int textView = R.id.textView;
        public static final int textView10 = R.id.textView10;
        public static final int textView11 = R.id.textView11;
        public static final int textView12 = R.id.textView12;
        public static final int textView20 = R.id.textView20;
        public static final int textView21 = R.id.textView21;
        public static final int textView30 = R.id.textView30;
        public static final int textView31 = R.id.textView31;
        public static final int textView40 = R.id.textView40;
        public static final int textView41 = R.id.textView41;
        public static final int textView50 = R.id.textView50;
        public static final int textView51 = R.id.textView51;
        public static final int textView60 = R.id.textView60;
        public static final int textView61 = R.id.textView61;
        public static final int textView70 = R.id.textView70;
        public static final int textView71 = R.id.textView71;
        public static final int textView80 = R.id.textView80;
        public static final int textView81 = R.id.textView81;
        public static final int textView90 = R.id.textView90;
        public static final int textView91 = R.id.textView91;
        public static final int toggleEnabledLayout = R.id.toggleEnabledLayout;
        public static final int toggleEnabledLbl = R.id.toggleEnabledLbl;
        public static final int toggleEnabledSwitch = R.id.toggleEnabledSwitch;
        public static final int toolbar = R.id.toolbar;
        public static final int topSavers_listview = R.id.topSavers_listview;
        public static final int total_saved = R.id.total_saved;
        public static final int total_used = R.id.total_used;
        public static final int txt_boosted_by_cellular = R.id.txt_boosted_by_cellular;
        public static final int viewDescription = R.id.viewDescription;
        public static final int viewEmail = R.id.viewEmail;
        public static final int viewMoreInfo = R.id.viewMoreInfo;
        public static final int viewName = R.id.viewName;
        public static final int view_pager = R.id.view_pager;
        public static final int vpn_activity_learn_more = R.id.vpn_activity_learn_more;
        public static final int wifi_boost_button = R.id.wifi_boost_button;
        public static final int yesStats = R.id.yesStats;
    }

    public static final class id {
        private id() {
        }

        public static final int action_connection_monitor = R.id.action_connection_monitor;
        public static final int action_debug = R.id.action_debug;
        public static final int action_help = R.id.action_help;
        public static final int action_report_problem = R.id.action_report_problem;
        public static final int action_settings = R.id.action_settings;
        public static final int action_subscriptions = R.id.action_subscriptions;
        public static final int simple_secure_wifi_activity_bytes_textview = R.id.simple_secure_wifi_activity_bytes_textview;
        public static final int simple_secure_wifi_activity_textview_big = R.id.simple_secure_wifi_activity_textview_big;
        public static final int simple_secure_wifi_preference_fragment_id = R.id.simple_secure_wifi_preference_fragment_id;
        public static final int wifi_protected_label = R.id.wifi_protected_label;
    }

    public static final class Strings {
        private Strings() {
        }

        public static final int add_security = R.string.add_security;
        public static final int all = R.string.all;
        public static final int already_subscribed = R.string.already_subscribed;
        public static final int battery_saver_reenable_detailed = R.string.battery_saver_reenable_detailed;
        public static final int block_dialog_block_button = R.string.block_dialog_block_button;
        public static final int block_dialog_header = R.string.block_dialog_header;
        public static final int block_dialog_proceed_button = R.string.block_dialog_proceed_button;
        public static final int block_dialog_prompt = R.string.block_dialog_prompt;
        public static final int cancel_survey = R.string.cancel_survey;
        public static final int ccpa_request_toolbar_title = R.string.ccpa_request_toolbar_title;
        public static final int ccpa_sending = R.string.ccpa_sending;
        public static final int data_blocked_detailed = R.string.data_blocked_detailed;
        public static final int data_blocked_title = R.string.data_blocked_title;
        public static final int data_savings_more_emails = R.string.data_savings_more_emails;
        public static final int data_savings_more_videos = R.string.data_savings_more_videos;
        public static final int data_savings_more_web_pages = R.string.data_savings_more_web_pages;
        public static final int data_savings_unit_saved = R.string.data_savings_unit_saved;
        public static final int default_safe_web_category = R.string.default_safe_web_category;
        public static final int go_back = R.string.go_back;
        public static final int gotit = R.string.gotit;
        public static final int hint_problem_desc = R.string.hint_problem_desc;
        public static final int hint_problem_email = R.string.hint_problem_email;
        public static final int hint_problem_more_info = R.string.hint_problem_more_info;
        public static final int hint_problem_name = R.string.hint_problem_name;
        public static final int loading = R.string.loading;
        public static final int malware_category = R.string.malware_category;
        public static final int missing_data = R.string.missing_data;
        public static final int monthly = R.string.monthly;
        public static final int none_category = R.string.none_category;
        public static final int ok = R.string.ok;
        public static final int phishing_category = R.string.phishing_category;
        public static final int porn_category = R.string.porn_category;
        public static final int problem_desc_error = R.string.problem_desc_error;
        public static final int problem_email_error_empty = R.string.problem_email_error_empty;
        public static final int problem_email_error_invalid = R.string.problem_email_error_invalid;
        public static final int problem_more_info_error = R.string.problem_more_info_error;
        public static final int problem_name_error = R.string.problem_name_error;
        public static final int safe_web_category_malware = R.string.safe_web_category_malware;
        public static final int safe_web_category_phishing = R.string.safe_web_category_phishing;
        public static final int safe_web_category_porn = R.string.safe_web_category_porn;
        public static final int sending_problem_report = R.string.sending_problem_report;
        public static final int setup_wiz_cancel_negative = R.string.setup_wiz_cancel_negative;
        public static final int setup_wiz_cancel_positive = R.string.setup_wiz_cancel_positive;
        public static final int setup_wiz_cancel_title = R.string.setup_wiz_cancel_title;
        public static final int setup_wiz_cancel_wifi_message = R.string.setup_wiz_cancel_wifi_message;
        public static final int setup_wiz_cancel_wifi_negative = R.string.setup_wiz_cancel_wifi_negative;
        public static final int setup_wiz_cancel_wifi_position = R.string.setup_wiz_cancel_wifi_position;
        public static final int setup_wiz_cancel_wifi_title = R.string.setup_wiz_cancel_wifi_title;
        public static final int skip = R.string.skip;
        public static final int state_service_started = R.string.state_service_started;
        public static final int state_service_starting = R.string.state_service_starting;
        public static final int state_service_stopped = R.string.state_service_stopped;
        public static final int state_service_stopping = R.string.state_service_stopping;
        public static final int stats_speed_avg_objects = R.string.stats_speed_avg_objects;
        public static final int stats_speed_net_thruput = R.string.stats_speed_net_thruput;
        public static final int stats_speed_thruput_increase = R.string.stats_speed_thruput_increase;
        public static final int stats_speed_total_thruput = R.string.stats_speed_total_thruput;
        public static final int subscription_license_not_found_message = R.string.subscription_license_not_found_message;
        public static final int subscription_license_not_found_title = R.string.subscription_license_not_found_title;
        public static final int subscription_success = R.string.subscription_success;
        public static final int these_savings = R.string.these_savings;
        public static final int turn_off_confirmation = R.string.turn_off_confirmation;
        public static final int warning_disabled = R.string.warning_disabled;
        public static final int warning_disabled_detailed = R.string.warning_disabled_detailed;
        public static final int warning_unsecured_network = R.string.warning_unsecured_network;
        public static final int weekly = R.string.weekly;
        public static final int wifi_boost_unsupported_message = R.string.wifi_boost_unsupported_message;
        public static final int wifi_boost_unsupported_title = R.string.wifi_boost_unsupported_title;
    }

    public static final class String {
        private String() {
        }

        public static final int clear_data = R.string.clear_data;
        public static final int pref_mobolize = R.string.pref_mobolize;
    }

    public static final class string {
        private string() {
        }

        public static final int add_security = R.string.add_security;
        public static final int go_back = R.string.go_back;
        public static final int ok = R.string.ok;
        public static final int proceed = R.string.proceed;
        public static final int secure_server_location = R.string.secure_server_location;
        public static final int secure_wifi_cant_protect_site = R.string.secure_wifi_cant_protect_site;
        public static final int skip = R.string.skip;
        public static final int state_service_started = R.string.state_service_started;
        public static final int state_service_starting = R.string.state_service_starting;
        public static final int state_service_stopped = R.string.state_service_stopped;
        public static final int state_service_stopping = R.string.state_service_stopping;
        public static final int stats_speed_avg_objects = R.string.stats_speed_avg_objects;
        public static final int stats_speed_net_thruput = R.string.stats_speed_net_thruput;
        public static final int stats_speed_thruput_increase = R.string.stats_speed_thruput_increase;
        public static final int stats_speed_total_thruput = R.string.stats_speed_total_thruput;
        public static final int unknown_wifi = R.string.unknown_wifi;
        public static final int unsecured_wifi = R.string.unsecured_wifi;
    }

    public static final class StringRes {
        private StringRes() {
        }

        public static final int disconnect = R.string.disconnect;
        public static final int do_not_warn_title = R.string.do_not_warn_title;
        public static final int proceed = R.string.proceed;
        public static final int secure_wifi_down_dlg_msg = R.string.secure_wifi_down_dlg_msg;
        public static final int warning = R.string.warning;
    }

    public static final class Text {
        private Text() {
        }

        public static final int dns_error_invalid_ip_address = R.string.dns_error_invalid_ip_address;
        public static final int level_maximum = R.string.level_maximum;
        public static final int level_minimum = R.string.level_minimum;
        public static final int level_none = R.string.level_none;
        public static final int level_standard = R.string.level_standard;
    }

    public static final class Layout {
        private Layout() {
        }

        public static final int activity_cachefront = R.layout.activity_cachefront;
        public static final int activity_simple_icon_text = R.layout.activity_simple_icon_text;
        public static final int activity_support_request = R.layout.activity_support_request;
        public static final int add_security_dialog = R.layout.add_security_dialog;
        public static final int add_security_dialog_title = R.layout.add_security_dialog_title;
        public static final int battery_saver_disabled_dialog = R.layout.battery_saver_disabled_dialog;
        public static final int data_savings_seekbar_preference = R.layout.data_savings_seekbar_preference;
        public static final int debug_details_dialog = R.layout.debug_details_dialog;
        public static final int debug_info_fragment = R.layout.debug_info_fragment;
        public static final int debug_totals_row = R.layout.debug_totals_row;
        public static final int dialog_title = R.layout.dialog_title;
        public static final int dns_preference = R.layout.dns_preference;
        public static final int do_not_warn_list = R.layout.do_not_warn_list;
        public static final int do_not_warn_list_item = R.layout.do_not_warn_list_item;
        public static final int list_domain_item = R.layout.list_domain_item;
        public static final int list_header = R.layout.list_header;
        public static final int manage_space_activity = R.layout.manage_space_activity;
        public static final int mitm_warning_activity = R.layout.mitm_warning_activity;
        public static final int mitm_warning_dialog = R.layout.mitm_warning_dialog;
        public static final int mitm_warning_dialog_title = R.layout.mitm_warning_dialog_title;
        public static final int radio_preferences = R.layout.radio_preferences;
        public static final int remove_from_do_not_warn_dialog = R.layout.remove_from_do_not_warn_dialog;
        public static final int remove_from_do_not_warn_dialog_title = R.layout.remove_from_do_not_warn_dialog_title;
        public static final int remove_warnings_dialog = R.layout.remove_warnings_dialog;
        public static final int savings_fragment = R.layout.savings_fragment;
        public static final int secure_wifi_down_notification = R.layout.secure_wifi_down_notification;
        public static final int settings = R.layout.settings;
        public static final int setup_wizard = R.layout.setup_wizard;
        public static final int simple_data_saver_activity = R.layout.simple_data_saver_activity;
        public static final int simple_safe_web_activity = R.layout.simple_safe_web_activity;
        public static final int simple_wifi_boost_activity = R.layout.simple_wifi_boost_activity;
        public static final int statistics_fragment_dual = R.layout.statistics_fragment_dual;
        public static final int subscriptions_activity = R.layout.subscriptions_activity;
        public static final int survey_fragment = R.layout.survey_fragment;
        public static final int top_savers_view = R.layout.top_savers_view;
        public static final int two_button_dialog = R.layout.two_button_dialog;
        public static final int unsecured_wifi_network_activity = R.layout.unsecured_wifi_network_activity;
    }

    public static final class layout {
        private layout() {
        }

        public static final int simple_secure_wifi_activity = R.layout.simple_secure_wifi_activity;
    }

    public static final class Drawable {
        private Drawable() {
        }

        public static final int bond_wifi_wifi = R.drawable.bond_wifi_wifi;
        public static final int data_saver_off = R.drawable.data_saver_off;
        public static final int data_saver_on = R.drawable.data_saver_on;
        public static final int data_saver_vise = R.drawable.data_saver_vise;
        public static final int dbltap_off = R.drawable.dbltap_off;
        public static final int dbltap_on = R.drawable.dbltap_on;
        public static final int ic_action_back_dark = R.drawable.ic_action_back_dark;
        public static final int ic_action_more_vert = R.drawable.ic_action_more_vert;
        public static final int ic_action_previous = R.drawable.ic_action_previous;
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int safe_web_files = R.drawable.safe_web_files;
        public static final int safe_web_off = R.drawable.safe_web_off;
        public static final int safe_web_on = R.drawable.safe_web_on;
        public static final int secure_wifi = R.drawable.secure_wifi;
        public static final int secure_wifi_off = R.drawable.secure_wifi_off;
        public static final int secure_wifi_on = R.drawable.secure_wifi_on;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_action_clear = R.drawable.ic_action_clear;
        public static final int ic_action_vpn_key = R.drawable.ic_action_vpn_key;
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_notification_swf = R.drawable.ic_notification_swf;
        public static final int secure_wifi_wifi = R.drawable.secure_wifi_wifi;
    }

    public static final class Menu {
        private Menu() {
        }

        public static final int activity_cachefront = R.menu.activity_cachefront;
        public static final int help_only = R.menu.help_only;
        public static final int pr_only = R.menu.pr_only;
    }

    public static final class MenuRes {
        private MenuRes() {
        }

        public static final int do_not_warn_list_menu = R.menu.do_not_warn_list_menu;
    }

    public static final class Style {
        private Style() {
        }

        public static final int AlertDialogCustom = R.style.AlertDialogCustom;
        public static final int myDialog = R.style.myDialog;
    }

    public static final class StyleRes {
        private StyleRes() {
        }

        public static final int myDialog = R.style.myDialog;
    }

    public static final class Xml {
        private Xml() {
        }

        public static final int help = R.xml.help;
        public static final int simple_data_saver_preference_fragment = R.xml.simple_data_saver_preference_fragment;
        public static final int simple_safe_web_preference_fragment = R.xml.simple_safe_web_preference_fragment;
        public static final int simple_wifi_boost_preference_fragment = R.xml.simple_wifi_boost_preference_fragment;
    }

    public static final class xml {
        private xml() {
        }

        public static final int settingsfragment = R.xml.settingsfragment;
        public static final int simple_secure_wifi_preference_fragment = R.xml.simple_secure_wifi_preference_fragment;
    }

    public static final class Array {
        private Array() {
        }

        public static final int data_savings_level_names = R.array.data_savings_level_names;
    }

    public static final class array {
        private array() {
        }

        public static final int server_region_names = R.array.server_region_names;
        public static final int server_region_values = R.array.server_region_values;
        public static final int wifi_networks_to_secure_names = R.array.wifi_networks_to_secure_names;
    }

    public static final class Color {
        private Color() {
        }

        public static final int gray_margin_color = R.color.gray_margin_color;
    }

    public static final class ColorRes {
        private ColorRes() {
        }

        public static final int dark_gray = R.color.dark_gray;
    }

    public static final class Dimen {
        private Dimen() {
        }

        public static final int setup_wiz_preferences_text_size = R.dimen.setup_wiz_preferences_text_size;
    }
}
