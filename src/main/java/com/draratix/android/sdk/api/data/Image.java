package com.draratix.android.sdk.api.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse Image objects from json returned from requests: an image, or one sprite of a
 * sprite sheet at x, y of width by height pixels drawn at scale.
 */
public class Image implements FromJson, Serializable {

   public Image() {
   }

   public String getDensity() {
      return density;
   }

   public int getHeight() {
      return height;
   }

   /**
    * 0 or less means the whole bitmap is the image.
    */
   public float getScale() {
      return scale;
   }

   public String getUrl() {
      return url;
   }

   public int getWidth() {
      return width;
   }

   public int getX() {
      return x;
   }

   public int getY() {
      return y;
   }

   public boolean isTiled() {
      return tiled;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         JSONObject jsonObject = new JSONObject(from);
         this.url = jsonObject.optString("url");
         this.width = jsonObject.optInt("width");
         this.height = jsonObject.optInt("height");
         this.x = jsonObject.optInt("x");
         this.y = jsonObject.optInt("y");
         this.scale = (float)jsonObject.optDouble("scale", 0);
         // "high" or "low", as DraraTixViewUtilities.calculateDensity names the device's density.
         this.density = jsonObject.optString("density", "high");
         this.tiled = jsonObject.optBoolean("tiled");
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public void setTiled(boolean tiled) {
      this.tiled = tiled;
   }

   private String url;
   private int width;
   private int height;
   private int x;
   private int y;
   private float scale;
   private String density;
   private boolean tiled;
   private static final long serialVersionUID = 1L;
}
