/*
 * Card entry form built in code: one vertical layout holds an optional image of the scan, four
 * text fields and Done and Cancel buttons. Each field object is installed on its EditText as both
 * input filter and text watcher, so it shapes what is typed and holds the parsed value. When
 * finishDataEntry runs, it reads those values into a CreditCard. If the card passes
 * isValidForCharge, it forwards this screen's extras, with the updated request and the card, to
 * ChargeActivity and then closes itself.
 */
package io.card.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Card form: number, expiry, CVV and zip, filled in with what a scan read. Done goes on to
 * ChargeActivity with the request, the card and the app token, and hands it the caller's result.
 */
public class DataEntryActivity extends Activity {

  /**
   * These field objects outlive the views; finishDataEntry reads their values, not the EditText
   * contents.
   */
  CardNumberFormatter numberField = new CardNumberFormatter();
  ExpiryDateField expiryField = new ExpiryDateField();
  // up to 4 digits; the card type decides 3 or 4
  FixedLengthField cvvField = new FixedLengthField(4);
  /**
   * Five characters, matching the five-digit zip that isValidForCharge requires.
   */
  FixedLengthField zipField = new FixedLengthField(5);
  EditText numberText;
  EditText expiryText;
  EditText cvvText;
  EditText zipText;
  Button doneButton;
  Button cancelButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout rootLinearLayout = new LinearLayout(this);
    rootLinearLayout.setOrientation(LinearLayout.VERTICAL);
    rootLinearLayout.setBackgroundColor(ColorScheme.backgroundColor);
    // The scan image is shown only when a card came in the intent and the static scan bitmap is
    // still set; typing by hand passes no card and shows no image.
    CreditCard scanned = getIntent().getParcelableExtra("io.card.payment.scanResult");
    if (scanned != null && CardIOActivity.scanBitmap != null) {
      ImageView cardImage = new ImageView(this);
      cardImage.setImageBitmap(CardIOActivity.scanBitmap);
      rootLinearLayout.addView(cardImage, PrettyButton.createLayoutParams(this));
    }
    numberText = addField(rootLinearLayout, "Card number", numberField, InputType.TYPE_CLASS_PHONE);
    expiryText = addField(rootLinearLayout, "MM/YY", expiryField, InputType.TYPE_CLASS_PHONE);
    cvvText = addField(rootLinearLayout, "CVV", cvvField, InputType.TYPE_CLASS_NUMBER);
    zipText = addField(rootLinearLayout, "Zip", zipField, InputType.TYPE_CLASS_NUMBER);
    // Set only after addField has attached the filter and watcher, so the scanned number goes
    // through the same formatting as typed input.
    if (scanned != null)
      numberText.setText(scanned.cardNumber);

    doneButton = new PrettyButton(this, PrettyButton.BUTTON_TYPE.GREEN);
    doneButton.setText("Done");
    doneButton.setOnClickListener(new DataEntryClickListener(this));
    rootLinearLayout.addView(doneButton, PrettyButton.createLayoutParams(this));
    cancelButton = new PrettyButton(this, PrettyButton.BUTTON_TYPE.GREY);
    cancelButton.setText("Cancel");
    cancelButton.setOnClickListener(new DataEntryCancelListener(this));
    rootLinearLayout.addView(cancelButton, PrettyButton.createLayoutParams(this));
    setContentView(rootLinearLayout);
  }

  /**
   * setFilters replaces any filters the EditText had, so the field object is its only input
   * filter.
   */
  private EditText addField(LinearLayout layout, String hint, CardNumberTextFilter field, int inputType) {
    EditText editText = new EditText(this);
    editText.setHint(hint);
    editText.setInputType(inputType);
    editText.setFilters(new InputFilter[] { field });
    editText.addTextChangedListener(field);
    layout.addView(editText, PrettyButton.createLayoutParams(this));
    return editText;
  }

  /**
   * Goes on to the Review screen when the fields make a card that can be charged.
   */
  final void finishDataEntry() {
    // All four values come from the field objects, so whatever their filters rejected never
    // reaches the card.
    CreditCard card = new CreditCard(numberField.getValue(), expiryField.month, expiryField.year,
        cvvField.getValue(), zipField.getValue());
    // On an invalid card the form stays open with its input intact; nothing is forwarded.
    if (!card.isValidForCharge()) {
      Toast.makeText(this, "Please check the card details", Toast.LENGTH_SHORT).show();
      return;
    }
    // The request is read back and modified here, then re-added below, because putExtras alone
    // would carry the request without manualEntryReason. A missing request is forwarded as a null
    // extra.
    ChargeRequest request = getIntent().getParcelableExtra("io.card.payment.chargeRequest");
    if (request != null)
      request.manualEntryReason = getIntent().getStringExtra("io.card.payment.entryMethod");
    // Copies every extra this screen was started with, including the app token. The two puts below
    // then overwrite the request and the scan result with the current values.
    Intent intent = new Intent(this, ChargeActivity.class).putExtras(getIntent());
    intent.putExtra("io.card.payment.chargeRequest", request);
    intent.putExtra("io.card.payment.scanResult", card);
    // FORWARD_RESULT makes ChargeActivity's result go to whoever started this form. The finish
    // call afterwards takes the form off the back stack.
    intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
    startActivity(intent);
    finish();
  }
}
