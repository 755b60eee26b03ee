package com.syrotro.gcloud.msdk.pixui.core;

public final class R {
    private R() {}
    public static final class style {
        public static final int DialogTransparentFullScreen=2131558562;

        public static final int MSDK=2131558563;

        public static final int MSDK_Bind_Button_Normal=2131558564;
        public static final int MSDK_Bind_Button_Normal_Clickable=2131558565;
        public static final int MSDK_Bind_Checkbox=2131558566;
        public static final int MSDK_Bind_Window_Inner=2131558567;
        public static final int MSDK_Bind_Window_Outer_Background=2131558568;
        public static final int MSDK_Policy_Confirm_Button_Large=2131558569;
        public static final int MSDK_Policy_Confirm_Button_Large_Size=2131558570;
        public static final int MSDK_Policy_Confirm_Button_Small=2131558571;
        public static final int MSDK_Policy_Confirm_Button_Small_Size=2131558572;
        public static final int MSDK_Policy_Content_Window=2131558573;
        public static final int MSDK_Policy_Other_Button_Large=2131558574;
        public static final int MSDK_Policy_Other_Button_Small=2131558575;
        public static final int MSDK_Policy_Popup=2131558576;
        public static final int MSDK_Policy_Popup_Permission_Second=2131558577;
        public static final int MSDK_Policy_Title=2131558578;
        public static final int MSDK_Policy_Window_Inner=2131558579;

        public static final int MSDK_VerificationCode_TextView=2131558580;

        public static final int MSDKPolicyTheme=2131558581;

        public static final int MSDKPopupDefaultDialog=2131558582;

        public static final int MSDKPopupDialogWindowAnim=2131558583;

        public static final int UE4BaseTheme=2131558704;

        public static final int UE4SplashTheme=2131558705;

        public static final int msdk_dialog_button_default=2131558782;

        public static final int msdk_dialog_button_land=2131558783;

        public static final int msdk_dialog_button_land_other=2131558784;

        public static final int msdk_dialog_button_other=2131558785;

        private style() {}
    }
    public static final class string {
        public static final int cancel=2131492938;

        public static final int msdk_bind_account_exists=2131492983;

        public static final int msdk_bind_and=2131492984;

        public static final int msdk_bind_button_confirm=2131492985;

        public static final int msdk_bind_button_next=2131492986;

        public static final int msdk_bind_email_hint=2131492987;

        public static final int msdk_bind_enter_valid_verification_code=2131492988;

        public static final int msdk_bind_enter_verification_code=2131492989;

        public static final int msdk_bind_enter_your_email=2131492990;

        public static final int msdk_bind_not_get_verification_code=2131492991;

        public static final int msdk_bind_please_enter_valid_email=2131492992;

        public static final int msdk_bind_privacy_policy=2131492993;

        public static final int msdk_bind_receive_email_notice=2131492994;

        public static final int msdk_bind_resend=2131492995;

        public static final int msdk_bind_terms_of_service=2131492996;

        public static final int msdk_bind_verification_sent_notification=2131492997;

        public static final int msdk_bind_you_are_all_set=2131492998;

        public static final int msdk_permission_layout_confirm_button_text=2131493004;

        public static final int msdk_permission_layout_second_confirm_button_text=2131493005;

        public static final int msdk_permission_layout_second_quit_button_text=2131493006;

        public static final int msdk_permission_layout_second_request_permission_msg=2131493007;

        public static final int msdk_permission_layout_second_setting_button_text=2131493008;

        public static final int msdk_permission_layout_second_title=2131493009;

        public static final int msdk_permission_layout_title=2131493010;

        public static final int msdk_policy_layout_confirm_button_text=2131493011;

        public static final int msdk_policy_layout_reject_button_text=2131493012;

        public static final int msdk_policy_layout_title=2131493013;

        public static final int msdkpopup_dialog_common_agree=2131493031;

        public static final int msdkpopup_dialog_common_cancel=2131493032;

        public static final int msdkpopup_dialog_common_confirm=2131493033;

        public static final int msdkpopup_dialog_common_reject=2131493034;

        private string() {}
    }
    public static final class layout {
        public static final int activity_msdk_policy=2131361821;

        public static final int activity_msdk_policy_v2=2131361822;

        public static final int layout_msdk_bind_ui_enter_email=2131361828;

        public static final int layout_msdk_bind_ui_enter_verifycode=2131361829;

        public static final int layout_msdk_verify_code=2131361830;

        public static final int msdk_bind_ui_container=2131361834;

        public static final int msdk_permission_layout=2131361835;

        public static final int msdk_permission_layout_second=2131361836;

        public static final int msdk_policy_layout=2131361837;

        public static final int msdkpopup_dialog_fragment_layout=2131361843;

        public static final int msdkpopup_dialog_policy_layout=2131361844;

        public static final int msdkpopup_dialog_richtext_layout=2131361845;

        public static final int msdkpopup_dialog_webview_layout=2131361846;

        private layout() {}
    }
    public static final class id {
        public static final int edit_text_view=2131230796;

        public static final int layout_msdk_bind_ui_enter_email=2131230826;

        public static final int layout_msdk_bind_ui_enter_verify_code=2131230827;

        public static final int msdk_bind_email_check_group=2131230843;

        public static final int msdk_bind_email_input_edittext=2131230844;

        public static final int msdk_bind_email_notice_textview=2131230845;

        public static final int msdk_bind_email_title=2131230846;

        public static final int msdk_bind_enter_verify_code_home_layout=2131230847;

        public static final int msdk_bind_enter_verifycode_title=2131230848;

        public static final int msdk_bind_not_get_code=2131230849;

        public static final int msdk_bind_not_get_code_textview=2131230850;

        public static final int msdk_bind_receive_email=2131230851;

        public static final int msdk_bind_receive_email_check_group=2131230852;

        public static final int msdk_bind_resend=2131230853;

        public static final int msdk_bind_resent_countdown=2131230854;

        public static final int msdk_bind_ui_back=2131230855;

        public static final int msdk_bind_ui_bg_container=2131230856;

        public static final int msdk_bind_ui_close=2131230857;

        public static final int msdk_bind_ui_email_confirm_button=2131230858;

        public static final int msdk_bind_ui_email_next_button=2131230859;

        public static final int msdk_bind_ui_main_container=2131230860;

        public static final int msdk_bind_ui_receive_email_notice_checkbox=2131230861;

        public static final int msdk_bind_ui_send_email_notice_checkbox=2131230862;

        public static final int msdk_bind_ui_success_textview=2131230863;

        public static final int msdk_bind_ui_terms_and_policy_text=2131230864;

        public static final int msdk_bind_verification_sent_notification=2131230865;

        public static final int msdk_bind_verify_code_layout=2131230866;

        public static final int msdk_bind_verify_code_notice=2131230867;

        public static final int msdk_bindui_success_layout=2131230868;

        public static final int msdk_perimission_layout=2131230869;

        public static final int msdk_perimission_layout_second=2131230870;

        public static final int msdk_permission_btn_layout=2131230871;

        public static final int msdk_permission_confirm_btn=2131230872;

        public static final int msdk_permission_content_tv=2131230873;

        public static final int msdk_permission_second_btn_layout=2131230874;

        public static final int msdk_permission_second_confirm_btn=2131230875;

        public static final int msdk_permission_second_content_tv=2131230876;

        public static final int msdk_permission_second_quit_btn=2131230877;

        public static final int msdk_permission_second_setting_btn=2131230878;

        public static final int msdk_permission_second_title_tv=2131230879;

        public static final int msdk_permission_title_tv=2131230880;

        public static final int msdk_policy_btn_layout=2131230881;

        public static final int msdk_policy_confirm_btn=2131230882;

        public static final int msdk_policy_content_tv=2131230883;

        public static final int msdk_policy_layout=2131230884;

        public static final int msdk_policy_reject_btn=2131230885;

        public static final int msdk_policy_title_tv=2131230886;

        public static final int msdkpopup_policy_dialog_cancel=2131230887;

        public static final int msdkpopup_policy_dialog_confirm=2131230888;

        public static final int msdkpopup_policy_dialog_content=2131230889;

        public static final int msdkpopup_policy_dialog_html_view=2131230890;

        public static final int msdkpopup_richtext_dialog_cancel=2131230891;

        public static final int msdkpopup_richtext_dialog_close=2131230892;

        public static final int msdkpopup_richtext_dialog_confirm=2131230893;

        public static final int msdkpopup_richtext_dialog_content=2131230894;

        public static final int msdkpopup_richtext_dialog_html_view=2131230895;

        public static final int msdkpopup_webview_dialog_back=2131230896;

        public static final int msdkpopup_webview_dialog_close=2131230897;

        public static final int msdkpopup_webview_dialog_container=2131230898;

        public static final int msdkpopup_webview_dialog_refresh=2131230899;

        public static final int tv_0=2131231003;

        public static final int tv_1=2131231004;

        public static final int tv_2=2131231005;

        public static final int tv_3=2131231006;

        public static final int tv_4=2131231007;

        public static final int tv_5=2131231008;

        private id() {}
    }
    public static final class drawable {
        public static final int btn_bg=2131165269;

        public static final int msdk_bind_checkbox_selector=2131165299;

        public static final int msdk_bind_ui_button_disabled_bg=2131165300;

        public static final int msdk_bind_ui_button_enabled_bg=2131165301;

        public static final int msdk_bind_ui_button_selector=2131165302;

        public static final int msdk_bind_ui_circle_checked=2131165303;

        public static final int msdk_bind_ui_gradient_bg=2131165304;

        public static final int msdk_bind_ui_inner_window_bg=2131165305;

        public static final int msdk_bind_ui_text_line=2131165306;

        public static final int msdk_img_icon_bind_back=2131165307;

        public static final int msdk_img_icon_bind_cancel=2131165308;

        public static final int msdk_img_icon_check_white=2131165309;

        public static final int msdk_img_icon_checkbox_checked=2131165310;

        public static final int msdk_img_icon_checkbox_unchecked=2131165311;

        public static final int msdk_policy_bg=2131165312;

        public static final int msdk_policy_confirm_button_bg=2131165313;

        public static final int msdk_policy_confirm_button_bg_pressed=2131165314;

        public static final int msdk_policy_confirm_button_selector=2131165315;

        public static final int msdk_policy_dialog_bg=2131165316;

        public static final int msdk_policy_dialog_grey_bg=2131165317;

        public static final int msdk_policy_grey_bg=2131165318;

        public static final int msdk_policy_layout_button_group_bg=2131165319;

        public static final int msdk_policy_layout_inner_window_bg=2131165320;

        public static final int msdk_policy_other_button_bg=2131165321;

        public static final int msdk_policy_other_button_bg_pressed=2131165322;

        public static final int msdk_policy_other_button_selector=2131165323;

        public static final int msdk_popup_back=2131165324;

        public static final int msdk_popup_close=2131165325;

        public static final int msdk_popup_refresh=2131165326;

        public static final int msdknotify=2131165346;

        public static final int msdkpopup_dialog_button_bg=2131165347;

        public static final int msdkpopup_dialog_other_button_bg=2131165348;

        public static final int msdkpopup_dialog_window_write_bg=2131165349;

        public static final int webview_bg=2131165392;

        private drawable() {}
    }
    public static final class dimen {
        public static final int button_area_height=2131099725;

        public static final int button_bottom_margin=2131099726;

        public static final int button_distance=2131099727;

        public static final int button_height=2131099728;

        public static final int button_left_margin=2131099729;

        public static final int button_text_size=2131099730;

        public static final int content_view_height=2131099739;

        public static final int content_view_width=2131099740;

        public static final int dialog_window_bottom_padding=2131099742;

        public static final int dialog_window_leading_padding=2131099743;

        public static final int dialog_window_top_padding=2131099744;

        public static final int msdk_bind_checked_height=2131099764;

        public static final int msdk_bind_checked_width=2131099765;

        public static final int msdk_bind_edittext_with=2131099766;

        public static final int msdk_bind_home_page_height=2131099767;

        public static final int msdk_bind_home_page_outer_height=2131099768;

        public static final int msdk_bind_home_page_outer_width=2131099769;

        public static final int msdk_bind_home_page_width=2131099770;

        public static final int msdk_bind_icon_height=2131099771;

        public static final int msdk_bind_icon_width=2131099772;

        public static final int msdk_bind_next_button_height=2131099773;

        public static final int msdk_bind_next_button_with=2131099774;

        public static final int msdk_bind_space_positive_10=2131099775;

        public static final int msdk_bind_space_positive_13_5=2131099776;

        public static final int msdk_bind_space_positive_15=2131099777;

        public static final int msdk_bind_space_positive_2=2131099778;

        public static final int msdk_bind_space_positive_210=2131099779;

        public static final int msdk_bind_space_positive_22=2131099780;

        public static final int msdk_bind_space_positive_27=2131099781;

        public static final int msdk_bind_space_positive_31_5=2131099782;

        public static final int msdk_bind_space_positive_35=2131099783;

        public static final int msdk_bind_space_positive_40=2131099784;

        public static final int msdk_bind_space_positive_43=2131099785;

        public static final int msdk_bind_space_positive_43_75=2131099786;

        public static final int msdk_bind_space_positive_5=2131099787;

        public static final int msdk_bind_space_positive_58=2131099788;

        public static final int msdk_bind_space_positive_72=2131099789;

        public static final int msdk_bind_space_positive_73=2131099790;

        public static final int msdk_bind_space_positive_7_5=2131099791;

        public static final int msdk_bind_space_positive_8_5=2131099792;

        public static final int msdk_bind_space_positive_90=2131099793;

        public static final int msdk_bind_ui_text_size_10=2131099794;

        public static final int msdk_bind_ui_text_size_12_5=2131099795;

        public static final int msdk_bind_ui_text_size_13=2131099796;

        public static final int msdk_bind_ui_text_size_15=2131099797;

        public static final int msdk_bind_ui_text_size_17_5=2131099798;

        public static final int msdk_bind_ui_text_size_22_5=2131099799;

        public static final int msdk_bind_ui_text_size_30=2131099800;

        public static final int msdk_bind_verify_code_view_height=2131099801;

        public static final int msdk_bind_verify_code_view_width=2131099802;

        public static final int msdk_permission_layout_button_margin=2131099803;

        public static final int msdk_permission_layout_second_button_group_height=2131099804;

        public static final int msdk_permission_layout_second_content_height=2131099805;

        public static final int msdk_permission_layout_second_title_text_size=2131099806;

        public static final int msdk_permission_layout_title_text_size=2131099807;

        public static final int msdk_permisson_layout_button_group_height=2131099808;

        public static final int msdk_policy_button_corner_radius=2131099809;

        public static final int msdk_policy_button_text_size=2131099810;

        public static final int msdk_policy_content_height=2131099811;

        public static final int msdk_policy_content_text_size=2131099812;

        public static final int msdk_policy_content_width=2131099813;

        public static final int msdk_policy_dialog_button_height=2131099814;

        public static final int msdk_policy_dialog_button_land_height=2131099815;

        public static final int msdk_policy_dialog_button_land_margin=2131099816;

        public static final int msdk_policy_dialog_button_land_width=2131099817;

        public static final int msdk_policy_dialog_button_margin=2131099818;

        public static final int msdk_policy_dialog_button_width=2131099819;

        public static final int msdk_policy_dialog_content_height=2131099820;

        public static final int msdk_policy_dialog_content_land_height=2131099821;

        public static final int msdk_policy_dialog_content_land_margin=2131099822;

        public static final int msdk_policy_dialog_content_land_padding=2131099823;

        public static final int msdk_policy_dialog_content_margin=2131099824;

        public static final int msdk_policy_dialog_content_padding=2131099825;

        public static final int msdk_policy_dialog_content_top_padding=2131099826;

        public static final int msdk_policy_dialog_title_land_margin=2131099827;

        public static final int msdk_policy_dialog_title_land_textsize=2131099828;

        public static final int msdk_policy_dialog_title_margin=2131099829;

        public static final int msdk_policy_dialog_title_textsize=2131099830;

        public static final int msdk_policy_dialog_window_grey_bg_height=2131099831;

        public static final int msdk_policy_dialog_window_grey_bg_width=2131099832;

        public static final int msdk_policy_dialog_window_height=2131099833;

        public static final int msdk_policy_dialog_window_width=2131099834;

        public static final int msdk_policy_large_button_height=2131099835;

        public static final int msdk_policy_large_button_width=2131099836;

        public static final int msdk_policy_layout_button_group_height=2131099837;

        public static final int msdk_policy_layout_title_text_size=2131099838;

        public static final int msdk_policy_popup_window_grey_bg_height=2131099839;

        public static final int msdk_policy_popup_window_grey_bg_width=2131099840;

        public static final int msdk_policy_popup_window_height=2131099841;

        public static final int msdk_policy_popup_window_height_second=2131099842;

        public static final int msdk_policy_popup_window_width=2131099843;

        public static final int msdk_policy_popup_window_width_second=2131099844;

        public static final int msdk_policy_positive_space_width_12dp=2131099845;

        public static final int msdk_policy_positive_space_width_16dp=2131099846;

        public static final int msdk_policy_positive_space_width_24dp=2131099847;

        public static final int msdk_policy_positive_space_width_30dp=2131099848;

        public static final int msdk_policy_small_button_height=2131099849;

        public static final int msdk_policy_small_button_margin=2131099850;

        public static final int msdk_policy_small_button_width=2131099851;

        public static final int msdk_popup_dialog_common_bt_margin=2131099852;

        public static final int msdk_popup_dialog_common_bt_size=2131099853;

        public static final int msdk_popup_richtext_dialog_button_height=2131099854;

        public static final int msdk_popup_richtext_dialog_button_width=2131099855;

        public static final int msdk_popup_richtext_dialog_layout_height=2131099856;

        public static final int msdk_popup_richtext_dialog_layout_width=2131099857;

        public static final int msdk_popup_richtext_dialog_richtext_height=2131099858;

        public static final int msdk_popup_richtext_dialog_richtext_padding=2131099859;

        public static final int msdk_popup_webview_dialog_refresh_bt_size=2131099860;

        public static final int webview_font_size=2131099900;

        private dimen() {}
    }
    public static final class color {
        public static final int bg_gray=2131034150;

        public static final int button_bg_blue_color=2131034161;

        public static final int button_bg_pressed_color=2131034162;

        public static final int msdk_button_bg_color_13c9c5=2131034213;

        public static final int msdk_button_bg_color_397afe=2131034214;

        public static final int msdk_button_bg_disabled_color_bcbcbc=2131034215;

        public static final int msdk_button_color=2131034216;

        public static final int msdk_clickable_text_color_2d98d3=2131034217;

        public static final int msdk_container_bg_color_13c9c6=2131034218;

        public static final int msdk_container_bg_color_397aff=2131034219;

        public static final int msdk_inner_bg_color_000000=2131034220;

        public static final int msdk_inner_bg_color_2c2c2c=2131034221;

        public static final int msdk_inner_bg_color_ffffff=2131034222;

        public static final int msdk_inner_bg_color_ffffffff=2131034223;

        public static final int msdk_notice_text_color_e93a29=2131034224;

        public static final int msdk_policy_confirm_button_color_end=2131034225;

        public static final int msdk_policy_confirm_button_color_start=2131034226;

        public static final int msdk_policy_confirm_button_pressed_color_end=2131034227;

        public static final int msdk_policy_confirm_button_pressed_color_start=2131034228;

        public static final int msdk_policy_confirm_button_text_color=2131034229;

        public static final int msdk_policy_content_text_color=2131034230;

        public static final int msdk_policy_layout_inner_bg_color=2131034231;

        public static final int msdk_policy_layout_inner_bg_outline_color=2131034232;

        public static final int msdk_policy_other_button_color=2131034233;

        public static final int msdk_policy_other_button_pressed_color=2131034234;

        public static final int msdk_policy_other_button_text_color=2131034235;

        public static final int msdk_policy_title_text_color=2131034236;

        public static final int msdk_transparent_color=2131034237;

        private color() {}
    }
    public static final class array {
        public static final int msdk_permission_list=2130837505;

        private array() {}
    }
    public static final class anim {
        public static final int msdkpopup_dialog_enter_anim=2130771986;

        public static final int msdkpopup_dialog_exit_anim=2130771987;

        private anim() {}
    }
}
