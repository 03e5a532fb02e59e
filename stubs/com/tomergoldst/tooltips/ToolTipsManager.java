// Small working replacement for tomergoldst's tooltips ToolTipsManager (com.tomergoldst.android:tooltips is not served): adds each tip's text to its root view beside the anchor, and removes it.
package com.tomergoldst.tooltips;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ToolTipsManager {
    /** The shown tips' views, by their anchor. */
    private final Map<View, TextView> shown = new LinkedHashMap<>();

    public ToolTipsManager() {}

    /** Adds the tip to its root view beside its anchor; an anchor that already has one keeps it. */
    public View show(ToolTip tip) {
        TextView existing = shown.get(tip.anchorView);
        if (existing != null) return existing;
        float dp = tip.context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(tip.context);
        view.setText(tip.message);
        view.setGravity(tip.gravity == ToolTip.GRAVITY_CENTER ? Gravity.CENTER : Gravity.START);
        GradientDrawable background = new GradientDrawable();
        background.setColor(tip.backgroundColor);
        background.setCornerRadius(6 * dp);
        view.setBackground(background);
        view.setTextColor(readableOn(tip.backgroundColor));
        int padH = (int) (12 * dp);
        int padV = (int) (8 * dp);
        view.setPadding(padH, padV, padH, padV);
        tip.rootView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> place(v, tip));
        shown.put(tip.anchorView, view);
        return view;
    }

    /** Removes the tip shown beside {@code anchorView}; false when there is none. */
    public boolean findAndDismiss(View anchorView) {
        TextView view = shown.remove(anchorView);
        if (view == null) return false;
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
        return true;
    }

    public void dismissAll() {
        for (View anchor : new ArrayList<>(shown.keySet())) {
            findAndDismiss(anchor);
        }
    }

    /** Centres the tip on the anchor, above or below it, kept inside the root view's width. */
    private static void place(View view, ToolTip tip) {
        int[] at = new int[2];
        tip.anchorView.getLocationInWindow(at);
        int[] base = new int[2];
        tip.rootView.getLocationInWindow(base);
        int x = at[0] - base[0] + (tip.anchorView.getWidth() - view.getWidth()) / 2;
        x = Math.max(0, Math.min(x, tip.rootView.getWidth() - view.getWidth()));
        int y = tip.position == ToolTip.POSITION_ABOVE
                ? at[1] - base[1] - view.getHeight()
                : at[1] - base[1] + tip.anchorView.getHeight();
        view.setTranslationX(x - view.getLeft());
        view.setTranslationY(y - view.getTop());
    }

    private static int readableOn(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }
}
