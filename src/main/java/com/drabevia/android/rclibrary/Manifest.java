package com.drabevia.android.rclibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest { 
    /**
     * Permission string that the library's manifest declares.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.drabevia.android.wowtaxi.permission.C2D_MESSAGE";
    }
}
