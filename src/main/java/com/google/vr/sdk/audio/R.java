package com.google.vr.sdk.audio;

public final class R {
    public static final class id {
        public static final int back_button = 2131165202;
        public static final int divider = 2131165215;
        public static final int transition_bottom_frame = 2131165276;
        public static final int transition_frame = 2131165277;
        public static final int transition_icon = 2131165278;
        public static final int transition_question_text = 2131165279;
        public static final int transition_switch_action = 2131165280;
        public static final int transition_text = 2131165281;
        public static final int transition_top_frame = 2131165282;
        public static final int ui_alignment_marker = 2131165283;
        public static final int ui_back_button = 2131165284;
        public static final int ui_settings_icon = 2131165286;
    }

    public static final class layout {
        public static final int back_button = 2131296281;
        public static final int transition_view = 2131296295;
        public static final int ui_layer = 2131296296;
        public static final int ui_layer_with_portrait_support = 2131296297;
    }

    public static final class style {
        public static final int CardboardDialogTheme = 2131558547;
        public static final int UiButton = 2131558650;
    }

    public static final class string {
        public static final int back_button_content_description = 2131492884;
        public static final int cancel_button = 2131492885;
        public static final int dialog_message_no_cardboard = 2131492886;
        public static final int dialog_message_setup = 2131492887;
        public static final int dialog_title = 2131492888;
        public static final int dialog_title_warning = 2131492889;
        public static final int dialog_vr_core_not_enabled = 2131492890;
        public static final int dialog_vr_core_not_installed = 2131492891;
        public static final int go_to_playstore_button = 2131492892;
        public static final int go_to_vr_listeners_settings_button = 2131492893;
        public static final int gvr_vr_mode_component = 2131492894;
        public static final int no_browser_text = 2131492895;
        public static final int place_your_phone_into_cardboard = 2131492896;
        public static final int place_your_viewer_into_viewer_format = 2131492897;
        public static final int settings_button_content_description = 2131492898;
        public static final int setup_button = 2131492899;
        public static final int switch_viewer_action = 2131492901;
        public static final int switch_viewer_prompt = 2131492902;
    }

    public static final class drawable {
        public static final int ic_settings_48dp = 2131099732;
        public static final int quantum_ic_arrow_back_white_24 = 2131099735;
        public static final int quantum_ic_arrow_downward_white_24 = 2131099736;
        public static final int quantum_ic_arrow_upward_white_24 = 2131099737;
        public static final int quantum_ic_settings_white_24 = 2131099738;
        public static final int rippleable = 2131099740;
        public static final int transition = 2131099743;
    }

    public static final class dimen {
        public static final int alignment_marker_margin = 2131034179;
        public static final int alignment_marker_thickness = 2131034180;
        public static final int transition_bottom_bar_height = 2131034189;
    }

    public static final class color {
        public static final int alignment_marker_color = 2130968592;
        public static final int white_transparent = 2130968650;
    }
}
