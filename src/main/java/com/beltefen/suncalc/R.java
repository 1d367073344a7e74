package com.beltefen.suncalc;

public final class R {
    public static final class array {
        public static final int calc_methods=0x7f050003;
        public static final int latidute_dir=0x7f050001;
        public static final int longitude_dir=0x7f050002;
        public static final int minAdjustment=0x7f050004;
        public static final int wallpaper_mode=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int about=0x7f020000;
        public static final int adbutbg=0x7f020001;
        public static final int asr=0x7f020002;
        public static final int bg_black=0x7f020003;
        public static final int close_window=0x7f020004;
        public static final int compass=0x7f020005;
        public static final int compass_direction=0x7f020006;
        public static final int current_time_date=0x7f020007;
        public static final int date=0x7f020008;
        public static final int default_theme=0x7f020009;
        public static final int donate_icon=0x7f02000a;
        public static final int donation=0x7f02000b;
        public static final int evening=0x7f02000c;
        public static final int fajir=0x7f02000d;
        public static final int ground_day=0x7f02000e;
        public static final int ground_night=0x7f02000f;
        public static final int icon=0x7f020010;
        public static final int icon_pro=0x7f020011;
        public static final int isha=0x7f020012;
        public static final int list=0x7f020013;
        public static final int list_bg=0x7f020014;
        public static final int location=0x7f020015;
        public static final int logo=0x7f020016;
        public static final int maghrib=0x7f020017;
        public static final int midnight=0x7f020018;
        public static final int moon_0=0x7f020019;
        public static final int moon_1=0x7f02001a;
        public static final int moon_10=0x7f02001b;
        public static final int moon_11=0x7f02001c;
        public static final int moon_12=0x7f02001d;
        public static final int moon_13=0x7f02001e;
        public static final int moon_14=0x7f02001f;
        public static final int moon_2=0x7f020020;
        public static final int moon_3=0x7f020021;
        public static final int moon_4=0x7f020022;
        public static final int moon_5=0x7f020023;
        public static final int moon_6=0x7f020024;
        public static final int moon_7=0x7f020025;
        public static final int moon_8=0x7f020026;
        public static final int moon_9=0x7f020027;
        public static final int moon_icon=0x7f020028;
        public static final int morning=0x7f020029;
        public static final int next_date=0x7f02002a;
        public static final int next_theme=0x7f02002b;
        public static final int night=0x7f02002c;
        public static final int night_icon=0x7f02002d;
        public static final int notify=0x7f02002e;
        public static final int notify_off=0x7f02002f;
        public static final int play=0x7f020030;
        public static final int preferences=0x7f020031;
        public static final int previous_date=0x7f020032;
        public static final int qibla_arrow=0x7f020033;
        public static final int sun=0x7f020034;
        public static final int sun_icon=0x7f020035;
        public static final int sunrise=0x7f020036;
        public static final int sunset=0x7f020037;
        public static final int target=0x7f020038;
        public static final int text_box=0x7f020039;
        public static final int text_box_onactive=0x7f02003a;
        public static final int today=0x7f02003b;
        public static final int update_theme=0x7f02003c;
        public static final int zohr=0x7f02003d;
    }
    public static final class id {
        public static final int TextView01=0x7f090008;
        public static final int aboutMenuItem=0x7f090038;
        public static final int act_about_logo=0x7f090001;
        public static final int act_about_moreapps=0x7f090003;
        public static final int act_about_probut=0x7f090004;
        public static final int act_about_title=0x7f090000;
        public static final int act_company_apps=0x7f090002;
        public static final int act_compass_close_but=0x7f090007;
        public static final int act_composs_bg=0x7f090005;
        public static final int act_composs_panel=0x7f090006;
        public static final int act_composs_info_lab=0x7f090009;
        public static final int act_location_input_gps_but=0x7f090011;
        public static final int act_location_input_lat_dir=0x7f09000e;
        public static final int act_location_input_lat_lab=0x7f09000b;
        public static final int act_location_input_lat_textfield=0x7f09000c;
        public static final int act_location_input_lon_dir=0x7f090010;
        public static final int act_location_input_lon_lab=0x7f09000d;
        public static final int act_location_input_lon_textfield=0x7f09000f;
        public static final int act_location_input_map_but=0x7f090012;
        public static final int act_location_input_ok_but=0x7f090013;
        public static final int act_location_input_title=0x7f09000a;
        public static final int act_map_select=0x7f090015;
        public static final int act_prayertime_method_lab=0x7f090017;
        public static final int act_prayertime_method_spinner=0x7f090018;
        public static final int act_prayertime_prayer_list=0x7f090019;
        public static final int act_prayertime_title_lab=0x7f090016;
        public static final int act_sunpanel_compass=0x7f09001f;
        public static final int act_sunpanel_list=0x7f09001e;
        public static final int act_sunpanel_moon=0x7f090020;
        public static final int ad=0x7f09001c;
        public static final int ad_button=0x7f09001b;
        public static final int ad_include=0x7f09001d;
        public static final int ad_layout=0x7f09001a;
        public static final int adjustmentsMenuItem=0x7f090031;
        public static final int changeDateMenuItem=0x7f09002d;
        public static final int changeLocationMenuItem=0x7f09002f;
        public static final int currentTimeMenuItem=0x7f09002c;
        public static final int dateMenuItem=0x7f090029;
        public static final int defaultThemeMenuItem=0x7f090035;
        public static final int infoMenuItem=0x7f090036;
        public static final int mapview=0x7f090014;
        public static final int nextDateMenuItem=0x7f09002b;
        public static final int nextThemeMenuItem=0x7f090033;
        public static final int notificationMenuItem=0x7f090030;
        public static final int playDemoMenuItem=0x7f090037;
        public static final int preDateMenuItem=0x7f09002a;
        public static final int preferencesMenuItem=0x7f09002e;
        public static final int temp_prayertime_adj_lab=0x7f090028;
        public static final int temp_prayertime_adjustment_spinner=0x7f090027;
        public static final int temp_prayertime_desc=0x7f090026;
        public static final int temp_prayertime_icon=0x7f090024;
        public static final int temp_prayertime_title=0x7f090025;
        public static final int template_other_apps_imagebut=0x7f090023;
        public static final int template_other_apps_lab=0x7f090022;
        public static final int template_other_apps_layout=0x7f090021;
        public static final int themesMenuItem=0x7f090032;
        public static final int updateThemeMenuItem=0x7f090034;
    }
    public static final class layout {
        public static final int act_about=0x7f030000;
        public static final int act_compass=0x7f030001;
        public static final int act_location_input=0x7f030002;
        public static final int act_maps=0x7f030003;
        public static final int act_prayertime_list=0x7f030004;
        public static final int ad=0x7f030005;
        public static final int main=0x7f030006;
        public static final int template_other_apps=0x7f030007;
        public static final int template_prayertime_edit_list=0x7f030008;
        public static final int template_prayertime_list=0x7f030009;
    }
    public static final class menu {
        public static final int setting_menu=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f060002;
        public static final int application_error=0x7f060006;
        public static final int buy_button=0x7f060007;
        public static final int check_license=0x7f060004;
        public static final int checking_license=0x7f060005;
        public static final int copyright=0x7f060001;
        public static final int donate=0x7f060000;
        public static final int lv_wp_description=0x7f060003;
        public static final int quit_button=0x7f060008;
        public static final int unlicensed_dialog_body=0x7f06000a;
        public static final int unlicensed_dialog_title=0x7f060009;
        public static final int wait_for_license_check=0x7f06000b;
    }
    public static final class style {
        public static final int contenttitle=0x7f070001;
        public static final int title=0x7f070000;
    }
    public static final class xml {
        public static final int lv_settings=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}
