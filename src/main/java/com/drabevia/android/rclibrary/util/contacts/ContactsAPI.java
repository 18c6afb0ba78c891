/*
 * getAPI lazily creates one shared instance, always a ContactsAPITwo, and then returns it;
 * subclasses supply the postal-address pick type and the column name.
 */
package com.drabevia.android.rclibrary.util.contacts;

public abstract class ContactsAPI {
	
	private static ContactsAPI api;
	
	public static ContactsAPI getAPI(){
		if (api == null){
			api = new ContactsAPITwo();
		}
		return api;
	}
	
	public abstract String getPostalAddressPickIntentType();
	public abstract String getPostalAddressColumnName();

}
