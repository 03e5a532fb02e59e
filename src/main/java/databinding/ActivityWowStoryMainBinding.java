package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import res.LayoutIds;
import res.ViewIds;
import viewutil.ViewFinder;

/**
 * Holds the status saver's screen: a drawer (kept shut) around the included content, a nested binding.
 */
public final class ActivityWowStoryMainBinding {
    private final DrawerLayout rootView;

    public final DrawerLayout drawerLayout;

    public final Content content;

    private ActivityWowStoryMainBinding(DrawerLayout rootView, Content content) {
        this.rootView = rootView;
        this.drawerLayout = rootView;
        this.content = content;
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityWowStoryMainBinding inflate(LayoutInflater inflater) {
        return bind(inflater.inflate(LayoutIds.activity_wow_story_main, null, false));
    }

    public static ActivityWowStoryMainBinding bind(View rootView) {
        return new ActivityWowStoryMainBinding((DrawerLayout) rootView, Content.bind(require(rootView, ViewIds.content)));
    }

    private static View require(View rootView, int id) {
        View view = ViewFinder.find(rootView, id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }
        return view;
    }

    /** The content: the header and the two selection bars, the tabs over their pager, and the banner. */
    public static final class Content {
        public final LinearLayout root;

        public final LinearLayout llHeader;

        public final View ivBack;

        public final ImageView ivAppIcon;

        public final View ivMenuPopup;

        public final LinearLayout llSelection;

        public final View ivCancelSelection;

        public final TextView tvSelectedCount;

        public final View ivSave;

        public final View ivShare;

        public final LinearLayout llSavedSelection;

        public final View ivCancelSavedSelection;

        public final TextView tvSavedSelectedCount;

        public final View ivSavedShare;

        public final TabLayout tabLayout;

        public final ViewPager viewPager;

        public final LinearLayout adLayout;

        public final FrameLayout bannerContainer;

        public final AdView adView;

        private Content(View root) {
            this.root = (LinearLayout) root;
            llHeader = (LinearLayout) require(root, ViewIds.llHeader);
            ivBack = require(root, ViewIds.ivBack);
            ivAppIcon = (ImageView) require(root, ViewIds.ivAppIcon);
            ivMenuPopup = require(root, ViewIds.ivMenuPopup);
            llSelection = (LinearLayout) require(root, ViewIds.llSelection);
            ivCancelSelection = require(root, ViewIds.ivCancelSelection);
            tvSelectedCount = (TextView) require(root, ViewIds.tvSelectedCount);
            ivSave = require(root, ViewIds.ivSave);
            ivShare = require(root, ViewIds.ivShare);
            llSavedSelection = (LinearLayout) require(root, ViewIds.llSavedSelection);
            ivCancelSavedSelection = require(root, ViewIds.ivCancelSavedSelection);
            tvSavedSelectedCount = (TextView) require(root, ViewIds.tvSavedSelectedCount);
            ivSavedShare = require(root, ViewIds.ivSavedShare);
            tabLayout = (TabLayout) require(root, ViewIds.tabLayout);
            viewPager = (ViewPager) require(root, ViewIds.viewPager);
            adLayout = (LinearLayout) require(root, ViewIds.adLayout);
            bannerContainer = (FrameLayout) require(root, ViewIds.bannerContainer);
            adView = (AdView) require(root, ViewIds.adView);
        }

        static Content bind(View root) {
            return new Content(root);
        }
    }
}
