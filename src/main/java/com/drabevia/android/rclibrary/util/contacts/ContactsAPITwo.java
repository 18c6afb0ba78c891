/*
 * Supplies the ContactsContract postal-address directory type and its "data1" column; getAPI
 * creates this implementation.
 */
package com.drabevia.android.rclibrary.util.contacts;

public class ContactsAPITwo extends ContactsAPI {
	@Override
	public String getPostalAddressPickIntentType() {

		return "vnd.android.cursor.dir/postal-address_v2";	}
	
	@Override
	public String getPostalAddressColumnName() {
	    return "data1";
	}
}
