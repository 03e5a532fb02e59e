// Small working replacement for addisonelliott's SegmentedButtonGroup (com.addisonelliott:segmentedbutton is not served): a row of SegmentedButtons, one selected, that tells its listener when the selection moves.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class SegmentedButtonGroup extends LinearLayout {
    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    private int position = 0;
    private OnPositionChangedListener onPositionChangedListener;

    public SegmentedButtonGroup(Context context) {
        super(context);
    }

    /**
     * Only LinearLayout reads attrs here; the library's own group attributes have no effect.
     */
    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** A SegmentedButton added here selects its own position when tapped. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof SegmentedButton) {
            child.setOnClickListener(v -> setPosition(buttons().indexOf(v), true));
            showSelection();
        }
    }

    public int getPosition() {
        return position;
    }

    /**
     * Selects the button at {@code position} (no animation is run here); the listener is told when
     * the position changes. A position with no button is ignored.
     */
    public void setPosition(int position, boolean animate) {
        if (position < 0 || position >= buttons().size() || position == this.position) return;
        this.position = position;
        showSelection();
        if (onPositionChangedListener != null) onPositionChangedListener.onPositionChanged(position);
    }

    public void setOnPositionChangedListener(OnPositionChangedListener listener) {
        onPositionChangedListener = listener;
    }

    private List<SegmentedButton> buttons() {
        List<SegmentedButton> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SegmentedButton) buttons.add((SegmentedButton) getChildAt(i));
        }
        return buttons;
    }

    private void showSelection() {
        List<SegmentedButton> buttons = buttons();
        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setSelected(i == position);
        }
    }
}
