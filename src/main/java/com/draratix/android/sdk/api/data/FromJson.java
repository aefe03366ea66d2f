package com.draratix.android.sdk.api.data;

/**
 * Common interface for data objects generated from json returned from requests
 */

public interface FromJson {
   /**
    * Fills this object's fields from the JSON text in from, overwriting whatever they held before.
    */
   void inflate (String from);
}
