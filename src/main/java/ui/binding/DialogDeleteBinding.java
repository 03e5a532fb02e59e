/*
 * Gives typed access to the views of the delete dialog layout. inflate builds the view tree from
 * LayoutIds.dialogDelete and hands its root to bind. bind looks up each of the five children
 * through require and stores them in final fields. A caller must first get a binding from inflate
 * or bind; after that the fields never change, and getRoot returns the FrameLayout that holds
 * them.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the delete confirmation: the dimmed area around the card, the card, and its close, cancel
 * and delete buttons.
 */
public final class DialogDeleteBinding {
    private final FrameLayout rootView;

    public final View dismissButton;

    public final View dialogCard;

    public final View closeButton;

    public final View cancelButton;

    public final View deleteButton;

    private DialogDeleteBinding(FrameLayout rootView, View dismissButton, View dialogCard, View closeButton,
            View cancelButton, View deleteButton) {
        this.rootView = rootView;
        this.dismissButton = dismissButton;
        this.dialogCard = dialogCard;
        this.closeButton = closeButton;
        this.cancelButton = cancelButton;
        this.deleteButton = deleteButton;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so the root is left detached and the caller must add it.
     */
    public static DialogDeleteBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogDeleteBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When a parent is given, it only supplies layout params here. Attaching is done
        // separately so bind always receives the layout's own root, and attachToParent true with a
        // null parent throws at addView.
        View root = inflater.inflate(LayoutIds.dialogDelete, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogDeleteBinding bind(View rootView) {
        return new DialogDeleteBinding((FrameLayout) rootView, require(rootView, ViewIds.dismissButton),
                require(rootView, ViewIds.dialogCard), require(rootView, ViewIds.closeButton),
                require(rootView, ViewIds.cancelButton), require(rootView, ViewIds.deleteButton));
    }

    /**
     * Returns the view or throws NullPointerException naming the missing id's resource, so a
     * layout that lacks any of the five ids fails during bind.
     */
    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
