package res;

import com.example.purestatusapp.R;

/** Colour ids the code reads. */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int oldPrice = R.color.old_price;
}
