package res;

import com.example.purestatusapp.R;

/** Style ids the code applies. */
public final class StyleRes {
    private StyleRes() {
    }

    public static final int dialogTheme = R.style.DialogTheme;
    public static final int tooltipStyle = R.style.TooltipStyle;
}
