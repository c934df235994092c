package com.drataza.trimapp;

public final class R {
    public static final class attr {
        /** 에디터 트림바의 재생바 폭
         */
        public static final int HANDLE_HEIGHT=0x7f01000c;
        /** 에디터 트림바의 재생바 상단 여백
         */
        public static final int HANDLE_MARGIN_T=0x7f01000d;
        /** 에디터 트림바의 재생바 내부 여백
         */
        public static final int HANDLE_PADDING=0x7f01000e;
        /** 에디터 트림바의 재생바를 중심으로 나뉘어진 두개의 분리 바플의 간격
         */
        public static final int HANDLE_PADDING_SPACE=0x7f01000f;
        /** 에디터 트림바의 손잡이 높이
         */
        public static final int HANDLE_USER_HEIGHT=0x7f010011;
        /** 에디터 트림바의 손잡이 상단 여백
         */
        public static final int HANDLE_USER_MARGIN_T=0x7f010012;
        /** 에디터 트림바의 손잡이 넓이
         */
        public static final int HANDLE_USER_WIDTH=0x7f010010;
        /** 에디터 트림바의 재생바 넓이
         */
        public static final int HANDLE_WIDTH=0x7f01000b;
        /** 에디터 트림바의 이미지 컨테이너 높이
         */
        public static final int IMAGE_CONTAINER_HEIGHT=0x7f010006;
        /** 에디터 트림바의 이미지 컨테이너 좌측 여백
         */
        public static final int IMAGE_CONTAINER_MARGIN_L=0x7f010007;
        /** 에디터 트림바의 이미지 컨테이너 우측 여백
         */
        public static final int IMAGE_CONTAINER_MARGIN_R=0x7f010008;
        /** 에디터 트림바의 이미지 컨테이너 상단 여백
         */
        public static final int IMAGE_CONTAINER_MARGIN_T=0x7f010009;
        /** 에디터 트림바의 이미지 컨테이너 내부 여백
         */
        public static final int IMAGE_CONTAINER_PADDING=0x7f01000a;
        /** 에디터 트림바의 이미지 높이
         */
        public static final int IMAGE_HEIGHT=0x7f010005;
        /** 에디터 트림바의 이미지 넓이
         */
        public static final int IMAGE_WIDTH=0x7f010004;
        /** 에디터 트림바 전체 높이
         */
        public static final int LAYOUT_HEIGHT=0x7f010013;
        /** 에디터 트림바의 타임스탬 높이
         */
        public static final int TIME_HEIGHT=0x7f010000;
        /** 에디터 트림바의 타임스탬 우측 여백
         */
        public static final int TIME_MARGIN_LR=0x7f010002;
        /** 에디터 트림바의 타임스탬프 상단 여백
         */
        public static final int TIME_MARGIN_T=0x7f010003;
        /** 에디터 트림바의 타임스탬 넓이
         */
        public static final int TIME_WIDTH=0x7f010001;
    }
    public static final class array {
        public static final int menu_choice_filename=0x7f040000;
    }
    public static final class color {
        /** Actionbar text color for TFT LCD
         */
        public static final int actionbar_text=0x7f050008;
        public static final int black_opacity_20=0x7f050009;
        public static final int btn_background_color=0x7f050003;
        public static final int left_time_color=0x7f050000;
        public static final int menu_text=0x7f050006;
        /** Menu text color on TFT LCD
         */
        public static final int menu_text_a30=0x7f050007;
        public static final int play_time_color=0x7f050001;
        public static final int request_permission_rationale_popup_image_background_color=0x7f05000a;
        public static final int right_time_color=0x7f050002;
        public static final int screen_background=0x7f050004;
        public static final int white=0x7f050005;
    }
    public static final class drawable {
        public static final int back_fram_drawable=0x7f020000;
        public static final int btn_help_selector=0x7f020001;
        public static final int btn_pause_selector=0x7f020002;
        public static final int btn_pause_selector_ripple=0x7f020003;
        public static final int btn_play_selector=0x7f020004;
        public static final int btn_play_selector_ripple=0x7f020005;
        public static final int dsb_background=0x7f020006;
        /** Preview video controller
         */
        public static final int easy_video_control_pause=0x7f020007;
        public static final int easy_video_control_pause_focused=0x7f020008;
        public static final int easy_video_control_pause_pressed=0x7f020009;
        public static final int easy_video_control_play=0x7f02000a;
        public static final int easy_video_control_play_focused=0x7f02000b;
        public static final int easy_video_control_play_pressed=0x7f02000c;
        public static final int frame_background=0x7f02000d;
        /** Editor trimming bar
         */
        public static final int handle_left_selector=0x7f02000e;
        public static final int handle_right_selector=0x7f02000f;
        /** Trim App icon image
         */
        public static final int icon=0x7f020010;
        public static final int overlay_help_button_focused=0x7f020011;
        public static final int overlay_help_button_normal=0x7f020012;
        public static final int overlay_help_button_pressed=0x7f020013;
        /** Overlay Help
         */
        public static final int overlay_help_hand_left=0x7f020014;
        public static final int overlay_help_hand_right=0x7f020015;
        public static final int ripple_effect=0x7f020016;
        /** Menu key
         */
        public static final int selector_menu_text_btn=0x7f020017;
        /** Menu key TFT LCD
         */
        public static final int selector_menu_text_btn_tft_lcd=0x7f020018;
        public static final int tint_btn_selector=0x7f020019;
        public static final int trimming_handle_user=0x7f02001a;
        /** Editor trimming bar handler
         */
        public static final int video_player_trim_handler=0x7f02001b;
        public static final int video_player_trim_handler_focused=0x7f02001c;
        public static final int video_player_trim_handler_pressed=0x7f02001d;
    }
    public static final class id {
        public static final int btn_cancel=0x7f060006;
        public static final int btn_pause=0x7f06001c;
        public static final int btn_play=0x7f06001b;
        public static final int btn_trim=0x7f060005;
        public static final int control_layout=0x7f06001e;
        public static final int double_seekbar=0x7f06001f;
        public static final int double_seekbar_share=0x7f060020;
        public static final int dummy_control_layout=0x7f060019;
        public static final int duration=0x7f060021;
        /** editor filename editview
         */
        public static final int edit_filename=0x7f06000a;
        public static final int full_image=0x7f060018;
        public static final int full_video=0x7f060017;
        public static final int help_exit=0x7f06000e;
        /** overlay help
         */
        public static final int help_text=0x7f06000b;
        public static final int icon1=0x7f060012;
        public static final int icon2=0x7f060014;
        public static final int icons=0x7f060011;
        public static final int item_cancel=0x7f060024;
        /** menu
         */
        public static final int item_done=0x7f060025;
        public static final int item_rotate=0x7f060023;
        /** editor thumbnail image view
         */
        public static final int thumbnail=0x7f060022;
        public static final int left_frame=0x7f060007;
        public static final int left_handle=0x7f060000;
        /** editor left time text view
         */
        public static final int left_time=0x7f060003;
        public static final int mainview_layout=0x7f060016;
        /** overlay help
         */
        public static final int overlay_help_hand_left=0x7f06000c;
        public static final int overlay_help_hand_right=0x7f06000d;
        public static final int play_layout=0x7f06001a;
        /** player progress bar
         */
        public static final int progress_bar=0x7f06001d;
        public static final int rationale_layout=0x7f06000f;
        public static final int right_frame=0x7f060008;
        /** editor trim seekbar
         */
        public static final int right_handle=0x7f060001;
        /** editor right time text view
         */
        public static final int right_time=0x7f060004;
        /** editor touch area
         */
        public static final int thumb_frame=0x7f060009;
        public static final int tv1=0x7f060013;
        public static final int tv2=0x7f060015;
        public static final int tv_rationale_msg=0x7f060010;
        /** editor trim seekbar
         */
        public static final int user_handle=0x7f060002;
    }
    public static final class layout {
        public static final int dialog_rename=0x7f030000;
        public static final int help_layout=0x7f030001;
        public static final int rationale_layout=0x7f030002;
        public static final int trim=0x7f030003;
        public static final int trim_ex_share=0x7f030004;
        public static final int view_duration=0x7f030005;
        public static final int view_thumbnail=0x7f030006;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class styleable {
        public static final int[] DoubleSeekbarStyleable={
                0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
                0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
                0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
                0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013
        };

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_HEIGHT}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_HEIGHT com.drataza.trimapp:HANDLE_HEIGHT}</code></td><td> 에디터 트림바의 재생바 폭
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_HEIGHT
        */
        public static final int DoubleSeekbarStyleable_HANDLE_HEIGHT = 12;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_MARGIN_T}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_MARGIN_T com.drataza.trimapp:HANDLE_MARGIN_T}</code></td><td> 에디터 트림바의 재생바 상단 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_MARGIN_T
        */
        public static final int DoubleSeekbarStyleable_HANDLE_MARGIN_T = 13;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_PADDING}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_PADDING com.drataza.trimapp:HANDLE_PADDING}</code></td><td> 에디터 트림바의 재생바 내부 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_PADDING
        */
        public static final int DoubleSeekbarStyleable_HANDLE_PADDING = 14;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_PADDING_SPACE}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_PADDING_SPACE com.drataza.trimapp:HANDLE_PADDING_SPACE}</code></td><td> 에디터 트림바의 재생바를 중심으로 나뉘어진 두개의 분리 바플의 간격
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_PADDING_SPACE
        */
        public static final int DoubleSeekbarStyleable_HANDLE_PADDING_SPACE = 15;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_USER_HEIGHT}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_USER_HEIGHT com.drataza.trimapp:HANDLE_USER_HEIGHT}</code></td><td> 에디터 트림바의 손잡이 높이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_USER_HEIGHT
        */
        public static final int DoubleSeekbarStyleable_HANDLE_USER_HEIGHT = 17;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_USER_MARGIN_T}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_USER_MARGIN_T com.drataza.trimapp:HANDLE_USER_MARGIN_T}</code></td><td> 에디터 트림바의 손잡이 상단 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_USER_MARGIN_T
        */
        public static final int DoubleSeekbarStyleable_HANDLE_USER_MARGIN_T = 18;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_USER_WIDTH}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_USER_WIDTH com.drataza.trimapp:HANDLE_USER_WIDTH}</code></td><td> 에디터 트림바의 손잡이 넓이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_USER_WIDTH
        */
        public static final int DoubleSeekbarStyleable_HANDLE_USER_WIDTH = 16;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#HANDLE_WIDTH}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_HANDLE_WIDTH com.drataza.trimapp:HANDLE_WIDTH}</code></td><td> 에디터 트림바의 재생바 넓이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_HANDLE_WIDTH
        */
        public static final int DoubleSeekbarStyleable_HANDLE_WIDTH = 11;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_CONTAINER_HEIGHT}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_CONTAINER_HEIGHT com.drataza.trimapp:IMAGE_CONTAINER_HEIGHT}</code></td><td> 에디터 트림바의 이미지 컨테이너 높이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_CONTAINER_HEIGHT
        */
        public static final int DoubleSeekbarStyleable_IMAGE_CONTAINER_HEIGHT = 6;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_CONTAINER_MARGIN_L}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_L com.drataza.trimapp:IMAGE_CONTAINER_MARGIN_L}</code></td><td> 에디터 트림바의 이미지 컨테이너 좌측 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_L
        */
        public static final int DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_L = 7;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_CONTAINER_MARGIN_R}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_R com.drataza.trimapp:IMAGE_CONTAINER_MARGIN_R}</code></td><td> 에디터 트림바의 이미지 컨테이너 우측 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_R
        */
        public static final int DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_R = 8;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_CONTAINER_MARGIN_T}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_T com.drataza.trimapp:IMAGE_CONTAINER_MARGIN_T}</code></td><td> 에디터 트림바의 이미지 컨테이너 상단 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_T
        */
        public static final int DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_T = 9;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_CONTAINER_PADDING}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_CONTAINER_PADDING com.drataza.trimapp:IMAGE_CONTAINER_PADDING}</code></td><td> 에디터 트림바의 이미지 컨테이너 내부 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_CONTAINER_PADDING
        */
        public static final int DoubleSeekbarStyleable_IMAGE_CONTAINER_PADDING = 10;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_HEIGHT}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_HEIGHT com.drataza.trimapp:IMAGE_HEIGHT}</code></td><td> 에디터 트림바의 이미지 높이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_HEIGHT
        */
        public static final int DoubleSeekbarStyleable_IMAGE_HEIGHT = 5;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#IMAGE_WIDTH}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_IMAGE_WIDTH com.drataza.trimapp:IMAGE_WIDTH}</code></td><td> 에디터 트림바의 이미지 넓이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_IMAGE_WIDTH
        */
        public static final int DoubleSeekbarStyleable_IMAGE_WIDTH = 4;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#LAYOUT_HEIGHT}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_LAYOUT_HEIGHT com.drataza.trimapp:LAYOUT_HEIGHT}</code></td><td> 에디터 트림바 전체 높이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_LAYOUT_HEIGHT
        */
        public static final int DoubleSeekbarStyleable_LAYOUT_HEIGHT = 19;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#TIME_HEIGHT}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_TIME_HEIGHT com.drataza.trimapp:TIME_HEIGHT}</code></td><td> 에디터 트림바의 타임스탬 높이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_TIME_HEIGHT
        */
        public static final int DoubleSeekbarStyleable_TIME_HEIGHT = 0;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#TIME_MARGIN_LR}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_TIME_MARGIN_LR com.drataza.trimapp:TIME_MARGIN_LR}</code></td><td> 에디터 트림바의 타임스탬 우측 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_TIME_MARGIN_LR
        */
        public static final int DoubleSeekbarStyleable_TIME_MARGIN_LR = 2;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#TIME_MARGIN_T}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_TIME_MARGIN_T com.drataza.trimapp:TIME_MARGIN_T}</code></td><td> 에디터 트림바의 타임스탬프 상단 여백
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_TIME_MARGIN_T
        */
        public static final int DoubleSeekbarStyleable_TIME_MARGIN_T = 3;

        /**
          <p>This symbol is the offset where the {@link com.drataza.trimapp.R.attr#TIME_WIDTH}
          attribute's value can be found in the {@link #DoubleSeekbarStyleable} array.


          <p>Includes the following attribute(s):
          <table>
          <colgroup align="left" />
          <colgroup align="left" />
          <tr><th>Attribute</th><th>Description</th></tr>
          <tr><td><code>{@link #DoubleSeekbarStyleable_TIME_WIDTH com.drataza.trimapp:TIME_WIDTH}</code></td><td> 에디터 트림바의 타임스탬 넓이
  </td></tr>
          </table>
          @see #DoubleSeekbarStyleable_TIME_WIDTH
        */
        public static final int DoubleSeekbarStyleable_TIME_WIDTH = 1;

    }
    public static final class string {
        public static final int IDS_AM_OPT_HOURS_TTS=0x7f070033;
        public static final int IDS_AM_OPT_HOUR_TTS=0x7f070032;
        public static final int IDS_AM_OPT_MINUTES_TTS=0x7f070035;
        public static final int IDS_AM_OPT_MINUTE_TTS=0x7f070034;
        public static final int IDS_AM_OPT_SECONDS_TTS=0x7f070037;
        public static final int IDS_AM_OPT_SECOND_TTS=0x7f070036;
        public static final int app_name=0x7f070000;
        public static final int button_cancel=0x7f070009;
        public static final int button_discard=0x7f07002a;
        public static final int button_done=0x7f07000a;
        public static final int button_pause=0x7f070008;
        public static final int button_play=0x7f070006;
        public static final int button_preview=0x7f070007;
        public static final int button_rotate=0x7f070026;
        public static final int button_save=0x7f070029;
        public static final int button_trim=0x7f070005;
        public static final int button_undo=0x7f07000b;
        public static final int during_call=0x7f070024;
        public static final int menu_newName=0x7f07000d;
        public static final int menu_originalName=0x7f07000c;
        public static final int message_alreadyExistsFile=0x7f070012;
        public static final int message_error_code=0x7f07001b;
        public static final int message_fileNotExist=0x7f070011;
        public static final int message_help=0x7f07002e;
        public static final int message_invalidCharacter=0x7f07001f;
        public static final int message_maximum=0x7f070021;
        public static final int message_nameEmpty=0x7f070020;
        public static final int message_notEnoughSpace=0x7f070017;
        public static final int message_notResponding=0x7f070018;
        public static final int message_play_bar=0x7f070022;
        public static final int message_save_your_changes_or_discard_them=0x7f070028;
        public static final int message_securityException=0x7f07001e;
        public static final int message_shortDuration=0x7f070016;
        public static final int message_stop_trimming=0x7f070027;
        public static final int message_tooLargeFile=0x7f070015;
        public static final int message_tooSmallFile=0x7f070014;
        public static final int message_trim_bar=0x7f070023;
        public static final int message_trimming=0x7f07000e;
        public static final int message_trimmingCancel=0x7f07001c;
        public static final int message_trimmingFail=0x7f07001d;
        public static final int message_trimming_success=0x7f070019;
        public static final int message_unable_to_trim=0x7f070025;
        public static final int message_unexpectedData=0x7f070010;
        public static final int message_unexpectedError=0x7f07000f;
        public static final int message_unsupportedFile=0x7f070013;
        public static final int message_warning_code=0x7f07001a;
        public static final int permission_samsung_popup=0x7f07002f;
        public static final int settings=0x7f070030;
        public static final int stms_appgroup=0x7f070031;
        public static final int title_newFilename=0x7f070003;
        public static final int title_saveas=0x7f07002b;
        public static final int title_trim=0x7f070002;
        public static final int title_trimfile=0x7f07002c;
        public static final int title_unabletotrimfile=0x7f070004;
        public static final int title_video_trimmer=0x7f07002d;
        public static final int trim_label=0x7f070001;
    }
    public static final class style {
        public static final int AppAlertDialogTheme=0x7f080002;
        public static final int Custom_Black_ActionBar=0x7f080009;
        public static final int Custom_Black_ActionBar_Menu=0x7f080008;
        public static final int Custom_Black_ActionBar_TFT=0x7f08000a;
        public static final int Custom_Black_ActionBar_Title=0x7f080006;
        public static final int Custom_Black_ActionBar_Title_TFT=0x7f080007;
        public static final int customThemeStyle=0x7f080003;
        public static final int customThemeStyle_NoTitle=0x7f080004;
        public static final int customThemeStyle_TFT=0x7f080005;
        public static final int dialogStyle=0x7f080001;
        public static final int imageButtonStyle=0x7f080000;
    }
}
