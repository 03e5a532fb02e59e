package res;

import com.example.purestatusapp.R;

/** Drawable ids the code sets. */
public final class DrawableRes {
    private DrawableRes() {
    }

    public static final int whatsappIcon = R.drawable.whatsapp_icon;
    public static final int whatsappBusinessIcon = R.drawable.whatsapp_business_icon;
    public static final int gbWhatsappIcon = R.drawable.gb_whatsapp_icon;
    public static final int icSave = R.drawable.ic_download;
    public static final int icSaved = R.drawable.ic_saved;
}
