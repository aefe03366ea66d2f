package com.draratix.android.sdk.api.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the data objects from the json returned from requests.
 */
public class DataUtils {

   /**
    * A new type filled from json; null for a null type or for null or empty json.
    */
   public static <T> T inflate(String json, Class<T> type) throws JSONException {
      if (type == null || json == null || json.length() == 0) {
         return null;
      }
      T object;
      try {
         object = type.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new JSONException("Cannot create " + type.getName() + ": " + e);
      }
      ((FromJson) object).inflate(json);
      return object;
   }

   /**
    * One new type per element of the array under key; an empty list when the key is absent.
    */
   public static <T> ArrayList<T> inflateArray(JSONObject jsonObject, String key, Class<T> type) throws JSONException {
      ArrayList<T> list = new ArrayList<T>();
      JSONArray array = jsonObject.optJSONArray(key);
      if (array != null) {
         for (int i = 0; i < array.length(); i++) {
            list.add(inflate(array.get(i).toString(), type));
         }
      }
      return list;
   }
}
