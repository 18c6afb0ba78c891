/*
 * Holds one payment method, filled from a server JSON object by update or restored from a
 * Hashtable by setData, and turned back into a Hashtable by getData. update reads every field,
 * falling back to "" when a key is missing, clears the cached description parts, and calls save()
 * only when asked. getDescriptionParts splits the description lazily, and changePaymentString and
 * getPaymentMethodDescriptionTM turn the parts or the type into display text. equals matches on
 * the trimmed pk, ignoring case, before deferring to the superclass.
 */
package com.drabevia.android.rclibrary.model;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends AbstractDataObject {

	private static final String storeName = "paymentMethod.dat";

	/**
	 * These keys name both the JSON fields read in update and the Hashtable entries in getData and
	 * setData, except pkKey, which is only used for the Hashtable because the JSON sends the pk as
	 * "id".
	 */
	private final String pkKey = "pk";
	private final String descriptionKey = "description";
	private final String shortDescriptionKey = "description_short";
	
	private final String detailsDescriptionKey = "description_details";
	private final String titleDescriptionKey = "description_title";
	private final String typeKey = "type";    
	private final String buttonTitleKey = "button_title";
	
	/**
	 * Unlike the fields below these start as null, so their getters return null on an object built
	 * with the no-argument constructor until update or setData runs.
	 */
	private String detailsDescription;
	private String titleDescription;
	private String buttonTitle;
	
	private String pk = "";
	private String description = "";
	private String shortDescription = "";
	private String type = "";
	
	/**
	 * A null value means the parts must be rebuilt; update, setDescription and setData all reset
	 * it whenever the description changes.
	 */
	private Vector<String> descriptionPartsArray = null;
	
	public PaymentMethod() {
		super();
	}

	public PaymentMethod(JSONObject json) throws JSONException {
		super();
		
		this.update(json);
	}

	
	@Override
	public void update(JSONObject json) throws JSONException {
		
		this.update(json, false);
	}
	
	/**
	 * Every field is overwritten, so a key missing from json clears the old value to "" rather
	 * than keeping it; save() runs only after all fields are set.
	 */
	@Override
	public void update(JSONObject json, boolean save) throws JSONException {
		
		//get the pk (sent by the server as "id")
		if (json.has("id")) {
			
			pk = json.getString("id");
		} else {
			
			pk = ""; 	
		}
		
		
		//get the description
		if (json.has(descriptionKey)) {
			
			description = json.getString(descriptionKey);
		} else {
			
			description = ""; 	
		}
		// Cleared so the next getDescriptionParts call splits the new description instead of
		// returning parts of the old one.
		descriptionPartsArray = null;
		
		
		
		//get the short description
		if (json.has(shortDescriptionKey)) {
			
			setShortDescription(json.getString(shortDescriptionKey));
		} else {
			
			setShortDescription(""); 	
		}
		
		
		
		//get the type
		if (json.has(typeKey)) {
			
			type = json.getString(typeKey);
		} else {
			
			type = ""; 	
		}
		
		
		//get the title description
				if (json.has(titleDescriptionKey)) {
					
					titleDescription = json.getString(titleDescriptionKey);
				} else {
					
					titleDescription = ""; 	
				}
				
				//get the details description
				if (json.has(detailsDescriptionKey)) {
					
					detailsDescription = json.getString(detailsDescriptionKey);
				} else {
					
					detailsDescription = ""; 	
				}
				
				//get the button title
				if (json.has(buttonTitleKey)) {
					
					buttonTitle = json.getString(buttonTitleKey);
				} else {
					
					buttonTitle = ""; 	
				}
				
		

		
		if (save) {
			
			this.save();
		}
	}
	
	
	/**
	 * Splits the description on "-" and trims each piece, so "Visa - 1234" gives ["Visa", "1234"];
	 * the list is built once and kept on later calls until the description changes.
	 */
	public Vector<String> getDescriptionParts() {
		if (descriptionPartsArray == null) {
			
			descriptionPartsArray = new Vector<String>();
			
			StringTokenizer tok = new StringTokenizer(description,"-");
			while(tok.hasMoreTokens()){
				
				String desc = tok.nextToken();
				descriptionPartsArray.add(desc.trim());
			}
			
		}
		
		return descriptionPartsArray;
		
	}
	
	public void setDescriptionParts(Vector<String> _descriptionPartsArray) {
		this.descriptionPartsArray = _descriptionPartsArray;
	}
	
	/**
	 * These getters normalise the field in place, turning null into "" and trimming whitespace, so
	 * later direct reads of the field also see the cleaned value.
	 */
	public String getPk() {
		
		if (pk == null) {
			
			pk = "";
		} else {
			
			pk = pk.trim();
		}
		return pk;
	}
	public void setPk(String _pk) {
		pk = _pk; 
		
		if (pk == null) {
			
			pk = "";
		} else {
			
			pk = pk.trim();
		}
	}
	public String getDescription() {
		
		if (description == null) {
			
			description = "";
		} else {
			
			description = description.trim();
		}
		return description;
	}

	public void setDescription(String _description) {
		description = _description;
		descriptionPartsArray = null;
		
		
		if (description == null) {
			
			description = "";
		} else {
			
			description = description.trim();
		}
	}

	public String getShortDescription() {
		if (shortDescription == null) {
			
			shortDescription = "";
		} else {
			
			shortDescription = shortDescription.trim();
		}
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
		
		if (shortDescription != null ) {
			
			shortDescription.trim();	
		}
	}

	public String getType() {
		
		
		if (type == null) {
			
			type = "";
		} else {
			
			type = type.trim();
		}
		return type;
	}

	public void setType(String _type) {
		type = _type;
		
		if (type == null) {
			
			type = "";
		} else {
			
			type = type.trim();
		}
	}

	/**
	 * Compares ignoring case, so type "CASH" gives "Pay in taxi" and "creditcard" gives "Taxi
	 * Magic App"; any other type, such as "Voucher", is returned trimmed.
	 */
	public String getPaymentMethodDescriptionTM() {
		
		return (getType().equalsIgnoreCase("cash")) ? "Pay in taxi" : (getType().equalsIgnoreCase("CreditCard")) ? "Taxi Magic App" : getType();
	}
	
	public String getDetailsDescription() {
		
		return detailsDescription;
	}
	
	public String getTitleDescription() {
		
		return titleDescription;
	}
	
	public String getButtonTitle() {
		
		return buttonTitle; 
	}
	

	public String changePaymentString() {
		
		String ret;
		
		// Called only to build descriptionPartsArray, which is read directly below; pk is also
		// read directly rather than through getPk, so a pk of " 0" from update takes the last-part
		// branch.
		getDescriptionParts(); 
		
		// A pk of "0" takes the first description part and any other pk takes the last, so "Visa -
		// 1234" with pk "7" gives "1234". A missing or blank description gives "".
		if (descriptionPartsArray.size() == 0) {
			
			ret = "";
		} else if (pk.equals("0")) {
			
			ret = descriptionPartsArray.elementAt(0);
		} else {
			//else show the last from the list
			int count = descriptionPartsArray.size();
			
			
			ret = descriptionPartsArray.elementAt(count - 1);
		}
		
		// A chosen part of "cash" in any case is shown as "Pay in taxi", the same text
		// getPaymentMethodDescriptionTM uses for a cash type.
		if (ret.equalsIgnoreCase("cash")) {
			
			ret = "Pay in taxi";
		}
		
		return ret;
	}
	
	
	/**
	 * Turns any null field into "", so getData can call trim safely and setData leaves no nulls
	 * after reading a Hashtable with missing keys.
	 */
	private void setDefaults() {
		
		if (pk == null) {
			
			pk = "";
		} 
		
		if (description == null) {
			
			description = "";
		} 
		
		if (shortDescription == null) {
			
			shortDescription = "";
		} 
		
		if (type == null) {
			
			type = "";
		} 
		
		if (detailsDescription == null) {
			
			detailsDescription = "";
		} 
		
		if (titleDescription == null) {
			
			titleDescription = "";
		} 
		
		if (buttonTitle == null) {
			
			buttonTitle = "";
		} 
	}
	
	@Override
	public Serializable getData() {
		
		// Hashtable rejects null values, which is why setDefaults must run before the puts.
		Hashtable<String,Object> h = new Hashtable<String,Object>();
		
		setDefaults();
		
		h.put(pkKey, pk.trim());
		
		h.put(descriptionKey, description.trim());
		h.put(shortDescriptionKey, shortDescription.trim());
		h.put(typeKey, type.trim());
		h.put(detailsDescriptionKey, detailsDescription);
		h.put(titleDescriptionKey, titleDescription);
		h.put(buttonTitleKey, buttonTitle);
		
		return h;
	}

	@Override
	public void setData(Serializable serializable) {
		// The cast expects the Hashtable built by getData; a key missing from it yields null here,
		// which setDefaults then replaces with "".
		Hashtable<String,Object> h = (Hashtable<String,Object>)serializable;
		
		
		pk = (String)h.get(pkKey);
		description = (String)h.get(descriptionKey);
		descriptionPartsArray = null;
		shortDescription = (String)h.get(shortDescriptionKey);
		type = (String)h.get(typeKey);
		detailsDescription = (String)h.get(detailsDescriptionKey);
		titleDescription =(String)h.get(titleDescriptionKey); 
		buttonTitle =(String)h.get(buttonTitleKey); 
		
		
setDefaults();
	}

	@Override
	public String getStoreName() {
		return storeName;
	}
	
	/**
	 * Case-insensitive, matching the "CreditCard" check in getPaymentMethodDescriptionTM.
	 */
	public boolean isCreditCard() {
		return type.equalsIgnoreCase("CreditCard");
	}

	/**
	 * Two payment methods with pks "AB1" and " ab1" are equal, because getPk trims both sides
	 * before the case-insensitive compare; if the pks differ, the superclass decides.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (o.getClass() == this.getClass()){
			PaymentMethod pm = (PaymentMethod)o;
			if (pm.getPk().equalsIgnoreCase(this.getPk())) {
				return true;
			}
		}
		return super.equals(o);
	}

}
