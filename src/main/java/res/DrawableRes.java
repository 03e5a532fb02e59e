package res;

import com.example.purestatusapp.R;

/** Drawable ids the code reads. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int locationPin = R.drawable.ic_location_pin;
    public static final int ic_align_start = R.drawable.ic_align_start;
    public static final int ic_align_center = R.drawable.ic_align_center;
    public static final int ic_align_end = R.drawable.ic_align_end;
    public static final int ic_text_background = R.drawable.ic_text_background;
    public static final int ic_text_no_background = R.drawable.ic_text_no_background;
    public static final int audioOnIcon = R.drawable.ic_audio_on;
    public static final int audioOffIcon = R.drawable.ic_audio_off;
    public static final int deleteIcon = R.drawable.ic_delete;
    public static final int deleteIconBackground = R.drawable.bg_delete_icon;
    public static final int fontPanelOpenIcon = R.drawable.ic_font_panel_open;
    public static final int fontPanelClosedIcon = R.drawable.ic_font_panel_closed;
    public static final int photoBackground = R.drawable.bg_photo;
    public static final int rating_image_default = R.drawable.rating_image_default;
    public static final int rating_image_1 = R.drawable.rating_image_1;
    public static final int rating_image_2 = R.drawable.rating_image_2;
    public static final int rating_image_3 = R.drawable.rating_image_3;
    public static final int rating_image_4 = R.drawable.rating_image_4;
    public static final int rating_image_5 = R.drawable.rating_image_5;
    public static final int star_center = R.drawable.star_center;
    public static final int star_shine = R.drawable.star_shine;
    public static final int star_check = R.drawable.star_check;
}
