package mobi.evnevik.android.candle;

public final class R {
    public static final class anim {
        public static final int animation_idle = 2130968576;
        public static final int animation1 = 2130968577;
        public static final int animation2 = 2130968578;
    }

    public static final class drawable {
        public static final int about_more_apps_entext = 2130837560;
        public static final int about_share_entext = 2130837563;
        public static final int about_website_entext = 2130837531;
        public static final int candle_flame_blue = 2130837510;
        public static final int candle_flame_deep_blue = 2130837513;
        public static final int candle_flame_purple = 2130837511;
        public static final int candle_flame_red = 2130837512;
        public static final int g_102_first_bg_entext = 2130837550;
        public static final int g_102_second_bg_entext = 2130837552;
        public static final int g_102_third_bg_entext = 2130837554;
        public static final int main_bg = 2130837506;
        public static final int main_bg1 = 2130837507;
    }

    public static final class id {
        public static final int about_button = 2131427362;
        public static final int calibration_start_button = 2131427339;
        public static final int candle_view = 2131427356;
        public static final int decibel = 2131427337;
        public static final int decibel_level = 2131427360;
        public static final int dialog_ex_btn_area = 2131427346;
        public static final int dialog_ex_btn_cancel = 2131427348;
        public static final int dialog_ex_btn_hide = 2131427353;
        public static final int dialog_ex_btn_hide_container = 2131427354;
        public static final int dialog_ex_btn_ok = 2131427347;
        public static final int dialog_ex_grid = 2131427350;
        public static final int dialog_ex_grid_item_image = 2131427351;
        public static final int dialog_ex_grid_item_text = 2131427352;
        public static final int dialog_ex_more_title = 2131427349;
        public static final int dialog_ex_title = 2131427345;
        public static final int eula_link = 2131427336;
        public static final int first_page = 2131427369;
        public static final int flame = 2131427358;
        public static final int gift_button = 2131427365;
        public static final int mode_button = 2131427361;
        public static final int more_button = 2131427332;
        public static final int progressBar = 2131427338;
        public static final int root_layout = 2131427355;
        public static final int second_page = 2131427370;
        public static final int setting_button = 2131427363;
        public static final int share_button = 2131427330;
        public static final int start_button = 2131427359;
        public static final int start_page_button = 2131427372;
        public static final int third_page = 2131427371;
        public static final int version_label = 2131427335;
        public static final int website_button = 2131427331;
    }

    public static final class layout {
        public static final int about = 2130903040;
        public static final int calibration = 2130903041;
        public static final int dialog_ex = 2130903043;
        public static final int dialog_ex_grid_item = 2130903044;
        public static final int dialog_ex_simple = 2130903045;
        public static final int dialog_ex_simple_with_hide = 2130903046;
        public static final int dialog_ex_with_hide = 2130903047;
        public static final int main = 2130903048;
        public static final int g_100 = 2130903050;
        public static final int g_102 = 2130903051;
    }

    public static final class raw {
        public static final int sound_candle = 2131099648;
    }

    public static final class string {
        public static final int about_eula_link = 2131296289;
        public static final int about_more_apps_uri = 2131296290;
        public static final int about_share_message = 2131296260;
        public static final int about_share_subject = 2131296259;
        public static final int about_website_uri = 2131296291;
        public static final int action_about = 2131296262;
        public static final int action_setting = 2131296261;
        public static final int app_name = 2131296256;
        public static final int calibration_start = 2131296275;
        public static final int calibration_start_run = 2131296276;
        public static final int calibration_value1 = 2131296279;
        public static final int EVNEVIK_AD_SDK_ID = 2131296293;
        public static final int EVNEVIK_APP_LANG_DEF = 2131296294;
        public static final int EVNEVIK_CHANNEL = 2131296292;
    }

    public static final class xml {
        public static final int preferences = 2131034112;
    }
}
