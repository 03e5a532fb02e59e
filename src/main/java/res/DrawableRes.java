package res;

import com.example.purestatusapp.R;

/** Drawable ids the code reads. */
public final class DrawableRes {
    private DrawableRes() {
    }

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
