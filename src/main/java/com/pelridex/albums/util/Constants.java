/*
 * Collects the string keys the app uses to read and write stored settings and values, plus one
 * domain fragment. The keys are plain public static Strings grouped in PrefKeys. The stored text,
 * not the field name, identifies a value on disk, so changing a string's text leaves data saved
 * under the old key unreachable.
 */
package com.pelridex.albums.util;

public final class Constants {

    /**
     * Domain fragment with a dot at each end, so it joins directly to the text before and after it
     * without extra separators.
     */
    public static String flickrDomainSuffix = ".staticflickr.";


    /**
     * Keys are mostly lower snake case, but workerStatus, acctName and allowImg use upper case;
     * lookups are case-sensitive, so the exact text must be kept.
     */
    public static final class PrefKeys {

        public static String showNatives = "show_natives";
        public static String userName = "user_name";
        public static String userLogo = "user_logo";
        public static String userId = "user_id";
        public static String showWelcome = "show_welcome";

        public static String stickersFullTries = "stickers_full_tries";

        public static String workerStatus = "WORKER_STATUS";

        public static String admobNativeTries = "admob_native_tries";
        public static String favList = "fav_list";
        public static String showGif = "show_gif";
        public static String showBannerAds = "show_banner_ads";
        public static String showNativeAdsInMsg = "show_native_ads_in_msg";
        public static String showBannerAdsInMsg = "show_banner_ads_in_msg";
        public static String showNativeAdsInPost = "show_native_ads_in_post";
        public static String showBannerAdsInPost = "show_banner_ads_in_post";
        public static String bannerType = "banner_type";
        /**
         * adsType holds the same text as bannerType, so both names read and write one stored
         * value, and a change made through either shows up under the other.
         */
        public static String adsType = bannerType;
        public static String nativeAdsCount = "native_ads_count";

        public static String clicksToShowFullAds = "clicks_to_show_full_ads";
        public static String pVersion = "p_version";
        public static String showAdAtClick = "show_ad_at_click";
        public static String showAppsAds = "show_apps_ads";

        public static String admobNativeType = "admob_native_type";
        public static String admobAdsTypeOrder = "admob_ads_type_order";
        public static String displayName = "display_name";

        public static String dbVersion = "db_version";
        public static String bannerStatus = "banner_status";
        public static String nativeStatus = "native_status";
        public static String fullStatus = "full_status";

        public static String setupMode = "setup_mode";
        public static String appReady = "app_ready";

        /**
         * Private, so only code inside PrefKeys can reach it; unlike its neighbours it holds a
         * package-style name rather than a snake-case key.
         */
        private static String msgPackage = "com.infiniti.msg";
        public static String acctName = "ACCT_NAME";
        public static String progressOrder = "progress_order";
        public static String showClickAds = "show_click_ads";
        public static String allowImg = "ALLOW_IMG";
        public static String chatColor = "chat_color";
        public static String askToShowPosts = "ask_to_show_posts";
        public static String fontSize = "font_size";
        public static String notifyNewUpdateConfirm = "notify_new_update_confirm";
        public static String helpStar = "help_star";
        /**
         * Hour and minute are kept under separate keys in pairs (friday, update, alarm), so code
         * that stores a time must write both keys of its pair.
         */
        public static String fridayHour = "friday_hour";
        public static String fridayMinute = "friday_minute";
        public static String updateHour = "update_hour";
        public static String updateMinute = "update_minute";
        public static String helpFont = "help_font";
        public static String oneColorHelp = "one_color_help";
        public static String twoColorHelp = "two_color_help";
        public static String welcomeMessage = "welcome_message";

        /**
         * welcomeKey ("wel") and welcomeMessage ("welcome_message") are distinct keys and address
         * different stored values.
         */
        public static String welcomeKey = "wel";
        public static String drawHelp = "draw_help";
        public static String helpMyPosts = "help_my_posts";
        public static String tagsLimit = "tags_limit";
        /**
         * Landscape and portrait widths are stored under separate keys, so each orientation keeps
         * its own value.
         */
        public static String imageWidthLandscape = "image_width_l";
        public static String imageWidthPortrait = "image_width_p";

        public static String listType = "list_type";
        public static String catId = "cat_id";
        public static String extraValue1 = "extra1";

        public static String listTitle = "list_title";
        public static String gridBacks = "grid_backs";

        public static String textColor = "text_color";
        public static String isRecommended = "is_recommended";
        public static String inviteKey = "invite";
        public static String rateCards = "rate_cards";
        public static String fbSize = "fb_size";
        public static String nativeAdsOrder = "native_ads_order";
        public static String admobSizeOrder = "admob_size_order";
        public static String nativeAdsTypeOrder = "native_ads_type_order";
        public static String showNativeAds = "show_native_ads";
        public static String notColorOrder = "not_color_order";
        public static String saveTime = "save_time";
        public static String imageLib = "image_lib";
        public static String spanColumns = "span_columns";
        public static String imageShrink = "image_shrink";
        public static String alarmHour = "alarm_hour";
        public static String alarmMinute = "alarm_minute";
        /**
         * fullTries and stickersFullTries are separate keys, so the two counts are kept apart.
         */
        public static String fullTries = "full_tries";


        public static String updatePeriod = "update_period";
        public static String photos = "photos";

        public static String gifQuality = "gif_quality";
        public static String imagesView = "images_view";
        public static String nativeType = "native_type";
        public static String loadMoreMargin = "load_more_margin";
        public static String startAdsType = "start_ads_type";

    }


}
