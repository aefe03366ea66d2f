/*
 * Holds display settings read from json: a background colour and alpha, title text, colour and
 * size, and image lists for the background, cell patterns, footer, title background and title
 * transition. inflate reads each image list through DataUtils.inflateArray and each scalar through
 * the org.json opt methods, so absent keys leave empty strings, 0 or NaN rather than failing.
 * UiComponents builds one of these from its "offer_list" member.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse OfferList objects from json returned from requests
 */

public class OfferList implements FromJson, Serializable {


   public OfferList() {
   }
   public float getBackground_alpha() {
      return background_alpha;
   }

   public String getBackground_color() {
      return background_color;
   }

   public List<ImageWrapper> getBackground_image() {
      return background_image;
   }

   public List<ImageWrapper> getCell_alt_background_pattern_image() {
      return cell_alt_background_pattern_image;
   }

   public List<ImageWrapper> getCell_background_pattern_image() {
      return cell_background_pattern_image;
   }

   public List<ImageWrapper> getCell_selected_background_pattern_image() {
      return cell_selected_background_pattern_image;
   }

   public List<ImageWrapper> getFooter_image() {
      return footer_image;
   }

   public String getTitle() {
      return title;
   }

   public List<ImageWrapper> getTitle_background_image() {
      return title_background_image;
   }

   public String getTitle_color() {
      return title_color;
   }

   public int getTitle_size() {
      return title_size;
   }

   public List<ImageWrapper> getTitle_transition_image() {
      return title_transition_image;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         // Text that is not a json object fails here, before any assignment, so the caught
         // exception leaves every field as it was and inflate returns normally.
         JSONObject jsonObject = new JSONObject(from);
         // Only JSONException is caught, so any other exception from these list calls leaves
         // inflate with the fields above it set and the rest unchanged.
         List<ImageWrapper> background_image = DataUtils.inflateArray(jsonObject, "background_image", ImageWrapper.class);
         this.setBackground_image(background_image);
         List<ImageWrapper> cell_alt_background_pattern_image = DataUtils.inflateArray(jsonObject, "cell_alt_background_pattern_image", ImageWrapper.class);
         this.setCell_alt_background_pattern_image(cell_alt_background_pattern_image);
         List<ImageWrapper> cell_background_pattern_image = DataUtils.inflateArray(jsonObject, "cell_background_pattern_image", ImageWrapper.class);
         this.setCell_background_pattern_image(cell_background_pattern_image);
         List<ImageWrapper> cell_selected_background_pattern_image = DataUtils.inflateArray(jsonObject, "cell_selected_background_pattern_image", ImageWrapper.class);
         this.setCell_selected_background_pattern_image(cell_selected_background_pattern_image);
         List<ImageWrapper> footer_image = DataUtils.inflateArray(jsonObject, "footer_image", ImageWrapper.class);
         this.setFooter_image(footer_image);
         List<ImageWrapper> title_background_image = DataUtils.inflateArray(jsonObject, "title_background_image", ImageWrapper.class);
         this.setTitle_background_image(title_background_image);
         // The colour is kept as the raw string; nothing here checks its format.
         this.setBackground_color(jsonObject.optString("background_color"));
         this.setTitle(jsonObject.optString("title"));
         // optDouble returns NaN when "background_alpha" is missing or not numeric, and the cast
         // keeps it as Float.NaN, so the default is NaN rather than 0 or 1; a value of 0.75
         // becomes 0.75f.
         this.setBackground_alpha((float)jsonObject.optDouble("background_alpha"));
         this.setTitle_color(jsonObject.optString("title_color"));
         // optInt truncates a fractional value, so 14.9 becomes 14, and a missing key gives 0.
         this.setTitle_size(jsonObject.optInt("title_size"));
         List<ImageWrapper> title_transition_image = DataUtils.inflateArray(jsonObject, "title_transition_image", ImageWrapper.class);
         // The setter is named setTitle_transition, yet it fills title_transition_image, which
         // getTitle_transition_image returns; this is the only place inflate assigns that field.
         this.setTitle_transition(title_transition_image);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   public void setBackground_alpha(float background_alpha) {
      this.background_alpha = background_alpha;
   }

   public void setBackground_color(String background_color) {
      this.background_color = background_color;
   }

   public void setBackground_image(List<ImageWrapper> background_image) {
      this.background_image = background_image;
   }

   public void setCell_alt_background_pattern_image(List<ImageWrapper> cell_alt_background_pattern_image) {
      this.cell_alt_background_pattern_image = cell_alt_background_pattern_image;
   }

   public void setCell_background_pattern_image(List<ImageWrapper> cell_background_pattern_image) {
      this.cell_background_pattern_image = cell_background_pattern_image;
   }

   public void setCell_selected_background_pattern_image(List<ImageWrapper> cell_selected_background_pattern_image) {
      this.cell_selected_background_pattern_image = cell_selected_background_pattern_image;
   }

   public void setFooter_image(List<ImageWrapper> footer_image) {
      this.footer_image = footer_image;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setTitle_background_image(List<ImageWrapper> title_background_image) {
      this.title_background_image = title_background_image;
   }

   public void setTitle_color(String title_color) {
      this.title_color = title_color;
   }

   public void setTitle_size(int title_size) {
      this.title_size = title_size;
   }

   public void setTitle_transition(List<ImageWrapper> title_transition_image) {
      this.title_transition_image = title_transition_image;
   }

   private String background_color;
   private String title;
   /**
    * Float.NaN after inflate when the json has no usable alpha, and 0f on an instance that was
    * never inflated.
    */
   private float background_alpha;
   private List<ImageWrapper> background_image;
   private List<ImageWrapper> cell_alt_background_pattern_image;
   private List<ImageWrapper> cell_background_pattern_image;
   private List<ImageWrapper> cell_selected_background_pattern_image;
   private List<ImageWrapper> footer_image;
   private List<ImageWrapper> title_background_image;
   private String title_color;
   private int title_size;
   private List<ImageWrapper> title_transition_image;
   private static final long serialVersionUID = -1019123741691141321L;
}
