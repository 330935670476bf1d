package net.telbeza.AirImageWidget;

public final class R {
    public static final class anim {
        public static final int slide_in_left=0x7f040000;
        public static final int slide_in_right=0x7f040001;
        public static final int slide_out_left=0x7f040002;
        public static final int slide_out_right=0x7f040003;
    }
    public static final class array {
        public static final int entries_image_area=0x7f060002;
        public static final int entries_image_area_index=0x7f060003;
        public static final int entries_image_type=0x7f060000;
        public static final int entries_image_type_index=0x7f060001;
        public static final int entries_update_frequency=0x7f060006;
        public static final int entries_update_frequency_index=0x7f060007;
        public static final int entries_update_type=0x7f060004;
        public static final int entries_update_type_index=0x7f060005;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int base2x2=0x7f020000;
        public static final int base2x2nega=0x7f020001;
        public static final int base3x3=0x7f020002;
        public static final int base3x3nega=0x7f020003;
        public static final int base4x2=0x7f020004;
        public static final int base4x2nega=0x7f020005;
        public static final int base4x4=0x7f020006;
        public static final int base4x4nega=0x7f020007;
        public static final int ic_dialog_alert=0x7f020008;
        public static final int ic_media_pause=0x7f020009;
        public static final int ic_media_play=0x7f02000a;
        public static final int ic_menu_back=0x7f02000b;
        public static final int ic_menu_forward=0x7f02000c;
        public static final int ic_menu_preferences=0x7f02000d;
        public static final int ic_menu_refresh=0x7f02000e;
        public static final int icon=0x7f02000f;
    }
    public static final class id {
        public static final int adView=0x7f08002e;
        public static final int buttonCancel=0x7f080043;
        public static final int buttonDown=0x7f08000d;
        public static final int buttonLeft=0x7f08000e;
        public static final int buttonNext=0x7f080006;
        public static final int buttonOK=0x7f080042;
        public static final int buttonPrev=0x7f080004;
        public static final int buttonRight=0x7f08000f;
        public static final int buttonSet=0x7f08001b;
        public static final int buttonUp=0x7f08000c;
        public static final int buttonZoomInX=0x7f080010;
        public static final int buttonZoomInY=0x7f080012;
        public static final int buttonZoomOutX=0x7f080011;
        public static final int buttonZoomOutY=0x7f080013;
        public static final int dummyid=0x7f08003b;
        public static final int imageButtonPlay=0x7f08001c;
        public static final int imageViewBase=0x7f080040;
        public static final int imageViewMap=0x7f08000a;
        public static final int linearLayout4=0x7f080005;
        public static final int linearLayoutAppAd=0x7f080009;
        public static final int linearLayoutButton=0x7f08003f;
        public static final int linearLayoutDialog=0x7f08003c;
        public static final int linearLayoutIndicator=0x7f080019;
        public static final int linearLayoutPosP01=0x7f08002f;
        public static final int linearLayoutPosP02=0x7f080030;
        public static final int linearLayoutPosP03=0x7f080031;
        public static final int linearLayoutPosP04=0x7f080032;
        public static final int linearLayoutPosP05=0x7f080033;
        public static final int linearLayoutPosP06=0x7f080034;
        public static final int linearLayoutPosP07=0x7f080035;
        public static final int linearLayoutPosP08=0x7f080036;
        public static final int linearLayoutPosP09=0x7f080037;
        public static final int linearLayoutPosP10=0x7f080038;
        public static final int linearLayoutPosP11=0x7f080039;
        public static final int linearLayoutPosP12=0x7f08003a;
        public static final int progressBarPos00=0x7f08002c;
        public static final int progressBarPosM01=0x7f08002a;
        public static final int progressBarPosM02=0x7f080028;
        public static final int progressBarPosM03=0x7f080026;
        public static final int progressBarPosM04=0x7f080024;
        public static final int progressBarPosM05=0x7f080022;
        public static final int progressBarPosM06=0x7f080020;
        public static final int progressBarPosM07=0x7f08001e;
        public static final int relativeLayout1=0x7f080044;
        public static final int relativeLayoutBase=0x7f080001;
        public static final int relativeLayoutDebug=0x7f08000b;
        public static final int relativeLayoutImagePos=0x7f08003e;
        public static final int relativeLayoutMap=0x7f080008;
        public static final int relativeLayoutPos00=0x7f08002b;
        public static final int relativeLayoutPosM01=0x7f080029;
        public static final int relativeLayoutPosM02=0x7f080027;
        public static final int relativeLayoutPosM03=0x7f080025;
        public static final int relativeLayoutPosM04=0x7f080023;
        public static final int relativeLayoutPosM05=0x7f080021;
        public static final int relativeLayoutPosM06=0x7f08001f;
        public static final int relativeLayoutPosM07=0x7f08001d;
        public static final int relativeLayoutTop=0x7f08003d;
        public static final int relativeLayoutTopUI=0x7f080002;
        public static final int root=0x7f080000;
        public static final int seekBarTime=0x7f08001a;
        public static final int spinnerImageArea=0x7f080007;
        public static final int spinnerImageType=0x7f080003;
        public static final int textViewBase=0x7f080046;
        public static final int textViewDate=0x7f080045;
        public static final int textViewScaleX=0x7f080016;
        public static final int textViewScaleY=0x7f080017;
        public static final int textViewTime=0x7f080018;
        public static final int textViewTransX=0x7f080014;
        public static final int textViewTransY=0x7f080015;
        public static final int webViewAppAd=0x7f08002d;
        public static final int zoomControlsImagePos=0x7f080041;
    }
    public static final class layout {
        public static final int airimage_app=0x7f030000;
        public static final int dummy_preference=0x7f030001;
        public static final int image_pos=0x7f030002;
        public static final int main2x2=0x7f030003;
        public static final int main3x3=0x7f030004;
        public static final int main4x2=0x7f030005;
        public static final int main4x4=0x7f030006;
        public static final int simple_spinner_item_tak=0x7f030007;
    }
    public static final class string {
        public static final int app_name=0x7f070001;
        public static final int button_setting=0x7f07000c;
        public static final int dialog_button_no_dialog_appdir=0x7f070019;
        public static final int dialog_info_appdir_message=0x7f070018;
        public static final int dialog_info_appdir_title=0x7f070017;
        public static final int dialog_info_taihu_message=0x7f070016;
        public static final int dialog_info_taihu_title=0x7f070015;
        public static final int dialog_info_widget_message=0x7f070010;
        public static final int dialog_info_widget_title=0x7f07000f;
        public static final int error_msg_bitmap_size=0x7f07000d;
        public static final int hello=0x7f070000;
        public static final int image_type_name=0x7f070006;
        public static final int menu_restore_pos_scale=0x7f070012;
        public static final int menu_setting_title=0x7f070011;
        public static final int menu_summary_convert_color=0x7f07001b;
        public static final int menu_summary_use_jpg=0x7f070014;
        public static final int menu_title_convert_color=0x7f07001a;
        public static final int menu_title_use_jpg=0x7f070013;
        public static final int menu_update_frequency=0x7f070009;
        public static final int menu_update_image=0x7f07000e;
        public static final int menu_update_type=0x7f070008;
        public static final int menu_update_wifi_only=0x7f070007;
        public static final int setting_menu_title=0x7f07000a;
        public static final int title_image_pos=0x7f07000b;
        public static final int widget_2x2_name=0x7f070002;
        public static final int widget_3x3_name=0x7f070003;
        public static final int widget_4x2_name=0x7f070004;
        public static final int widget_4x4_name=0x7f070005;
    }
    public static final class xml {
        public static final int setting_menu=0x7f050000;
        public static final int widget_2x2=0x7f050001;
        public static final int widget_3x3=0x7f050002;
        public static final int widget_4x2=0x7f050003;
        public static final int widget_4x4=0x7f050004;
    }
}
