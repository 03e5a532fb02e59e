/*
 * Gives typed references to every view of one screen layout, so callers read fields instead of
 * looking views up themselves. Either inflate method builds the tree from LayoutIds.main_screen,
 * adds it to a parent if asked, and passes it to bind; bind can also be called on a tree built
 * elsewhere. bind looks up each view by its ViewIds constant, checks it against null, casts it,
 * and passes all of them by position to the private constructor, which only stores them. A missing
 * view ends in a NullPointerException that names its resource, so a returned binding has a
 * non-null view in every field. An instance holds no other state and never changes after
 * construction.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.example.purestatusapp.utility.VerticalSlider;

import viewutil.ViewFinder;
import res.LayoutIds;
import res.ViewIds;

public final class MainScreenBinding {
    /**
     * Private and reached through getRoot. It is typed ConstraintLayout because bind casts the
     * root to that class, so a root of any other class fails in bind with a ClassCastException.
     */
    private final ConstraintLayout rootView;
    /**
     * Each public field is final and set once by the constructor, so a binding always points at
     * the same views. bind tests every one against null before construction, so none is null in a
     * returned binding. Each declared class matches the cast bind applies, and a view of the wrong
     * class fails there, not here.
     */
    public final FrameLayout frameContainer;
    /**
     * Held as plain View because bind applies no cast for divider_view. Any widget class at that
     * id is accepted, and a caller that needs a subclass must cast it.
     */
    public final View dividerView;
    public final ImageView topLeftImage;
    public final ImageView topRightImage;
    public final ImageView bottomLeftImage;
    public final View bottomDivider;
    public final ImageView closeButton;
    public final TextView titleText;
    public final LinearLayout headerLayout;
    /**
     * listView, gridView and historyList are all RecyclerView. bind casts each one, so a layout
     * that puts another widget class at list_view, grid_view or history_list throws a
     * ClassCastException during bind.
     */
    public final RecyclerView listView;
    public final RecyclerView gridView;
    public final ImageView menuButton;
    public final FrameLayout overlayFrame;
    /**
     * The ProgressBar cast in bind accepts ProgressBar and any of its subclasses at loading_bar.
     */
    public final ProgressBar loadingBar;
    public final LinearLayout actionRow;
    public final LinearLayout infoRow;
    public final TextView subtitleText;
    public final LinearLayout leftPanel;
    public final LinearLayout centerPanel;
    public final LinearLayout rightPanel;
    public final ImageView playButton;
    public final ImageView nextButton;
    public final TextView durationText;
    public final LinearLayout controlsLayout;
    public final ImageView shareButton;
    public final ImageView favoriteButton;
    public final ImageView repeatButton;
    public final TextView counterText;
    public final LinearLayout filterLayout;
    public final LinearLayout sortLayout;
    public final LinearLayout tagLayout;
    public final LinearLayout searchLayout;
    public final LinearLayout footerLayout;
    public final ImageView infoButton;
    /**
     * The element at volume_slider must be a VerticalSlider or a subclass, or the cast in bind
     * throws before any later view is looked up.
     */
    public final VerticalSlider volumeSlider;
    public final RecyclerView historyList;
    /**
     * Typed EditText, so callers get the editing API without casting. A plain TextView at
     * search_input fails the cast in bind.
     */
    public final EditText searchInput;
    public final TextView emptyText;
    public final LinearLayout bottomBar;
    public final ImageView backButton;
    public final ImageView forwardButton;
    /**
     * adContainer is the last view filled through the nested null checks. Every field after it
     * comes from required().
     */
    public final FrameLayout adContainer;
    /**
     * The View-typed fields from trimButton to textOrColorBtn come from required() with no cast.
     * The widget class at those ids can therefore change in the layout without any change here.
     */
    public final View trimButton;
    public final View textButton;
    public final View musicButton;
    public final View fontButton;
    public final View doneButton;
    public final View locationButton;
    public final View underlineButton;
    /**
     * photoImgView and videoImg are the only required() results that are cast, here to ImageView.
     * A different widget class at photo_img_view or video_img throws during bind.
     */
    public final ImageView photoImgView;
    public final ImageView videoImg;
    public final View colorPickerView;
    public final View colorPreview;
    public final View blackView;
    public final View doneBtn;
    public final View colorPickerBtn;
    public final View textOrColorBtn;
    /**
     * The LinearLayout fields from editBtnsStackView to musicBtnView are cast after required()
     * returns. A wrong class there throws ClassCastException, while an absent view throws the
     * NullPointerException from required().
     */
    public final LinearLayout editBtnsStackView;
    public final LinearLayout textEditBtnsStackView;
    public final LinearLayout textFormatContainer;
    public final LinearLayout optionsBottomBar;
    public final LinearLayout textInputHeader;
    public final LinearLayout trimBtnView;
    public final LinearLayout soundBtnView;
    public final LinearLayout musicBtnView;

    /**
     * Private, so bind is the only way to get an instance. It checks nothing itself and relies on
     * bind to pass non-null views of the right classes, in parameter order.
     */
    private MainScreenBinding(
        ConstraintLayout rootView,
        FrameLayout frameContainer,
        View dividerView,
        ImageView topLeftImage,
        ImageView topRightImage,
        ImageView bottomLeftImage,
        View bottomDivider,
        ImageView closeButton,
        TextView titleText,
        LinearLayout headerLayout,
        RecyclerView listView,
        RecyclerView gridView,
        ImageView menuButton,
        FrameLayout overlayFrame,
        ProgressBar loadingBar,
        LinearLayout actionRow,
        LinearLayout infoRow,
        TextView subtitleText,
        LinearLayout leftPanel,
        LinearLayout centerPanel,
        LinearLayout rightPanel,
        ImageView playButton,
        ImageView nextButton,
        TextView durationText,
        LinearLayout controlsLayout,
        ImageView shareButton,
        ImageView favoriteButton,
        ImageView repeatButton,
        TextView counterText,
        LinearLayout filterLayout,
        LinearLayout sortLayout,
        LinearLayout tagLayout,
        LinearLayout searchLayout,
        LinearLayout footerLayout,
        ImageView infoButton,
        VerticalSlider volumeSlider,
        RecyclerView historyList,
        EditText searchInput,
        TextView emptyText,
        LinearLayout bottomBar,
        ImageView backButton,
        ImageView forwardButton,
        FrameLayout adContainer,
        View trimButton,
        View textButton,
        View musicButton,
        View fontButton,
        View doneButton,
        View locationButton,
        View underlineButton,
        ImageView photoImgView,
        ImageView videoImg,
        View colorPickerView,
        View colorPreview,
        View blackView,
        View doneBtn,
        View colorPickerBtn,
        View textOrColorBtn,
        LinearLayout editBtnsStackView,
        LinearLayout textEditBtnsStackView,
        LinearLayout textFormatContainer,
        LinearLayout optionsBottomBar,
        LinearLayout textInputHeader,
        LinearLayout trimBtnView,
        LinearLayout soundBtnView,
        LinearLayout musicBtnView
    ) {
        // The assignments mirror the parameter list one for one. To add a view you must add a
        // field, a parameter, an assignment here and an argument in bind, all in the same
        // position. Many parameters share the type View or LinearLayout, so swapping two of them
        // still compiles but gives each field the other's view.
        this.rootView = rootView;
        this.frameContainer = frameContainer;
        this.dividerView = dividerView;
        this.topLeftImage = topLeftImage;
        this.topRightImage = topRightImage;
        this.bottomLeftImage = bottomLeftImage;
        this.bottomDivider = bottomDivider;
        this.closeButton = closeButton;
        this.titleText = titleText;
        this.headerLayout = headerLayout;
        this.listView = listView;
        this.gridView = gridView;
        this.menuButton = menuButton;
        this.overlayFrame = overlayFrame;
        this.loadingBar = loadingBar;
        this.actionRow = actionRow;
        this.infoRow = infoRow;
        this.subtitleText = subtitleText;
        this.leftPanel = leftPanel;
        this.centerPanel = centerPanel;
        this.rightPanel = rightPanel;
        this.playButton = playButton;
        this.nextButton = nextButton;
        this.durationText = durationText;
        this.controlsLayout = controlsLayout;
        this.shareButton = shareButton;
        this.favoriteButton = favoriteButton;
        this.repeatButton = repeatButton;
        this.counterText = counterText;
        this.filterLayout = filterLayout;
        this.sortLayout = sortLayout;
        this.tagLayout = tagLayout;
        this.searchLayout = searchLayout;
        this.footerLayout = footerLayout;
        this.infoButton = infoButton;
        // volumeSlider is the only field of a class outside the platform and AndroidX imports. Its
        // behaviour depends entirely on that class.
        this.volumeSlider = volumeSlider;
        this.historyList = historyList;
        this.searchInput = searchInput;
        this.emptyText = emptyText;
        this.bottomBar = bottomBar;
        this.backButton = backButton;
        this.forwardButton = forwardButton;
        this.adContainer = adContainer;
        // From here on, the values came from required() rather than the nested null checks, but
        // they are stored the same way.
        this.trimButton = trimButton;
        this.textButton = textButton;
        this.musicButton = musicButton;
        this.fontButton = fontButton;
        this.doneButton = doneButton;
        this.locationButton = locationButton;
        this.underlineButton = underlineButton;
        this.photoImgView = photoImgView;
        this.videoImg = videoImg;
        this.colorPickerView = colorPickerView;
        this.colorPreview = colorPreview;
        this.blackView = blackView;
        this.doneBtn = doneBtn;
        this.colorPickerBtn = colorPickerBtn;
        this.textOrColorBtn = textOrColorBtn;
        this.editBtnsStackView = editBtnsStackView;
        this.textEditBtnsStackView = textEditBtnsStackView;
        this.textFormatContainer = textFormatContainer;
        this.optionsBottomBar = optionsBottomBar;
        this.textInputHeader = textInputHeader;
        this.trimBtnView = trimBtnView;
        this.soundBtnView = soundBtnView;
        // After this the object is fully set, and since every field is final, nothing can rebind
        // it to other views later.
        this.musicBtnView = musicBtnView;
    }

    /**
     * Returns the root passed to bind. After either inflate method, this is the newly inflated
     * tree, whether or not it was added to a parent.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the inflater has no parent from which to build LayoutParams for
     * the root's layout attributes. The tree is not attached anywhere, and the caller must place
     * it.
     */
    public static MainScreenBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Precondition: when attachToParent is true, parent must be non-null, or parent.addView throws
     * a NullPointerException after inflation has already run. With attachToParent false, parent
     * may be null.
     */
    public static MainScreenBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    ) {
        // The attach flag passed to LayoutInflater is always false, so parent is used only to
        // generate LayoutParams for the root. Attaching is done by hand below, which keeps root
        // pointing at the inflated layout rather than at the parent that LayoutInflater returns
        // when it attaches.
        View root = inflater.inflate(LayoutIds.main_screen, parent, false);
        if (attachToParent) {
            // The root is added before bind runs. If a required view is missing, the exception is
            // thrown with the root already attached to parent.
            parent.addView(root);
        }
        // Whether attached or not, this same root object goes to bind and becomes what getRoot
        // returns.
        return bind(root);
    }

    /**
     * Binds to an already inflated tree. The required views are looked up in a fixed order, and
     * the first null result from ViewFinder.find skips all deeper checks and falls through to the throw. No
     * partially filled binding is ever returned. The editor's own controls (trimButton onwards)
     * are looked up after the nested ones through required(), which throws the same way.
     */
    public static MainScreenBinding bind(View rootView) {
        // id is set before every lookup in the chain. When a lookup returns null and control drops
        // to the throw at the end, id still holds the id that failed.
        int id = ViewIds.frame_container;
        // The cast runs before the null test, and casting null is legal in Java. A missing view
        // therefore reaches the null check, while a present view of the wrong class throws
        // ClassCastException right here.
        FrameLayout frameContainer = (FrameLayout) ViewFinder.find(rootView, id);
        // Each if guards every later lookup. A null here skips all remaining finds, including
        // every required() call, and the method ends at the throw with id equal to
        // frame_container.
        if (frameContainer != null) {
            // The order of lookups decides which view is reported when several are missing: only
            // the first absent one in this sequence appears in the message.
            id = ViewIds.divider_view;
            // No cast for divider_view, so only the view's presence is checked.
            View dividerView = ViewFinder.find(rootView, id);
            if (dividerView != null) {
                id = ViewIds.top_left_image;
                ImageView topLeftImage = (ImageView) ViewFinder.find(rootView, id);
                if (topLeftImage != null) {
                    id = ViewIds.top_right_image;
                    ImageView topRightImage = (ImageView) ViewFinder.find(rootView, id);
                    if (topRightImage != null) {
                        id = ViewIds.bottom_left_image;
                        ImageView bottomLeftImage = (ImageView) ViewFinder.find(rootView, id);
                        // Worked trace: if a layout has frame_container through top_right_image
                        // but no bottom_left_image, four finds succeed and this fifth one returns
                        // null. The test fails, the four views already found are discarded, and
                        // the message names bottom_left_image.
                        if (bottomLeftImage != null) {
                            id = ViewIds.bottom_divider;
                            // bottomDivider, like dividerView, is kept as a plain View with no
                            // cast.
                            View bottomDivider = ViewFinder.find(rootView, id);
                            if (bottomDivider != null) {
                                id = ViewIds.close_button;
                                ImageView closeButton = (ImageView) ViewFinder.find(rootView, id);
                                if (closeButton != null) {
                                    id = ViewIds.title_text;
                                    // EditText and Button both extend TextView, so either one at
                                    // title_text also passes this cast.
                                    TextView titleText = (TextView) ViewFinder.find(rootView, id);
                                    if (titleText != null) {
                                        id = ViewIds.header_layout;
                                        LinearLayout headerLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                        if (headerLayout != null) {
                                            id = ViewIds.list_view;
                                            // The first of the three RecyclerView lookups. The
                                            // cast requires RecyclerView or a subclass.
                                            RecyclerView listView = (RecyclerView) ViewFinder.find(rootView, id);
                                            if (listView != null) {
                                                id = ViewIds.grid_view;
                                                RecyclerView gridView = (RecyclerView) ViewFinder.find(rootView, id);
                                                // If list_view is present but grid_view is not,
                                                // control leaves here, and the message names
                                                // grid_view even though listView was already found.
                                                if (gridView != null) {
                                                    id = ViewIds.menu_button;
                                                    ImageView menuButton = (ImageView) ViewFinder.find(rootView, id);
                                                    if (menuButton != null) {
                                                        id = ViewIds.overlay_frame;
                                                        // overlay_frame must be a FrameLayout or a subclass.
                                                        FrameLayout overlayFrame = (FrameLayout) ViewFinder.find(rootView, id);
                                                        if (overlayFrame != null) {
                                                            id = ViewIds.loading_bar;
                                                            ProgressBar loadingBar = (ProgressBar) ViewFinder.find(rootView, id);
                                                            if (loadingBar != null) {
                                                                id = ViewIds.action_row;
                                                                LinearLayout actionRow = (LinearLayout) ViewFinder.find(rootView, id);
                                                                // A missing action_row ends the chain after fourteen
                                                                // successful finds, and the message names
                                                                // action_row.
                                                                if (actionRow != null) {
                                                                    id = ViewIds.info_row;
                                                                    LinearLayout infoRow = (LinearLayout) ViewFinder.find(rootView, id);
                                                                    if (infoRow != null) {
                                                                        id = ViewIds.subtitle_text;
                                                                        // subtitle_text is cast like title_text, so any
                                                                        // TextView subclass passes.
                                                                        TextView subtitleText = (TextView) ViewFinder.find(rootView, id);
                                                                        if (subtitleText != null) {
                                                                            id = ViewIds.left_panel;
                                                                            LinearLayout leftPanel = (LinearLayout) ViewFinder.find(rootView, id);
                                                                            if (leftPanel != null) {
                                                                                id = ViewIds.center_panel;
                                                                                LinearLayout centerPanel = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                if (centerPanel != null) {
                                                                                    id = ViewIds.right_panel;
                                                                                    LinearLayout rightPanel = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                    // leftPanel, centerPanel and rightPanel are checked
                                                                                    // one after another. The first missing panel in that
                                                                                    // order is the one reported.
                                                                                    if (rightPanel != null) {
                                                                                        id = ViewIds.play_button;
                                                                                        ImageView playButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                        if (playButton != null) {
                                                                                            id = ViewIds.next_button;
                                                                                            ImageView nextButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                            if (nextButton != null) {
                                                                                                id = ViewIds.duration_text;
                                                                                                // duration_text, counter_text and empty_text are all
                                                                                                // cast to TextView. A missing one stops the chain
                                                                                                // like any other.
                                                                                                TextView durationText = (TextView) ViewFinder.find(rootView, id);
                                                                                                if (durationText != null) {
                                                                                                    id = ViewIds.controls_layout;
                                                                                                    LinearLayout controlsLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                    if (controlsLayout != null) {
                                                                                                        id = ViewIds.share_button;
                                                                                                        ImageView shareButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                                        if (shareButton != null) {
                                                                                                            id = ViewIds.favorite_button;
                                                                                                            ImageView favoriteButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                                            if (favoriteButton != null) {
                                                                                                                id = ViewIds.repeat_button;
                                                                                                                ImageView repeatButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                                                // Each if here is one more nesting level. A new
                                                                                                                // nested lookup needs its own closing brace below
                                                                                                                // and must come before the innermost block, or its
                                                                                                                // variable is out of scope for the constructor call.
                                                                                                                if (repeatButton != null) {
                                                                                                                    id = ViewIds.counter_text;
                                                                                                                    TextView counterText = (TextView) ViewFinder.find(rootView, id);
                                                                                                                    if (counterText != null) {
                                                                                                                        id = ViewIds.filter_layout;
                                                                                                                        LinearLayout filterLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                        if (filterLayout != null) {
                                                                                                                            id = ViewIds.sort_layout;
                                                                                                                            LinearLayout sortLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                            if (sortLayout != null) {
                                                                                                                                id = ViewIds.tag_layout;
                                                                                                                                LinearLayout tagLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                                // filter_layout, sort_layout, tag_layout and
                                                                                                                                // search_layout are all LinearLayout casts. A
                                                                                                                                // FrameLayout or ConstraintLayout at any of these
                                                                                                                                // ids throws ClassCastException during bind.
                                                                                                                                if (tagLayout != null) {
                                                                                                                                    id = ViewIds.search_layout;
                                                                                                                                    LinearLayout searchLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                                    if (searchLayout != null) {
                                                                                                                                        id = ViewIds.footer_layout;
                                                                                                                                        LinearLayout footerLayout = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                                        // footer_layout is the 33rd of the 42 nested
                                                                                                                                        // lookups. All 32 before it must have been found for
                                                                                                                                        // control to reach it.
                                                                                                                                        if (footerLayout != null) {
                                                                                                                                            id = ViewIds.info_button;
                                                                                                                                            ImageView infoButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                                                                            if (infoButton != null) {
                                                                                                                                                id = ViewIds.volume_slider;
                                                                                                                                                // The first lookup cast to a class outside
                                                                                                                                                // android.widget and AndroidX.
                                                                                                                                                VerticalSlider volumeSlider = (VerticalSlider) ViewFinder.find(rootView, id);
                                                                                                                                                if (volumeSlider != null) {
                                                                                                                                                    id = ViewIds.history_list;
                                                                                                                                                    RecyclerView historyList = (RecyclerView) ViewFinder.find(rootView, id);
                                                                                                                                                    if (historyList != null) {
                                                                                                                                                        id = ViewIds.search_input;
                                                                                                                                                        // search_input is cast to EditText, which is
                                                                                                                                                        // narrower than the TextView casts used elsewhere.
                                                                                                                                                        EditText searchInput = (EditText) ViewFinder.find(rootView, id);
                                                                                                                                                        if (searchInput != null) {
                                                                                                                                                            id = ViewIds.empty_text;
                                                                                                                                                            TextView emptyText = (TextView) ViewFinder.find(rootView, id);
                                                                                                                                                            if (emptyText != null) {
                                                                                                                                                                id = ViewIds.bottom_bar;
                                                                                                                                                                LinearLayout bottomBar = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                                                                // bottom_bar, back_button and forward_button follow
                                                                                                                                                                // the same pattern: cast, then a null check guarding
                                                                                                                                                                // the rest.
                                                                                                                                                                if (bottomBar != null) {
                                                                                                                                                                    id = ViewIds.back_button;
                                                                                                                                                                    ImageView backButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                                                                                                    if (backButton != null) {
                                                                                                                                                                        id = ViewIds.forward_button;
                                                                                                                                                                        ImageView forwardButton = (ImageView) ViewFinder.find(rootView, id);
                                                                                                                                                                        if (forwardButton != null) {
                                                                                                                                                                            id = ViewIds.ad_container;
                                                                                                                                                                            // The 42nd and last nested lookup. Once it passes,
                                                                                                                                                                            // the final throw can no longer be reached, because
                                                                                                                                                                            // the remaining views go through required().
                                                                                                                                                                            FrameLayout adContainer = (FrameLayout) ViewFinder.find(rootView, id);
                                                                                                                                                                            if (adContainer != null) {
                                                                                                                                                                                // The editor's own views, each looked up the same way through required().
                                                                                                                                                                                View trimButton = required(rootView, ViewIds.trim_button);
                                                                                                                                                                                // From here to the constructor call, id keeps the
                                                                                                                                                                                // value ad_container. required() builds its own
                                                                                                                                                                                // message from the id passed to it, so the message
                                                                                                                                                                                // still names the view that is missing.
                                                                                                                                                                                View textButton = required(rootView, ViewIds.text_button);
                                                                                                                                                                                View musicButton = required(rootView, ViewIds.music_button);
                                                                                                                                                                                View fontButton = required(rootView, ViewIds.font_button);
                                                                                                                                                                                // done_button and done_btn are distinct ids looked
                                                                                                                                                                                // up separately, and each feeds its own field.
                                                                                                                                                                                View doneButton = required(rootView, ViewIds.done_button);
                                                                                                                                                                                View locationButton = required(rootView, ViewIds.location_button);
                                                                                                                                                                                View underlineButton = required(rootView, ViewIds.underline_button);
                                                                                                                                                                                // The cast runs after required() has returned, so an
                                                                                                                                                                                // absent view gives the NullPointerException and a
                                                                                                                                                                                // wrong class gives ClassCastException.
                                                                                                                                                                                ImageView photoImgView = (ImageView) required(rootView, ViewIds.photo_img_view);
                                                                                                                                                                                ImageView videoImg = (ImageView) required(rootView, ViewIds.video_img);
                                                                                                                                                                                // colorPickerView, colorPreview and blackView are
                                                                                                                                                                                // left uncast, so any View subclass at those ids is
                                                                                                                                                                                // accepted.
                                                                                                                                                                                View colorPickerView = required(rootView, ViewIds.color_picker_view);
                                                                                                                                                                                View colorPreview = required(rootView, ViewIds.color_preview);
                                                                                                                                                                                View blackView = required(rootView, ViewIds.black_view);
                                                                                                                                                                                View doneBtn = required(rootView, ViewIds.done_btn);
                                                                                                                                                                                View colorPickerBtn = required(rootView, ViewIds.color_picker_btn);
                                                                                                                                                                                View textOrColorBtn = required(rootView, ViewIds.text_or_color_btn);
                                                                                                                                                                                // editBtnsStackView and the other LinearLayout casts
                                                                                                                                                                                // below accept LinearLayout or any of its
                                                                                                                                                                                // subclasses.
                                                                                                                                                                                LinearLayout editBtnsStackView = (LinearLayout) required(rootView, ViewIds.edit_btns_stack_view);
                                                                                                                                                                                LinearLayout textEditBtnsStackView = (LinearLayout) required(rootView, ViewIds.text_edit_btns_stack_view);
                                                                                                                                                                                LinearLayout textFormatContainer = (LinearLayout) required(rootView, ViewIds.text_format_container);
                                                                                                                                                                                LinearLayout optionsBottomBar = (LinearLayout) required(rootView, ViewIds.options_bottom_bar);
                                                                                                                                                                                LinearLayout textInputHeader = (LinearLayout) required(rootView, ViewIds.text_input_header);
                                                                                                                                                                                LinearLayout trimBtnView = (LinearLayout) required(rootView, ViewIds.trim_btn_view);
                                                                                                                                                                                LinearLayout soundBtnView = (LinearLayout) required(rootView, ViewIds.sound_btn_view);
                                                                                                                                                                                // musicBtnView is the 65th and last lookup. A
                                                                                                                                                                                // missing view here means every earlier lookup ran
                                                                                                                                                                                // and its result was discarded.
                                                                                                                                                                                LinearLayout musicBtnView = (LinearLayout) required(rootView, ViewIds.music_btn_view);
                                                                                                                                                                                // Arguments are positional and must follow the
                                                                                                                                                                                // constructor's parameter order exactly. The root is
                                                                                                                                                                                // cast to ConstraintLayout only here, after every
                                                                                                                                                                                // lookup, so a root of another class is found last
                                                                                                                                                                                // and throws ClassCastException instead of the
                                                                                                                                                                                // missing-view exception.
                                                                                                                                                                                return new MainScreenBinding(
                                                                                                                                                                                        (ConstraintLayout) rootView,
                                                                                                                                                                                        frameContainer,
                                                                                                                                                                                        dividerView,
                                                                                                                                                                                        topLeftImage,
                                                                                                                                                                                        topRightImage,
                                                                                                                                                                                        bottomLeftImage,
                                                                                                                                                                                        bottomDivider,
                                                                                                                                                                                        closeButton,
                                                                                                                                                                                        titleText,
                                                                                                                                                                                        headerLayout,
                                                                                                                                                                                        listView,
                                                                                                                                                                                        gridView,
                                                                                                                                                                                        menuButton,
                                                                                                                                                                                        overlayFrame,
                                                                                                                                                                                        loadingBar,
                                                                                                                                                                                        actionRow,
                                                                                                                                                                                        infoRow,
                                                                                                                                                                                        subtitleText,
                                                                                                                                                                                        leftPanel,
                                                                                                                                                                                        centerPanel,
                                                                                                                                                                                        rightPanel,
                                                                                                                                                                                        playButton,
                                                                                                                                                                                        nextButton,
                                                                                                                                                                                        durationText,
                                                                                                                                                                                        controlsLayout,
                                                                                                                                                                                        shareButton,
                                                                                                                                                                                        favoriteButton,
                                                                                                                                                                                        repeatButton,
                                                                                                                                                                                        counterText,
                                                                                                                                                                                        filterLayout,
                                                                                                                                                                                        sortLayout,
                                                                                                                                                                                        tagLayout,
                                                                                                                                                                                        searchLayout,
                                                                                                                                                                                        footerLayout,
                                                                                                                                                                                        infoButton,
                                                                                                                                                                                        volumeSlider,
                                                                                                                                                                                        historyList,
                                                                                                                                                                                        searchInput,
                                                                                                                                                                                        emptyText,
                                                                                                                                                                                        bottomBar,
                                                                                                                                                                                        backButton,
                                                                                                                                                                                        forwardButton,
                                                                                                                                                                                        adContainer,
                                                                                                                                                                                        trimButton,
                                                                                                                                                                                        textButton,
                                                                                                                                                                                        musicButton,
                                                                                                                                                                                        fontButton,
                                                                                                                                                                                        doneButton,
                                                                                                                                                                                        locationButton,
                                                                                                                                                                                        underlineButton,
                                                                                                                                                                                        photoImgView,
                                                                                                                                                                                        videoImg,
                                                                                                                                                                                        colorPickerView,
                                                                                                                                                                                        colorPreview,
                                                                                                                                                                                        blackView,
                                                                                                                                                                                        doneBtn,
                                                                                                                                                                                        colorPickerBtn,
                                                                                                                                                                                        textOrColorBtn,
                                                                                                                                                                                        editBtnsStackView,
                                                                                                                                                                                        textEditBtnsStackView,
                                                                                                                                                                                        textFormatContainer,
                                                                                                                                                                                        optionsBottomBar,
                                                                                                                                                                                        textInputHeader,
                                                                                                                                                                                        trimBtnView,
                                                                                                                                                                                        soundBtnView,
                                                                                                                                                                                        musicBtnView
                                                                                                                                                                                );
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                                }
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when one of the 42 nested finds returned null; success returns from the
        // innermost block. The message is the fixed prefix plus the full resource name of id,
        // resolved through the root's Resources. NullPointerException is unchecked, so callers are
        // not forced to handle it.
        throw new NullPointerException(
            "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id))
        );
    }

    /** Returns the view with the given id under the root; throws like bind when it is missing. */
    private static View required(View rootView, int id) {
        // Uses the same lookup and message format as the nested chain, so a missing view is
        // reported the same way whichever path looked it up.
        View view = ViewFinder.find(rootView, id);
        // No cast here. Callers cast the result where they need a specific class.
        if (view == null) {
            throw new NullPointerException(
                "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id))
            );
        }
        // Always non-null when returned, since the null case throws above.
        return view;
    }
}
