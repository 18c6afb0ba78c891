/*
 * Lists a charge's items followed by one extra Total row built from the request's totalCents.
 * getItem returns either a real item or a synthetic Total ChargeableItem. getItemViewType gives
 * items type 0 and the Total row type 1, so a recycled item row is never reused as the Total row
 * or the reverse. getView builds or reuses a two-column row with the description and the
 * currency-formatted amount, setting the Total row in bold.
 */
package io.card.payment;

import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;

final class ChargeItemsAdapter extends BaseAdapter
{
  ChargeItemsAdapter(ChargeActivity chargeActivity)
  {
    this.activity = chargeActivity;
  }

  @Override
  public final int getCount()
  {
    // One row per item plus the Total row, so a request with no items still shows a Total.
    return 1 + this.activity.request.getItemsSize();
  }

  @Override
  public final Object getItem(int position)
  {
    Object item;
    // Positions at or past the item count map to the Total row.
    if (position < this.activity.request.getItemsSize())
      item = this.activity.request.getItem(position);
    else
      item = new ChargeableItem("Total", this.activity.request.totalCents());
    return item;
  }

  @Override
  public final long getItemId(int position)
  {
    return position;
  }

  @Override
  public final int getItemViewType(int position)
  {
    // Item rows give 0 and the Total row (position equal to the item count) gives 1; a larger
    // position would give 2, which stays within the 3 types reported by getViewTypeCount.
    return Math.max(0, position - this.activity.request.getItemsSize());
  }

  @Override
  public final View getView(int position, View cachedView, ViewGroup parent)
  {
    View view;
    try
    {
      // Positions from 0 through the item count get a real row, and anything beyond gets an empty
      // placeholder View.
      if (position <= this.activity.request.getItemsSize())
      {
        LinearLayout layout;
        TextView descriptionView;
        TextView amountView;
        // New rows tag their two TextViews so that reused rows can find them by tag; zero widths
        // with weights 0.6 and 0.4 split the row 60/40.
        if (cachedView == null)
        {
          layout = new LinearLayout(this.activity);
          layout.setOrientation(LinearLayout.HORIZONTAL);
          layout.setBackgroundColor(ColorScheme.backgroundColor);
          descriptionView = new TextView(activity);
          descriptionView.setTag("DescriptionTag");
          descriptionView.setPadding(10, 5, 10, 5);
          descriptionView.setTextAppearance(this.activity, android.R.style.TextAppearance_Large);
          layout.addView(descriptionView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.6F));
          amountView = new TextView(activity);
          amountView.setTag("AmountTag");
          amountView.setPadding(10, 5, 10, 5);
          amountView.setGravity(Gravity.RIGHT);
          amountView.setTextAppearance(this.activity, android.R.style.TextAppearance_Large);
          layout.addView(amountView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.4F));
        }
        else
        {
          layout = (LinearLayout)cachedView;
          descriptionView = (TextView)layout.findViewWithTag("DescriptionTag");
          amountView = (TextView)layout.findViewWithTag("AmountTag");
        }
        ChargeableItem chargeableItem = (ChargeableItem)getItem(position);
        // The typeface is set on both branches because a reused row may still carry the bold state
        // of the row it showed before.
        if (position == this.activity.request.getItemsSize())
        {
          descriptionView.setTypeface(Typeface.DEFAULT_BOLD);
          amountView.setTypeface(Typeface.DEFAULT_BOLD);
        }
        else
        {
          descriptionView.setTypeface(Typeface.DEFAULT);
          amountView.setTypeface(Typeface.DEFAULT);
        }
        descriptionView.setText(chargeableItem.chargeDescription());
        // Cents are divided by 100 as a float and formatted in the default locale's currency, e.g.
        // 1999 cents becomes 19.99 in that currency.
        amountView.setText(NumberFormat.getCurrencyInstance().format(chargeableItem.chargeCents() / 100.0F));
        view = layout;
      }
      else
      {
        Log.e("ChargeActivity", "ERROR: position shouldn't be this big!");
        view = new View(this.activity);
      }
    }
    catch (Exception e)
    {
      Log.e("ChargeActivity", "whopsie", e);
      view = new View(this.activity);
    }
    return view;
  }

  @Override
  public final int getViewTypeCount()
  {
    return 3;
  }

  private ChargeActivity activity;
}
