package com.brideno.BurningHeartYoga;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f060000;
        public static final int ga_reportUncaughtExceptions=0x7f060001;
    }
    public static final class color {
        public static final int black=0x7f070002;
        public static final int tab_text=0x7f070003;
        public static final int text_tab_selected=0x7f070000;
        public static final int text_tab_unselected=0x7f070001;
    }
    public static final class drawable {
        public static final int background_preview_text=0x7f020000;
        public static final int button=0x7f020001;
        public static final int custom_btn_arsenic=0x7f020002;
        public static final int facebook=0x7f020003;
        public static final int huffingtonpost=0x7f020004;
        public static final int ic_action_discard=0x7f020005;
        public static final int ic_action_discard_no_transparency=0x7f020006;
        public static final int ic_action_download=0x7f020007;
        public static final int ic_action_download_no_transparency=0x7f020008;
        public static final int ic_action_email=0x7f020009;
        public static final int ic_action_forward=0x7f02000a;
        public static final int ic_action_forward_no_transparency=0x7f02000b;
        public static final int ic_action_full_screen=0x7f02000c;
        public static final int ic_action_good=0x7f02000d;
        public static final int ic_action_important=0x7f02000e;
        public static final int ic_action_play=0x7f02000f;
        public static final int ic_action_play_no_transparency=0x7f020010;
        public static final int ic_action_volume_on=0x7f020011;
        public static final int ic_launcher=0x7f020012;
        public static final int image_20150328_174120_foundation01_thumb=0x7f020013;
        public static final int image_20150328_174241_foundation02_thumb=0x7f020014;
        public static final int image_20150328_174704_sunflow_thumb=0x7f020015;
        public static final int image_20150328_174813_lowback_thumb=0x7f020016;
        public static final int image_20150328_175358_breath101_thumb=0x7f020017;
        public static final int image_20150328_175828_littlewonder02_thumb=0x7f020018;
        public static final int image_20150406_215038_osvy_appicon02=0x7f020019;
        public static final int image_59minutepractice=0x7f02001a;
        public static final int img_brian_smiling=0x7f02001b;
        public static final int instagram=0x7f02001c;
        public static final int launcher=0x7f02001d;
        public static final int launcher512=0x7f02001e;
        public static final int light_grey_border=0x7f02001f;
        public static final int lock_filled_50=0x7f020020;
        public static final int osvy_headerlogo=0x7f020021;
        public static final int password_screen_background=0x7f020022;
        public static final int pinterest=0x7f020023;
        public static final int play_triangle_in_circle=0x7f020024;
        public static final int rounded_corner=0x7f020025;
        public static final int splash_screen=0x7f020026;
        public static final int splash_screenfull=0x7f020027;
        public static final int tab_background_selector=0x7f020028;
        public static final int tab_selected=0x7f020029;
        public static final int tab_unselected=0x7f02002a;
        public static final int twitter=0x7f02002b;
        public static final int youtube=0x7f02002c;
    }
    public static final class id {
        public static final int action_tracks=0x7f0a004c;
        public static final int action_videos=0x7f0a004b;
        public static final int backgroundImage=0x7f0a0001;
        public static final int bodyLinearLayout=0x7f0a001e;
        public static final int bottomButton=0x7f0a0022;
        public static final int bottomButton2=0x7f0a0025;
        public static final int bottomLayout=0x7f0a0013;
        public static final int bottomPaddingLayout=0x7f0a0046;
        public static final int button1=0x7f0a0006;
        public static final int buttonLayout=0x7f0a003b;
        public static final int description=0x7f0a000b;
        public static final int detailsButton=0x7f0a0047;
        public static final int detailsButtonDivider=0x7f0a0048;
        public static final int detailsPane=0x7f0a0012;
        public static final int downloadSymbol=0x7f0a0038;
        public static final int downloadVideosButton=0x7f0a000c;
        public static final int downloadingLabel=0x7f0a003a;
        public static final int editText1=0x7f0a0005;
        public static final int extrasItemRelativeLayout=0x7f0a003e;
        public static final int fragmentContainer=0x7f0a0011;
        public static final int fullScreenLayout=0x7f0a001c;
        public static final int fullScreenLinearLayout=0x7f0a0016;
        public static final int gridChaptersScrollView=0x7f0a0023;
        public static final int gridItemBorder=0x7f0a0031;
        public static final int gridView=0x7f0a001b;
        public static final int header=0x7f0a001d;
        public static final int imagesGridView=0x7f0a0009;
        public static final int innerRelativeLayout=0x7f0a0032;
        public static final int itemLayout=0x7f0a0045;
        public static final int label=0x7f0a0034;
        public static final int leftButton=0x7f0a0036;
        public static final int linearLayout=0x7f0a003d;
        public static final int listItemMainLayout=0x7f0a0030;
        public static final int loginPanel=0x7f0a0003;
        public static final int logo=0x7f0a0033;
        public static final int mainContainer=0x7f0a0007;
        public static final int mainLabel=0x7f0a000a;
        public static final int mainLayout=0x7f0a0000;
        public static final int mainLinearLayout=0x7f0a0024;
        public static final int mainRelativeLayout=0x7f0a002d;
        public static final int mainScrollView=0x7f0a002b;
        public static final int musicImage=0x7f0a003f;
        public static final int musicItemRelativeLayout=0x7f0a0042;
        public static final int musicLabel=0x7f0a0040;
        public static final int passwordScreenLayout=0x7f0a0002;
        public static final int playIntroVideoButton=0x7f0a0014;
        public static final int playSymbol=0x7f0a0020;
        public static final int playingIcon=0x7f0a0041;
        public static final int previewLabel=0x7f0a0021;
        public static final int previewPaneVV=0x7f0a001a;
        public static final int previewTabLinearLayout=0x7f0a002f;
        public static final int previewTabScrollView=0x7f0a002c;
        public static final int progressBar=0x7f0a000f;
        public static final int progressViewLayout=0x7f0a0039;
        public static final int purchaseBundleButtonLayout=0x7f0a0049;
        public static final int purchaseButton=0x7f0a002e;
        public static final int relativeLayout=0x7f0a003c;
        public static final int resolver_grid=0x7f0a0010;
        public static final int rightButton=0x7f0a0037;
        public static final int sectionHeader=0x7f0a0044;
        public static final int socialButtons=0x7f0a0015;
        public static final int splashScreenLayout=0x7f0a000d;
        public static final int sublabel=0x7f0a0035;
        public static final int tabCancelButton=0x7f0a0029;
        public static final int tabDownloadingLabel=0x7f0a0027;
        public static final int tabProgressBar=0x7f0a0028;
        public static final int tabProgressViewLayout=0x7f0a0026;
        public static final int textView1=0x7f0a0004;
        public static final int thumbnail=0x7f0a0018;
        public static final int thumbnailLabel=0x7f0a0019;
        public static final int thumbnailLinearLayout=0x7f0a001f;
        public static final int thumbnailRelativeLayout=0x7f0a0017;
        public static final int thumbnailWrapper=0x7f0a002a;
        public static final int thumbnailsAndMainLabelContainer=0x7f0a0008;
        public static final int toastText=0x7f0a004a;
        public static final int topPaddingLayout=0x7f0a0043;
        public static final int videoview=0x7f0a000e;
    }
    public static final class layout {
        public static final int activity_main_menu=0x7f030000;
        public static final int activity_password_screen=0x7f030001;
        public static final int activity_purchase_preview=0x7f030002;
        public static final int activity_splash_screen=0x7f030003;
        public static final int activity_watch_video=0x7f030004;
        public static final int dialog_share_us_chooser=0x7f030005;
        public static final int fragment_about_plain_large=0x7f030006;
        public static final int fragment_about_plain_small=0x7f030007;
        public static final int fragment_grid_all_large=0x7f030008;
        public static final int fragment_grid_all_small=0x7f030009;
        public static final int fragment_grid_chapters_large_deprecated=0x7f03000a;
        public static final int fragment_grid_chapters_small=0x7f03000b;
        public static final int fragment_grid_view=0x7f03000c;
        public static final int fragment_preview_small=0x7f03000d;
        public static final int grid_all_item=0x7f03000e;
        public static final int grid_chapters_item_no_image=0x7f03000f;
        public static final int grid_item=0x7f030010;
        public static final int griditem_share_us=0x7f030011;
        public static final int list_item=0x7f030012;
        public static final int list_item_extras=0x7f030013;
        public static final int list_item_music=0x7f030014;
        public static final int list_item_no_image=0x7f030015;
        public static final int list_titles_item=0x7f030016;
        public static final int main=0x7f030017;
        public static final int purchase_alert_layout=0x7f030018;
        public static final int spinner_item=0x7f030019;
        public static final int toast=0x7f03001a;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class raw {
        public static final int app_icon_image=0x7f040000;
        public static final int app_store_details=0x7f040001;
        public static final int iap=0x7f040002;
        public static final int iap_android_file=0x7f040003;
        public static final int iap_bundles=0x7f040004;
        public static final int images_amazon=0x7f040005;
        public static final int images_server=0x7f040006;
        public static final int nav_bar_title_image=0x7f040007;
        public static final int pk_apkajghkigdmav4pmqxq=0x7f040008;
        public static final int properties_app=0x7f040009;
        public static final int properties_tab0=0x7f04000a;
        public static final int properties_tab1=0x7f04000b;
        public static final int properties_tab2=0x7f04000c;
        public static final int tab0data=0x7f04000d;
        public static final int vimeo=0x7f04000e;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int ga_trackingId=0x7f050000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int ButtonText=0x7f080002;
        public static final int MyActionBarTabStyle=0x7f080004;
        public static final int MyActionBarTabTextStyle=0x7f080005;
        public static final int SplashScreenTheme=0x7f080007;
        public static final int Theme_CustomActionBar=0x7f080006;
        public static final int btnStyleArsenic=0x7f080003;
    }
}
