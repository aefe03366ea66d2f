/*
 * Holds a main image, a dismiss image, opt-out text and colour, and a background colour and alpha,
 * all read from one json object. The two images are single nested objects parsed through
 * DataUtils.inflate rather than lists. UiComponents and Offer request lists of these from their
 * "splash_screens" arrays by passing SplashScreen as the element class.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse SplashScreen objects from json returned from requests
 */

public class SplashScreen implements FromJson, Serializable {


   public SplashScreen() {
   }
   public float getBackgroundAlpha() {
      return backgroundAlpha;
   }

   public String getBackgroundColor() {
      return backgroundColor;
   }

   public Image getDismissImage() {
      return dismissImage;
   }

   public Image getImage() {
      return image;
   }

   public String getOptOutColor() {
      return optOutColor;
   }

   public String getOptOutText() {
      return optOutText;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         // Invalid json throws here and is only printed; a freshly built screen then keeps every
         // field null and its alpha at 0f.
         JSONObject jsonObject = new JSONObject(from);
         // The nested "image" object reaches DataUtils.inflate as json text; with no such key it
         // receives an empty string.
         Image image = DataUtils.inflate(jsonObject.optString("image"), Image.class);
         this.setImage(image);
         Image dismissImage = DataUtils.inflate(jsonObject.optString("dismiss_image"), Image.class);
         this.setDismissImage(dismissImage);
         this.setOptOutText(jsonObject.optString("opt_out_text"));
         this.setOptOutColor(jsonObject.optString("opt_out_color"));
         this.setBackgroundColor(jsonObject.optString("background_color"));
         // A missing "background_alpha" gives Float.NaN; 0.4 gives 0.4f.
         this.setBackgroundAlpha((float)jsonObject.optDouble("background_alpha"));
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   public void setBackgroundAlpha(float backgroundAlpha) {
      this.backgroundAlpha = backgroundAlpha;
   }

   public void setBackgroundColor(String backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public void setDismissImage(Image dismissImage) {
      this.dismissImage = dismissImage;
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public void setOptOutColor(String optOutColor) {
      this.optOutColor = optOutColor;
   }

   public void setOptOutText(String optOutText) {
      this.optOutText = optOutText;
   }

   private String optOutText;
   private Image image;
   private String backgroundColor;
   private Image dismissImage;
   /**
    * 0f before inflate, NaN after inflate when the key is missing.
    */
   private float backgroundAlpha;
   private String optOutColor;
   private static final long serialVersionUID = -6350639671833946479L;

}
