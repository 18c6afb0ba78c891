/*
 * Holds a user's profile and moves it between three forms: server JSON merged by update, a
 * Hashtable of fixed keys that getData builds and setData reads back for storage under "user.dat",
 * and plain fields behind accessors. A non-null pk is what isLoggedIn treats as logged in. logout
 * clears the profile and then calls the inherited delete(). update(json, true) calls the inherited
 * save() after merging.
 */
package com.drabevia.android.rclibrary.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends AbstractDataObject
{
    private String firstName;
    private String lastName;
    private String email;
    private String pin;
    private String pk;
    private String phoneNumber;
    private boolean readOnly;
    /**
     * Keys of the Hashtable built by getData and read by setData. Renaming one makes values stored
     * under the old key read back as null, which setData turns into "" or false, or into a null pk
     * that reads as logged out.
     */
    private final String firstNameKey = "firstName";
    private final String lastNameKey = "lastName";
    private final String emailKey = "email";
    private final String pkKey = "pk";
    private final String phoneNumberKey ="phoneNumber";
    private final String readOnlyKey = "read_only";
    private final String isBrandedKey = "isBrandedKey";
    private final String previousRideIdKey = "previousRideId";
    private boolean isBranded;
    private String previousRideId;
    private static final String storeName = "user.dat";
    /**
     * Not written by getData, so the list is never restored by setData.
     */
    private ArrayList<PaymentMethod> paymentMethods;

    /**
     * pk starts null, so a new User is not logged in. firstName, email and phoneNumber stay null
     * until setDefaults runs in getData or setData.
     */
    public User()
    {
        super();
        setPk(null);
        setLastName("");
        setReadOnly(false);
        this.isBranded = false;
        paymentMethods = new ArrayList<PaymentMethod>();
        previousRideId = "";
    }

    /**
     * Only keys present in json are set, so fields for absent keys stay null. previousRideId is
     * also left null here, unlike the no-argument constructor. The list is created after update,
     * which never touches it.
     */
    public User(JSONObject json) throws JSONException
    {
        super();
        update(json);
        paymentMethods = new ArrayList<PaymentMethod>();
    }

    @Override
    public void update(JSONObject json) throws JSONException
    {
        update(json,false);
    }

    /**
     * Merges only keys present in json, so absent keys keep their current values. Both "id" and
     * "pk" set pk; "pk" is read second, so {"id":"7","pk":"9"} leaves pk as "9". A present key of
     * the wrong type makes a getter throw JSONException before the later fields and save run.
     */
    @Override
    public void update(JSONObject json, boolean shouldSave) throws JSONException
    {
        if (json.has("id"))
        {
            pk = json.getString("id");
        }
        if (json.has("first_name"))
        {
            firstName = json.getString("first_name");
        }
        // The literal text "null" in any case, e.g. "NULL", becomes empty. This check runs on the
        // current value even when first_name was absent.
        if (firstName != null && firstName.equalsIgnoreCase("null")) {
            firstName = "";
        }
        if (json.has("last_name"))
        {
            lastName = json.getString("last_name");
        }
        if (lastName != null && lastName.equalsIgnoreCase("null")) {
            lastName = "";
        }
        if (json.has("email"))
        {
            email = json.getString("email");
        }
        if (json.has("phone"))
        {
            phoneNumber = json.getString("phone");
        }
        if (json.has("read_only"))
        {
            readOnly = json.getBoolean("read_only");
        }
        if (json.has("pk"))
        {
            pk = json.getString("pk");
        }
        if (shouldSave)
        {
            save();
        }
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getEmail()
    {
        return email;
    }

    public void setPin(String pin)
    {
        this.pin = pin;
    }

    public String getPin()
    {
        return pin;
    }

    public void setPk(String pk)
    {
        this.pk = pk;
    }

    public String getPk()
    {
        return pk;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setBranded(boolean branded) {
        isBranded = branded;
    }

    public boolean isBranded() {
        return isBranded;
    }

    /**
     * Returns the live list, so changes made by the caller change this User.
     */
    public ArrayList<PaymentMethod> getPaymentMethods()
    {
        return paymentMethods;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods)
    {
        this.paymentMethods = paymentMethods;
    }

    /**
     * Assigns a fresh list instead of clearing the old one, so lists already handed out by
     * getPaymentMethods keep their items.
     */
    public void clearPaymentMethods()
    {
        paymentMethods = new ArrayList<PaymentMethod>();
    }

    /**
     * Replaces null strings with "" so getData can call trim() and put values into a Hashtable,
     * which rejects nulls. pk is left alone because null marks logged out.
     */
    private void setDefaults()
    {
        if (firstName == null) firstName = "";
        if (lastName == null) lastName = "";
        if (email == null) email = "";
        if (phoneNumber == null) phoneNumber = "";
        if (previousRideId == null) previousRideId = "";
    }

    //DataObject methods
    @Override
    public Serializable getData()
    {
        Hashtable<String,Object> values = new Hashtable<String, Object>();
        setDefaults();
        // Names, email and phone are trimmed, e.g. " Ann " is stored as "Ann"; previousRideId and
        // pk are stored as is.
        values.put(firstNameKey,firstName.trim());
        values.put(lastNameKey,lastName.trim());
        values.put(emailKey,email.trim());
        values.put(phoneNumberKey,phoneNumber.trim());
        values.put(readOnlyKey,readOnly);
        values.put(isBrandedKey,isBranded);
        values.put(previousRideIdKey,previousRideId);
        // Hashtable cannot hold null, so pk is left out when null; setData then reads null back
        // and the restored User stays logged out.
        if (pk != null)
        {
            values.put(pkKey,pk);
        }

        return values;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setData(Serializable serializable)
    {
        // Expects the Hashtable shape that getData produces; any other Serializable fails this
        // cast with ClassCastException.
        Hashtable<String,Object> values = (Hashtable<String,Object>)serializable;

        firstName = (String)values.get(firstNameKey);
        lastName = (String)values.get(lastNameKey);
        email = (String)values.get(emailKey);
        phoneNumber = (String)values.get(phoneNumberKey);
        pk = (String)values.get(pkKey);
        // A missing Boolean entry becomes false instead of failing on unboxing.
        Boolean readOnlyValue = (Boolean)values.get(readOnlyKey);
        if (readOnlyValue != null)
        {
            readOnly = readOnlyValue.booleanValue();
        }
        else
        {
            readOnly = false;
        }

        Boolean isBrandedValue = (Boolean)values.get(isBrandedKey);
        if (isBrandedValue != null)
        {
            isBranded = isBrandedValue.booleanValue();
        }
        else
        {
            isBranded = false;
        }

        previousRideId = (String)values.get(previousRideIdKey);

        setDefaults();
    }

    @Override
    public String getStoreName()
    {
        return storeName;
    }

    public boolean isLoggedIn()
    {
        return pk != null;
    }

    /**
     * Clears identity fields and the payment list before the inherited delete(); previousRideId
     * and isBranded keep their values.
     */
    public void logout()
    {
        pk = null;
        phoneNumber = "";
        email = "";
        lastName = "";
        firstName = "";
        readOnly = false;
        paymentMethods = new ArrayList<PaymentMethod>();

        delete();
    }

    public String getPreviousRideId() {
        return previousRideId;
    }

    public void setPreviousRideId(String previousRideId) {
        this.previousRideId = previousRideId;
    }
}
