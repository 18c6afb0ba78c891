/*
 * Holds the raw bytes of a named image and moves them in and out of storage as a Hashtable with
 * one key for the name and one for the bytes. The store name is a fixed prefix followed by the
 * image name, so each name has its own stored entry. The JSON update methods change nothing.
 */
package com.drabevia.android.rclibrary.model;

import java.io.Serializable;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * This class holds the bitmap data of a named image.
 */
public class ImageBitmapData extends AbstractDataObject {
  private static final String TAG = ImageBitmapData.class.getSimpleName();
  private final String bitmapDataKey = "bitmapdata";
  private final String imageNameKey = "imageName";

  private byte[] bitmapData;
  private String imageName;
  public static final String storeNamePrefix = "ImageBitmapData_";

  public ImageBitmapData() {
    super();
  }

  // constructor
  public ImageBitmapData(byte[] bitmapData, String imageName) {
    super();
    this.bitmapData = bitmapData;
    this.imageName = imageName;
  }

  @Override
  public void update(JSONObject jsonObject) throws JSONException {
  }

  @Override
  public void update(JSONObject jsonObject, boolean doSave) throws JSONException {
  }

  @Override
  public String getStoreName() {
    // A null image name gives the prefix followed by the text "null".
    return storeNamePrefix + imageName;
  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  public String getImageName() {
    return imageName;
  }

  public void setBitmapData(byte[] bitmapData) {
    this.bitmapData = bitmapData;
  }

  public byte[] getBitmapData() {
    return bitmapData;
  }

  @Override
  public Serializable getData() {
    Hashtable<String, Object> data = new Hashtable<String, Object>();
    try {
      // A null name is left out, and a null bitmap throws here and the Throwable is swallowed, so
      // the table holds whichever value is set.
      if (imageName != null)
        data.put(imageNameKey, imageName.trim());
      data.put(bitmapDataKey, bitmapData);
    } catch (Throwable t) {
    }
    return data;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setData(Serializable aData) {
    try {
      // Any failure here, such as a value of the wrong type, is swallowed. A failed cast stops at
      // that line, so fields assigned before it keep their new values and later fields keep their
      // old ones.
      Hashtable<String, Object> data = (Hashtable<String, Object>) aData;
      imageName = (String) data.get(imageNameKey);
      bitmapData = (byte[]) data.get(bitmapDataKey);
    } catch (Throwable t) {
    }
  }

}
