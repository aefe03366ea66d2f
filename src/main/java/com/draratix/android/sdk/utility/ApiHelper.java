/*
 * Builds and sends the SDK's HTTP requests: an offers-available POST, impression-tracking GETs,
 * web-view visit POSTs, and the URL for the offer player. Each request takes the caller's
 * name/value pairs and adds device, network and location details, skipping any key the caller
 * already set. It then creates a new AsyncHttpClient for the base URL and returns an
 * ApiRequestHandler, so callers can attach or detach listeners. One instance is kept statically;
 * it holds the application context weakly and the priority used for offers requests. The offers
 * and web-view calls retry once by calling themselves again with retrying turned off.
 */
package com.draratix.android.sdk.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.e.a.a.AsyncHttpClient;
import com.e.a.a.HttpResult;
import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ApiHelper {
	
	/**
	 * Values passed as impressionType to trackImpression, where they become the last path segment;
	 * for example, IMPRESSION_TYPE_BANNER gives trackings/banner.
	 */
	public final static String IMPRESSION_TYPE_BANNER = "banner";
	public final static String IMPRESSION_TYPE_BUTTON = "button";
	public final static String IMPRESSION_TYPE_OFFER_SELECTOR = "offerSelector";
	public final static String IMPRESSION_TYPE_SPLASH = "splash";
	public final static String IMPRESSION_TYPE_SPLASH_CANCELLED = "splashCancelled";
	public final static String IMPRESSION_TYPE_SPLASH_OPTED_OUT = "splashOptedOut";
	public final static String IMPRESSION_TYPE_USER_INFO = "userInfo";
	
	private final static String TAG = ApiHelper.class.getSimpleName();
	
	private static ApiHelper _instance = null;
	/**
	 * Shared by every request and by getOfferPlayerUrl, so all traffic goes to the one server
	 * named in DraraTixProperties.
	 */
	private static final String _baseUrl = DraraTixProperties.baseUrl;
	/**
	 * Only getQueryParams reads this; once the context is collected, the connection_type parameter
	 * is left out of requests.
	 */
	private WeakReference<Context> _contextRef = null;
	/**
	 * Used only by offersAvailable requests; the tracking calls pass a fixed priority of 5 to
	 * execute.
	 */
	private int _priority = 5;
	private static final String MOBILE_SDK_VERSION = "17";
	
	/* Interface Abstraction for onComplete interface */
	public interface OnComplete <T> {
		/**
		 * The handler is passed back so one listener can tell which request finished.
		 */
		void onSuccess(T t, HttpResult msg, ApiRequestHandler<T> handler);
		void onFailure(int failCode, String msg, ApiRequestHandler<T> handler);
		void onCancel(ApiRequestHandler<T> handler);
	}
	
	/**
	 * The application context is stored rather than the given one, so an Activity passed here is
	 * not retained.
	 */
	private ApiHelper(Context context) {
		_contextRef = new WeakReference<Context>(context.getApplicationContext());
	}
	/**
	 * Appends to the list in place. At most one postalcode is added, with the current code
	 * preferred over the entered one. Latitude and longitude are added only when a current
	 * location is known.
	 */
	private static void addLocationParams(ArrayList<BasicNameValuePair> pairs) {
		DraraTixHelper helper = DraraTixHelper.getInstance();
		if (helper.getCurrentPostalCode() != null) {
			pairs.add(new BasicNameValuePair("postalcode", helper.getCurrentPostalCode()));
		}
		else if (helper.getEnteredPostalCode() != null) {
			pairs.add(new BasicNameValuePair("postalcode", helper.getEnteredPostalCode()));
		}
		if (helper.getCurrentLocation() != null) {
			pairs.add(new BasicNameValuePair("latitude", Double.toString(helper.getCurrentLocation().getLatitude())));
			pairs.add(new BasicNameValuePair("longitude", Double.toString(helper.getCurrentLocation().getLongitude())));
		}
	}
	
	/**
	 * Caller values win: if the list already holds msdkv=16, the default msdkv is not added. Keys
	 * are matched by exact name. Building the map also logs any duplicate keys already in the
	 * caller's list.
	 */
	private void addNonOverlappingQueryParamsTo(ArrayList<BasicNameValuePair> currentParams) {
		LinkedHashMap<String,String> currentHashMap = hashMapFromPairs(currentParams);
		Set<String> currentKeys = currentHashMap.keySet();
		
		for (BasicNameValuePair nvp : getQueryParams())
			if (!currentKeys.contains(nvp.getName()))
				currentParams.add(nvp);
	}
	
	private Properties getHeaders() {
		Properties headerProps = new Properties();
		headerProps.put("Accept", "application/json");
		headerProps.put("Accept-Encoding", "gzip, deflate");
		headerProps.put("Accept-Language", "en-us");
		return headerProps;
	}
	
	/**
	 * Created lazily on the first call; the context from later calls is ignored once the instance
	 * exists.
	 */
	public static ApiHelper getInstance(Context context) {
		if (_instance == null) {
			_instance = new ApiHelper(context);
		}
		return _instance;
	}
	/**
	 * Mutates the caller's list in place. The offer id gets a video- prefix, so offerId 42 becomes
	 * offer=video-42. Only msdkv and location are added, not the device or connection details from
	 * getQueryParams.
	 */
	public static String getOfferPlayerUrl(ArrayList<BasicNameValuePair> np, String offerId, String partnerCode, String token) {
		np.add(new BasicNameValuePair("offer", "video-" + offerId));
		np.add(new BasicNameValuePair("partner_code", partnerCode));
		np.add(new BasicNameValuePair("reward_token", token));
		np.add(new BasicNameValuePair("msdkv", MOBILE_SDK_VERSION));
		addLocationParams(np);
		String s = _baseUrl + "embedded_offers/player?" + URLEncodedUtils.format(np, "UTF-8");
		Log.v(TAG, "offer player string [" + s + "]");
		return s;
	}
	private ArrayList<BasicNameValuePair> getQueryParams() {
		ArrayList<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
		qparams.add(new BasicNameValuePair("msdkv", MOBILE_SDK_VERSION));
		qparams.add(new BasicNameValuePair("device_os_version", Build.VERSION.RELEASE));
		qparams.add(new BasicNameValuePair("device_type", "android"));
		qparams.add(new BasicNameValuePair("device_model", Build.MODEL));
		
		// Default used when there is no active network or no live context. Otherwise Wi-Fi gives
		// WIFI, a roaming phone gives roaming, and any other network gives its subtype name, such
		// as LTE.
		String connectionType = "WIFI";
        if (_contextRef != null) {
            Context _context = _contextRef.get();
            if (_context != null) {
            	ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
            	TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            	if (activeNetwork != null) {
            		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            			connectionType = "WIFI";
            		} else {
            			if (tm != null && tm.isNetworkRoaming()) {
            				connectionType = "roaming";
            			} else {
            				connectionType = activeNetwork.getSubtypeName();
            			}
            		}
                }
            	qparams.add(new BasicNameValuePair("connection_type", connectionType));
            }
        }
		
		addLocationParams(qparams);
		return qparams;
	}
	
	/**
	 * A later pair overwrites an earlier one with the same name. Names containing [] are exempt
	 * from the duplicate warning, but they still collapse to their last value. LinkedHashMap keeps
	 * the first-insertion order of keys.
	 */
	private LinkedHashMap<String,String> hashMapFromPairs(ArrayList<BasicNameValuePair> pairs) {
		LinkedHashMap<String,String> hmap = new LinkedHashMap<String,String>();
		for (BasicNameValuePair nvp : pairs) {
			if (hmap.containsKey(nvp.getName()) && !nvp.getName().contains("[]")) {
				Log.e(TAG, "You have duplicate keys in your pairs that you are trying to convert into a hashMap. This is probably not what you wanted!");
				Log.e(TAG, "Key: " + nvp.getName() + " Value: " + hmap.get(nvp.getName()));
				Log.e(TAG, "Key: " + nvp.getName() + " Value: " + nvp.getValue());
			}
			hmap.put(nvp.getName(), nvp.getValue());
		}
		return hmap;
	}
	
	private ByteArrayOutputStream outputStreamFromPairs(ArrayList<BasicNameValuePair> pairs) {
		String data = URLEncodedUtils.format(pairs, "UTF-8");
		Log.v(TAG, data);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The catch is needed for the checked UnsupportedEncodingException from getBytes; on
        // failure an empty stream is returned.
        try {
			os.write(data.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
        return os;
	}
	
	/**
	 * Defaults are merged once here, and the retry path reuses the same list, so they are not
	 * added twice.
	 */
	public ApiRequestHandler<OffersAvailableResponse> offersAvailable(ArrayList<BasicNameValuePair> nvps, final OnComplete<OffersAvailableResponse> listener) {
		addNonOverlappingQueryParamsTo(nvps);
		return offersAvailableAutoRetry(nvps, listener, true);
	}
	
	/**
	 * Wraps the listener so that a first failure sends a fresh request with shouldRetry false. The
	 * original listener hears only the second outcome. The retried request gets its own handler,
	 * which is not returned to the caller.
	 */
	ApiRequestHandler<OffersAvailableResponse> offersAvailableAutoRetry(final ArrayList<BasicNameValuePair> nvps, final OnComplete<OffersAvailableResponse> listener, final boolean shouldRetry) {
		OnComplete<OffersAvailableResponse> retryListener = new OnComplete<OffersAvailableResponse>() {
			@Override
			public void onSuccess(OffersAvailableResponse t, HttpResult msg, ApiRequestHandler<OffersAvailableResponse> handler) {
				listener.onSuccess(t, msg, handler);
			}
			@Override
			public void onFailure(int failCode, String msg, ApiRequestHandler<OffersAvailableResponse> handler) {
				if (shouldRetry) {
					offersAvailableAutoRetry(nvps, listener, false);
				} else {
					listener.onFailure(failCode, msg, handler);
				}
			}
			@Override
			public void onCancel(ApiRequestHandler<OffersAvailableResponse> handler) {
				listener.onCancel(handler);
			}
		};
		AsyncHttpClient client = AsyncHttpClient.forBaseUrl(_baseUrl);
		ApiRequestHandler<OffersAvailableResponse> handler = new ApiRequestHandler<OffersAvailableResponse>(client, retryListener, OffersAvailableResponse.class);
		Log.v(TAG, "Posting to: embedded_offers/offers_available_json");
		Log.v(TAG, "Data: " + URLEncodedUtils.format(nvps, "UTF-8"));
		
		// The pairs are sent as a UTF-8 form-encoded body, queued at the priority set by
		// setPriority (default 5).
		client.path("embedded_offers/offers_available_json").post(outputStreamFromPairs(nvps), "application/x-www-form-urlencoded", getHeaders()).execute(handler, _priority);
		
		return handler;
	}
	
	public void setPriority(int priority) {
		this._priority = priority;
	}
	
	/**
	 * Fire-and-forget GET: the handler has no listener, so no callback reaches the caller. The
	 * image fields are sent only when imageUrl is non-null, and the int values are sent as they
	 * are, even when zero.
	 */
	public ApiRequestHandler<Void> trackImpression(String impressionType, String offer, String imageUrl, int imageWidth, int imageHeight, int imageX, int imageY) {
		
		ArrayList<BasicNameValuePair> pairs = OfferHolder.getInstance().getProperties();
		
		addNonOverlappingQueryParamsTo(pairs);
		
		if (offer != null)
			pairs.add(new BasicNameValuePair("offer", offer));
		if (imageUrl != null) {
			pairs.add(new BasicNameValuePair("image_url", imageUrl));
			pairs.add(new BasicNameValuePair("image_width", Integer.toString(imageWidth)));
			pairs.add(new BasicNameValuePair("image_height", Integer.toString(imageHeight)));
			pairs.add(new BasicNameValuePair("image_x", Integer.toString(imageX)));
			pairs.add(new BasicNameValuePair("image_y", Integer.toString(imageY)));
		}
		
		// The ApiRequestHandler callbacks check for a null listener, so the outcome of this
		// request is dropped.
		OnComplete<Void> handle = null;
		
		AsyncHttpClient client = AsyncHttpClient.forBaseUrl(_baseUrl);
		ApiRequestHandler<Void> handler = new ApiRequestHandler<Void>(client, handle, null);
		
		client.path("trackings/" + impressionType).get(hashMapFromPairs(pairs)).headers(getHeaders()).execute(handler, 5);
		
		return handler;
	}
	
	public ApiRequestHandler<Void> trackWebViewImpression(String url, String viewingId) {
		return trackWebViewImpressionAutoRetry(url, viewingId, true);
	}
	
	public ApiRequestHandler<Void> trackWebViewImpressionAutoRetry(final String url, final String viewingId, final boolean shouldRetry) {
		Log.v(TAG, "Sending web view impression request for url: "+url);
		
		OnComplete<Void> handle = new OnComplete<Void>(){

			@Override
			public void onCancel(ApiRequestHandler<Void> handler) {
				Log.v(TAG, "Web View Impression Request Canceled.");	
			}

			@Override
			public void onFailure(int errorCode, String msg, ApiRequestHandler<Void> handler) {
				// ApiRequestHandler.success calls onFailure with the HTTP status whenever no
				// parsed object was stored, so a successful response can arrive here with a 2xx
				// code.
				if (errorCode >= 200 && errorCode <= 299){
					// a 2xx status reported as a failure is treated as success
					this.onSuccess(null, null, handler);
				} else {
				
					// Retries only once: the retry passes false, so a second failure is only
					// logged.
					if (shouldRetry){
						Log.v(TAG, "Web View Impression Request Failed. Retrying. "+errorCode+" "+msg);
						trackWebViewImpressionAutoRetry(url, viewingId, false);
					} else {
						Log.v(TAG, "Web View Impression Request Failed. Not Retrying."+errorCode+" "+msg);
					}
				}
			}

			@Override
			public void onSuccess(Void t, HttpResult msg, ApiRequestHandler<Void> handler) {
				Log.v(TAG, "Web View Impression Request Succeeded");					
			}
			
		};
		ArrayList<BasicNameValuePair> pairs = OfferHolder.getInstance().getProperties();
		addNonOverlappingQueryParamsTo(pairs);
		
		// Added after the defaults are merged, so these two pairs are always sent, even if the
		// holder's properties already contain these names.
		pairs.add(new BasicNameValuePair("url", url));
		pairs.add(new BasicNameValuePair("viewing_id", viewingId));
		
		
		AsyncHttpClient client = AsyncHttpClient.forBaseUrl(_baseUrl);
		ApiRequestHandler<Void> handler = new ApiRequestHandler<Void>(client, handle, null);
		client.path("web_traffic_url_visits/create").post(outputStreamFromPairs(pairs), "application/x-www-form-urlencoded", getHeaders()).execute(handler, 5);
		
		return handler;
	}

}
