package res;

import com.example.purestatusapp.R;

/** Colour ids the code reads. */
public final class ColorRes {
    private ColorRes() {
    }

    public static final int tooltipBackground = R.color.tooltip_background;
}
