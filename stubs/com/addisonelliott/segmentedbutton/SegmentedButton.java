// Small working replacement for addisonelliott's SegmentedButton (com.addisonelliott:segmentedbutton is not served): one segment of a SegmentedButtonGroup, a text view that shows whether it is selected.
package com.addisonelliott.segmentedbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SegmentedButton extends TextView {
    private static final int[] SELECTED = {android.R.attr.state_selected};
    private static final int[] OTHER = {};

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only TextView attributes in attrs take effect here; the library's own SegmentedButton
     * attributes are ignored.
     */
    public SegmentedButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setGravity(Gravity.CENTER);
        setClickable(true);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        if (getBackground() == null) {
            // Selected: dark teal with white text; not selected: light grey with dark text.
            StateListDrawable background = new StateListDrawable();
            background.addState(SELECTED, new ColorDrawable(0xFF00796B));
            background.addState(OTHER, new ColorDrawable(0xFFE0E0E0));
            setBackground(background);
            setTextColor(new ColorStateList(new int[][] {SELECTED, OTHER}, new int[] {0xFFFFFFFF, 0xFF212121}));
        }
    }
}
