package com.norvolin.tv.tv3gtv_by;

public final class R
{
        public static final class anim
        {
                public static final int fade_in                 = 0x7f040000;
                public static final int fade_out                = 0x7f040001;
                public static final int push_left_in            = 0x7f040002;
                public static final int push_left_out           = 0x7f040003;
                public static final int push_right_in           = 0x7f040004;
                public static final int push_right_out          = 0x7f040005;
                public static final int rotate_in               = 0x7f040006;
                public static final int rotate_out              = 0x7f040007;
        }


        public static final class array
        {
                public static final int preferences_gender_entries              = 0x7f080000;
                public static final int preferences_gender_values               = 0x7f080001;
        }


        public static final class attr
        {
        }


        public static final class color
        {
                public static final int selection_color                 = 0x7f090000;
                public static final int bottom_color                    = 0x7f090001;
                public static final int cast_text_color                 = 0x7f090002;
                public static final int preview_text_color              = 0x7f090003;
                public static final int reorder_background_color        = 0x7f090004;
                public static final int titlebar_text_color             = 0x7f090005;
                public static final int titlebar_shadow_color           = 0x7f090006;
                public static final int text_color_selector             = 0x7f090007;
        }


        public static final class dimen
        {
                public static final int gallery_spacing                         = 0x7f0a0000;
                public static final int cast_time_width_24                      = 0x7f0a0001;
                public static final int cast_time_width_am_pm                   = 0x7f0a0002;
                public static final int preview_vod_padding_internal            = 0x7f0a0003;
                public static final int logo_jump                               = 0x7f0a0004;
                public static final int logo_width                              = 0x7f0a0005;
                public static final int logo_height                             = 0x7f0a0006;
                public static final int logo_background_width                   = 0x7f0a0007;
                public static final int logo_background_height                  = 0x7f0a0008;
                public static final int toolbar_center_shift                    = 0x7f0a0009;
                public static final int logo_vod_width                          = 0x7f0a000a;
                public static final int logo_vod_height                         = 0x7f0a000b;
                public static final int vod_width                               = 0x7f0a000c;
                public static final int vod_height                              = 0x7f0a000d;
                public static final int vod_width1                              = 0x7f0a000e;
                public static final int vod_height1                             = 0x7f0a000f;
                public static final int bottom_gallery_height                   = 0x7f0a0010;
                public static final int fullscreen_vod_height                   = 0x7f0a0011;
                public static final int fullscreen_vod_text_height              = 0x7f0a0012;
                public static final int fullscreen_vod_text_size                = 0x7f0a0013;
                public static final int fullscreen_vod_width                    = 0x7f0a0014;
                public static final int fullscreen_vod_inset_left               = 0x7f0a0015;
                public static final int fullscreen_vod_inset_top                = 0x7f0a0016;
                public static final int fullscreen_vod_inset_right              = 0x7f0a0017;
                public static final int fullscreen_vod_inset_bottom             = 0x7f0a0018;
                public static final int fullscreen_preview_height               = 0x7f0a0019;
                public static final int fullscreen_preview_text_height          = 0x7f0a001a;
                public static final int fullscreen_preview_text_size            = 0x7f0a001b;
                public static final int fullscreen_preview_width                = 0x7f0a001c;
                public static final int fullscreen_preview_inset_left           = 0x7f0a001d;
                public static final int fullscreen_preview_inset_top            = 0x7f0a001e;
                public static final int fullscreen_preview_inset_right          = 0x7f0a001f;
                public static final int fullscreen_preview_inset_bottom         = 0x7f0a0020;
                public static final int preview_inset_left                      = 0x7f0a0021;
                public static final int preview_inset_top                       = 0x7f0a0022;
                public static final int preview_inset_right                     = 0x7f0a0023;
                public static final int preview_inset_bottom                    = 0x7f0a0024;
                public static final int cast_button_padding_top                 = 0x7f0a0025;
                public static final int titlebar_height                         = 0x7f0a0026;
                public static final int content_frame_padding_top               = 0x7f0a0027;
                public static final int content_frame_padding_bottom            = 0x7f0a0028;
                public static final int content_frame_padding_right_left        = 0x7f0a0029;
                public static final int preview_aspect                          = 0x7f0a002a;
        }


        public static final class drawable
        {
                public static final int ad_toolbar_right                        = 0x7f020000;
                public static final int ad_toolbar_up                           = 0x7f020001;
                public static final int background                              = 0x7f020002;
                public static final int bad_normal                              = 0x7f020003;
                public static final int bad_select                              = 0x7f020004;
                public static final int btn_check_off                           = 0x7f020009;
                public static final int btn_check_on                            = 0x7f02000a;
                public static final int btn_default                             = 0x7f02000b;
                public static final int btn_disabled                            = 0x7f02000c;
                public static final int btn_focused                             = 0x7f02000d;
                public static final int btn_pressed                             = 0x7f02000e;
                public static final int btn_small_default                       = 0x7f02000f;
                public static final int btn_small_focused                       = 0x7f020010;
                public static final int btn_small_pressed                       = 0x7f020011;
                public static final int btn_subscription                        = 0x7f020012;
                public static final int btn_subscription_default                = 0x7f020013;
                public static final int btn_subscription_focused                = 0x7f020014;
                public static final int btn_subscription_pressed                = 0x7f020015;
                public static final int btn_toolbar                             = 0x7f020016;
                public static final int button_left                             = 0x7f020017;
                public static final int button_left_normal                      = 0x7f020018;
                public static final int button_left_select                      = 0x7f020019;
                public static final int button_right                            = 0x7f02001a;
                public static final int button_right_normal                     = 0x7f02001b;
                public static final int button_right_select                     = 0x7f02001c;
                public static final int button_selector                         = 0x7f02001d;
                public static final int cast_background_01                      = 0x7f02001e;
                public static final int cast_background_normal                  = 0x7f02008c;
                public static final int cast_background_selected                = 0x7f02008d;
                public static final int cast_button_left                        = 0x7f02001f;
                public static final int cast_button_left_normal                 = 0x7f020020;
                public static final int cast_button_left_select                 = 0x7f020021;
                public static final int cast_button_right                       = 0x7f020022;
                public static final int cast_button_right_normal                = 0x7f020023;
                public static final int cast_button_right_select                = 0x7f020024;
                public static final int cast_top_background                     = 0x7f020091;
                public static final int cast_top_foreground_9                   = 0x7f020025;
                public static final int channel_text                            = 0x7f020026;
                public static final int channels_normal                         = 0x7f020027;
                public static final int channels_select                         = 0x7f020028;
                public static final int checkbox_selector                       = 0x7f020029;
                public static final int content_frame                           = 0x7f02002d;
                public static final int detail_button_big                       = 0x7f02002f;
                public static final int divider_horizontal                      = 0x7f020030;
                public static final int exit_normal                             = 0x7f020031;
                public static final int exit_select                             = 0x7f020032;
                public static final int for_channels_full_screen                = 0x7f020033;
                public static final int for_channels_full_screen_9              = 0x7f020034;
                public static final int fullscreen_brightness_selector          = 0x7f020035;
                public static final int fullscreen_exit_selector                = 0x7f020036;
                public static final int fullscreen_grid_selector                = 0x7f020037;
                public static final int fullscreen_pause_selector               = 0x7f020038;
                public static final int fullscreen_play_selector                = 0x7f020039;
                public static final int fullscreen_playpause_selector           = 0x7f02003a;
                public static final int fullscreen_quality_low_selector         = 0x7f02003b;
                public static final int fullscreen_quality_normal_selector      = 0x7f02003c;
                public static final int fullscreen_quality_selector             = 0x7f02003d;
                public static final int fullscreen_scale_selector               = 0x7f02003e;
                public static final int fullscreen_volume_selector              = 0x7f02003f;
                public static final int fullscreen_zoom_fit_selector            = 0x7f020040;
                public static final int fullscreen_zoom_prop_selector           = 0x7f020041;
                public static final int gallery_background_normal               = 0x7f020090;
                public static final int gallery_logo_background                 = 0x7f020042;
                public static final int gallery_logo_background_selected        = 0x7f020043;
                public static final int gallery_logo_background_selector        = 0x7f020044;
                public static final int gallery_logo_blick1                     = 0x7f020045;
                public static final int good_normal                             = 0x7f020046;
                public static final int good_select                             = 0x7f020047;
                public static final int gorizont_scroll1_9                      = 0x7f020048;
                public static final int ic_menu_refresh                         = 0x7f020049;
                public static final int icon                                    = 0x7f02004a;
                public static final int icon_background                         = 0x7f02004b;
                public static final int icon_background_white                   = 0x7f02004c;
                public static final int icon_clip_fullscreen                    = 0x7f02004d;
                public static final int item_selectiion_selector                = 0x7f02004e;
                public static final int language_back1                          = 0x7f02004f;
                public static final int list_selector_background_disabled       = 0x7f020050;
                public static final int list_selector_background_focus          = 0x7f020051;
                public static final int list_selector_background_longpress      = 0x7f020052;
                public static final int list_selector_background_pressed        = 0x7f020053;
                public static final int list_selector_background_transition     = 0x7f020054;
                public static final int onscreen_volume_empty                   = 0x7f020055;
                public static final int onscreen_volume_full                    = 0x7f020056;
                public static final int open                                    = 0x7f020057;
                public static final int pause_normal                            = 0x7f020058;
                public static final int pause_select                            = 0x7f020059;
                public static final int play_normal                             = 0x7f02005a;
                public static final int play_select                             = 0x7f02005b;
                public static final int preview_background_top_landscape        = 0x7f02008f;
                public static final int preview_background_top_selected         = 0x7f02008e;
                public static final int preview_middle_background                = 0x7f02005c;
                public static final int preview_middle_background_selected      = 0x7f02005d;
                public static final int preview_middle_selector                 = 0x7f02005e;
                public static final int preview_top_background                  = 0x7f020092;
                public static final int reorder_logo_background                 = 0x7f02005f;
                public static final int screen_background_black                 = 0x7f020093;
                public static final int scrollbar_vertical                      = 0x7f020060;
                public static final int select_left_last_part                   = 0x7f020061;
                public static final int select_left_part                        = 0x7f020062;
                public static final int select_middle_part                      = 0x7f020063;
                public static final int select_right_last_part                  = 0x7f020064;
                public static final int select_right_part                       = 0x7f020065;
                public static final int small_picture                           = 0x7f020067;
                public static final int spb_timepicker_input                    = 0x7f020069;
                public static final int timepicker_down_disabled                = 0x7f02006b;
                public static final int timepicker_down_disabled_focused        = 0x7f02006c;
                public static final int timepicker_down_normal                  = 0x7f02006d;
                public static final int timepicker_down_pressed                 = 0x7f02006e;
                public static final int timepicker_down_selected                = 0x7f02006f;
                public static final int timepicker_input_disabled               = 0x7f020070;
                public static final int timepicker_input_normal                 = 0x7f020071;
                public static final int timepicker_input_pressed                = 0x7f020072;
                public static final int timepicker_input_selected               = 0x7f020073;
                public static final int spb_timepicker_down_btn                 = 0x7f020068;
                public static final int timepicker_up_disabled                  = 0x7f020074;
                public static final int timepicker_up_disabled_focused          = 0x7f020075;
                public static final int timepicker_up_normal                    = 0x7f020076;
                public static final int timepicker_up_pressed                   = 0x7f020077;
                public static final int timepicker_up_selected                  = 0x7f020078;
                public static final int spb_timepicker_up_btn                   = 0x7f02006a;
                public static final int title_bar                               = 0x7f020079;
                public static final int top                                     = 0x7f02007a;
                public static final int top_foreground                          = 0x7f02007b;
                public static final int top_foreground_selected                 = 0x7f02007c;
                public static final int top_selector                            = 0x7f02007d;
                public static final int translucent_background                  = 0x7f020094;
                public static final int transparent                             = 0x7f020095;
                public static final int vod_background                          = 0x7f02007e;
                public static final int vod_default                             = 0x7f02007f;
                public static final int vod_default_big                         = 0x7f020080;
                public static final int vod_small_picture                       = 0x7f020081;
                public static final int vod_text                                = 0x7f020082;
                public static final int volume                                  = 0x7f020083;
                public static final int volume_icon                             = 0x7f020084;
                public static final int volume_level                            = 0x7f020085;
                public static final int volume_normal                           = 0x7f020086;
                public static final int volume_select                           = 0x7f020087;
                public static final int zoom_in_normal                          = 0x7f020088;
                public static final int zoom_in_select                          = 0x7f020089;
                public static final int zoom_out_normal                         = 0x7f02008a;
                public static final int zoom_out_select                         = 0x7f02008b;
                public static final int bottom_foreground_9                     = 0x7f020005;
                public static final int brightness                              = 0x7f020006;
                public static final int brightness_normal                       = 0x7f020007;
                public static final int brightness_select                       = 0x7f020008;
                public static final int closed                                  = 0x7f02002a;
                public static final int connectivity_3g                         = 0x7f02002b;
                public static final int connectivity_wifi                       = 0x7f02002c;
                public static final int silent                                  = 0x7f020066;
                public static final int detail_button1                          = 0x7f02002e;
        }


        public static final class id
        {
                public static final int timeline                                        = 0x7f0b0029;
                public static final int preview_area                                    = 0x7f0b002a;
                public static final int preview                                         = 0x7f0b002b;
                public static final int preview_progress_bar                             = 0x7f0b002c;
                public static final int waiting                                         = 0x7f0b002e;
                public static final int channel_info                                    = 0x7f0b002d;
                public static final int logoframe                                       = 0x7f0b002f;
                public static final int progress                                        = 0x7f0b0030;
                public static final int bitrate                                         = 0x7f0b0031;
                public static final int video                                           = 0x7f0b0032;
                public static final int buffering                                       = 0x7f0b0034;
                public static final int ads_buffering                                   = 0x7f0b0002;
                public static final int vs                                              = 0x7f0b0033;
                public static final int fullscreen_main                                 = 0x7f0b0035;
                public static final int fullscreen_main_video                            = 0x7f0b0036;
                public static final int video_waiting                                   = 0x7f0b0037;
                public static final int fullscreen_main_flipper                         = 0x7f0b0038;
                public static final int fullscreen_main_empty                            = 0x7f0b0039;
                public static final int fullscreen_main_loading_nobanner                = 0x7f0b003a;
                public static final int fullscreen_main_loading_banner_down             = 0x7f0b003b;
                public static final int fullscreen_main_loading_banner_left             = 0x7f0b003c;
                public static final int fullscreen_main_buttons                          = 0x7f0b003d;
                public static final int fullscreen_main_channels                         = 0x7f0b003e;
                public static final int fullscreen_main_volume                           = 0x7f0b003f;
                public static final int statusbar                                       = 0x7f0b0040;
                public static final int connectivity                                    = 0x7f0b0041;
                public static final int battery_status                                  = 0x7f0b0042;
                public static final int volume                                          = 0x7f0b0043;
                public static final int volume_icon                                     = 0x7f0b0044;
                public static final int surface                                         = 0x7f0b0045;
                public static final int surface_view                                    = 0x7f0b004f;
                public static final int preview_cast                                    = 0x7f0b0046;
                public static final int preview_cast_list                               = 0x7f0b0047;
                public static final int preview_info                                    = 0x7f0b0048;
                public static final int registration_button_ok                          = 0x7f0b0049;
                public static final int registration_button_skip                        = 0x7f0b004a;
                public static final int increment                                       = 0x7f0b004b;
                public static final int timepicker_input                                = 0x7f0b004c;
                public static final int decrement                                       = 0x7f0b004d;
                public static final int title_progress                                  = 0x7f0b004e;
                public static final int close                                           = 0x7f0b0050;
                public static final int webview                                         = 0x7f0b0051;
                public static final int channels_reorder                                = 0x7f0b0052;
                public static final int about                                           = 0x7f0b0053;
                public static final int registration_settings                           = 0x7f0b0054;
                public static final int move_up                                         = 0x7f0b0055;
                public static final int move_down                                       = 0x7f0b0056;
                public static final int move_top                                        = 0x7f0b0057;
                public static final int move_bottom                                     = 0x7f0b0058;
                public static final int enable_all                                      = 0x7f0b0059;
                public static final int disable_all                                     = 0x7f0b005a;
                public static final int content                                         = 0x7f0b0007;
                public static final int prevDay                                         = 0x7f0b0008;
                public static final int nextDay                                         = 0x7f0b000a;
                public static final int title                                           = 0x7f0b0009;
                public static final int vod_switcher                                    = 0x7f0b0012;
                public static final int vod_logo                                        = 0x7f0b0013;
                public static final int vod_time                                        = 0x7f0b0014;
                public static final int vod_duration                                    = 0x7f0b0015;
                public static final int vod_details_button                              = 0x7f0b0016;
                public static final int vod_description                                 = 0x7f0b0017;
                public static final int vod_clip_list                                   = 0x7f0b0018;
                public static final int mrss_waiting                                    = 0x7f0b0019;
                public static final int eula_text                                       = 0x7f0b001a;
                public static final int eula_accept                                     = 0x7f0b001b;
                public static final int eula_decline                                    = 0x7f0b001c;
                public static final int banner                                          = 0x7f0b001d;
                public static final int load                                            = 0x7f0b001e;
                public static final int loading_channel                                 = 0x7f0b001f;
                public static final int loading_quality                                 = 0x7f0b0020;
                public static final int fullscreen_buttons_grid                         = 0x7f0b0021;
                public static final int fullscreen_buttons_scale                        = 0x7f0b0024;
                public static final int fullscreen_buttons_volume                       = 0x7f0b0025;
                public static final int fullscreen_buttons_quality                      = 0x7f0b0023;
                public static final int fullscreen_buttons_exit                         = 0x7f0b0022;
                public static final int fullscreen_buttons_pause                        = 0x7f0b0028;
                public static final int zoomControls                                    = 0x7f0b0026;
                public static final int vod_controls                                    = 0x7f0b0027;
                public static final int channel_disabled_text                           = 0x7f0b0000;
                public static final int channels                                        = 0x7f0b0005;
                public static final int ads_channel_name                                = 0x7f0b0001;
                public static final int ads_image                                       = 0x7f0b0003;
                public static final int build                                           = 0x7f0b0004;
                public static final int time                                            = 0x7f0b0006;
                public static final int channel_row                                     = 0x7f0b000c;
                public static final int dragger                                         = 0x7f0b000d;
                public static final int logo                                            = 0x7f0b000b;
                public static final int name                                            = 0x7f0b000e;
                public static final int description                                     = 0x7f0b000f;
                public static final int language                                        = 0x7f0b0010;
                public static final int enabled                                         = 0x7f0b0011;
        }


        public static final class layout
        {
                public static final int about                           = 0x7f030000;
                public static final int bottom                          = 0x7f030001;
                public static final int cast_full                       = 0x7f030002;
                public static final int cast_item                       = 0x7f030003;
                public static final int cast_item_full                  = 0x7f030004;
                public static final int cast_middle                     = 0x7f030005;
                public static final int cast_top                        = 0x7f030006;
                public static final int channel_item                    = 0x7f030007;
                public static final int channel_item_with_description   = 0x7f030008;
                public static final int channel_list                    = 0x7f030009;
                public static final int channel_reorder                 = 0x7f03000a;
                public static final int clip_item                       = 0x7f03000b;
                public static final int clip_item_fullscreen            = 0x7f03000c;
                public static final int clip_item_with_description      = 0x7f03000d;
                public static final int clip_list                       = 0x7f03000e;
                public static final int eula                            = 0x7f03000f;
                public static final int fullscreen_advert               = 0x7f030010;
                public static final int fullscreen_buttons2             = 0x7f030011;
                public static final int fullscreen_channels             = 0x7f030012;
                public static final int fullscreen_loading              = 0x7f030013;
                public static final int fullscreen_loading1             = 0x7f030014;
                public static final int fullscreen_loading2             = 0x7f030015;
                public static final int fullscreen_loading3             = 0x7f030016;
                public static final int fullscreen_main                 = 0x7f030017;
                public static final int fullscreen_main2                = 0x7f030018;
                public static final int fullscreen_statusbar            = 0x7f030019;
                public static final int fullscreen_volume               = 0x7f03001a;
                public static final int main                            = 0x7f03001b;
                public static final int mediaplayer_2                   = 0x7f03001c;
                public static final int preview_full                    = 0x7f03001d;
                public static final int preview_middle                  = 0x7f03001e;
                public static final int preview_top                     = 0x7f03001f;
                public static final int registration                    = 0x7f030020;
                public static final int spb_number_picker               = 0x7f030021;
                public static final int title_bar                       = 0x7f030022;
                public static final int videoview                       = 0x7f030023;
                public static final int vod_details                     = 0x7f030024;
                public static final int webview                         = 0x7f030025;
        }


        public static final class menu
        {
                public static final int channel_list_menu               = 0x7f0d0000;
                public static final int channel_reorder_context_menu    = 0x7f0d0001;
                public static final int channel_reorder_menu            = 0x7f0d0002;
        }


        public static final class raw
        {
                public static final int apache_license_2_0              = 0x7f060000;
                public static final int eula                            = 0x7f060001;
                public static final int notice                          = 0x7f060002;
        }


        public static final class string
        {
                public static final int app_name                        = 0x7f07001a;
                public static final int preferences_gender_values_default= 0x7f070019;
                public static final int preferences_gender              = 0x7f070016;
                public static final int preferences_birthday            = 0x7f070017;
                public static final int preferences_email               = 0x7f070015;
                public static final int preferences_privacy_policy      = 0x7f070018;
                public static final int config_base_url                 = 0x7f070006;
                public static final int config_pid                      = 0x7f070001;
                public static final int config_platform                 = 0x7f070002;
                public static final int config_storefront               = 0x7f070003;
                public static final int config_sync_url                 = 0x7f070004;
                public static final int config_channels_url             = 0x7f070005;
                public static final int config_auth_url                 = 0x7f070007;
                public static final int config_proxy                    = 0x7f070008;
                public static final int config_insttype                 = 0x7f070009;
                public static final int config_presync_url              = 0x7f07000a;
                public static final int config_presync_channels_url     = 0x7f07000b;
                public static final int config_presync_languages        = 0x7f07000c;
                public static final int config_settings_url             = 0x7f07000d;
                public static final int config_adv_url                  = 0x7f07000e;
                public static final int config_user_agent               = 0x7f07000f;
                public static final int config_allowed_imsi             = 0x7f070010;
                public static final int config_only_3g                  = 0x7f070011;
                public static final int config_showAds                  = 0x7f070012;
                public static final int config_presync_width            = 0x7f070014;
                public static final int config_presync_height           = 0x7f070013;
                public static final int not_specified                   = 0x7f070000;
                public static final int about                           = 0x7f070021;
                public static final int accept                          = 0x7f070022;
                public static final int decline                         = 0x7f070023;
                public static final int legal                           = 0x7f070024;
                public static final int disable_all                     = 0x7f070026;
                public static final int tv                              = 0x7f070027;
                public static final int enable_all                      = 0x7f070025;
                public static final int channel_disabled                = 0x7f07002c;
                public static final int full_only                       = 0x7f07002d;
                public static final int channels_reorder                = 0x7f07002e;
                public static final int move_top                        = 0x7f070028;
                public static final int move_bottom                     = 0x7f070029;
                public static final int move_up                         = 0x7f07002a;
                public static final int move_down                       = 0x7f07002b;
                public static final int copyright                       = 0x7f070031;
                public static final int cannot_open_channel             = 0x7f070032;
                public static final int drag_to_reorder                 = 0x7f070030;
                public static final int battery                         = 0x7f070033;
                public static final int hours                           = 0x7f070034;
                public static final int cancel_action                   = 0x7f070036;
                public static final int reset                           = 0x7f070037;
                public static final int advertisement                   = 0x7f070038;
                public static final int close                           = 0x7f070039;
                public static final int no_schedule                     = 0x7f07003a;
                public static final int gender                          = 0x7f07003b;
                public static final int birthday                        = 0x7f07003c;
                public static final int email                           = 0x7f07003d;
                public static final int registration_settings           = 0x7f07003e;
                public static final int channels                        = 0x7f07002f;
                public static final int open_link                       = 0x7f070035;
                public static final int preparing_data_downloading_channels= 0x7f070020;
                public static final int preparing_data_authorization    = 0x7f07001f;
                public static final int loading                         = 0x7f07001b;
                public static final int normal_quality                  = 0x7f07001c;
                public static final int low_quality                     = 0x7f07001d;
                public static final int please_wait                     = 0x7f07001e;
                public static final int invalid_email                   = 0x7f07003f;
                public static final int at_least_one_channel            = 0x7f070040;
                public static final int version                         = 0x7f070041;
                public static final int privacy_policy                  = 0x7f070042;
                public static final int privacy_policy_text             = 0x7f070043;
                public static final int skip                            = 0x7f070044;
                public static final int retry                           = 0x7f070046;
                public static final int connection_error                = 0x7f070045;
                public static final int bitrate_format                  = 0x7f070048;
                public static final int send_spam                       = 0x7f070049;
                public static final int switch_channel                  = 0x7f07004a;
                public static final int update_available                = 0x7f07004b;
                public static final int retry_question                  = 0x7f070047;
                public static final int update_now_question             = 0x7f07004c;
                public static final int unsupported_operator_message    = 0x7f07004d;
                public static final int unsupported_operator_title      = 0x7f07004e;
                public static final int channels_add_remove             = 0x7f07004f;
                public static final int call                            = 0x7f070050;
        }


        public static final class style
        {
                public static final int TextviewShadow                  = 0x7f0c0000;
                public static final int TextviewShadowBold              = 0x7f0c0001;
                public static final int TitlebarTextStyle               = 0x7f0c0002;
                public static final int SpbButton                       = 0x7f0c0003;
                public static final int SpbToolbar                      = 0x7f0c0004;
                public static final int SpbContentFrame                 = 0x7f0c0005;
                public static final int SpbListView                     = 0x7f0c0006;
                public static final int noshadow_style                  = 0x7f0c0007;
                public static final int TitlebarBackgroundStyle         = 0x7f0c0008;
                public static final int customTheme                     = 0x7f0c0009;
        }


        public static final class xml
        {
                public static final int tv_registration_preferences     = 0x7f050000;

                public xml()
                {
                }
        }


        public R()
        {
        }
}
