package res;

import com.example.purestatusapp.R;

/** Style ids the code reads. */
public final class StyleRes {
    private StyleRes() {
    }

    public static final int offerDialog = R.style.OfferDialog;
    public static final int rating_dialog_style = R.style.rating_dialog_style;
}
