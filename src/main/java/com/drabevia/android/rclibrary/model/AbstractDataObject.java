/*
 * Gives data objects save, load and delete by passing the object itself to PersistentStorage,
 * leaving the remaining DataObject methods to subclasses.
 */
package com.drabevia.android.rclibrary.model;

import com.drabevia.android.rclibrary.persistence.PersistentStorage;

public abstract class AbstractDataObject implements DataObject {

	@Override
	public void save(){
			PersistentStorage.store(this);
	}

	@Override
	public void load(){
			PersistentStorage.load(this);
	}
	
	public void delete(){
		PersistentStorage.delete(this);
	}
}
