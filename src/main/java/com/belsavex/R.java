package com.belsavex;

/**
 * Holds all the linking ids for resources.
 */
public final class R {

    public static final class array {
        public static final int lightListEntries=0x7f050000;
        public static final int lightListValues=0x7f050001;
        public static final int pbiListEntries=0x7f050002;
        public static final int pbiListValues=0x7f050003;
        public static final int sportListEntries=0x7f050004;
        public static final int sportListValues=0x7f050005;
    }
    public static final class attr {
        public static final int circleSize=0x7f010000;
        public static final int fontName=0x7f010001;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int apptheme_scrubber_control_disabled_holo=0x7f020000;
        public static final int apptheme_scrubber_control_focused_holo=0x7f020001;
        public static final int apptheme_scrubber_control_normal_holo=0x7f020002;
        public static final int apptheme_scrubber_control_pressed_holo=0x7f020003;
        public static final int apptheme_scrubber_primary_holo=0x7f020004;
        public static final int apptheme_scrubber_secondary_holo=0x7f020005;
        public static final int apptheme_scrubber_track_holo_dark=0x7f020006;
        public static final int disconnect=0x7f020007;
        public static final int disconnect_24x24=0x7f020008;
        public static final int football=0x7f020009;
        public static final int football_24x24=0x7f02000a;
        public static final int gold_tick_245x224=0x7f02000b;
        public static final int green_scrubber_control=0x7f02000c;
        public static final int green_scrubber_progress=0x7f02000d;
        public static final int ic_launcher=0x7f02000e;
        public static final int ic_soccer=0x7f02000f;
        public static final int ic_tennis=0x7f020010;
        public static final int join=0x7f020011;
        public static final int join_24x24=0x7f020012;
        public static final int link=0x7f020013;
        public static final int link_24x24=0x7f020014;
        public static final int lock=0x7f020015;
        public static final int logo_1000x200=0x7f020016;
        public static final int meh=0x7f020017;
        public static final int meh_24x24=0x7f020018;
        public static final int pbi_circle=0x7f020019;
        public static final int pbindex_74=0x7f02001a;
        public static final int pbindex_83=0x7f02001b;
        public static final int pounce=0x7f02001c;
        public static final int refresh_white=0x7f02001d;
        public static final int rounded_white_background=0x7f02001e;
        public static final int search=0x7f02001f;
        public static final int seekbar_thumb=0x7f020020;
        public static final int share=0x7f020021;
        public static final int share_24x24=0x7f020022;
        public static final int silver_tick_245x224=0x7f020023;
        public static final int table_bottom_border=0x7f020024;
        public static final int table_bottom_border_white=0x7f020025;
        public static final int tennis=0x7f020026;
        public static final int tennis_24x24=0x7f020027;
        public static final int tickmark=0x7f020028;
    }

    public static final class id {
        public static final int actionButton=0x7f0a000f;
        public static final int action_betfairConnect=0x7f0a007e;
        public static final int action_betfairLink=0x7f0a007d;
        public static final int action_faq=0x7f0a0081;
        public static final int action_refresh=0x7f0a0080;
        public static final int action_settings=0x7f0a007f;
        public static final int askBetfairText=0x7f0a0014;
        public static final int betfairBalanceText=0x7f0a0001;
        public static final int betfairConnectedText=0x7f0a0000;
        public static final int betfairStakeText=0x7f0a0002;
        public static final int betfairTitleText=0x7f0a0013;
        public static final int betfair_settings=0x7f0a0082;
        public static final int cancelBackBetButton=0x7f0a0071;
        public static final int cancelCashoutButton=0x7f0a0070;
        public static final int cancelHedgeButton=0x7f0a0075;
        public static final int cashoutButton=0x7f0a006f;
        public static final int cashoutText=0x7f0a006e;
        public static final int changeStake=0x7f0a0005;
        public static final int changeStakeButton=0x7f0a0008;
        public static final int changeStakeHeading=0x7f0a0003;
        public static final int changeStakeText=0x7f0a0004;
        public static final int comingSoonText=0x7f0a0062;
        public static final int comingSoonTitle=0x7f0a0061;
        public static final int completedJoinBetfairButton=0x7f0a0020;
        public static final int completedLinkBetfairButton=0x7f0a001f;
        public static final int content=0x7f0a0011;
        public static final int currencySymbol=0x7f0a0006;
        public static final int dateText=0x7f0a0032;
        public static final int disconnect2424=0x7f0a0076;
        public static final int disconnectBetfairButton=0x7f0a000b;
        public static final int disconnectBetfairHeading=0x7f0a0009;
        public static final int featureTable=0x7f0a0063;
        public static final int firstLine=0x7f0a003f;
        public static final int firstPara=0x7f0a0042;
        public static final int football2424=0x7f0a0077;
        public static final int hedgeButton=0x7f0a0074;
        public static final int hedgeText=0x7f0a0072;
        public static final int howWorksText=0x7f0a004d;
        public static final int howWorksTitleText=0x7f0a004c;
        public static final int icon=0x7f0a003c;
        public static final int imageView1=0x7f0a0018;
        public static final int injText=0x7f0a003e;
        public static final int join2424=0x7f0a0078;
        public static final int joinBetfairButton=0x7f0a0029;
        public static final int link2424=0x7f0a0079;
        public static final int linkBetfairButton=0x7f0a0028;
        public static final int liveOddsText=0x7f0a0067;
        public static final int liveUpdatesText=0x7f0a001a;
        public static final int lockIcon=0x7f0a0049;
        public static final int lockText=0x7f0a004a;
        public static final int logo=0x7f0a0012;
        public static final int mainBetPBIText=0x7f0a0034;
        public static final int mainBetProfitText=0x7f0a0036;
        public static final int mainBetText=0x7f0a0035;
        public static final int mainResultImage=0x7f0a0037;
        public static final int marketSuspendedText=0x7f0a0021;
        public static final int meh2424=0x7f0a007a;
        public static final int myPouncesHeading=0x7f0a001c;
        public static final int myPouncesStatusText=0x7f0a0026;
        public static final int myPouncesText=0x7f0a001d;
        public static final int noBetfairButton=0x7f0a0010;
        public static final int notificationPBI=0x7f0a0064;
        public static final int notificationText=0x7f0a002c;
        public static final int opponentPositionText=0x7f0a006b;
        public static final int opponentPrice=0x7f0a006c;
        public static final int opponentPriceLive=0x7f0a006d;
        public static final int opponentPriceText=0x7f0a0031;
        public static final int opponentText=0x7f0a0030;
        public static final int pager=0x7f0a000c;
        public static final int pbIndexCircle=0x7f0a002b;
        public static final int pbiIcon=0x7f0a004f;
        public static final int pbiPara=0x7f0a004e;
        public static final int pbiParaText=0x7f0a0050;
        public static final int pbiReadMore=0x7f0a0051;
        public static final int performanceTable=0x7f0a0054;
        public static final int performanceText=0x7f0a0053;
        public static final int performanceTitleText=0x7f0a0052;
        public static final int potentialWinText=0x7f0a001b;
        public static final int pounceButton=0x7f0a002a;
        public static final int pounceDefaultButton=0x7f0a0022;
        public static final int pounceDoubleButton=0x7f0a0025;
        public static final int pounceHalfButton=0x7f0a0024;
        public static final int pounceHedgeOptions=0x7f0a0027;
        public static final int pounceIcon=0x7f0a0046;
        public static final int pounceOddsTable=0x7f0a0066;
        public static final int pouncePara=0x7f0a0047;
        public static final int pounceSecondaryButtons=0x7f0a0023;
        public static final int pounceTitleOdds=0x7f0a0019;
        public static final int pouncerPositionText=0x7f0a0068;
        public static final int pouncerPrice=0x7f0a0069;
        public static final int pouncerPriceLive=0x7f0a006a;
        public static final int pouncerPriceText=0x7f0a002f;
        public static final int pouncerText=0x7f0a002e;
        public static final int pouncesLayout=0x7f0a0033;
        public static final int pricesLayout=0x7f0a002d;
        public static final int registeredUserText=0x7f0a004b;
        public static final int resultIcon=0x7f0a003d;
        public static final int revokeBetfairAccessText=0x7f0a000a;
        public static final int rowBets30=0x7f0a0055;
        public static final int rowBets40=0x7f0a0057;
        public static final int rowBets50=0x7f0a0059;
        public static final int rowBets60=0x7f0a005b;
        public static final int rowBets70=0x7f0a005d;
        public static final int rowBets80=0x7f0a005f;
        public static final int rowWin30=0x7f0a0056;
        public static final int rowWin40=0x7f0a0058;
        public static final int rowWin50=0x7f0a005a;
        public static final int rowWin60=0x7f0a005c;
        public static final int rowWin70=0x7f0a005e;
        public static final int rowWin80=0x7f0a0060;
        public static final int searchIcon=0x7f0a0043;
        public static final int secondBetPBIText=0x7f0a0038;
        public static final int secondBetProfitText=0x7f0a003a;
        public static final int secondBetText=0x7f0a0039;
        public static final int secondPara=0x7f0a0045;
        public static final int secondResultImage=0x7f0a003b;
        public static final int seekBar=0x7f0a0073;
        public static final int share2424=0x7f0a007b;
        public static final int shareButton=0x7f0a001e;
        public static final int skipBetfairButton=0x7f0a0016;
        public static final int sloganText=0x7f0a0040;
        public static final int sloganText2=0x7f0a0041;
        public static final int stakeInputText=0x7f0a0007;
        public static final int swipeMessage=0x7f0a000d;
        public static final int tennis2424=0x7f0a007c;
        public static final int thirdPara=0x7f0a0048;
        public static final int timeAgoText=0x7f0a0065;
        public static final int txtScreenNumber=0x7f0a000e;
        public static final int webView=0x7f0a0017;
        public static final int welcomeText=0x7f0a0044;
        public static final int yesBetfairButton=0x7f0a0015;
    }

    public static final class layout {
        public static final int activity_betfair_settings=0x7f030000;
        public static final int activity_events_result=0x7f030001;
        public static final int activity_home=0x7f030002;
        public static final int activity_join_betfair=0x7f030003;
        public static final int activity_link_betfair=0x7f030004;
        public static final int activity_main=0x7f030005;
        public static final int activity_pounce_completed=0x7f030006;
        public static final int activity_pounce_connected=0x7f030007;
        public static final int activity_pounce_disconnected=0x7f030008;
        public static final int activity_pounce_result=0x7f030009;
        public static final int event_item=0x7f03000a;
        public static final int fragment_home_slide1=0x7f03000b;
        public static final int fragment_home_slide2=0x7f03000c;
        public static final int fragment_home_slide3=0x7f03000d;
        public static final int fragment_home_slide4=0x7f03000e;
        public static final int section_pounce_header=0x7f03000f;
        public static final int section_pounce_hedging=0x7f030010;
    }

    public static final class menu {
        public static final int main=0x7f090000;
        public static final int result=0x7f090001;
        public static final int result_connected=0x7f090002;
    }

    public static final class string {
        public static final int action_join_betfair=0x7f070003;
        public static final int action_settings=0x7f070002;
        public static final int already_registered=0x7f07001b;
        public static final int app_name=0x7f070000;
        public static final int betfair_settings=0x7f070001;
        public static final int button_submit=0x7f07000d;
        public static final int error_config=0x7f07001a;
        public static final int gcm_deleted=0x7f070021;
        public static final int gcm_error=0x7f07001f;
        public static final int gcm_message=0x7f07001e;
        public static final int gcm_recoverable_error=0x7f070020;
        public static final int gcm_registered=0x7f07001c;
        public static final int gcm_unregistered=0x7f07001d;
        public static final int home_screen_slide1_freetrial=0x7f070012;
        public static final int home_screen_slide1_registered=0x7f070013;
        public static final int home_screen_slide1_slogan=0x7f07000f;
        public static final int home_screen_slide1_slogan2=0x7f070011;
        public static final int home_screen_slide1_welcome=0x7f070010;
        public static final int home_screen_slide2_pbi_read_more=0x7f070016;
        public static final int home_screen_slide2_pbi_text=0x7f070015;
        public static final int home_screen_slide2_title=0x7f070014;
        public static final int home_screen_slide3_title=0x7f070017;
        public static final int logo_description=0x7f07000e;
        public static final int options_clear=0x7f070029;
        public static final int options_exit=0x7f07002a;
        public static final int options_register=0x7f070027;
        public static final int options_unregister=0x7f070028;
        public static final int pounce_disconnected_liveUpdatesText=0x7f07002b;
        public static final int register_ask_betfair_account=0x7f070019;
        public static final int register_betfair_title=0x7f070018;
        public static final int server_register_error=0x7f070025;
        public static final int server_registered=0x7f070023;
        public static final int server_registering=0x7f070022;
        public static final int server_unregister_error=0x7f070026;
        public static final int server_unregistered=0x7f070024;
        public static final int title_activity_betfair_settings=0x7f07000c;
        public static final int title_activity_join_betfair=0x7f070009;
        public static final int title_activity_link_betfair=0x7f07000a;
        public static final int title_activity_main=0x7f070004;
        public static final int title_activity_pounce_result=0x7f070007;
        public static final int title_activity_pounce_view=0x7f070008;
        public static final int title_activity_register=0x7f070006;
        public static final int title_activity_result=0x7f070005;
        public static final int title_activity_settings=0x7f07000b;
    }

    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int MyPreferenceTheme=0x7f080002;
    }

    public static final class styleable {
        public static final int MyTextView_fontName=0x00000000;
        public static final int[] MyTextView={
                0x7f010001
               };
        public static final int PBIndexCircle_circleSize=0x00000000;
        public static final int[] PBIndexCircle={
                0x7f010000
               };
    }

    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
