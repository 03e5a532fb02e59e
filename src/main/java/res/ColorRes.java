package res;

import com.example.purestatusapp.R;

/** Colour ids the code reads. */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int color_1 = R.color.color_1;
    public static final int color_2 = R.color.color_2;
    public static final int color_3 = R.color.color_3;
    public static final int color_4 = R.color.color_4;
    public static final int color_5 = R.color.color_5;
    public static final int color_6 = R.color.color_6;
    public static final int color_7 = R.color.color_7;
    public static final int color_8 = R.color.color_8;
    public static final int color_9 = R.color.color_9;
    public static final int color_10 = R.color.color_10;
    public static final int color_11 = R.color.color_11;
    public static final int color_12 = R.color.color_12;
    public static final int color_13 = R.color.color_13;
    public static final int color_14 = R.color.color_14;
    public static final int color_15 = R.color.color_15;
    public static final int color_16 = R.color.color_16;
    public static final int color_17 = R.color.color_17;
    public static final int color_18 = R.color.color_18;
    public static final int color_19 = R.color.color_19;
    public static final int color_20 = R.color.color_20;
    public static final int color_21 = R.color.color_21;
    public static final int color_22 = R.color.color_22;
    public static final int color_23 = R.color.color_23;
    public static final int color_24 = R.color.color_24;
    public static final int color_25 = R.color.color_25;
    public static final int color_26 = R.color.color_26;
    public static final int color_27 = R.color.color_27;
    public static final int buttonBackground = R.color.button_background;
    public static final int oldPrice = R.color.old_price;
}
