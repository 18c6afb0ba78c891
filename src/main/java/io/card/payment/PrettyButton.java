package io.card.payment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A plain coloured button: dark green with white text, or light grey with black text. A disabled
 * button turns mid grey.
 */
class PrettyButton extends Button {

  PrettyButton(Context context, BUTTON_TYPE type) {
    super(context);
    StateListDrawable background = new StateListDrawable();
    // StateListDrawable takes the first matching entry, so the disabled state must precede the
    // empty set, which matches every state.
    background.addState(new int[] { -android.R.attr.state_enabled }, new ColorDrawable(Color.rgb(140, 140, 140)));
    background.addState(new int[0], new ColorDrawable(type == BUTTON_TYPE.GREEN ? Color.rgb(30, 110, 40) : Color.rgb(210, 210, 210)));
    // View.setBackground needs API level 16 or later.
    setBackground(background);
    setTextColor(type == BUTTON_TYPE.GREEN ? Color.WHITE : Color.BLACK);
  }

  /**
   * Full width, with margins of 20 at the sides and 10 above and below.
   */
  static LinearLayout.LayoutParams createLayoutParams(Context context) {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Margins are raw pixels, not dp, so they shrink on denser screens.
    layoutParams.setMargins(20, 10, 20, 10);
    return layoutParams;
  }

  /**
   * GREEN for a screen's main action, GREY for the others.
   */
  public enum BUTTON_TYPE {
    GREEN, GREY
  }
}
