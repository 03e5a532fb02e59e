/*
 * Maps each layout resource the code inflates to a named int constant, so the binding classes and
 * adapters refer to layouts through this class rather than the generated ids directly. Several
 * constant names differ from their layout file names, so search for both names when tracing a
 * layout to its users.
 */
package res;

import com.example.purestatusapp.R;

/** Layout ids the bindings inflate. */
public final class LayoutIds {
    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * static constants.
     */
    private LayoutIds() {
    }

    public static final int activity_my_first = R.layout.activity_my_first;
    public static final int activity_language_selection = R.layout.activity_language_selection;
    public static final int activity_on_boarding = R.layout.activity_on_boarding;
    /**
     * From here on some constants use camel case while the layout files stay in snake case, for
     * example radioOptionRow points to radio_option_row.
     */
    public static final int radioOptionRow = R.layout.radio_option_row;
    public static final int cardPairLayout = R.layout.card_pair_layout;
    public static final int listItemCard = R.layout.list_item_card;
    public static final int progressCard = R.layout.progress_card;
    /**
     * ActivityMainBinding.inflate reads this id, and its bind casts the inflated root to
     * DrawerLayout, so the layout's root must be a DrawerLayout or the cast throws
     * ClassCastException.
     */
    public static final int activity_main = R.layout.activity_main;
    /**
     * ActivityCompressBinding.inflate reads this id, and its constructor casts the root to
     * LinearLayout before looking up any view.
     */
    public static final int activity_compress = R.layout.activity_compress;
    public static final int choice_dialog = R.layout.choice_dialog;
    public static final int dialog_info = R.layout.dialog_info;
    public static final int dialog_video_limit = R.layout.dialog_video_limit;
    public static final int media_item = R.layout.media_item;
    public static final int purchase_starting = R.layout.purchase_starting;
    public static final int act_video_trimmer = R.layout.act_video_trimmer;
    public static final int activity_profile_screen_web = R.layout.activity_profile_screen_web;
    public static final int main_screen = R.layout.main_screen;
    public static final int item_color = R.layout.item_color;
    public static final int itemPhoto = R.layout.item_photo;
    /**
     * TextStyleAdapter inflates each font row from this id and then looks up font_name and
     * font_selection inside the row.
     */
    public static final int item_text_style = R.layout.item_text_style;
    public static final int filterPanelLayout = R.layout.filter_panel_layout;
    public static final int threeLabelRow = R.layout.three_label_row;
    public static final int placeItem = R.layout.place_item;
    public static final int search_sheet = R.layout.search_sheet;
    public static final int purchase = R.layout.purchase;
    public static final int buttonRow = R.layout.button_row;
    public static final int dialog_rating = R.layout.dialog_rating;
    /**
     * ActivityCompressImageBinding.inflate reads this id, so the layout must hold every view that
     * binding's constructor requires.
     */
    public static final int activity_compress_image = R.layout.activity_compress_image;
    public static final int frameRowsLayout = R.layout.frame_rows_layout;
    public static final int item_gallery_image = R.layout.item_gallery_image;
    public static final int item_gallery_video = R.layout.item_gallery_video;
    public static final int item_bucket = R.layout.item_bucket;
    public static final int dialog_time_to_upgrade = R.layout.dialog_time_to_upgrade;
    public static final int listScreenLayout = R.layout.list_screen_layout;
    public static final int actionListLayout = R.layout.action_list_layout;
    public static final int itemImage = R.layout.item_image;
    public static final int itemVideo = R.layout.item_video;
    public static final int fragmentStatus = R.layout.fragment_status;
    public static final int dialogDelete = R.layout.dialog_delete;
    public static final int savedDialog = R.layout.saved_dialog;
    public static final int pager_screen = R.layout.pager_screen;
    public static final int activity_wow_story_main = R.layout.activity_wow_story_main;
}
