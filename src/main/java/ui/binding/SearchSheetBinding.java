/*
 * Binds the search_sheet layout, which inflate always inflates without a parent. bind looks up six
 * children by id inside a labelled block and leaves as soon as one is missing. The single throw
 * after the block then names the id that failed. The root must be a LinearLayout, and the
 * container, input, progress bar and list must have their cast types; otherwise ClassCastException
 * is thrown instead of the missing-view error.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the location search sheet's views: the search row, the progress bar and the result list,
 * in a container under a LinearLayout root.
 */
public final class SearchSheetBinding {
    private final LinearLayout rootView;

    public final LinearLayout sheetContainer;

    public final View closeButton;

    public final EditText searchInput;

    public final View clearButton;

    public final ProgressBar progressBar;

    public final RecyclerView recyclerView;

    private SearchSheetBinding(
            LinearLayout rootView,
            LinearLayout sheetContainer,
            View closeButton,
            EditText searchInput,
            View clearButton,
            ProgressBar progressBar,
            RecyclerView recyclerView) {
        this.rootView = rootView;
        this.sheetContainer = sheetContainer;
        this.closeButton = closeButton;
        this.searchInput = searchInput;
        this.clearButton = clearButton;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static SearchSheetBinding bind(View rootView) {
        int id;
        // id keeps the last id tried, so the exception below names the missing view.
        missingId: {
            // The lookup order is container, close, input, clear, progress, list. It decides which
            // id is reported when several views are missing.
            id = ViewIds.sheet_container;
            LinearLayout sheetContainer = (LinearLayout) ViewFinder.find(rootView, id);
            if (sheetContainer == null) {
                break missingId;
            }

            id = ViewIds.close_button;
            // The close and clear buttons are kept as plain View, so any view type satisfies them.
            View closeButton = ViewFinder.find(rootView, id);
            if (closeButton == null) {
                break missingId;
            }

            id = ViewIds.search_input;
            EditText searchInput = (EditText) ViewFinder.find(rootView, id);
            if (searchInput == null) {
                break missingId;
            }

            id = ViewIds.clear_button;
            View clearButton = ViewFinder.find(rootView, id);
            if (clearButton == null) {
                break missingId;
            }

            id = ViewIds.progressBar;
            ProgressBar progressBar = (ProgressBar) ViewFinder.find(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = ViewIds.recycler_view;
            RecyclerView recyclerView = (RecyclerView) ViewFinder.find(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            return new SearchSheetBinding(
                    (LinearLayout) rootView,
                    sheetContainer,
                    closeButton,
                    searchInput,
                    clearButton,
                    progressBar,
                    recyclerView);
        }
        // Reached only by break, and id then holds the id just looked up. For example, it holds
        // search_input when the container and close button were found but the input was not.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SearchSheetBinding inflate(LayoutInflater inflater) {
        // With a null parent, the layout's root layout_ attributes produce no layout params, so a
        // caller that adds the view elsewhere must supply its own.
        return bind(inflater.inflate(LayoutIds.search_sheet, null, false));
    }
}
