/*
 * Keeps the most recently constructed RCSingleton; getInstance builds one only when none exists,
 * and the constructor records it.
 */
package com.drabevia.android.rclibrary;

public class RCSingleton {
    private static RCSingleton instance;
    
    public static RCSingleton getInstance() {
    	if (instance == null) {
    		return new RCSingleton();
    	}
        return instance;
    }
    
    public RCSingleton() {
    	instance = this;
    }
}
