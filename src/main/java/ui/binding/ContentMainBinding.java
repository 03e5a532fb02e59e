/*
 * Builds typed references to the home screen content from a root the caller has already inflated.
 * bind looks up each view in turn, turns three of them into nested bindings as it goes, and calls
 * the private constructor only after every lookup has passed, so every field of a returned binding
 * is non-null. The id variable always holds the id currently being looked up, which lets the
 * single throw at the end name the view that was absent. The root itself is cast to LinearLayout
 * only when the constructor is called, after all lookups.
 */
package ui.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.addisonelliott.segmentedbutton.SegmentedButton;
import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdView;

import viewutil.ViewFinder;
import res.ViewIds;

/**
 * Typed references for the home screen's content (content_main, included by activity_main). Only
 * bind is offered, so the caller inflates the layout and passes its root, which bind casts to
 * LinearLayout. Three fields are nested bindings for included sub-layouts rather than views.
 */
public final class ContentMainBinding {
    /**
     * Set to the view passed to bind, cast to LinearLayout at construction.
     */
    private final LinearLayout rootView;
    /**
     * Each field below is assigned exactly once in the constructor, and only bind calls that
     * constructor, always with values it has already null-checked.
     */
    public final AdView bannerAd;
    public final Spinner sortSpinner;
    public final CardView filterCard;
    public final SegmentedButtonGroup modeGroup;
    /**
     * leftContainer and rightContainer are both ConstraintLayouts, found under left_container and
     * right_container in that order.
     */
    public final ConstraintLayout leftContainer;
    public final ConstraintLayout rightContainer;
    public final CardView firstCard;
    public final CardView secondCard;
    public final CardView thirdCard;
    /**
     * panelBinding, footerBinding and progressBinding are built by their own bind methods from the
     * views found under panel, footer and progress_item.
     */
    public final PanelBinding panelBinding;
    /**
     * Built from the view found under footer. Like panelBinding, it exists only if that view was
     * present.
     */
    public final FooterBinding footerBinding;
    public final ImageView iconOne;
    public final ImageView iconTwo;
    public final ImageView iconThree;
    /**
     * rowOne is filled from the view found under the tab_layout id, not from an id named after the
     * field.
     */
    public final LinearLayout rowOne;
    public final LinearLayout rowTwo;
    public final LinearLayout rowThree;
    /**
     * Built from the view under progress_item by TextItemBinding.bind.
     */
    public final TextItemBinding progressBinding;
    public final LottieAnimationView loadingAnimation;
    public final ProgressBar progressOne;
    public final ProgressBar progressTwo;
    /**
     * listContainer comes from the view found under overlay_layout.
     */
    public final RelativeLayout listContainer;
    /**
     * Assigned from the constructor's recyclerOne parameter, which bind found under recycler_one.
     */
    public final RecyclerView mediaRecyclerView;
    public final RecyclerView recyclerTwo;
    public final SegmentedButton firstButton;
    public final SegmentedButton secondButton;
    /**
     * Assigned from the constructor's buttonRow parameter, which bind found under bottom_layout.
     */
    public final LinearLayout selectionLayout;
    public final AppCompatTextView labelText;
    public final TextView valueText;
    public final TextView statusText;

    /**
     * Private, so bind is the only way to create a binding. It stores each argument as given and
     * checks nothing itself.
     */
    private ContentMainBinding(
        LinearLayout rootView,
        AdView bannerAd,
        Spinner sortSpinner,
        CardView filterCard,
        SegmentedButtonGroup modeGroup,
        ConstraintLayout leftContainer,
        ConstraintLayout rightContainer,
        CardView firstCard,
        CardView secondCard,
        CardView thirdCard,
        PanelBinding panelBinding,
        FooterBinding footerBinding,
        ImageView iconOne,
        ImageView iconTwo,
        ImageView iconThree,
        LinearLayout rowOne,
        LinearLayout rowTwo,
        LinearLayout rowThree,
        TextItemBinding progressBinding,
        LottieAnimationView loadingAnimation,
        ProgressBar progressOne,
        ProgressBar progressTwo,
        RelativeLayout listContainer,
        RecyclerView recyclerOne,
        RecyclerView recyclerTwo,
        SegmentedButton firstButton,
        SegmentedButton secondButton,
        LinearLayout buttonRow,
        AppCompatTextView labelText,
        TextView valueText,
        TextView statusText
    ) {
        this.rootView = rootView;
        this.bannerAd = bannerAd;
        this.sortSpinner = sortSpinner;
        this.filterCard = filterCard;
        this.modeGroup = modeGroup;
        this.leftContainer = leftContainer;
        this.rightContainer = rightContainer;
        this.firstCard = firstCard;
        this.secondCard = secondCard;
        this.thirdCard = thirdCard;
        this.panelBinding = panelBinding;
        this.footerBinding = footerBinding;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;
        this.rowOne = rowOne;
        this.rowTwo = rowTwo;
        this.rowThree = rowThree;
        this.progressBinding = progressBinding;
        this.loadingAnimation = loadingAnimation;
        this.progressOne = progressOne;
        this.progressTwo = progressTwo;
        this.listContainer = listContainer;
        // The parameter and field names differ here, so a search for recyclerOne finds only bind
        // and this assignment.
        this.mediaRecyclerView = recyclerOne;
        this.recyclerTwo = recyclerTwo;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        // Same kind of rename: the buttonRow value from bind becomes selectionLayout on the
        // binding.
        this.selectionLayout = buttonRow;
        this.labelText = labelText;
        this.valueText = valueText;
        this.statusText = statusText;
    }

    /**
     * Thirty lookups run in a fixed order. The first null result skips the rest and reaches the
     * throw, with id naming that view. Nested bindings are created in the middle of the chain, so
     * they are built before the later views are checked.
     */
    public static ContentMainBinding bind(View rootView) {
        // id is set before each lookup and left unchanged when that lookup fails, so it always
        // names the view whose absence ended the chain. The message then shows the id's full
        // resource name in the package:id/entry form.
        int id = ViewIds.banner_ad;
        // A null result cast to AdView is still null, so the cast never hides an absent view. Only
        // a view of another class throws here.
        AdView bannerAd = (AdView) ViewFinder.find(rootView, id);
        // Each success opens the next nested block, and a failure falls past all remaining blocks
        // straight to the throw at the end of the method.
        if (bannerAd != null) {
            // Worked trace: if sort_spinner is absent, banner_ad has passed, id now holds
            // sort_spinner, and the exception message names sort_spinner.
            id = ViewIds.sort_spinner;
            // sort_spinner must be a Spinner or a subclass. A different widget under that id
            // throws ClassCastException at this cast, before its null check is reached.
            Spinner sortSpinner = (Spinner) ViewFinder.find(rootView, id);
            if (sortSpinner != null) {
                // filter_card and the three card ids below are all cast to CardView, and the cast
                // accepts any of them, so ids swapped between cards in the layout are not detected
                // here.
                id = ViewIds.filter_card;
                CardView filterCard = (CardView) ViewFinder.find(rootView, id);
                if (filterCard != null) {
                    // mode_group is checked before the two containers and the cards, so its
                    // absence is reported even when those views are absent too.
                    id = ViewIds.mode_group;
                    SegmentedButtonGroup modeGroup = (SegmentedButtonGroup) ViewFinder.find(rootView, id);
                    if (modeGroup != null) {
                        // The two containers share the ConstraintLayout type. If both are absent,
                        // only left_container is named, because the chain stops at the first
                        // failure.
                        id = ViewIds.left_container;
                        ConstraintLayout leftContainer = (ConstraintLayout) ViewFinder.find(rootView, id);
                        if (leftContainer != null) {
                            id = ViewIds.right_container;
                            // Reaching this lookup means left_container already passed, since each
                            // lookup sits inside the previous one's success block.
                            ConstraintLayout rightContainer = (ConstraintLayout) ViewFinder.find(rootView, id);
                            if (rightContainer != null) {
                                // first_card, second_card and third_card are checked in that
                                // order. With the first two present and the third absent, the
                                // message names third_card.
                                id = ViewIds.first_card;
                                CardView firstCard = (CardView) ViewFinder.find(rootView, id);
                                if (firstCard != null) {
                                    id = ViewIds.second_card;
                                    CardView secondCard = (CardView) ViewFinder.find(rootView, id);
                                    if (secondCard != null) {
                                        id = ViewIds.third_card;
                                        // thirdCard is the last plain view before the nested
                                        // bindings start, so a failure up to this point has
                                        // created no objects beyond local references.
                                        CardView thirdCard = (CardView) ViewFinder.find(rootView, id);
                                        if (thirdCard != null) {
                                            // The panel step is the first in the chain that
                                            // creates an object, PanelBinding, rather than only
                                            // holding a found view.
                                            id = ViewIds.panel;
                                            // The panel view is fetched as plain View and
                                            // null-checked here. A missing panel is reported under
                                            // this ID, and PanelBinding.bind runs only on a
                                            // non-null view.
                                            View panelView = ViewFinder.find(rootView, id);
                                            // Passing this check commits to building PanelBinding
                                            // before footer has even been looked up.
                                            if (panelView != null) {
                                                // No catch surrounds this call, so anything
                                                // PanelBinding.bind throws leaves this method
                                                // unchanged. If a later lookup fails, this
                                                // already-built binding is discarded with the rest.
                                                PanelBinding panelBinding = PanelBinding.bind(panelView);
                                                // Reassigned before the footer lookup, so a failure
                                                // from here is reported under footer and panel is no
                                                // longer the name in the message.
                                                id = ViewIds.footer;
                                                // footer is handled like panel: it is checked for
                                                // null here first, and FooterBinding.bind only ever
                                                // sees a non-null view.
                                                View footerView = ViewFinder.find(rootView, id);
                                                if (footerView != null) {
                                                    // Built right after its null check, so FooterBinding
                                                    // exists before any icon is checked.
                                                    FooterBinding footerBinding = FooterBinding.bind(footerView);
                                                    // The three icons are ImageViews found under
                                                    // icon_one, icon_two and icon_three, and the first
                                                    // one that is absent is the one reported.
                                                    id = ViewIds.icon_one;
                                                    ImageView iconOne = (ImageView) ViewFinder.find(rootView, id);
                                                    // Worked trace: with icon_one and icon_two present
                                                    // and icon_three absent, id was set to icon_three
                                                    // just before that lookup, so the exception names
                                                    // icon_three.
                                                    if (iconOne != null) {
                                                        id = ViewIds.icon_two;
                                                        ImageView iconTwo = (ImageView) ViewFinder.find(rootView, id);
                                                        if (iconTwo != null) {
                                                            id = ViewIds.icon_three;
                                                            ImageView iconThree = (ImageView) ViewFinder.find(rootView, id);
                                                            if (iconThree != null) {
                                                                // rowOne is looked up under tab_layout, so an absent
                                                                // tab_layout is reported under that name even though
                                                                // the field is called rowOne.
                                                                id = ViewIds.tab_layout;
                                                                LinearLayout rowOne = (LinearLayout) ViewFinder.find(rootView, id);
                                                                if (rowOne != null) {
                                                                    // row_two and row_three follow, and both are cast to
                                                                    // LinearLayout.
                                                                    id = ViewIds.row_two;
                                                                    LinearLayout rowTwo = (LinearLayout) ViewFinder.find(rootView, id);
                                                                    if (rowTwo != null) {
                                                                        id = ViewIds.row_three;
                                                                        LinearLayout rowThree = (LinearLayout) ViewFinder.find(rootView, id);
                                                                        if (rowThree != null) {
                                                                            // progress_item is the third and last nested binding
                                                                            // in the chain.
                                                                            id = ViewIds.progress_item;
                                                                            // The progress_item view is checked for null before
                                                                            // TextItemBinding.bind receives it. Errors from that
                                                                            // call propagate unchanged.
                                                                            View progressView = ViewFinder.find(rootView, id);
                                                                            if (progressView != null) {
                                                                                TextItemBinding progressBinding = TextItemBinding.bind(progressView);
                                                                                // Checked right after TextItemBinding is built, so
                                                                                // an absent loading_animation comes after all three
                                                                                // nested bindings have already been created.
                                                                                id = ViewIds.loading_animation;
                                                                                // LottieAnimationView comes from a library. The
                                                                                // layout entry must be that class or a subclass, or
                                                                                // the cast throws before the null check.
                                                                                LottieAnimationView loadingAnimation = (LottieAnimationView) ViewFinder.find(rootView, id);
                                                                                if (loadingAnimation != null) {
                                                                                    // progress_one and progress_two must be ProgressBar
                                                                                    // or a subclass, and either one being absent stops
                                                                                    // the chain at that id.
                                                                                    id = ViewIds.progress_one;
                                                                                    ProgressBar progressOne = (ProgressBar) ViewFinder.find(rootView, id);
                                                                                    if (progressOne != null) {
                                                                                        id = ViewIds.progress_two;
                                                                                        ProgressBar progressTwo = (ProgressBar) ViewFinder.find(rootView, id);
                                                                                        if (progressTwo != null) {
                                                                                            // overlay_layout supplies listContainer and must be
                                                                                            // a RelativeLayout.
                                                                                            id = ViewIds.overlay_layout;
                                                                                            RelativeLayout listContainer = (RelativeLayout) ViewFinder.find(rootView, id);
                                                                                            if (listContainer != null) {
                                                                                                // recycler_one becomes the mediaRecyclerView field,
                                                                                                // while recycler_two keeps its name as recyclerTwo.
                                                                                                id = ViewIds.recycler_one;
                                                                                                RecyclerView recyclerOne = (RecyclerView) ViewFinder.find(rootView, id);
                                                                                                // recyclerOne and recyclerTwo share a type, so
                                                                                                // swapping their ids in the layout would bind each
                                                                                                // field to the other list without any error.
                                                                                                if (recyclerOne != null) {
                                                                                                    id = ViewIds.recycler_two;
                                                                                                    RecyclerView recyclerTwo = (RecyclerView) ViewFinder.find(rootView, id);
                                                                                                    if (recyclerTwo != null) {
                                                                                                        id = ViewIds.first_button;
                                                                                                        // firstButton and secondButton must be
                                                                                                        // SegmentedButton instances, and modeGroup must be a
                                                                                                        // SegmentedButtonGroup. A mismatch throws
                                                                                                        // ClassCastException.
                                                                                                        SegmentedButton firstButton = (SegmentedButton) ViewFinder.find(rootView, id);
                                                                                                        // With first_button present and second_button
                                                                                                        // absent, the message names second_button.
                                                                                                        if (firstButton != null) {
                                                                                                            id = ViewIds.second_button;
                                                                                                            SegmentedButton secondButton = (SegmentedButton) ViewFinder.find(rootView, id);
                                                                                                            if (secondButton != null) {
                                                                                                                // bottom_layout supplies the buttonRow local, which
                                                                                                                // the constructor stores as selectionLayout.
                                                                                                                id = ViewIds.bottom_layout;
                                                                                                                LinearLayout buttonRow = (LinearLayout) ViewFinder.find(rootView, id);
                                                                                                                if (buttonRow != null) {
                                                                                                                    id = ViewIds.label_text;
                                                                                                                    // The declared type is AppCompatTextView rather than
                                                                                                                    // TextView, so the inflated view under label_text
                                                                                                                    // must be an AppCompatTextView or a subclass.
                                                                                                                    AppCompatTextView labelText = (AppCompatTextView) ViewFinder.find(rootView, id);
                                                                                                                    // label_text is checked before value_text and
                                                                                                                    // status_text, the last two lookups, which are plain
                                                                                                                    // TextViews.
                                                                                                                    if (labelText != null) {
                                                                                                                        id = ViewIds.value_text;
                                                                                                                        // valueText and statusText use plain TextView casts,
                                                                                                                        // so any TextView subclass, an AppCompatTextView
                                                                                                                        // among them, passes here.
                                                                                                                        TextView valueText = (TextView) ViewFinder.find(rootView, id);
                                                                                                                        if (valueText != null) {
                                                                                                                            // status_text is the final lookup, and its passing
                                                                                                                            // is the only path to the return below.
                                                                                                                            id = ViewIds.status_text;
                                                                                                                            TextView statusText = (TextView) ViewFinder.find(rootView, id);
                                                                                                                            // Only at the return is rootView cast to
                                                                                                                            // LinearLayout, so a root of another type passes
                                                                                                                            // every lookup and then throws ClassCastException
                                                                                                                            // here instead of the missing-view error.
                                                                                                                            if (statusText != null) {
                                                                                                                                // Argument order must match the constructor exactly.
                                                                                                                                // Several parameters share a type, for example three
                                                                                                                                // CardViews, three ImageViews and two RecyclerViews,
                                                                                                                                // so a swap compiles but binds the wrong view.
                                                                                                                                return new ContentMainBinding(
                                                                                                                                    (LinearLayout) rootView,
                                                                                                                                    bannerAd,
                                                                                                                                    sortSpinner,
                                                                                                                                    filterCard,
                                                                                                                                    modeGroup,
                                                                                                                                    leftContainer,
                                                                                                                                    rightContainer,
                                                                                                                                    firstCard,
                                                                                                                                    secondCard,
                                                                                                                                    thirdCard,
                                                                                                                                    panelBinding,
                                                                                                                                    footerBinding,
                                                                                                                                    iconOne,
                                                                                                                                    iconTwo,
                                                                                                                                    iconThree,
                                                                                                                                    rowOne,
                                                                                                                                    rowTwo,
                                                                                                                                    rowThree,
                                                                                                                                    progressBinding,
                                                                                                                                    loadingAnimation,
                                                                                                                                    progressOne,
                                                                                                                                    progressTwo,
                                                                                                                                    listContainer,
                                                                                                                                    recyclerOne,
                                                                                                                                    recyclerTwo,
                                                                                                                                    firstButton,
                                                                                                                                    secondButton,
                                                                                                                                    buttonRow,
                                                                                                                                    labelText,
                                                                                                                                    valueText,
                                                                                                                                    statusText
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

        // Reached only when a lookup returned null. Failures inside the nested bind calls do not
        // pass through here.
        throw new NullPointerException(
            "Missing required view with ID: ".concat(rootView.getResources().getResourceName(id))
        );
    }
}
