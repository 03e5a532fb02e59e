// Stand-in for tomergoldst's tooltips ToolTip (com.tomergoldst.android:tooltips is not served): what ToolTipsManager shows, and where.
package com.tomergoldst.tooltips;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ToolTip {
    public static final int POSITION_ABOVE = 0;
    public static final int POSITION_BELOW = 1;
    /** Centred on the anchor: the only alignment there is here. */
    public static final int ALIGN_CENTER = 0;
    /** Text centred in the tip; any other value starts it at the left. */
    public static final int GRAVITY_CENTER = 0;

    final Context context;
    final View anchorView;
    final ViewGroup rootView;
    final String message;
    final int position;
    final int backgroundColor;
    final int gravity;

    private ToolTip(Builder builder) {
        context = builder.context;
        anchorView = builder.anchorView;
        rootView = builder.rootView;
        message = builder.message;
        position = builder.position;
        backgroundColor = builder.backgroundColor;
        gravity = builder.gravity;
    }

    public static class Builder {
        private final Context context;
        private final View anchorView;
        private final ViewGroup rootView;
        private final String message;
        private final int position;
        private int backgroundColor = 0xFF333333;
        private int gravity = GRAVITY_CENTER;

        /** A tip with {@code message} on the {@code position} side of {@code anchorView}, added to {@code rootView}. */
        public Builder(Context context, View anchorView, ViewGroup rootView, String message, int position) {
            this.context = context;
            this.anchorView = anchorView;
            this.rootView = rootView;
            this.message = message;
            this.position = position;
        }

        /** Tips are centred on the anchor here, whatever the alignment. */
        public Builder setAlign(int align) {
            return this;
        }

        public Builder setBackgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public ToolTip build() {
            return new ToolTip(this);
        }
    }
}
