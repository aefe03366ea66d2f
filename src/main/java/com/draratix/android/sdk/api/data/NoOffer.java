/*
 * Holds the title text, colour and size plus a list of background images, read from a json object
 * such as the "no_offer" member that UiComponents parses. Each field comes from the key of the
 * same name.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse NoOffer objects from json returned from requests
 */

public class NoOffer implements FromJson, Serializable {


   public NoOffer() {
   }
   public List<ImageWrapper> getBackground_image() {
      return background_image;
   }

   public String getTitle() {
      return title;
   }

   public String getTitle_color() {
      return title_color;
   }

   public int getTitle_size() {
      return title_size;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         // Text that is not a json object throws here, before any field is set, so the stack trace
         // is printed and the object keeps its earlier values.
         JSONObject jsonObject = new JSONObject(from);
         List<ImageWrapper> background_image = DataUtils.inflateArray(jsonObject, "background_image", ImageWrapper.class);
         this.setBackground_image(background_image);
         // A missing "title" or "title_color" becomes an empty string, not null.
         this.setTitle(jsonObject.optString("title"));
         this.setTitle_color(jsonObject.optString("title_color"));
         // optInt yields 0 when "title_size" is missing or not numeric, so an absent size and an
         // explicit 0 look the same afterwards.
         this.setTitle_size(jsonObject.optInt("title_size"));
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   public void setBackground_image(List<ImageWrapper> background_image) {
      this.background_image = background_image;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setTitle_color(String title_color) {
      this.title_color = title_color;
   }

   public void setTitle_size(int title_size) {
      this.title_size = title_size;
   }

   private static final long serialVersionUID = -9189282787557180823L;
   private List<ImageWrapper> background_image;
   private String title_color;
   private String title;
   private int title_size;
}
