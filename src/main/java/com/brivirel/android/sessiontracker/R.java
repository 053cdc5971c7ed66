package com.brivirel.android.sessiontracker;

public final class R {
    public static final class attr {
        public static final int font = 2130968820;
        public static final int fontProviderAuthority = 2130968822;
        public static final int fontProviderCerts = 2130968823;
        public static final int fontProviderFetchStrategy = 2130968824;
        public static final int fontProviderFetchTimeout = 2130968825;
        public static final int fontProviderPackage = 2130968826;
        public static final int fontProviderQuery = 2130968827;
        public static final int fontStyle = 2130968828;
        public static final int fontWeight = 2130968829;
    }
    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 2131034112;
    }
    public static final class color {
        public static final int notification_action_color_filter = 2131099894;
        public static final int notification_icon_bg_color = 2131099895;
        public static final int ripple_material_light = 2131099918;
        public static final int secondary_text_default_material_light = 2131099920;
    }
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131165333;
        public static final int compat_button_inset_vertical_material = 2131165334;
        public static final int compat_button_padding_horizontal_material = 2131165335;
        public static final int compat_button_padding_vertical_material = 2131165336;
        public static final int compat_control_corner_material = 2131165337;
        public static final int notification_action_icon_size = 2131165460;
        public static final int notification_action_text_size = 2131165461;
        public static final int notification_big_circle_margin = 2131165462;
        public static final int notification_content_margin_start = 2131165463;
        public static final int notification_large_icon_height = 2131165464;
        public static final int notification_large_icon_width = 2131165465;
        public static final int notification_main_column_padding_top = 2131165466;
        public static final int notification_media_narrow_margin = 2131165467;
        public static final int notification_right_icon_size = 2131165468;
        public static final int notification_right_side_padding_top = 2131165469;
        public static final int notification_small_icon_background_padding = 2131165470;
        public static final int notification_small_icon_size_as_large = 2131165471;
        public static final int notification_subtext_size = 2131165472;
        public static final int notification_top_pad = 2131165473;
        public static final int notification_top_pad_large_text = 2131165474;
    }
    public static final class drawable {
        public static final int notification_action_background = 2131231452;
        public static final int notification_bg = 2131231453;
        public static final int notification_bg_low = 2131231454;
        public static final int notification_bg_low_normal = 2131231455;
        public static final int notification_bg_low_pressed = 2131231456;
        public static final int notification_bg_normal = 2131231457;
        public static final int notification_bg_normal_pressed = 2131231458;
        public static final int notification_icon_background = 2131231459;
        public static final int notification_template_icon_bg = 2131231460;
        public static final int notification_template_icon_low_bg = 2131231461;
        public static final int notification_tile_bg = 2131231462;
        public static final int notify_panel_notification_icon_bg = 2131231463;
    }
    public static final class id {
        public static final int action_container = 2131296275;
        public static final int action_divider = 2131296277;
        public static final int action_image = 2131296279;
        public static final int action_text = 2131296286;
        public static final int actions = 2131296287;
        public static final int async = 2131296311;
        public static final int blocking = 2131296378;
        public static final int chronometer = 2131296430;
        public static final int forever = 2131296650;
        public static final int icon = 2131296738;
        public static final int icon_group = 2131296740;
        public static final int info = 2131296749;
        public static final int italic = 2131296751;
        public static final int line1 = 2131296768;
        public static final int line3 = 2131296769;
        public static final int normal = 2131296847;
        public static final int notification_background = 2131296848;
        public static final int notification_main_column = 2131296849;
        public static final int notification_main_column_container = 2131296850;
        public static final int right_icon = 2131297012;
        public static final int right_side = 2131297013;
        public static final int text = 2131297149;
        public static final int text2 = 2131297150;
        public static final int time = 2131297161;
        public static final int title = 2131297163;
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131361818;
    }
    public static final class layout {
        public static final int notification_action = 2131493088;
        public static final int notification_action_tombstone = 2131493089;
        public static final int notification_template_custom_big = 2131493096;
        public static final int notification_template_icon_group = 2131493097;
        public static final int notification_template_part_chronometer = 2131493101;
        public static final int notification_template_part_time = 2131493102;
    }
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131821014;
    }
    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131886462;
        public static final int TextAppearance_Compat_Notification_Info = 2131886463;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131886465;
        public static final int TextAppearance_Compat_Notification_Time = 2131886468;
        public static final int TextAppearance_Compat_Notification_Title = 2131886470;
        public static final int Widget_Compat_NotificationActionContainer = 2131886618;
        public static final int Widget_Compat_NotificationActionText = 2131886619;
    }
    public static final class styleable {
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = new int[]{2130968822, 2130968823, 2130968824, 2130968825, 2130968826, 2130968827};
        public static final int FontFamilyFont_font = 0;
        public static final int FontFamilyFont_fontStyle = 1;
        public static final int FontFamilyFont_fontWeight = 2;
        public static final int[] FontFamilyFont = new int[]{2130968820, 2130968828, 2130968829};
    }
}
