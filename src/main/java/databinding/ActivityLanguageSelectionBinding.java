package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the language screen's views: the list of languages and the Next button.
 */
public final class ActivityLanguageSelectionBinding {
    private final LinearLayout rootView;

    public final RecyclerView rvLanguage;

    public final View btnNext;

    private ActivityLanguageSelectionBinding(LinearLayout rootView, RecyclerView rvLanguage, View btnNext) {
        this.rootView = rootView;
        this.rvLanguage = rvLanguage;
        this.btnNext = btnNext;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityLanguageSelectionBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.activity_language_selection, null, false));
    }

    public static ActivityLanguageSelectionBinding bind(View rootView) {
        int id;
        missingId: {
            id = ViewIds.rvLanguage;
            RecyclerView rvLanguage = (RecyclerView) ViewFinder.find(rootView, id);
            if (rvLanguage == null) {
                break missingId;
            }
            id = ViewIds.btnNext;
            View btnNext = ViewFinder.find(rootView, id);
            if (btnNext == null) {
                break missingId;
            }
            return new ActivityLanguageSelectionBinding((LinearLayout) rootView, rvLanguage, btnNext);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
