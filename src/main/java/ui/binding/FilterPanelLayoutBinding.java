/*
 * Wraps an inflated filter-panel view tree and holds typed references to its root and sixteen
 * required child views. bind looks up each child by id in a fixed order. It stops at the first one
 * that is absent and throws with that id's resource name; otherwise it passes every found view to
 * the private constructor. inflate builds the tree from the filterPanelLayout resource, can add it
 * to a parent, and then hands it to bind. Because the constructor is reached only through bind,
 * every instance holds a full set of non-null views.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.purestatusapp.utility.RangeCustomSeekBar;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

public final class FilterPanelLayoutBinding {
    /**
     * getRoot returns this field; it is the same view that was passed to bind, cast to
     * LinearLayout.
     */
    private final LinearLayout rootView;

    public final LinearLayout filterPanel;

    public final TextView titleText;

    public final ImageButton firstButton;

    public final ImageButton secondButton;

    public final ProgressBar progressBar;

    public final RecyclerView recyclerView;

    public final LinearLayout sectionLayout;

    /**
     * The view found under rangeSeekBar is cast to this custom class, so a view of any other class
     * there makes bind throw ClassCastException.
     */
    public final RangeCustomSeekBar rangeSeekBar;

    /**
     * The eight labels are filled in order from lookups under filterLabelOne, secondLabel, and
     * filterLabelThree through filterLabelEight.
     */
    public final TextView labelOne;

    public final TextView labelTwo;

    public final TextView labelThree;

    public final TextView labelFour;

    public final TextView labelFive;

    public final TextView labelSix;

    public final TextView labelSeven;

    public final TextView labelEight;

    /**
     * Arguments are positional, and the eight label TextViews share one type, so swapping two of
     * them in bind's call still compiles and wires the wrong label.
     */
    private FilterPanelLayoutBinding(
            LinearLayout rootView,
            LinearLayout filterPanel,
            TextView tvTitle,
            ImageButton btnGroups,
            ImageButton btnList,
            ProgressBar loadingIndicator,
            RecyclerView rvContent,
            LinearLayout selectionLayout,
            RangeCustomSeekBar slider,
            TextView tvLabel1,
            TextView tvLabel2,
            TextView tvLabel3,
            TextView tvLabel4,
            TextView tvLabel5,
            TextView tvLabel6,
            TextView tvLabel7,
            TextView tvLabel8) {
        this.rootView = rootView;
        this.filterPanel = filterPanel;
        this.titleText = tvTitle;
        // btnGroups is exposed as firstButton and btnList as secondButton; callers see only the
        // field names.
        this.firstButton = btnGroups;
        this.secondButton = btnList;
        this.progressBar = loadingIndicator;
        this.recyclerView = rvContent;
        // The view found under filterSection is stored as sectionLayout.
        this.sectionLayout = selectionLayout;
        this.rangeSeekBar = slider;
        this.labelOne = tvLabel1;
        this.labelTwo = tvLabel2;
        this.labelThree = tvLabel3;
        this.labelFour = tvLabel4;
        this.labelFive = tvLabel5;
        this.labelSix = tvLabel6;
        this.labelSeven = tvLabel7;
        this.labelEight = tvLabel8;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * rootView is cast to LinearLayout only after every lookup succeeds, so a wrong root type
     * fails with ClassCastException instead of the missing-view exception.
     */
    public static  FilterPanelLayoutBinding bind( View rootView) {

        // id always holds the id of the lookup just attempted, so after a break it names the view
        // that was missing.
        int id;
        // The block ends in a return, so control can leave it only through a break, which jumps
        // straight to the error path below.
        missingId: {
            id = ViewIds.filterPanel;
            // The cast runs before the null check; a null result casts without error, but a view
            // of another class throws ClassCastException here.
            LinearLayout filterPanel = (LinearLayout) ViewFinder.find(rootView, id);
            if (filterPanel == null) {
                break missingId;
            }

            id = ViewIds.filterTitle;
            TextView tvTitle = (TextView) ViewFinder.find(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = ViewIds.filterFirstButton;
            ImageButton btnGroups = (ImageButton) ViewFinder.find(rootView, id);
            if (btnGroups == null) {
                break missingId;
            }

            id = ViewIds.filterSecondButton;
            ImageButton btnList = (ImageButton) ViewFinder.find(rootView, id);
            if (btnList == null) {
                break missingId;
            }

            id = ViewIds.filterProgress;
            ProgressBar loadingIndicator = (ProgressBar) ViewFinder.find(rootView, id);
            if (loadingIndicator == null) {
                break missingId;
            }

            id = ViewIds.filterList;
            RecyclerView rvContent = (RecyclerView) ViewFinder.find(rootView, id);
            if (rvContent == null) {
                break missingId;
            }

            id = ViewIds.filterSection;
            LinearLayout selectionLayout = (LinearLayout) ViewFinder.find(rootView, id);
            if (selectionLayout == null) {
                break missingId;
            }

            id = ViewIds.rangeSeekBar;
            RangeCustomSeekBar slider = (RangeCustomSeekBar) ViewFinder.find(rootView, id);
            if (slider == null) {
                break missingId;
            }

            id = ViewIds.filterLabelOne;
            TextView tvLabel1 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel1 == null) {
                break missingId;
            }

            // The second label is looked up under secondLabel, the same id that
            // ThreeLabelRowBinding uses for its middle label, not under a filter-prefixed id.
            id = ViewIds.secondLabel;
            TextView tvLabel2 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel2 == null) {
                break missingId;
            }

            id = ViewIds.filterLabelThree;
            TextView tvLabel3 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel3 == null) {
                break missingId;
            }

            id = ViewIds.filterLabelFour;
            TextView tvLabel4 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel4 == null) {
                break missingId;
            }

            id = ViewIds.filterLabelFive;
            TextView tvLabel5 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel5 == null) {
                break missingId;
            }

            id = ViewIds.filterLabelSix;
            TextView tvLabel6 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel6 == null) {
                break missingId;
            }

            id = ViewIds.filterLabelSeven;
            TextView tvLabel7 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel7 == null) {
                break missingId;
            }

            id = ViewIds.filterLabelEight;
            TextView tvLabel8 = (TextView) ViewFinder.find(rootView, id);
            if (tvLabel8 == null) {
                break missingId;
            }

            // Reached only when all sixteen lookups have returned non-null views.
            return new FilterPanelLayoutBinding(
                    (LinearLayout) rootView,
                    filterPanel,
                    tvTitle,
                    btnGroups,
                    btnList,
                    loadingIndicator,
                    rvContent,
                    selectionLayout,
                    slider,
                    tvLabel1,
                    tvLabel2,
                    tvLabel3,
                    tvLabel4,
                    tvLabel5,
                    tvLabel6,
                    tvLabel7,
                    tvLabel8);
        }
        // For example, if filterList is absent, id still equals ViewIds.filterList, and the
        // message ends with that id's full resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // @param inflater The LayoutInflater used to inflate this view.
    // @param parent Optional view to be the parent of the generated hierarchy (if {@code attachToParent} is true), or else simply an object that provides a set of {@link LayoutParams} values for the root of the returned hierarchy (if {@code attachToParent} is false.)
    // @param attachToParent Whether the inflated hierarchy should be attached to the parent view. If false, parent is only used to create the correct subclass of {@link LayoutParams} for the root view in the XML.

    public static  FilterPanelLayoutBinding inflate(
            LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {

        // Always inflates with attachToRoot false, so the returned view is the layout's own root
        // rather than the parent; parent still supplies its layout params.
        View root = inflater.inflate(LayoutIds.filterPanelLayout, parent, false);
        if (attachToParent) {
            // Attaching needs a parent; with attachToParent true and a null parent this call
            // throws NullPointerException.
            parent.addView(root);
        }
        // bind runs after the attach, so a missing child throws only once the tree has already
        // been added to parent.
        return bind(root);
    }
}
