/*
 * Shows nearby taxi providers as a list, with bookable ones first and unbookable ones after, and
 * rebuilds it from the shared AppState each time the screen resumes. Tapping a row, or a row's
 * book or call button, makes that provider current in AppState. A bookable provider then opens a
 * booking screen, and an unbookable one sends a tap-to-call command to the server. Server replies
 * and internal events arrive through the inherited handler in handleAppMessage, which opens the
 * user entry, hack mode or phone call activities and shows zone-message dialogs. Two hidden input
 * sequences post the hack-mode message: a six-key typed pattern and a tap pattern on the two title
 * buttons.
 */
package com.drabevia.android.wowtaxi.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.drabevia.android.rclibrary.AppProperties;
import com.drabevia.android.rclibrary.model.Address;
import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.model.Ride;
import com.drabevia.android.rclibrary.model.User;
import com.drabevia.android.rclibrary.service.ServerCommand;
import com.drabevia.android.rclibrary.service.SettingsCommand;
import com.drabevia.android.rclibrary.service.TapToCallCommand;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;
import com.drabevia.android.wowtaxi.TaxiMagicApplication;
import com.drabevia.android.wowtaxi.view.dialog.ZoneMessageDialog;

import java.util.Vector;

public class ProviderListScreen extends TaxiMagicListScreen implements View.OnClickListener
{
   /** PASSWORD_DIALOG_ID */
   static final int PASSWORD_DIALOG_ID = 1;  
   
   //for displaying zone messages
   private static final int SHOW_ZONE_MESSAGES = 2;
   /**
    * The two zone-message dialog ids must differ from each other and from PASSWORD_DIALOG_ID,
    * because Android caches managed dialogs by id.
    */
   private static final int SHOW_HTML_ZONE_MESSAGES = 3;

   /** the list of providers */
   private Vector<Provider> providers;  
   /**
    * Size of the key history window, matching the six positions that onKeyDown compares.
    */
   private final int prevKeyCodeCnt = 6;
   /** the previous key codes */
   private int[] previousKeyCodes;    
   /** the hack screen count */
   private int hackScreenCount;  
   
   private Button changeCityButton;
   private ImageButton noBookableInfoButton;
   private TextView noBookableLabel;
   private Button settingsButton;
   private TextView taxiCity;

   /**
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {  
      super.onCreate(savedInstanceState);
      
      // requestWindowFeature has to come before setContentView, otherwise Android throws once
      // content has been added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.provider_list_screen);

      TaxiMagicApplication application = (TaxiMagicApplication) getApplication();
      // The Vector is created once here. onResume empties and refills it, and every adapter it
      // creates is backed by this same instance.
      providers = new Vector<Provider>();
      
      changeCityButton = (Button) findViewById(R.id.changeCityButton);
      changeCityButton.setOnClickListener(this);
      
      findViewById(R.id.leftTitleButton).setOnClickListener(this);
      findViewById(R.id.rightTitleButton).setOnClickListener(this);
      
      settingsButton = (Button) findViewById(R.id.settingsButton);
      settingsButton.setOnClickListener(this);
      noBookableInfoButton = (ImageButton) findViewById(R.id.noBookableInfoButton);
      noBookableInfoButton.setOnClickListener(this);
      
      taxiCity = (TextView) findViewById(R.id.taxi_city);
      noBookableLabel = (TextView) findViewById(R.id.noBookableLabel);
      // currentAddress may be missing, and then the label ends with the near-you text instead of
      // "City, State".
      Address address = (Address) AppProperties.getInstance().getAppProperty("currentAddress");
      
      taxiCity.setText(getString(R.string.taxis_near) + " " 
            + (address != null ? address.getCity() + ", " + address.getState() : getString(R.string.near_you)));
      
      // check for messages to process
      Bundle b = getIntent().getExtras();
      // A launching intent may carry a nested bundle under "message_bundle". Its messageInt and
      // messageString are posted to the handler as if they had come from the server, and nothing
      // is posted when the string is absent. A missing messageInt reads as 0.
      if (b != null)
      {
         b = (Bundle)b.get("message_bundle");
         if (b != null)
         {
            int msgInt = b.getInt("messageInt");
            String msg = b.getString("messageString");           
            if (msg != null)
            {
               // obtainMessage puts msgInt in what and the string in obj.
               Message message = handler.obtainMessage(msgInt, msg);
               handler.sendMessage(message);
            }
         }  
      }
      
      // Runs after the views are looked up, because it restyles taxiCity, changeCityButton and
      // settingsButton and those fields would still be null before then.
      setSkinning();
   }
   
   /**
    * @see android.app.Activity#onResume() 
    */
   @Override
   protected void onResume()
   {
      // When the clearActivityStack property is true, this screen closes at once so the stack
      // reset can keep going. super.onResume is still called, because Android requires it in every
      // onResume.
      Boolean shouldFinish = (Boolean) AppProperties.getInstance().getAppProperty("clearActivityStack");
      if (shouldFinish != null && shouldFinish == true)
      {
         super.onResume();
         finish();
      }
      else
      {
         // Clearing the current provider means a selection from an earlier visit does not carry
         // over. A new one is set when a row or button is tapped.
         AppState.getInstance().setCurrentProvider(null);
         // Emptying the list first stops providers from being added again on every resume.
         providers.removeAllElements();
         
         // get any bookable providers
         providers.addAll(AppState.getInstance().getBookableProviders());
         
         // This check runs before the unbookable providers are appended, so size counts only
         // bookable ones. The no-booking label and its info button appear only when that count is
         // 0.
         if (providers.size() > 0)
         {
            noBookableLabel.setVisibility(View.GONE);
            noBookableInfoButton.setVisibility(View.GONE);
         }
         else
         {
            noBookableLabel.setVisibility(View.VISIBLE);
            noBookableInfoButton.setVisibility(View.VISIBLE);
         }
         
         // add the remaining providers to the list
         providers.addAll(AppState.getInstance().getUnBookableProviders());
         
         // The third argument is this screen as click listener. onClick expects the book and call
         // buttons to carry their row position as an Integer tag.
         ProviderAdapter providerAdapter = new ProviderAdapter(this, providers, this);
         
         // display the provider list
         setListAdapter(providerAdapter);
         
         // load the previous key codes
         previousKeyCodes = new int[prevKeyCodeCnt];
         
         // POUND is itself a valid first key of the hack pattern. So right after resume, typing I,
         // X, A, T and then K already gives [POUND, I, X, A, T, K], which matches.
         for (int keyIndex = 0; keyIndex < prevKeyCodeCnt; keyIndex++)
         {
            previousKeyCodes[keyIndex] = KeyEvent.KEYCODE_POUND; 
         }
         
         // Set the VISIBILITY for the up arrow icon.
         findViewById(R.id.search_uparrow).setVisibility(providers.isEmpty() ? View.GONE : View.VISIBLE);
         
         super.onResume();  
         
         // Show any messages from the server
         if (AppState.getInstance().getZoneMessages().size() > 0 || AppState.getInstance().hasZoneHtmlMessages())
         {
            // The handler queues this message, so the zone dialog appears after onResume has
            // returned.
            handler.sendEmptyMessage(Constants.message_HasZoneMessages);
         }
      }
      
      // The tap sequence is reset on every resume, including the finishing path.
      hackScreenCount = 0;
      
      // onClick disabled the settings button on tap, and it is re-enabled here when the user
      // returns.
      settingsButton.setEnabled(true);
   }
   
   /**
    * Has an effect only when AppState asks for the alternate branding. It then shows the brand
    * images and swaps the backgrounds of the bars, title buttons and action buttons, and sets the
    * city label text to white.
    */
   private void setSkinning()
   {
      Resources res = getResources();
      //Check for Heineken branding.
      if (AppState.getInstance().showHeinekenBranding())
      {
         findViewById(R.id.heinekenImage).setVisibility(View.VISIBLE);
         findViewById(R.id.titleBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
         findViewById(R.id.buttonBar).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
         taxiCity.setTextColor(Color.WHITE);
         changeCityButton.setBackgroundResource(R.layout.app_button_heineken);
         settingsButton.setBackgroundResource(R.layout.app_button_heineken);
         findViewById(R.id.heinekenLogo).setVisibility(View.VISIBLE);
         findViewById(R.id.leftTitleButton).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
         findViewById(R.id.rightTitleButton).setBackgroundDrawable(res.getDrawable(R.drawable.top_bar_back_heineken));
      }
   }

   /**
    * Handle app messages.
    * 
    * @param msg the message to handle.
    * @return true if the message was handled.
    */
   public boolean handleAppMessage(Message msg)
   {
      // The base class sees each message first, and only messages it leaves unhandled reach this
      // switch.
      boolean ret = super.handleAppMessage(msg);

      if (!ret)
      {
         // The message is assumed handled, and the cases that do not handle it set this back to
         // false.
         ret = true;

         switch (msg.what)
         {
            // Back to user entry screen.
            case Constants.message_SettingsRetrieved:
               // Reached after the SettingsCommand started from onClick has replied.
               Intent i = new Intent(ProviderListScreen.this, UserEntryScreen.class);
               startActivityForResult(i, 0);
               break;

            // Hack selected.
            case Constants.message_DisplayHackModeScreen:
               Intent hackModeIntent = new Intent(ProviderListScreen.this, HackModeScreen.class);
               startActivityForResult(hackModeIntent, 0);
               break;               

            case Constants.message_CallProvider:
               // Uses the provider that doProvider made current before the tap-to-call request.
               // ACTION_CALL places the call directly rather than opening the dialer, which
               // requires the CALL_PHONE permission.
               Provider provider = AppState.getInstance().getCurrentProvider();
               Intent intent = new Intent(Intent.ACTION_CALL);
               intent.setData(Uri.parse("tel:"+provider.getPhoneNumber()));
               startActivity(intent);
               break;
            // Message 79 prefers the HTML dialog when HTML messages exist. The message is still
            // reported as unhandled. The dialog an earlier message built is dropped, so the new
            // one is built with its own text.
            case Constants.message_HasZoneMessages:
               if (AppState.getInstance().hasZoneHtmlMessages()) {
                  //get the html message
                  removeDialog(SHOW_HTML_ZONE_MESSAGES);
                  showDialog(SHOW_HTML_ZONE_MESSAGES);
               }
               else if (AppState.getInstance().hasZoneMessages()) {
                  removeDialog(SHOW_ZONE_MESSAGES);
                  showDialog(SHOW_ZONE_MESSAGES);
               }
               ret = false;
               break;
            default:
               ret = false;
         }
      }

      return ret;
   }   

   
   /**
    * 
    * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Result codes 6, 8 and 10 are forwarded to the caller, and each one also closes this
      // screen so the result keeps travelling down the stack. The base handles 1, 2 and 3.
      switch (resultCode)
      {
         case Constants.RESULT_CODE_START_OVER:
            setResult(Constants.RESULT_CODE_START_OVER);
            finish();
            break;

         case Constants.RESULT_CODE_RIDE_BOOKED:
            setResult(Constants.RESULT_CODE_RIDE_BOOKED);
            finish();
            break;

         case Constants.RESULT_CODE_SERVER_CHANGED:
            setResult(Constants.RESULT_CODE_SERVER_CHANGED);
            finish();
            break;
            
         default:
            // Any other result code goes to the base class.
            super.onActivityResult(requestCode, resultCode, data);
      }
   }   
   
   /**
    * @see android.app.Activity#onKeyDown(int, KeyEvent)
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // The base class gets each key first, and only keys it leaves unhandled feed the pattern
      // detector.
      boolean ret = super.onKeyDown(keyCode, event);

      if (!ret)
      {
         // exit early on modifier keys
         if (keyCode == KeyEvent.KEYCODE_ALT_LEFT ||
               keyCode == KeyEvent.KEYCODE_ALT_RIGHT ||
               keyCode == KeyEvent.KEYCODE_SHIFT_LEFT ||
               keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT ||
               keyCode == KeyEvent.KEYCODE_SYM)
         {
            // Modifier keys are left out of the history so that typing a shifted # or * does not
            // push a SHIFT or ALT code into the window.
            return ret;
         }

         // Shift down current key codes in memory & add current key code.
         for (int keyIndex = 0; keyIndex < (prevKeyCodeCnt - 1); keyIndex++)
         {
            // Drops the oldest entry. For example, [POUND, POUND, I, X, A, T] followed by K
            // becomes [POUND, I, X, A, T, K].
            previousKeyCodes[keyIndex] = previousKeyCodes[keyIndex + 1];
         }
         previousKeyCodes[prevKeyCodeCnt - 1] = keyCode;
         
         // Check to see if we have the "hack screen" key combination...
         // POUND/3/D, I, X, A, T, STAR/8/K
         if ((previousKeyCodes[0] == KeyEvent.KEYCODE_POUND ||
               previousKeyCodes[0] == KeyEvent.KEYCODE_3 ||
               previousKeyCodes[0] == KeyEvent.KEYCODE_D) &&
               previousKeyCodes[1] == KeyEvent.KEYCODE_I &&
               previousKeyCodes[2] == KeyEvent.KEYCODE_X &&
               previousKeyCodes[3] == KeyEvent.KEYCODE_A &&
               previousKeyCodes[4] == KeyEvent.KEYCODE_T &&
               (previousKeyCodes[5] == KeyEvent.KEYCODE_STAR ||
                     previousKeyCodes[5] == KeyEvent.KEYCODE_8 ||
                     previousKeyCodes[5] == KeyEvent.KEYCODE_K))
         {
            // We have the "hack screen" key combination!
            handler.sendEmptyMessage(Constants.message_DisplayHackModeScreen);
         }
      }

      // ret stays false even when the pattern matches, so the key is still reported as unhandled.
      return ret;
   }
   
   /**
    * @param id the dialog id
    * @see android.app.Activity#onCreateDialog(int)
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // calculate the result
      Dialog dialog = null;      
      
      // check the id
      switch (id)
      {
         // password dialog
         case PASSWORD_DIALOG_ID:
            // The dialog receives the handler and the hack-mode message id.
            dialog = new PassWordDialog(this, handler, "<hack-mode-password>", Constants.message_DisplayHackModeScreen);
            break;  
         case SHOW_ZONE_MESSAGES:
            // When the list is empty, dialog stays null and Android shows nothing for this id.
            if (AppState.getInstance().getZoneMessages().size() > 0) 
            {
               // Only the first plain message is shown. clearZoneMessages below drops the rest.
               String zone_message = AppState.getInstance().getZoneMessages().get(0);
               
               Log.d(this.getClass().getSimpleName(), "HTML ZONE MESSAGE: " + zone_message);
               DialogInterface.OnClickListener onClickListener =  new DialogInterface.OnClickListener()
               {
                  public void onClick(DialogInterface dialog, int id) {
                       // The dialog is not cancelable, so this OK button is the only way to close
                       // it.
                       dialog.cancel();
                  }
               };
               
               AlertDialog.Builder zoneMessageBuilder = new AlertDialog.Builder(this);
               
               
               zoneMessageBuilder.setMessage(zone_message)
                     .setTitle(R.string.special_message)
                             .setCancelable(false)
                    .setNegativeButton(R.string.ok, onClickListener);
               dialog = zoneMessageBuilder.create();
               // Cleared when the dialog is built, not when it is closed. Android caches created
               // dialogs by id, so message 79 removes this one before a later message is shown.
               AppState.getInstance().clearZoneMessages();
            }
            break;
         case SHOW_HTML_ZONE_MESSAGES:
            // Shows the first HTML message and then clears both lists, so a pending plain message
            // is not shown after it.
            if (AppState.getInstance().getZoneHtmlMessages().size() > 0) {
               
               String zone_message = AppState.getInstance().getZoneHtmlMessages().get(0);
               Log.d(this.getClass().getSimpleName(), "HTML ZONE MESSAGE: " + zone_message);
               
               dialog = new ZoneMessageDialog(this, AppState.getInstance().getZoneHtmlMessages().get(0));

               AppState.getInstance().clearZoneHtmlMessages();
               AppState.getInstance().clearZoneMessages();
            }
      }

      return dialog;
   } 
   
   /**
    * Shared by the book and call buttons and by taps on unbookable rows. It makes the provider
    * current and saves it. For a bookable provider it copies the estimate text onto the current
    * ride and opens address entry. Otherwise it shows a progress dialog and sends
    * TapToCallCommand, whose reply comes back through the handler.
    */
   private void doProvider(int position) 
   {
      // position indexes providers in the same order onResume built it: bookable providers first,
      // then unbookable ones.
      Provider provider = providers.elementAt(position);
      AppState.getInstance().setCurrentProvider(provider);

      provider.save();
       
         // If the provider is bookable...
      if (provider.getBookable())
      {
         // set up the estimate string for the ride.
         Ride ride = AppState.getInstance().getCurrentRide();
         // The estimate text has to be on the ride before the next screen opens.
         ride.setEstimateString(provider.getTapToEstimateString());

         // go to the address entry screen
         Intent i = new Intent(this, AddressEntryScreen.class);
         startActivityForResult(i, 0);
      }
      else
      {
         // request a tap to call for the provider
         showProgressDialog(R.string.busy, R.string.please_wait);
         ServerCommand.sendCommand(new TapToCallCommand(handler));    
      }
   }   
   
   /**
    * @see android.app.ListActivity#onListItemClick(android.widget.ListView,
    *      android.view.View, int, long)
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      // Get the selected provider.
      Provider provider = providers.elementAt(position);
      // A bookable row opens the provider detail screen, while the book button goes straight to
      // address entry. An unbookable row hands off to doProvider, which sets and saves the
      // provider again before sending the tap-to-call request.
      AppState.getInstance().setCurrentProvider(provider);
      
      provider.save();

      // If the provider is bookable...
      if (provider.getBookable())
      {
         // Set up the estimate string for the ride.
         Ride ride = AppState.getInstance().getCurrentRide();
         ride.setEstimateString(provider.getTapToEstimateString());

         // Go to the provider detail screen
         Intent i = new Intent(ProviderListScreen.this,
               ProviderDetailScreen.class);
         startActivityForResult(i, 0);
      }
      else
      {
         // Request a tap to call for the provider
         doProvider(position);
      }
   }
   
   /**
    * @see android.view.View.OnClickListener#onClick(android.view.View)
    */
   @Override
   public void onClick(View v)
   {
      switch(v.getId())
      {
         case R.id.changeCityButton:
            Intent i = new Intent(ProviderListScreen.this, ChangeCityScreen.class);
            startActivityForResult(i, 0);
            break;
         case R.id.settingsButton:
            // The button stays disabled until onResume or a displayAlert overload turns it back
            // on, so a second tap cannot send another SettingsCommand.
            settingsButton.setEnabled(false);
            User user = AppState.getInstance().getCurrentUser();           
            // A null pk sends the user straight to user entry. Otherwise the settings are fetched
            // first, and message_SettingsRetrieved opens user entry afterwards.
            if (user.getPk() != null)
            {
               showProgressDialog(R.string.busy, R.string.please_wait);
               ServerCommand.sendCommand(new SettingsCommand(handler));
            }
            else
            {
               Intent userEntryIntent = new Intent(this, UserEntryScreen.class);
               startActivityForResult(userEntryIntent, 0);
            }  
            break;
         case R.id.bookButton:
         case R.id.callButton:
            // The row position is read from the view tag, which must hold an Integer.
            int position = (Integer)v.getTag();
            doProvider(position);
            break;
            
         case R.id.leftTitleButton:
            // The full sequence is left, right, left, left, right, right, left, right, right, and
            // the last tap posts the hack-mode message. A wrong tap resets the count to 0 without
            // counting as a first step, so a left tap in state 1 leaves the count at 0.
            if (hackScreenCount == 0)
            {
               hackScreenCount = 1;
            }
            else if (hackScreenCount == 2)
            {
               hackScreenCount = 3;
            }
            else if (hackScreenCount == 3)
            {
               hackScreenCount = 4;
            }
            else if (hackScreenCount == 6)
            {
               hackScreenCount = 7;
            }
            else
            {               
               hackScreenCount = 0;
            }
            
            break;
            
         case R.id.rightTitleButton:
            if (hackScreenCount == 1)
            {
               hackScreenCount = 2;
            }
            else if (hackScreenCount == 4)
            {
               hackScreenCount = 5;
            }
            else if (hackScreenCount == 5)
            {
               hackScreenCount = 6;
            }
            else if (hackScreenCount == 7)
            {
               hackScreenCount = 8;
            }
            else if (hackScreenCount == 8)
            {   
               handler.sendEmptyMessage(Constants.message_DisplayHackModeScreen);
            }
            else
            {
               hackScreenCount = 0;
            }
            
            break;
            
         case R.id.noBookableInfoButton:
            // This case falls into default, which does nothing more.
            displayAlert(getString(R.string.magic_booking), 
                  getString(R.string.no_magic_booking_message));
         default:
         // do nothing
      }      
   }
   
   /**
    * Both overloads re-enable the settings button after the base class shows the alert, so the
    * user can try again after an error reply.
    */
   protected void displayAlert(String title, Object message)
   {
      // Display the alert
      super.displayAlert(title, message);
      settingsButton.setEnabled(true);
   }

   protected void displayAlert(Object message)
   {
      // Display the alert
      super.displayAlert(message);
      settingsButton.setEnabled(true);
   }
   
   
}
