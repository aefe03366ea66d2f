/*
 * Describes one requirement read from a json object with capitalised keys: name, title, type,
 * version, package, feature and a list of Value choices. inflate fills every field except viewId,
 * which is set only through setViewId.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse Requirement objects from json returned from requests
 */

public class Requirement implements FromJson, Serializable {

   public Requirement() {
   }
   public String getFeature() {
      return feature;
   }

   public String getName() {
      return name;
   }

   public String getPackage() {
      return thePackage;
   }

   public String getTitle() {
      return title;
   }

   public String getType() {
      return type;
   }

   public List<Value> getValues() {
      return values;
   }

   public double getVersion() {
      return version;
   }

   public int getViewId() {
      return viewId;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         JSONObject jsonObject = new JSONObject(from);
         // Keys are matched case-sensitively, so a lowercase "name" in the json would leave this
         // field as an empty string.
         this.setName(jsonObject.optString("Name"));
         this.setTitle(jsonObject.optString("Title"));
         this.setType(jsonObject.optString("Type"));
         List<Value> values = DataUtils.inflateArray(jsonObject, "Values", Value.class);
         this.setValues(values);
         // These three fields are assigned directly, as the class has no setters for them; a
         // missing "Version" gives NaN, not 0.
         this.version = jsonObject.optDouble("Version");
         this.thePackage = jsonObject.optString("Package");
         this.feature = jsonObject.optString("Feature");
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setType(String type) {
      this.type = type;
   }

   public void setValues(List<Value> values) {
      this.values = values;
   }

   public void setViewId(int viewId) {
      this.viewId = viewId;
   }

   private String name;
   private String title;
   private String type;
   private List<Value> values;
   /**
    * Not read by inflate; 0 until setViewId is called.
    */
   private int viewId;
   private double version;
   private String thePackage;
   private String feature;
   private static final long serialVersionUID = 1738446101073521215L;
}
