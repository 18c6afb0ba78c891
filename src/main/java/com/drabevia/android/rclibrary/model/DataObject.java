package com.drabevia.android.rclibrary.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object that can be refreshed from JSON and persisted as a Serializable snapshot under its
 * store name.
 */
public interface DataObject {

  public void update(JSONObject jsonObject) throws JSONException;

  /**
   * When doSave is true, implementations that honour it persist after applying the JSON.
   */
  public void update(JSONObject jsonObject, boolean doSave) throws JSONException;

  // this part handles the saving process
  public Serializable getData();

  /**
   * Takes a value in the same shape that getData returns.
   */
  public void setData(Serializable data);

  // we need to have a storename so when we want to store/retrieve it we know the unique name
  public String getStoreName();

  // we need to have a load, and save method only
  public void save();

  public void load();

}
