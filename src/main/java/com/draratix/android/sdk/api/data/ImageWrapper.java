/*
 * Holds one Image read from the "image" member of a json object; the other data classes in this
 * package parse their image lists as lists of these wrappers.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse ImageWrapper objects from json returned from requests
 */

public class ImageWrapper implements FromJson, Serializable {

   public ImageWrapper() {
   }
   public Image getImage() {
      return image;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         JSONObject jsonObject = new JSONObject(from);
         Image image = new Image();
         // optString hands a nested object over as its json text, which Image.inflate then parses
         // again; a missing key passes an empty string instead.
         image.inflate(jsonObject.optString("image"));
         this.setImage(image);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public void setImage(Image image) {
      this.image = image;
   }
   private static final long serialVersionUID = -2933334509707744679L;
   private Image image;
}
