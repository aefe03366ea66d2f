/*
 * Holds one label and value pair read from the capitalised "Label" and "Value" keys; Requirement
 * parses its "Values" array into a list of these.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse Value objects from json returned from requests
 */

public class Value implements FromJson, Serializable {

   public Value() {
   }
   public String getLabel() {
      return label;
   }

   public String getValue() {
      return value;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         // Invalid json throws before either field is set. Missing keys yield empty strings, and
         // keys are case-sensitive, so "label" is not read.
         JSONObject jsonObject = new JSONObject(from);
         this.setLabel(jsonObject.optString("Label"));
         this.setValue(jsonObject.optString("Value"));
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   public void setLabel(String label) {
      this.label = label;
   }
   public void setValue(String value) {
      this.value = value;
   }

   private String label;
   private String value;
   private static final long serialVersionUID = -3425796902150473709L;
}
