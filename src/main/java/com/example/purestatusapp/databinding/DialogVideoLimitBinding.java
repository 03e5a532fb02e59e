/*
 * Binds the video-limit layout's two buttons to fields, looking both up once when inflate builds
 * the tree; the root must be a LinearLayout.
 */
package com.example.purestatusapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The compressor's video-limit screen, shown when a slice stays over the size limit: stop or back.
 */
public final class DialogVideoLimitBinding {
    private final LinearLayout rootView;

    public final View btnStop;
    public final View btnBack;

    private DialogVideoLimitBinding(View rootView) {
        // A root of any other type throws ClassCastException here.
        this.rootView = (LinearLayout) rootView;
        btnStop = require(rootView, ViewIds.btnStop);
        btnBack = require(rootView, ViewIds.btnBack);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static DialogVideoLimitBinding inflate(LayoutInflater inflater) {
        // No parent is given, so nothing is attached and the root's layout_ attributes are
        // dropped.
        return new DialogVideoLimitBinding(inflater.inflate(LayoutIds.dialog_video_limit, null, false));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        // A missing button fails here, naming its resource, rather than later on a click.
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
