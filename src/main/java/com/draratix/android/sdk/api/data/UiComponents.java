/*
 * Gathers the display parts that go with an offers response: icon, button and banner image lists,
 * a list of SplashScreen objects, and single UserInfoForm, NoOffer, OfferList and
 * WebViewLoadingScreen objects. inflate passes each json array to DataUtils.inflateArray, and each
 * nested object, as text from optString, to DataUtils.inflate with the target class. The nested
 * WebViewLoadingScreen class follows the same pattern for an image list and a background colour,
 * and OffersAvailableResponse reads it through getWebViewLoadingScreen.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse UiComponent objects from json returned from requests
 */

public class UiComponents  implements FromJson, Serializable {

   public UiComponents() {
   }

   public List<ImageWrapper> getBanners() {
      return banners;
   }

   public List<ImageWrapper> getButtons() {
      return buttons;
   }

   public List<ImageWrapper> getIcons() {
      return icons;
   }

   public NoOffer getNoOffer() {
      return noOffer;
   }

   public OfferList getOfferList() {
      return offerList;
   }

   public List<SplashScreen> getSplashScreens() {
      return splashScreens;
   }

   public UserInfoForm getUserInfoForm() {
      return userInfoForm;
   }

   public WebViewLoadingScreen getWebViewLoadingScreen() {
      return webViewLoadingScreen;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         // Malformed text throws before any setter runs, so a failed call leaves all eight fields
         // unchanged.
         final JSONObject jsonObject = new JSONObject(from);

         this.setIcons(DataUtils.inflateArray(jsonObject, "icons", ImageWrapper.class));
         this.setButtons(DataUtils.inflateArray(jsonObject, "buttons", ImageWrapper.class));
         this.setBanners(DataUtils.inflateArray(jsonObject, "banners", ImageWrapper.class));
         this.setSplashScreens(DataUtils.inflateArray(jsonObject, "splash_screens", SplashScreen.class));

         // An absent "user_info_form" key passes an empty string to DataUtils.inflate; the same
         // holds for the three lookups below.
         UserInfoForm userInfoForm = DataUtils.inflate(jsonObject.optString("user_info_form"), UserInfoForm.class);
         this.setUserInfoForm(userInfoForm);
         NoOffer noOffer = DataUtils.inflate(jsonObject.optString("no_offer"), NoOffer.class);
         this.setNoOffer(noOffer);
         OfferList offerList = DataUtils.inflate(jsonObject.optString("offer_list"), OfferList.class);
         this.setOfferList(offerList);
         // The json key is "web_loading_screen"; OffersAvailableResponse.hasLoadingScreen tests
         // whether this lookup left the field null.
         WebViewLoadingScreen webViewLoadingScreen = DataUtils.inflate(jsonObject.optString("web_loading_screen"), WebViewLoadingScreen.class);
         this.setWebViewLoadingScreen(webViewLoadingScreen);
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

   public void setIcons(List<ImageWrapper> icons) {
      this.icons = icons;
   }

   public void setNoOffer(NoOffer noOffer) {
      this.noOffer = noOffer;
   }

   public void setOfferList(OfferList offerList) {
      this.offerList = offerList;
   }

   public void setSplashScreens(List<SplashScreen> splashScreens) {
      this.splashScreens = splashScreens;
   }

   public void setUserInfoForm(UserInfoForm userInfoForm) {
      this.userInfoForm = userInfoForm;
   }

   /**
    * Package-private, so only classes in this package, such as inflate here, can set the loading
    * screen.
    */
   void setWebViewLoadingScreen(WebViewLoadingScreen webViewLoadingScreen) {
      this.webViewLoadingScreen = webViewLoadingScreen;
   }

   private List<ImageWrapper> banners;
   private List<ImageWrapper> buttons;
   private List<SplashScreen> splashScreens;
   private NoOffer noOffer;
   private OfferList offerList;
   private UserInfoForm userInfoForm;
   private List<ImageWrapper> icons;
   private WebViewLoadingScreen webViewLoadingScreen;
   private static final long serialVersionUID = 5206433102826218669L;

   /**
    * Holds an image list and a background colour string read from the "web_loading_screen" object;
    * its own inflate parses them.
    */
   public static class WebViewLoadingScreen implements FromJson, Serializable {

      public WebViewLoadingScreen() {
      }

      public String getWebLoadingBackgroundColorString() {
         return webLoadingBackgroundColorString;
      }

      public List<ImageWrapper> getWebLoadingScreenImage() {
         return webLoadingScreenImage;
      }

      public void inflate(String from) {
         try {
            JSONObject jsonObject = new JSONObject(from);
            // Here "image" is read as an array of wrappers, unlike SplashScreen, where "image" is
            // a single object.
            List<ImageWrapper> loadingImage = DataUtils.inflateArray(jsonObject, "image", ImageWrapper.class);
            this.setWebLoadingScreenImage(loadingImage);
            // A missing "background_color" yields an empty string, not null.
            this.setWebLoadingBackgroundColorString(jsonObject.optString("background_color"));
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      public void setWebLoadingBackgroundColorString(String backgroundColor) {
         this.webLoadingBackgroundColorString = backgroundColor;
      }

      public void setWebLoadingScreenImage(List<ImageWrapper> webLoadingScreenImage) {
         this.webLoadingScreenImage = webLoadingScreenImage;
      }

      private String webLoadingBackgroundColorString;
      private List<ImageWrapper> webLoadingScreenImage;
      private static final long serialVersionUID = 3494202176795409606L;
   }
}
