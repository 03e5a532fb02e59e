package com.example.purestatusapp.utility.rateView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import res.DrawableRes;

/**
 * One star of the rating dialog: checked, it is drawn filled (its selected state) with
 * StarShiningView's shine beside it; unchecked, it is drawn outlined without the shine.
 */
public class StarCheckView extends FrameLayout {

  private StarShiningView shine;

  public StarCheckView(Context context) {
    super(context);
    init();
  }

  public StarCheckView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StarCheckView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    shine = new StarShiningView(getContext());
    addView(shine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // The star drawable is as large as star_center, which StarShiningView centres its shine on.
    ImageView star = new ImageView(getContext());
    star.setImageResource(DrawableRes.star_check);
    addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setCheck(false);
  }

  public void setCheck(boolean check) {
    // The selected state reaches the star's selector drawable.
    setSelected(check);
    shine.setVisibility(check ? VISIBLE : INVISIBLE);
  }
}
