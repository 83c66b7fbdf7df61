package com.draneren.smarttimetable;

/**
 * Resource identifiers class.
 */
public final class R {
    
    private R() { } // Private constructor to prevent instantiation
    
    public static final class drawable {
        public static int ic_bar_chart = 0x7f050000;
        public static int ic_content_paste = 0x7f050007;
        public static int ic_domain = 0x7f050008;
        public static int ic_help_outline = 0x7f050009;
        public static int ic_launcher_background = 0x7f05000a;
        public static int ic_launcher_foreground = 0x7f05000b;
        public static int ic_lock_open = 0x7f05000c;
        public static int ic_school = 0x7f05000d;
        public static int mascot_cat = 0x7f05000e;
        public static int mascot_cat_lie = 0x7f05000f;
        public static int smartcat_curl_00 = 0x7f05001d;
        public static int smartcat_curl_01 = 0x7f05001e;
        public static int smartcat_curl_02 = 0x7f05001f;
        public static int smartcat_curl_03 = 0x7f050020;
        public static int smartcat_curl_04 = 0x7f050021;
        public static int smartcat_curl_05 = 0x7f050022;
        public static int smartcat_curl_06 = 0x7f050023;
        public static int smartcat_curl_07 = 0x7f050024;
        
        private drawable() { } // Private constructor
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
        
        private mipmap() { } // Private constructor
    }
    
    public static final class raw {
        public static int notif_bell = 0x7f0a0000;
        public static int notif_bird = 0x7f0a0001;
        public static int notif_bubbles = 0x7f0a0002;
        public static int notif_meow = 0x7f0a0003;
        
        private raw() { } // Private constructor
    }
    
    public static final class string {
        // App info
        public static int app_id = 0x7f0b0007;
        public static int app_version = 0x7f0b000b;
        public static int app_version_code = 0x7f0b000c;
        public static int app_release_date = 0x7f0b000a;
        public static int build_variant = 0x7f0b0016;
        public static int min_sdk = 0x7f0b009b;
        public static int target_sdk = 0x7f0b00b6;
        public static int app_disabled_title = 0x7f0b0006;
        public static int app_disabled_message = 0x7f0b0004;
        public static int app_disabled_contact_support = 0x7f0b0002;
        public static int app_disabled_retry_button = 0x7f0b0005;
        public static int app_disabled_last_verified = 0x7f0b0003;
        public static int license_revoked_title = 0x7f0b005b;
        public static int license_revoked_message = 0x7f0b0058;
        public static int license_revoked_reason = 0x7f0b0059;
        public static int license_revoked_timestamp = 0x7f0b005a;
        public static int license_verification_failed = 0x7f0b005e;
        public static int contact_support_for_license = 0x7f0b0026;
        public static int offline_until_verified = 0x7f0b00a0;
        public static int grace_period_default = 0x7f0b0050;
        public static int force_logout_title = 0x7f0b004e;
        public static int force_logout_description = 0x7f0b0046;
        public static int force_logout_initiated_title = 0x7f0b004a;
        public static int force_logout_initiated_message = 0x7f0b0049;
        public static int force_logout_countdown_display = 0x7f0b0044;
        public static int force_logout_completed_title = 0x7f0b0043;
        public static int force_logout_completed_message = 0x7f0b0040;
        public static int force_logout_logout_now = 0x7f0b004b;
        public static int force_logout_session_terminating = 0x7f0b004d;
        public static int force_logout_return_to_login = 0x7f0b004c;
        public static int force_logout_grace_period = 0x7f0b0048;
        public static int force_logout_check_interval = 0x7f0b003f;
        public static int force_logout_countdown_title = 0x7f0b0045;
        public static int force_logout_completed_reason = 0x7f0b0041;
        public static int force_logout_completed_timestamp = 0x7f0b0042;
        public static int standard_mode_title = 0x7f0b00ad;
        public static int standard_mode_description = 0x7f0b00ab;
        public static int standard_mode_details = 0x7f0b00ac;
        public static int license_verification_title = 0x7f0b005f;
        public static int license_verification_description = 0x7f0b005c;
        public static int app_name = 0x7f0b0009;
        public static int add_period = 0x7f0b00c9;

        public static int privacy_policy_link = 0x7f0b00a2;
        public static int cancel = 0x7f0b001f;
        public static int gdpr_compliance_notice = 0x7f0b004f;
        public static int coppa_compliance_notice = 0x7f0b0027;
        public static int terms_of_service_link = 0x7f0b00ba;

        public static int about_tab_title = 0x7f0b0000;
        public static int info_tab_title = 0x7f0b0053;
        public static int version_label = 0x7f0b00c3;
        public static int version_full = 0x7f0b00c2;
        public static int version_release_date = 0x7f0b00c4;
        public static int whats_new_title = 0x7f0b00c6;
        public static int support_title = 0x7f0b00b3;
        public static int audit_log_title = 0x7f0b0013;
        public static int audit_event_verification_passed = 0x7f0b0012;
        public static int audit_event_verification_failed = 0x7f0b0011;
        public static int audit_event_license_revoked = 0x7f0b000e;
        public static int audit_event_force_logout_issued = 0x7f0b000d;
        public static int audit_event_offline_mode_entered = 0x7f0b000f;
        public static int audit_event_offline_mode_exited = 0x7f0b0010;
        public static int command_type_logout = 0x7f0b0023;
        public static int feature_1_instant_revocation = 0x7f0b0030;
        public static int feature_2_force_logout = 0x7f0b0031;
        public static int feature_3_real_time_verification = 0x7f0b0032;
        public static int feature_4_device_blocklist = 0x7f0b0033;
        public static int feature_5_offline_fallback = 0x7f0b0034;
        public static int feature_6_audit_logging = 0x7f0b0035;
        public static int features_enabled_title = 0x7f0b003e;
        public static int security_features_badge = 0x7f0b00a8;
        public static int production_status = 0x7f0b00a3;
        public static int copyright = 0x7f0b0028;
        public static int developed_by = 0x7f0b002c;
        public static int app_id_label = 0x7f0b0008;
        public static int build_variant_label = 0x7f0b0017;
        public static int min_sdk_label = 0x7f0b009c;
        public static int target_sdk_label = 0x7f0b00b7;
        public static int technical_details_title = 0x7f0b00b8;
        public static int license_verification_details = 0x7f0b005d;
        public static int force_logout_details = 0x7f0b0047;

        public static int working_modes_title = 0x7f0b00c8;
        public static int working_modes_subtitle = 0x7f0b00c7;
        public static int feature_audit_logging = 0x7f0b0036;
        public static int feature_real_time_verification = 0x7f0b003d;
        public static int feature_offline_support = 0x7f0b003c;
        public static int feature_encryption = 0x7f0b0038;
        public static int feature_cloud_backup = 0x7f0b0037;
        public static int feature_multi_language = 0x7f0b003b;
        public static int feature_force_logout = 0x7f0b0039;
        public static int feature_license_revocation = 0x7f0b003a;
        public static int verification_ok = 0x7f0b00c1;
        public static int verification_checking = 0x7f0b00bd;
        public static int verification_failed = 0x7f0b00be;
        public static int verification_offline = 0x7f0b00c0;
        public static int verification_next_check = 0x7f0b00bf;

        public static int license_check_interval = 0x7f0b0054;
        public static int license_checking = 0x7f0b0056;
        public static int license_verified = 0x7f0b0060;
        public static int license_offline_support = 0x7f0b0057;
        public static int license_check_interval_display = 0x7f0b0055;
        public static int command_type_revoke_device = 0x7f0b0024;
        public static int command_type_terminate_session = 0x7f0b0025;

        public static int ok = 0x7f0b00a1;
        public static int save = 0x7f0b00a7;
        public static int back = 0x7f0b0015;
        public static int next = 0x7f0b009e;
        public static int close = 0x7f0b0020;
        public static int delete = 0x7f0b002b;
        public static int loading = 0x7f0b0061;
        public static int done = 0x7f0b002d;
        public static int retry = 0x7f0b00a6;

        public static int error = 0x7f0b002f;
        public static int warning = 0x7f0b00c5;
        public static int success = 0x7f0b00b2;
        
        private string() { } // Private constructor
    }
    
    public static final class color {
        public static int black = 0x7f030002;
        public static int white = 0x7f03000e;
        public static int purple_200 = 0x7f030007;
        public static int purple_500 = 0x7f030008;
        public static int purple_700 = 0x7f030009;
        public static int teal_200 = 0x7f03000a;
        public static int teal_700 = 0x7f03000b;

        private color() { } // Private constructor
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int file_paths = 0x7f0e0002;
        public static int network_security_config = 0x7f0e0003;

        private xml() { } // Private constructor
    }

    public static final class style {
        public static int Theme_SmartTimetable = 0x7f0c0009;

        private style() { } // Private constructor
    }
}
