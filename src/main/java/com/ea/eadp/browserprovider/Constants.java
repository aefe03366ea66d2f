package com.ea.eadp.browserprovider;

/**
 * Intent extras shared by BrowserViewActivity and CustomTabActivity.
 */
public class Constants {
    public static final String EXTRA_URL = "com.ea.eadp.browserprovider.URL";
    public static final String EXTRA_REDIRECT_URL = "com.ea.eadp.browserprovider.REDIRECT_URL";
    /** A long: the native object that hears the outcome */
    public static final String EXTRA_CPP_OBJ = "com.ea.eadp.browserprovider.CPP_OBJ";
    public static final String EXTRA_ERROR = "com.ea.eadp.browserprovider.ERROR";
}
