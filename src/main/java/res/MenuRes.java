/*
 * Exposes the one menu resource id the code inflates as a named constant.
 */
package res;

import com.example.purestatusapp.R;

/** Menu ids the code inflates. */
public final class MenuRes {
    private MenuRes() {
    }

    public static final int whatsappChooser = R.menu.whatsapp_chooser;
}
