/*
 * Draws one shine bitmap up and to the right of the view's center, beside where a centered star
 * would sit. Every constructor runs init, which decodes both bitmaps and the paint once. The
 * center bitmap only sets the starting position and is not drawn here.
 */
package com.example.purestatusapp.utility.rateView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import res.DrawableRes;

public class StarShiningView extends View {

  //------------------------------------------------ Member variables -----------------------------------------------------------------------------

  private boolean   rtl;

  private Paint     paint;
  private Bitmap    centerBitmap;
  private Bitmap    shineBitmap;


  //------------------------------------------------ Constructors ---------------------------------------------------------------------------------

  public StarShiningView(Context context) {
    super(context);
    init();
  }

  public StarShiningView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public StarShiningView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  //------------------------------------------------ Main stuff -----------------------------------------------------------------------------------

  private void init() {
    centerBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), DrawableRes.star_center);
    shineBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), DrawableRes.star_shine);
    paint = new Paint();
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Drawing is skipped until layout has given the view a nonzero size.
    if (getWidth() > 0 && getHeight() > 0) {
      // Start beside the center bitmap's top-right corner and pull back so the shine fits the
      // right and top edges. Then both offsets from center become the smaller one, which puts the
      // bottom-left corner on the up-right diagonal. Example: a 100x80 view with 40x40 center and
      // 30x30 shine gives x 70, y 20, y raised to 30, then x 60, so the shine is drawn at (60, 0).
      float x = getWidth() / 2f + centerBitmap.getWidth() / 2f;
      float y = getHeight() / 2f - centerBitmap.getHeight() / 2f;
      if(shineBitmap.getWidth() + x > getWidth())
      {
        x = getWidth() - shineBitmap.getWidth();
      }

      if( (y - shineBitmap.getHeight()) < 0)
      {
        y = shineBitmap.getHeight();
      }

      if((x - getWidth()/2f) > (getHeight()/2f - y))
      {
        x = getWidth()/2f + getHeight()/2f - y;
      }
      else
      {
        y = getHeight()/2f -  (x - getWidth()/2f);
      }

      // y marks the shine's bottom edge, so its top is drawn at y minus its height.
      canvas.drawBitmap(shineBitmap, x, y - shineBitmap.getHeight(), paint);
    }
  }

  public void setRtl(boolean rtl) {
    this.rtl = rtl;
  }
}
