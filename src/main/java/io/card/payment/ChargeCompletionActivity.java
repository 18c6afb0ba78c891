/*
 * Shows the success screen after a confirmed charge, built in code from the ChargeResult extra. It
 * shows the result message, a Done button and a grey Send Receipt button, and each button has its
 * own listener. Pressing back ends the screen through finishWithResult, which returns the same
 * ChargeResult with RESULT_CHARGE_COMPLETE.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChargeCompletionActivity extends Activity {
  
  ChargeResult chargeResult;
  private Button receiptButton;
  private Button doneButton;
  private static int nextViewId = 100;
  
  /**
   * This method is final and visible within the package, so other classes in the package can call
   * it. It returns the result under the same extras key it was read from.
   */
  final void finishWithResult() {
    Intent dataIntent = new Intent();
    dataIntent.putExtra("io.card.payment.chargeResult", chargeResult);
    setResult(CardIOActivity.RESULT_CHARGE_COMPLETE, dataIntent);
    finish();
  }
  
  /**
   * The default back action would finish with RESULT_CANCELED. Going through finishWithResult
   * instead means the caller still learns that the charge went through.
   */
  @Override
  public void onBackPressed() {
    finishWithResult();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The intent must carry this extra, because chargeResult.message is read below without a null
    // check.
    chargeResult = getIntent().getParcelableExtra("io.card.payment.chargeResult");
    
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    
    LinearLayout rootLinearLayout = new LinearLayout(this);
    rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
    rootLinearLayout.setBackgroundColor(ColorScheme.backgroundColor);
    
    TextView header = new TextView(this, null, android.R.attr.textAppearanceLarge);
    header.setText("Success!");
    header.setBackgroundColor(Color.BLACK);
    header.setTextColor(Color.WHITE);
    header.setGravity(Gravity.CENTER);
    header.setTypeface(Typeface.DEFAULT_BOLD);
    // The header is 44 dp high, the same height as the header on the review screen.
    int heightPixels = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        44,
        getResources().getDisplayMetrics());

    rootLinearLayout.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, heightPixels);
    
    TextView chargeDetails = new TextView(this);
    chargeDetails.setId(nextViewId++);
    chargeDetails.setPadding(10, 10, 10, 10);
    chargeDetails.setText(chargeResult.message);
    chargeDetails.setTypeface(Typeface.DEFAULT_BOLD);
    
    rootLinearLayout.addView(chargeDetails, PrettyButton.createLayoutParams(this));
    
    doneButton = new PrettyButton(this, PrettyButton.BUTTON_TYPE.GREEN);
    doneButton.setText("Done");
    doneButton.setOnClickListener(new ChargeCompletionCloseListener(this));
    rootLinearLayout.addView(doneButton, PrettyButton.createLayoutParams(this));
    
    receiptButton = new PrettyButton(this, PrettyButton.BUTTON_TYPE.GREY);
    receiptButton.setText("Send Receipt");
    receiptButton.setOnClickListener(new ReceiptShareClickListener(this));
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.rightMargin = 20;
    layoutParams.leftMargin = 20;
    layoutParams.topMargin = 10;
    layoutParams.bottomMargin = 10;
    rootLinearLayout.addView(receiptButton, PrettyButton.createLayoutParams(this));
    
    setContentView(rootLinearLayout);
  }

}
