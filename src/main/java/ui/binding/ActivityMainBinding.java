/*
 * Binds the home screen. The root is a DrawerLayout exposed under two fields, its content is
 * wrapped in a nested ContentMainBinding, and two drawer entries are required views. bind
 * evaluates its arguments left to right, so the root cast, then the content binding, then the two
 * entries are checked in that order.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * The home screen: a drawer layout holding the screen's content (a nested binding) and the drawer
 * with its entries.
 */
public final class ActivityMainBinding {
    private final DrawerLayout rootView;

    public final DrawerLayout drawerLayout;

    public final ContentMainBinding content;

    public final View navHowToUse;

    public final View navLanguage;

    private ActivityMainBinding(DrawerLayout rootView, ContentMainBinding content, View navHowToUse,
            View navLanguage) {
        this.rootView = rootView;
        // rootView and drawerLayout refer to the same object.
        this.drawerLayout = rootView;
        this.content = content;
        this.navHowToUse = navHowToUse;
        this.navLanguage = navLanguage;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.activity_main, null, false));
    }

    public static ActivityMainBinding bind(View rootView) {
        // If navHowToUse is absent, the content binding has already been fully built and is
        // dropped when the exception is thrown.
        return new ActivityMainBinding((DrawerLayout) rootView,
                ContentMainBinding.bind(require(rootView, ViewIds.content)),
                require(rootView, ViewIds.navHowToUse),
                require(rootView, ViewIds.navLanguage));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }
}
