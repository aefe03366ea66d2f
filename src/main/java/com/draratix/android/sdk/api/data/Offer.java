/*
 * Describes one offer: its id, text, type, reward details and notification strings, plus lists of
 * banners, buttons, icons, reward images and splash screens. inflate reads the nested arrays
 * through DataUtils.inflateArray, naming the element class for each, and reads the scalars with
 * the org.json opt methods, so missing keys give empty strings or 0 instead of errors. The
 * transaction id is the one field inflate does not read.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse Offer objects from json returned from requests
 */

public class Offer implements FromJson, Serializable {


   public Offer() {
   }
   public List<ImageWrapper> getBanners() {
      return banners;
   }

   public List<ImageWrapper> getButtons() {
      return buttons;
   }

   public String getDescription() {
      return description;
   }

   public List<ImageWrapper> getIcons() {
      return icons;
   }

   public String getId() {
      return id;
   }

   public String getNotificationBody() {
      return notificationBody;
   }

   public String getNotificationTitle() {
      return notificationTitle;
   }

   public String getRewardId() {
      return rewardId;
   }

   public List<ImageWrapper> getRewardImages() {
      return rewardImages;
   }

   public int getRewardQuantity() {
      return rewardQuantity;
   }

   public String getRewardTitle() {
      return rewardTitle;
   }

   public String getRewardToken() {
      return rewardToken;
   }

   public List<SplashScreen> getSplashScreens() {
      return splashScreens;
   }

   public String getTitle() {
      return title;
   }

   public String getTransactionId() {
      return transactionId;
   }

   public String getType() {
      return type;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         // Malformed text throws here, before any assignment, so a failure at this point leaves a
         // fresh Offer with every field null and rewardQuantity 0.
         JSONObject jsonObject = new JSONObject(from);

         List<ImageWrapper> banners = DataUtils.inflateArray(jsonObject, "banners", ImageWrapper.class);
         this.setBanners(banners);
         // The json key is the singular "reward_image" while the field is rewardImages; the key
         // string must stay exactly this for these images to be read.
         List<ImageWrapper> rewardImages = DataUtils.inflateArray(jsonObject, "reward_image", ImageWrapper.class);
         this.setRewardImages(rewardImages);
         List<ImageWrapper> buttons = DataUtils.inflateArray(jsonObject, "buttons", ImageWrapper.class);
         this.setButtons(buttons);
         List<ImageWrapper> icons = DataUtils.inflateArray(jsonObject, "icons", ImageWrapper.class);
         this.setIcons(icons);
         List<SplashScreen> splashScreens = DataUtils.inflateArray(jsonObject, "splash_screens", SplashScreen.class);
         this.setSplashScreens(splashScreens);
         this.setId(jsonObject.optString("id"));
         this.setTitle(jsonObject.optString("title"));
         this.setDescription(jsonObject.optString("description"));
         this.setType(jsonObject.optString("type"));
         this.setRewardId(jsonObject.optString("reward_id"));
         // "reward_text" fills rewardTitle; no "reward_title" key is read.
         this.setRewardTitle(jsonObject.optString("reward_text"));
         // A missing or non-numeric "reward_quantity" gives 0.
         this.setRewardQuantity(jsonObject.optInt("reward_quantity"));
         this.setRewardToken(jsonObject.optString("reward_token"));
         // The second argument is returned only when the key is absent, so an offer without
         // notification strings still gets these texts; a key present with an empty string stays
         // empty.
         this.setNotificationTitle(jsonObject.optString("notification_title", "Tap to Claim Your Reward"));
         this.setNotificationBody(jsonObject.optString("notification_body", "Application Install Complete"));

      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   public void setBanners(List<ImageWrapper> banners) {
      this.banners = banners;
   }

   public void setButtons(List<ImageWrapper> buttons) {
      this.buttons = buttons;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setIcons(List<ImageWrapper> icons) {
      this.icons = icons;
   }

   public void setId(String id) {
      this.id = id;
   }

   public void setNotificationBody(String notificationBody) {
      this.notificationBody = notificationBody;
   }

   public void setNotificationTitle(String notificationTitle) {
      this.notificationTitle = notificationTitle;
   }

   public void setRewardId(String rewardId) {
      this.rewardId = rewardId;
   }

   public void setRewardImages(List<ImageWrapper> rewardImages) {
      this.rewardImages = rewardImages;
   }

   public void setRewardQuantity(int rewardQuantity) {
      this.rewardQuantity = rewardQuantity;
   }

   public void setRewardTitle(String rewardTitle) {
      this.rewardTitle = rewardTitle;
   }

   public void setRewardToken(String rewardToken) {
      this.rewardToken = rewardToken;
   }

   public void setSplashScreens(List<SplashScreen> splashScreens) {
      this.splashScreens = splashScreens;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setTransactionId(String transactionId) {
      this.transactionId = transactionId;
   }

   public void setType(String type) {
      this.type = type;
   }

   private String id;
   private String title;
   private String description;
   private String type;
   private String rewardId;
   private String rewardTitle;
   /**
    * 0 when the json has no usable quantity.
    */
   private int rewardQuantity;
   private String rewardToken;
   private String notificationTitle;
   private String notificationBody;
   /**
    * Not read by inflate; stays null until setTransactionId is called.
    */
   private String transactionId;
   private List<ImageWrapper> rewardImages;
   private List<ImageWrapper> banners;
   private List<ImageWrapper> buttons;
   private List<ImageWrapper> icons;
   private List<SplashScreen> splashScreens;
   private static final long serialVersionUID = 6088232258749723001L;
}
