/*
 * Binds the info dialog layout to typed fields, with the title and message as TextViews for a
 * caller to fill in. All lookups happen in the constructor, so a missing view or a wrong type
 * fails at inflation.
 */
package com.example.purestatusapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The compressor's info dialog: a title and message, upgrade, close and cancel.
 */
public final class DialogInfoBinding {
    private final FrameLayout rootView;

    public final View layoutContent;
    public final View ivClose;
    public final View btnCancel;
    public final View btnUpgrade;
    public final TextView tvTitle;
    public final TextView tvMessage;

    private DialogInfoBinding(View rootView) {
        this.rootView = (FrameLayout) rootView;
        layoutContent = require(rootView, ViewIds.layoutContent);
        ivClose = require(rootView, ViewIds.ivClose);
        btnCancel = require(rootView, ViewIds.btnCancel);
        btnUpgrade = require(rootView, ViewIds.btnUpgrade);
        // These two must be TextViews in the layout, or the cast throws ClassCastException.
        tvTitle = (TextView) require(rootView, ViewIds.tvTitle);
        tvMessage = (TextView) require(rootView, ViewIds.tvMessage);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static DialogInfoBinding inflate(LayoutInflater inflater) {
        // The layout is built with no parent, so the root's layout_ attributes aren't applied
        // here.
        return new DialogInfoBinding(inflater.inflate(LayoutIds.dialog_info, null, false));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            // The exception names the ID's resource, so a layout change that dropped a view is
            // easy to trace.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
