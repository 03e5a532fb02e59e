package res;

import com.example.purestatusapp.R;

/** String ids the code reads. */
public final class StringRes {
    private StringRes() {
    }

    public static final int appName = R.string.app_name;
    public static final int adUnitId = R.string.interstitial_ad_unit_id;
    public static final int stepOne = R.string.step_one;
    public static final int stepTwo = R.string.step_two;
    public static final int stepThree = R.string.step_three;
    public static final int selectVideos = R.string.select_videos;
    public static final int optimizeSingleClick = R.string.optimize_single_click;
    public static final int shareHdStatus = R.string.share_hd_status;
    public static final int noPurchaseFound = R.string.no_purchase_found;
    public static final int noInternet = R.string.no_internet;
    public static final int restoringPurchases = R.string.restoring_purchases;
    public static final int privacyPolicy = R.string.privacy_policy;
    public static final int lifetime = R.string.lifetime;
    public static final int app_open_ad_unit_id = R.string.app_open_ad_unit_id;
    public static final int genericError = R.string.generic_error;
    public static final int places_api_key = R.string.places_api_key;
    public static final int musicPlayerError = R.string.music_player_error;
    public static final int overlay_file_name = R.string.watermark_file_name;
    public static final int video_load_error = R.string.video_load_error;
    public static final int frameCaptureError = R.string.frame_capture_error;
    public static final int videoPlaybackError = R.string.video_playback_error;
    public static final int week = R.string.week;
    public static final int month = R.string.month;
    public static final int year = R.string.year;
    public static final int freeTrial = R.string.free_trial;
    public static final int mo = R.string.mo;
    public static final int discountPercent = R.string.discount_percent;
    public static final int rate_label = R.string.rate_label;
    public static final int rate_label_top = R.string.rate_label_top;
    public static final int rating_low_subtitle = R.string.rating_low_subtitle;
    public static final int rating_low_description = R.string.rating_low_description;
    public static final int rating_high_subtitle = R.string.rating_high_subtitle;
    public static final int rating_high_description = R.string.rating_high_description;
    public static final int rating_feedback_message = R.string.rating_feedback_message;
    public static final int maxSelectionReached = R.string.max_selection_reached;
    public static final int durationHoursFormat = R.string.duration_hours_format;
    public static final int durationMinutesFormat = R.string.duration_minutes_format;
    public static final int pleaseWait = R.string.please_wait;
    public static final int modeTooltip = R.string.mode_tooltip;
}
