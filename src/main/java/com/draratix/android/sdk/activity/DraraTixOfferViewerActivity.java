/*
 * Builds its screen in code as a full-size web view with a full-size loading view above it in one
 * FrameLayout, so the loading view covers the page until onPageFinished hides it. Every page load
 * passes through shouldOverrideUrlLoading into handlePlayerUrl, which acts on draratix: commands.
 * Commands that end the offer go through finishWith, and completion goes through completeOffer
 * first so that OfferHolder stops handing out its held offers. The web traffic command keeps the
 * viewer open, and onActivityResult loads the returned completion URL back into the player.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.draratix.android.sdk.DraraTixHelper;
import com.draratix.android.sdk.api.data.DataUtils;
import com.draratix.android.sdk.api.data.Offer;
import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.api.data.UiComponents;
import com.draratix.android.sdk.api.data.WebTrafficObject;
import com.draratix.android.sdk.service.ApplicationInstallService;
import com.draratix.android.sdk.utility.ApiHelper;
import com.draratix.android.sdk.utility.ApplicationInstallHolder;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;
import com.draratix.android.sdk.utility.ImageCacheManager;
import com.draratix.android.sdk.utility.OfferHolder;
import com.draratix.android.sdk.utility.SizeConstraint;

/**
 * Shows an offer in the offer player, a web page at ApiHelper.getOfferPlayerUrl, with the loading
 * screen over it until the page has loaded. The player tells the viewer what to do by opening
 * draratix: URLs: "draratix://completed", "draratix://cancelled", "draratix://webtraffic?data="
 * with a WebTrafficObject's JSON (the pages are walked in DraraTixWebTrafficActivity, and its
 * completion URL is loaded back into the player) and "draratix://appinstall?app_id=&app_name=
 * &completion_url=" (ApplicationInstallService takes the user to the store and watches for the
 * install). Opened with an ApplicationInstallHolder, after the install, the viewer loads the
 * holder's completion URL and the offer is completed. Results are those that
 * DraraTixHelper.processActivityResult reads; the offer travels back under OFFER_KEY.
 */
public class DraraTixOfferViewerActivity extends Activity {
	private static final String TAG = DraraTixOfferViewerActivity.class.getSimpleName();
	public static final String OFFER_KEY = "&%&hyprmx_offerkey()*";
	public static final String SCHEME = "draratix";
	static final int WEB_TRAFFIC_REQUEST_CODE = 2;

	private Offer _offer;
	private ApplicationInstallHolder _holder;
	WebView _webView;
	View _loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both values come from the launching intent. When an install holder is present, the first
		// page loaded at the end of onCreate is its completion URL instead of the player.
		_offer = (Offer) getIntent().getSerializableExtra(OFFER_KEY);
		_holder = (ApplicationInstallHolder) getIntent().getSerializableExtra(ApplicationInstallService.HOLDER_KEY);
		// Without an offer or an initialized helper there is nothing to build the player URL from,
		// so the viewer ends at once with NO_OFFER_AVAILABLE; the early return leaves _webView and
		// _loadingView unset.
		if (_offer == null || DraraTixHelper.getInstance() == null) {
			finishWith(DraraTixHelper.NO_OFFER_AVAILABLE);
			return;
		}

		FrameLayout root = new FrameLayout(this);
		_webView = new WebView(this);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the web view from loading draratix: URLs, which carry
				// commands rather than pages; any other scheme returns false and loads as usual.
				return handlePlayerUrl(Uri.parse(url));
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Any finished page hides the loading view. The offer completes only when the
				// finished URL is exactly the string of the holder's completion URL.
				_loadingView.setVisibility(View.GONE);
				if (_holder != null && url.equals(_holder.completionURL)) {
					completeOffer();
				}
			}
		});
		root.addView(_webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_loadingView = createLoadingView();
		// Added after the web view, the loading view is drawn on top of it.
		root.addView(_loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(root);

		// After an install the player is not started over: the holder's completion URL is loaded,
		// and its onPageFinished completes the offer.
		if (_holder != null) {
			_webView.loadUrl(_holder.completionURL);
		} else {
			// The player URL is built from the shared request properties, this offer's id, the
			// distributor id and the offer's reward token.
			_webView.loadUrl(ApiHelper.getOfferPlayerUrl(OfferHolder.getInstance().getProperties(), _offer.getId(),
					DraraTixHelper.getInstance().getDistributorId(), _offer.getRewardToken()));
		}
	}

	/**
	 * The server's loading screen (background colour and image) when the offers response has one,
	 * else a spinner.
	 */
	private View createLoadingView() {
		OffersAvailableResponse response = OfferHolder.getInstance().getCurrentOffers();
		// Falls back to a centred spinner when no offers response is held or it has no loading
		// screen; the null checks run before hasLoadingScreen is asked.
		if (response == null || response.getUiComponents() == null || !response.hasLoadingScreen()) {
			FrameLayout spinner = new FrameLayout(this);
			spinner.addView(new ProgressBar(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
			return spinner;
		}
		UiComponents.WebViewLoadingScreen screen = response.getWebViewLoadingScreen();
		final ImageView loading = new ImageView(this);
		loading.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		loading.setBackgroundColor(DraraTixViewUtilities.getColor(1.0f, screen.getWebLoadingBackgroundColorString()));
		// The image is fetched for the display width with no height limit; until it arrives the
		// view shows only its background colour, and a failure leaves it that way.
		DraraTixViewUtilities.fetchAppropriateImageForSize(screen.getWebLoadingScreenImage(),
				SizeConstraint.forWidth(DraraTixViewUtilities.getDisplayWidth(this)), new ImageCacheManager.OnImageLoadedListener() {
					@Override
					public void onImageLoaded(final String url, Object image) {
						// The drawable is set through post, on the view's UI thread, and the
						// bitmap is read back from the cache by url rather than taken from the
						// image argument.
						loading.post(new Runnable() {
							@Override
							public void run() {
								Bitmap bitmap = ImageCacheManager.getInstance().getBitmapFromCache(url);
								loading.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
							}
						});
					}

					@Override
					public void onLoadFailure(String url, Object image) {
						Log.v(TAG, "Loading screen image failed: " + url);
					}
				});
		return loading;
	}

	/**
	 * @return whether the URL was the player's and is handled here
	 */
	boolean handlePlayerUrl(Uri uri) {
		if (!SCHEME.equals(uri.getScheme())) {
			return false;
		}
		String action = uri.getHost();
		if ("completed".equals(action)) {
			completeOffer();
		} else if ("cancelled".equals(action)) {
			finishWith(DraraTixHelper.OFFER_CANCELLED);
		} else if ("webtraffic".equals(action)) {
			// A data parameter that fails to parse is only logged: the viewer stays on the player
			// and the URL still counts as handled.
			try {
				WebTrafficObject traffic = DataUtils.inflate(uri.getQueryParameter("data"), WebTrafficObject.class);
				Intent intent = new Intent(this, DraraTixWebTrafficActivity.class);
				intent.putExtra(DraraTixWebTrafficActivity.kWebTrafficObjectKey, traffic);
				startActivityForResult(intent, WEB_TRAFFIC_REQUEST_CODE);
			} catch (Exception e) {
				Log.e(TAG, "Bad web traffic offer: " + uri, e);
			}
		} else if ("appinstall".equals(action)) {
			// The app id, name, completion URL and this offer go to ApplicationInstallService; the
			// viewer itself is not finished here.
			ApplicationInstallHolder holder = new ApplicationInstallHolder();
			holder.appId = uri.getQueryParameter("app_id");
			holder.appName = uri.getQueryParameter("app_name");
			holder.completionURL = uri.getQueryParameter("completion_url");
			holder.offer = _offer;
			Intent intent = new Intent(this, ApplicationInstallService.class);
			intent.putExtra(ApplicationInstallService.HOLDER_KEY, holder);
			startService(intent);
		} else {
			// Unknown commands are logged and still swallowed, so the web view does not try to
			// load a draratix: URL.
			Log.w(TAG, "Unknown player action: " + uri);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the web traffic request is handled. Success with data loads its completion URL into
		// the player rather than finishing here; a cancel or missing data ends the offer as
		// cancelled.
		if (requestCode == WEB_TRAFFIC_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null) {
				_webView.loadUrl(data.getStringExtra(DraraTixWebTrafficActivity.COMPLETION_URL_KEY));
			} else {
				finishWith(DraraTixHelper.OFFER_CANCELLED);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back always cancels the offer, without first stepping back through the web view's
		// history.
		finishWith(DraraTixHelper.OFFER_CANCELLED);
	}

	private void completeOffer() {
		// Marks the held offers as used, so the next OfferHolder request goes to the server.
		OfferHolder.getInstance().offersHaveBeenShown();
		finishWith(DraraTixHelper.OFFER_COMPLETED);
	}

	private void finishWith(int resultCode) {
		Intent data = new Intent();
		// The offer goes back with every result, including NO_OFFER_AVAILABLE, where it may be
		// null.
		data.putExtra(OFFER_KEY, _offer);
		setResult(resultCode, data);
		finish();
	}
}
