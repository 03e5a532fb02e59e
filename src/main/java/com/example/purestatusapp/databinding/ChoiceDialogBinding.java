/*
 * Binds the messenger-choice dialog layout to typed fields. inflate builds the view tree without a
 * parent, and the constructor looks up every field at once. A layout missing any of these IDs
 * therefore fails at inflation, not on the first click.
 */
package com.example.purestatusapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The video compressor's messenger chooser: one button per messenger client, close and cancel.
 */
public final class ChoiceDialogBinding {
    private final FrameLayout rootView;

    public final View layoutContent;
    public final View ivClose;
    public final View btnCancel;
    public final View btnWhatsapp;
    public final View btnWhatsappBusiness;
    public final View btnGbWhatsapp;

    private ChoiceDialogBinding(View rootView) {
        // The layout's root must be a FrameLayout, or this cast throws ClassCastException.
        this.rootView = (FrameLayout) rootView;
        layoutContent = require(rootView, ViewIds.layoutContent);
        ivClose = require(rootView, ViewIds.ivClose);
        btnCancel = require(rootView, ViewIds.btnCancel);
        btnWhatsapp = require(rootView, ViewIds.btnWhatsapp);
        btnWhatsappBusiness = require(rootView, ViewIds.btnWhatsappBusiness);
        btnGbWhatsapp = require(rootView, ViewIds.btnGbWhatsapp);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ChoiceDialogBinding inflate(LayoutInflater inflater) {
        // Inflating without a parent attaches nothing and drops the root's layout_ attributes.
        return new ChoiceDialogBinding(inflater.inflate(LayoutIds.choice_dialog, null, false));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            // The message carries the resource name of the missing ID, not just its number.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
