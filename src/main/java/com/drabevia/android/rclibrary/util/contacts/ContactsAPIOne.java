/*
 * Supplies the legacy Contacts provider's postal-address directory type and its "data" column;
 * getAPI never returns this class.
 */
package com.drabevia.android.rclibrary.util.contacts;

public class ContactsAPIOne extends ContactsAPI {

	@Override
	public String getPostalAddressPickIntentType() {

		return "vnd.android.cursor.dir/postal-address";
	}

	@Override
	public String getPostalAddressColumnName() {
	    return "data";		
	}

}
