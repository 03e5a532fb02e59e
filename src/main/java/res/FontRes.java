/*
 * Holds the two font resource ids the code loads, as named constants read from one place.
 */
package res;

import com.example.purestatusapp.R;

/** Font ids the code loads. */
public final class FontRes {
    private FontRes() {
    }

    public static final int montserratBold = R.font.montserrat_bold;
    public static final int montserratSemiBold = R.font.montserrat_semibold;
}
