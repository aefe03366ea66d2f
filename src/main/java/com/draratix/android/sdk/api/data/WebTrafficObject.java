/*
 * Parses a JSON string into the settings for a timed web-visit task: a completion URL, minimum
 * visit time, page-load wait limit, viewing id and a list of URLs. `inflate` fills the outer
 * fields and hands the "urls" array to `DataUtils.inflateArray` along with the nested class, whose
 * own `inflate` reads each URL and its page-load script strings. Parse errors are only printed, so
 * callers get an object that may be partly or not at all filled.
 */
package com.draratix.android.sdk.api.data;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebTrafficObject implements FromJson, Serializable {
    private String completionUrl;
    private int minimumVisitTimeInSeconds;
    private int maximumPageLoadWaitTimeInSeconds;
    private ArrayList<WebTrafficURL> urls;
    private Object pr;
    private int viewingId;

    public int getMinimumVisitTimeInSeconds() {
        return minimumVisitTimeInSeconds;
    }

    public int getMaximumPageLoadWaitTimeInSeconds() {
        return maximumPageLoadWaitTimeInSeconds;
    }

    public ArrayList<WebTrafficURL> getUrls() {
        return urls;
    }

    public String getCompletionUrl() {
        return completionUrl;
    }


    @Override
    public void inflate(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            completionUrl = jsonObject.optString("completion_url");
            // Missing or non-numeric timing keys fall back to 15 seconds, and a missing
            // "viewing_id" becomes 0.
            minimumVisitTimeInSeconds = jsonObject.optInt("minimum_visit_time_in_seconds", 15);
            maximumPageLoadWaitTimeInSeconds = jsonObject.optInt("maximum_page_load_wait_time_in_seconds", 15);
            viewingId = jsonObject.optInt("viewing_id", 0);
            urls = DataUtils.inflateArray(jsonObject, "urls", WebTrafficURL.class);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * The int field is boxed to an `Integer` on return.
     */
    public Object getViewingId() {
        return viewingId;
    }

    public static class WebTrafficURL implements FromJson, Serializable {
        private String url;
        private ArrayList<String> onPageLoadJS;

        public ArrayList<String> getOnPageLoadJS() {
            return onPageLoadJS;
        }

        public String getUrl() {
            return url;
        }


        @Override
        public void inflate(String jsonString) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                url = jsonObject.optString("url");
                // The list is created before the array is read. When "on_page_load_js" is absent,
                // `getJSONArray` throws `JSONException` and the object keeps its `url` and an
                // empty list rather than null.
                onPageLoadJS = new ArrayList<>();
                JSONArray jArray = jsonObject.getJSONArray("on_page_load_js");
                if (jArray != null) {
                    int len = jArray.length();
                    for (int i = 0; i < len; i++) {
                        // Each element is turned into text with `toString`, so numbers or nested
                        // JSON also come out as strings.
                        onPageLoadJS.add(jArray.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
