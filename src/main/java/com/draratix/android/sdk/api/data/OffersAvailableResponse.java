/*
 * Holds the parsed result of an offers request: a list of Offer objects, a list of Requirement
 * objects and one UiComponents object, each parsed from its own key by DataUtils. The helper
 * methods read this parsed state. hasRequiredInformation and logRequiredInformation inspect the
 * requirement list, and the loading-screen methods reach through uiComponents.
 */
package com.draratix.android.sdk.api.data;

import android.util.Log;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to parse OffersAvailableResponse objects from json returned from requests
 */

public class OffersAvailableResponse implements FromJson, Serializable {


   public OffersAvailableResponse() {
   }
   public List<Offer> getOffersAvailable() {
      return offersAvailable;
   }

   public List<Requirement> getRequiredInformation() {
      return requiredInformation;
   }

   public UiComponents getUiComponents() {
      return uiComponents;
   }

   public UiComponents.WebViewLoadingScreen getWebViewLoadingScreen() {
      // uiComponents is dereferenced without a check, so it must be non-null before this or
      // hasLoadingScreen is called.
      return getUiComponents().getWebViewLoadingScreen();
   }

   public boolean hasLoadingScreen() {
      return getWebViewLoadingScreen() != null;
   }

   public boolean hasRequiredInformation() {
      // False for both a null and an empty list, so callers need only this one test.
      return this.requiredInformation != null && this.requiredInformation.size() > 0;
   }

   /*
    * Property Serialization Methods
    */
   public void inflate(String from) {
      try {
         JSONObject jsonObject = new JSONObject(from);
         List<Offer> offersAvailable = DataUtils.inflateArray(jsonObject, "offers_available", Offer.class);
         this.setOffersAvailable(offersAvailable);
         List<Requirement> requiredInformation = DataUtils.inflateArray(jsonObject, "required_information", Requirement.class);
         this.setRequiredInformation(requiredInformation);
         // optString passes the nested object as json text; an absent key passes an empty string.
         UiComponents uiComponents = DataUtils.inflate(jsonObject.optString("ui_components"), UiComponents.class);
         this.setUiComponents(uiComponents);
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }

   public void logRequiredInformation() {
      // A null list logs one verbose line; an empty list logs nothing, since the loop body never
      // runs.
      if (this.requiredInformation == null) {
         Log.v(TAG, "No requiredInformation");
         return;
      }
      for (Requirement requirement : this.requiredInformation) {
         // A requirement with name Email and type text logs "Requires Email : text".
         Log.v(TAG, "Requires " + requirement.getName() + " : " + requirement.getType());
      }
   }

   public void setOffersAvailable(List<Offer> offersAvailable) {
      this.offersAvailable = offersAvailable;
   }

   public void setRequiredInformation(List<Requirement> requiredInformation) {
      this.requiredInformation = requiredInformation;
   }

   public void setUiComponents(UiComponents uiComponents) {
      this.uiComponents = uiComponents;
   }

   private static final long serialVersionUID = 1L;
   private List<Offer> offersAvailable;
   private List<Requirement> requiredInformation;
   private UiComponents uiComponents;
   private static final String TAG = OffersAvailableResponse.class.getSimpleName();
}
