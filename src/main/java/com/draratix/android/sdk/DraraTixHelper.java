package com.draratix.android.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.draratix.android.sdk.activity.DraraTixOfferListActivity;
import com.draratix.android.sdk.activity.DraraTixOfferViewerActivity;
import com.draratix.android.sdk.activity.DraraTixSplashActivity;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.service.ApplicationInstallService;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OfferHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A helper class for DraraTix, containing framework setup and configuration
 */
public class DraraTixHelper
{
	/**
	 * The per object stored information.
	 * @ignore
	 */
	private String _distributorId = null;
	private String _propertyId = null;
	private Context _context;
	public static final String kDraraTixSharedDirectory;
	public static final String kDraraTixRequiredInformationFileName = "/required_info.bin";
	private static final String kDraraTixPreferencesFile = "/draratix_prefs.bin";
	public static final ArrayList<View> viewsToEnable;
	public static final ArrayList<DraraTixPresentation> presentationsToEnable;
	private static final String TAG = DraraTixHelper.class.getSimpleName();
	private DraraTixReward[] _rewards;
	private String _currentPostalCode;
	private Location _currentLocation;
	private DraraTixPriority _priority;
	private String _deviceId;

	private static final String DRARATIX_PREFS = "draratix_prefs";
	private static final String DRARATIX_OPT_OUT = "opt_out";
	private static final String DRARATIX_LOCATION = "location";
	public static final String INTENT_REWARDS = "draratix_rewards";
	public static final int DRARATIX_ACTIVITY_REQUEST_CODE = 17;
	public static final int OFFER_COMPLETED = 1;
	public static final int OFFER_CANCELLED = 2;
	public static final int NO_OFFER_AVAILABLE = 3;
	public static final int USER_OPTED_OUT = 4;
	public static final int REQUIRED_INFO_ENTERED = 5;

	static
	{
		kDraraTixSharedDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DraratixShared";
		viewsToEnable = new ArrayList<View>();
		presentationsToEnable = new ArrayList<DraraTixPresentation>();
	}

	private static DraraTixHelper _instance = null;

	private DraraTixHelper(Context context, String distributorId, String propertyId, String appInstanceId)
	{
		_currentPostalCode = null;
		_currentLocation = null;
		_priority = DraraTixPriority.NORMAL;
		_deviceId = null;
		_distributorId = distributorId;
		_propertyId = propertyId;
		_deviceId = appInstanceId;
		_context = context.getApplicationContext();
		_rewards = new DraraTixReward[0];

		_populateDeviceId();
		if (_deviceId == null)
		{
			_deviceId = new String(getDeviceId());
		}

		DraraTixViewUtilities.calculateDensity(context);

		// kick off our cache manager
		ImageCacheManager.getInstance(_context);

		// attempt to get their last location if we have permission
		int accessFineLocation = _context.getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION", _context.getPackageName());
		int accessCoarseLocation = _context.getPackageManager().checkPermission("android.permission.ACCESS_COARSE_LOCATION", _context.getPackageName());
		if (accessFineLocation == PackageManager.PERMISSION_GRANTED || accessCoarseLocation == PackageManager.PERMISSION_GRANTED)
		{
			_getLocation();
		}

		// refuse to run on pre-Gingerbread devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			Log.e(TAG, "Running a pre-Gingerbread SDK version: " + Build.VERSION.SDK_INT);
			throw new RuntimeException("Running a pre-Gingerbread SDK");
		}
	}
	
	private void _getLocation()
	{
		final LocationManager locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.NO_REQUIREMENT);
		Location locationToUse = null;
		
		// get our best location ie. gps or wifi
		String bestProvider = locationManager.getBestProvider(criteria, true);
		if (null != bestProvider)
		{
			locationToUse = locationManager.getLastKnownLocation(bestProvider);
		}
		else
		{
			Log.v(TAG, "No Best Provider Found");
		}
		
		// no location yet? Try the network
		if (null == locationToUse)
		{
			try
			{
				locationToUse = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Log.v(TAG, "Checking Network Provider");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// still no location? Try the GPS
		if (null == locationToUse)
		{
			try
			{
				locationToUse = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Log.v(TAG, "Checking GPS Provider");
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// do we have a location?
		if (null != locationToUse)
		{
			_lookupLocation(locationToUse);
			_currentLocation = locationToUse;
			Log.v(TAG, "Last Known Location: " + locationToUse.toString());
		}
		else
		{
			Log.v(TAG, "Unable to get last location.");
		}
		
		// request a single location update from each enabled provider
		List<String> providerList = locationManager.getProviders(true);
		for (String provider : providerList)
		{
			Log.v(TAG, "Selected Location Provider: " + provider);
			Log.v(TAG, "Location Provider Enabled: " + locationManager.isProviderEnabled(provider));
			locationManager.requestLocationUpdates(provider, 3000, 1000, new LocationListener()
			{
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{	}
				
				// handle the auto update
				@Override
				public void onLocationChanged(Location location)
				{
					Log.v(TAG, "Location Update: " + location.toString());
					LocationManager locationManager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
					locationManager.removeUpdates(this);
					_lookupLocation(location);
					_currentLocation = location;
				}
				
				@Override
				public void onProviderEnabled(String provider)
				{	}
				
				@Override
				public void onProviderDisabled(String provider)
				{	}
			});
		}
		
		if (providerList.size() == 0)
		{
			Log.v(TAG, "No Location Provider available.");
		}
		
	}
	
	private void _populateDeviceId()
	{
		// check for a stored device ID
		if (StorageHolder.getInstance(_context).getDeviceId() == null)
		{
			// generate a random UUID
			StorageHolder.getInstance(_context).setDeviceId(UUID.randomUUID().toString());
		}
	}

	private int convertDraraTixPriority(DraraTixPriority priority)
	{
		int ret = 5;
		
		switch (priority)
		{
			case LOW: { ret = 1; } break;
			case NORMAL: { ret = 5; } break;
			case HIGH: { ret = 10; } break;
		}
		
		return ret;
	}

	/**
	 * Return the DraraTix singleton.
	 */
	public static DraraTixHelper getInstance()
	{
		if (_instance == null)
		{
			Log.e(TAG, "DraraTixHelper is uninitialized. Make sure you call getInstance with options first!");
		}
		return _instance;
	}

	public static DraraTixHelper getInstance(Context context, String distributorId, String propertyId, String appInstanceId) throws IllegalArgumentException
	{
		if (context == null || distributorId == null || propertyId == null)
		{
			throw new IllegalArgumentException("context, distributorId, and propertyId must be non-null");
		}
		
		if (_instance == null)
		{
			_instance = new DraraTixHelper(context, distributorId, propertyId, appInstanceId);
		}

		return _instance;
	}
	
	private static String getPostalCode(Location location)
	{
		String ret = null;
		
		String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&sensor=true";
		HttpGet httpGet = new HttpGet(url);
		HttpClient client = new DefaultHttpClient();
		HttpResponse response;
		StringBuilder stringBuilder = new StringBuilder();
		
		try
		{
			response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			int b;
			while((b = stream.read()) != -1)
			{
				stringBuilder.append((char) b);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject = new JSONObject(stringBuilder.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			JSONArray results = jsonObject.getJSONArray("results");
			if (results.length() > 0)
			{
				JSONObject zero = results.getJSONObject(0);
				JSONArray addressComponents = zero.getJSONArray("address_components");
				for (int i = 0; i < addressComponents.length(); i++)
				{
					JSONObject zeroo = addressComponents.getJSONObject(i);
					JSONArray mtypes = zeroo.getJSONArray("types");
					String Type = mtypes.getString(0);
					
					if (Type.equals("postal_code"))
					{
						ret = zeroo.getString("long_name");
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	public Context getContext()
	{ return _context; }

	public static void resetInstance()
	{
		OfferHolder.getInstance().reset();
		_instance = null;
	}

	/**
	 * Request offers; the listener is notified of the response.
	 */
	public void getOffers(OfferHolder.OnOffersAvailableResponseReceivedListener offersListener)
	{
		OfferHolder.getInstance().requestOffers(offersListener, false);
	}

	/**
	 * Create a basic DraraTixBanner.
	 *
	 * @param context The current activity.
	 */
	@SuppressWarnings("deprecation")
	public DraraTixBanner createBanner(Activity context)
	{
		return createBanner(context, null);
	}

	/**
	 * Create a basic DraraTixBanner for the specified Offer.
	 *
	 * @param context The current activity.
	 * @param offer The Offer associated with the DraraTixBanner (optional).
	 */
	public DraraTixBanner createBanner(Activity context, Offer offer)
	{
		DraraTixBanner ret = new DraraTixBanner(context);
		ret.setOffer(offer);
		return ret;
	}

	/**
	 * Creates a new DraraTixButton for the specified button size.
	 * @param context - The Context in which the DraraTixButton is running.
	 * @param size - The chosen DraraTixButton.ButtonSize to render.
	 */
	public DraraTixButton createButton(Activity context, DraraTixButton.ButtonSize size)
	{
		return createButton(context, size, null);
	}
	/**
	 * Creates a new DraraTixButton for the specified button size and Offer.
	 * @param context - The Context in which the DraraTixButton is running.
	 * @param size - The chosen DraraTixButton.ButtonSize to render.
	 * @param offer - The Offer to render when the DraraTixButton is pressed.
	 */
	public DraraTixButton createButton(Activity context, DraraTixButton.ButtonSize size, Offer offer)
	{
		DraraTixButton ret = new DraraTixButton(context);
		ret.setButtonSize(size);
		ret.setOffer(offer);
		return ret;
	}

	/**
	 * Checks to see if there are any pending rewards that the user still needs to see
	 * and if so, sets up and launches the view.
	 */
	public void deliverPendingRewards(Activity context)
	{
		Intent rewardsIntent = ApplicationInstallService.getPendingRewardIntent(_instance.getContext());
		if (rewardsIntent != null)
		{
			context.startActivityForResult(rewardsIntent, DRARATIX_ACTIVITY_REQUEST_CODE);
		}
	}

	/**
	 * Display a fully created Offer object.
	 * 
	 * @param context The current activity.
	 * @param offer The Offer to display to the end user.
	 */
	public void displayOffer(Activity context, Offer offer)
	{
		DraraTixViewUtilities.handleTransition(context, offer);
	}

	/**
	 * Display a list of offers that the user can choose between.
	 * @param context The current activity.
	 * @param offers An ArrayList of Offer objects.
	 * @return true if the offer list was displayed, false if it was not displayed.
	 */
	public boolean displayOfferList(Activity context, ArrayList<Offer> offers)
	{
		boolean ret = false;

		OffersAvailableResponse response = OfferHolder.getInstance().getCurrentOffers();

		if (response == null || response.getUiComponents() == null || response.getUiComponents().getOfferList() == null 
		|| offers == null)
		{
			ret = false;
		}
		else
		{
			Intent intent = new Intent(context, DraraTixOfferListActivity.class);
			intent.putExtra("offer_list", offers);
			context.startActivityForResult(intent, DRARATIX_ACTIVITY_REQUEST_CODE);
			ret = true;
		}

		return ret;
	}

	/**
	 * Display a splash screen for the given rewards.
	 * @param context The current activity.
	 * @param rewards The pending rewards that have not been given to the user yet.
	 */
	public void displaySplashScreen(Activity context, ArrayList<DraraTixReward> rewards)
	{
		Intent intent = new Intent(context, DraraTixSplashActivity.class);
		intent.putParcelableArrayListExtra(INTENT_REWARDS, rewards);
		context.startActivityForResult(intent, DRARATIX_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Display the splash view for the indicated offer.
	 * @param context The current activity we will transition from.
	 * @param offer The offer that will be highlighted in the splash screen.
	 */
	public void displaySplashScreenForOffer(Activity context, Offer offer)
	{
		Intent intent = new Intent(context, DraraTixSplashActivity.class);
		intent.putExtra(DraraTixOfferViewerActivity.OFFER_KEY, offer);
		context.startActivityForResult(intent, DRARATIX_ACTIVITY_REQUEST_CODE);
	}

	public String getCurrentPostalCode()
	{ return _currentPostalCode; }

	/**
	 * Get the last location that was looked up for a postal code.
	 */
	public Location getCurrentLocation()
	{ return _currentLocation; }

	public String getDeviceId()
	{ return StorageHolder.getInstance(_context).getDeviceId(); }

	public String getDistributorId()
	{ return _distributorId; }

	/**
	 * Get a manually set location.
	 * If the user has manually input a location it will return a valid postal code.
	 * 
	 * null location = this setting has not been set.
	 */
	public String getEnteredPostalCode()
	{ return _context.getSharedPreferences(DRARATIX_PREFS, Context.MODE_PRIVATE).getString(DRARATIX_LOCATION, null); }

	/**
	 * Query the system for the OpenGL ES version supported by the device.
	 * @return A string containing the OpenGL ES version.
	 */
	public String getGLESVersion()
	{
		ActivityManager manager = ((ActivityManager)_context.getSystemService(Activity.ACTIVITY_SERVICE));
		return manager.getDeviceConfigurationInfo().getGlEsVersion();
	}
	
	/**
	 * Return the current DraraTixPriority setting for the framework.
	 * @see setDraraTixPriority
	 */
	public DraraTixPriority getDraraTixPriority()
	{ return _priority; }

	public String getPropertyId() { return _propertyId; }

	/**
	 * Gets the rewards associated with the request.
	 */
	public DraraTixReward[] getRewards()
	{ return _rewards; }

	/**
	 * Returns the custom userId if it was given, otherwise the stored device ID.
	 */
	public String getUserId()
	{ return _deviceId; }
	
	public enum DraraTixPriority
	{
		LOW,
		NORMAL,
		HIGH,
	}

	/**
	 * Call back from a DraraTix view when a result has been obtained.
	 * @param context - The activity that received the result.
	 * @param requestCode - The request code of the result.
	 * @param resultCode - The result status reported by the DraraTix views.
	 * @param data - An Intent containing the passed-back Offer object under the DraraTixOfferViewerActivity.OFFER_KEY extra parameter.
	 * @param listener - An object that implements the DraraTixListener.
	 */
	public static void processActivityResult(Activity context, int requestCode, int resultCode, Intent data, DraraTixListener listener)
	{
		handleOnBackPressed();
		
		if (requestCode == DRARATIX_ACTIVITY_REQUEST_CODE)
		{
			Log.v(TAG, "Got a DraraTix result");
			
			Offer offer = null;
			if (data != null)
			{
				offer = (Offer)data.getSerializableExtra(DraraTixOfferViewerActivity.OFFER_KEY);
			}
			else
			{
				Log.v(TAG, "Data was NULL, no offer.");
			}
			
			if (resultCode == OFFER_COMPLETED)
			{
				Log.v(TAG, "offer completed");
				listener.onOfferCompleted(offer);
			}
			else if (resultCode == OFFER_CANCELLED)
			{
				Log.v(TAG, "offer cancelled");
				listener.onOfferCancelled(offer);
			}
			else if (resultCode == NO_OFFER_AVAILABLE)
			{
				Log.v(TAG, "no offer available");
				listener.onNoContentAvailable();
			}
			else if (resultCode == USER_OPTED_OUT)
			{
				Log.v(TAG, "user opted out");
				listener.onUserOptedOut();
			}
			else if (resultCode == REQUIRED_INFO_ENTERED)
			{
				DraraTixViewUtilities.handleTransition(context, null);
			}
		}
	}
	
	/**
	 * Called by the base activities when they are created: shows any reward still owed to the user.
	 */
	public static void handleOnCreate(Activity activity, Bundle savedInstanceState)
	{
		if (_instance != null)
		{
			_instance.deliverPendingRewards(activity);
		}
	}

	/**
	 * Called by the base activities on back, and first thing on a result: the views and
	 * presentations waiting for a DraraTix result are enabled again.
	 */
	public static void handleOnBackPressed()
	{
		for (View view : DraraTixHelper.viewsToEnable)
		{
			view.setEnabled(true);
		}
		DraraTixHelper.viewsToEnable.clear();
		for (DraraTixPresentation view : DraraTixHelper.presentationsToEnable)
		{
			view.setEnabled(true);
		}
		DraraTixHelper.presentationsToEnable.clear();
	}
	
	public void resetDataStorage()
	{
		boolean userIdIsDeviceId = _deviceId.equals(getDeviceId());
		StorageHolder.getInstance(_context).resetDataStorage();
		
		SharedPreferences preferences = _context.getSharedPreferences(DRARATIX_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
		
		_populateDeviceId();
		if (userIdIsDeviceId) _deviceId = getDeviceId();
		OfferHolder.getInstance().reset();
	}
	
	public void resetDeviceID()
	{
		// A user id that was the device id follows it; one that the app gave stays.
		boolean userIdIsDeviceId = _deviceId.equals(getDeviceId());
		StorageHolder.getInstance(_context).setDeviceId(null);
		_populateDeviceId();
		if (userIdIsDeviceId) _deviceId = getDeviceId();
		OfferHolder.getInstance().reset();
	}
	
	public void resetSettings()
	{
		SharedPreferences settings = _context.getSharedPreferences(DRARATIX_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
		OfferHolder.getInstance().reset();
	}

	/**
	 * Checks whether the specified feature is available on this device.
	 * @param feature An Android defined feature name.
	 * @return true if the feature is available on this device, false if it is not.
	 */
	public boolean isFeatureAvailable(String feature)
	{
		boolean ret = false;

		FeatureInfo[] featureList;
		PackageManager packageManager = getContext().getPackageManager();
		featureList = packageManager.getSystemAvailableFeatures();

		for (FeatureInfo current : featureList)
		{
			if ((current.name != null) && current.name.equals(feature))
			{
				ret = true;

				break;
			}
		}

		return ret;
	}

	/**
	 * Checks to see if the given application package is installed on the 
	 * target device.
	 * @param appPackage The package name as declared in the application's manifest.
	 * @return true if the package is installed on the target device, false otherwise.
	 */
	public boolean isPackageInstalled(String appPackage)
	{
		boolean ret = false;

		ArrayList <String> installedPackages = new ArrayList<String>();

		PackageManager packageManager = _context.getPackageManager();
		for (ApplicationInfo packageInfo : packageManager.getInstalledApplications(PackageManager.GET_META_DATA))
		{
			installedPackages.add(packageInfo.packageName);
		}

		if (installedPackages.contains(appPackage))
		{
			ret = true;
		}

		return ret;
	}

	/**
	 * Check to see if the user has opted out of DraraTix.
	 * @return true if the user has opted out, false otherwise.
	 */
	public boolean isUserOptedOut()
	{
		SharedPreferences preferences = _context.getSharedPreferences(DRARATIX_PREFS, Context.MODE_PRIVATE);
		return preferences.getBoolean(DRARATIX_OPT_OUT, false);
	}
	
	void setCurrentPostalCode(String currentPostalCode)
	{
		_currentPostalCode = currentPostalCode;
	}

	/**
	 * Set a manually declared location.
	 * The postal code is saved locally; passing null removes it.
	 */
	public void setEnteredPostalCode(String postalCode)
	{
		SharedPreferences preferences = _context.getSharedPreferences(DRARATIX_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		if (postalCode == null)
		{
			editor.remove(DRARATIX_LOCATION);
		}
		else
		{
			editor.putString(DRARATIX_LOCATION, postalCode);
		}
		editor.commit();
	}

	/**
	 * Set the priority used by the image cache and API requests.
	 */
	public void setDraraTixPriority(DraraTixPriority draraTixPriority)
	{
		_priority = draraTixPriority;
		
		int convertedPriority = convertDraraTixPriority(_priority);
		ImageCacheManager.getInstance(getContext()).setPriority(convertedPriority);
		ApiHelper.getInstance(getContext()).setPriority(convertedPriority);
	}

	public void setRequiredInformation(HashMap<String, String> info)
	{
		for (String key : info.keySet())
		{
			OfferHolder.getInstance().addToRequiredInformation(key, info.get(key));
		}
	}

	/**
	 * Set the rewards associated with the request.
	 */
	public void setRewards(DraraTixReward[] rewards)
	{ _rewards = rewards; }

	/**
	 * Set whether or not the user has opted out of DraraTix.
	 */
	public void setUserOptedOut(boolean userOptedOut)
	{
		SharedPreferences preferences = _context.getSharedPreferences(DRARATIX_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(DRARATIX_OPT_OUT, userOptedOut);
		editor.commit();
	}
	
	public interface DraraTixListener
	{
		/**
		 * Notification that the user has completed an offer.
		 * @param offer The offer that was completed, or null if none was passed back.
		 */
		public void onOfferCompleted(Offer offer);
		public void onOfferCancelled(Offer offer);
		public void onNoContentAvailable();
		public void onUserOptedOut();
	}
	
	void _lookupLocation(Location location)
	{
		GeocoderTask geocoderTask = new GeocoderTask(_context);
		geocoderTask.execute(location);
	}
	
	private static class GeocoderTask extends AsyncTask<Location, Void, Void>
	{
		Context _context = null;
		
		public GeocoderTask(Context context)
		{
			super();
			_context = context;
		}
		
		@Override
		protected Void doInBackground(Location... params)
		{
			Geocoder geocoder = new Geocoder(_context.getApplicationContext());
			List<Address> addresses = null;
			
			try
			{
				addresses = geocoder.getFromLocation(params[0].getLatitude(), params[0].getLongitude(), 1);
				if (null != addresses && addresses.size() > 0)
				{
					Log.v(TAG, "Got [" + addresses.size() + "] addresses");
					getInstance().setCurrentPostalCode(addresses.get(0).getPostalCode());
					Log.v(TAG, "Got Postal Code: " + getInstance().getCurrentPostalCode());
				}
				else
				{
					Log.v(TAG, "failed to get addresses for location");
				}
			}
			catch (IOException ex)
			{
				Log.v(TAG, "Geocoder failed:");
				ex.printStackTrace();
				
				Log.v(TAG, "Getting addresses using backup...");
				
				String postalCode = getPostalCode(params[0]);
				if (null != postalCode)
				{
					getInstance().setCurrentPostalCode(postalCode);
					Log.v(TAG, "Got Postal Code using backup: " + getInstance().getCurrentPostalCode());
				}
				else
				{
					Log.v(TAG, "failed to get addresses for location using backup");
				}
			}
			
			return null;
		}
	}
	
	private static class StorageHolder implements Serializable
	{
		private static final long serialVersionUID = 2316765383225568086L;
		private static transient StorageHolder _instance = null;
		private transient Context _context;
		private String _deviceId;
		
		private StorageHolder()
		{ }
		
		private static File _getStorageFile() 
		{
			File dir = new File(kDraraTixSharedDirectory);
			dir.mkdirs();
			return new File(kDraraTixSharedDirectory + kDraraTixPreferencesFile);
		}
		
		private static ObjectInputStream _openInputStream(InputStream in) throws IOException
		{
			return new ObjectInputStream(in)
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if (!StorageHolder.class.getName().equals(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "Unexpected class in preferences file");
					}
					return super.resolveClass(desc);
				}
			};
		}
		
		private static StorageHolder _load(Context ctx)
		{
			File file = _getStorageFile();
			
			try (FileInputStream in = new FileInputStream(file); ObjectInputStream inputStream = _openInputStream(in))
			{
				return (StorageHolder)inputStream.readObject();
			}
			catch (IOException fileExc)
			{
				Log.d("File", "Unable to open preferences file. Creating new.");
			} 
			catch (Exception e)
			{
				Log.d("File", "Unable to read file");
			} 
			
			try (FileInputStream in = new FileInputStream(new File(ctx.getFilesDir(), kDraraTixPreferencesFile));
					ObjectInputStream inputStream = _openInputStream(in))
			{
				return (StorageHolder)inputStream.readObject();
			} 
			catch (IOException fileExc)
			{
				Log.d("File", "Unable to open preferences file.  Creating new.");
			} 
			catch (Exception e)
			{
				Log.d("File", "Unable to read preferences file");
			} 
			
			return new StorageHolder();
			
		}
		
		private void _save()
		{		
			ObjectOutputStream localObjObjectOutputStream;
			// Without mounted external storage the internal file is used.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				try
				{
					File file = _getStorageFile();
					localObjObjectOutputStream = new ObjectOutputStream(new FileOutputStream(file));
					localObjObjectOutputStream.writeObject(this);
					localObjObjectOutputStream.close();
					return;
				}
				catch (Exception e)
				{
				}
			}
			Log.d("File", "Unable to open file to save.  Trying local storage.");
			try
			{
				localObjObjectOutputStream = new ObjectOutputStream(new FileOutputStream(new File(_context.getFilesDir(), kDraraTixPreferencesFile)));
				localObjObjectOutputStream.writeObject(this);
				localObjObjectOutputStream.close();
			}
			catch (Exception e2)
			{
				Log.d("File", "Unable to open file to save to local storage.");
			}
		}
		
		public static StorageHolder getInstance(Context ctx)
		{			
			if (_instance == null)
			{
				_instance = _load(ctx);
				_instance._context = ctx;
			}
			
			return _instance;
		}
		
		public String getDeviceId()
		{ return _deviceId; }
		
		public void resetDataStorage()
		{
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File file = _getStorageFile();
				file.delete();
			}
			new File(_context.getFilesDir(), kDraraTixPreferencesFile).delete();
			setDeviceId(null);
		}
		
		public void setDeviceId(String deviceId)
		{
			_deviceId = deviceId;
			_save();
		}
	}
}
