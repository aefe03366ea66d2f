/*
 * Fetches a URL's bytes into memory or into a file and reports the outcome through the status
 * field and an optional onFinish callback. The work runs on a new thread via start() or on the
 * caller's thread via await(). run() first serves the URL from bundled APK assets when AOB finds a
 * match. Otherwise it appends queued query parameters, sends any POST body, follows 301/302/303
 * redirects by hand and copies the response. Configure the object with addParameter, setPost and
 * onFinish before starting it, because run reads those fields when it begins.
 */
package com.renletor.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * status starts at DOWNLOADING, the int default of 0, and run or error moves it to SUCCESS or
 * ERROR.
 */
class AOBDownloader implements Runnable {
	public final static int SUCCESS = 1;
	public final static int ERROR = 2;
	public final static int DOWNLOADING = 0;
	
	String url;
	File toFile;
	byte[] data;
	int status;
	
	boolean isPost;
	String postData;
	
	/**
	 * Holds encoded key=value pairs joined by '&'; run appends them to url once and then clears
	 * this field.
	 */
	StringBuilder getParameters;
	
	Runnable onFinish;	
	
	// AOBDownloader is a small class for asynchronously downloading data from a URL.
	AOBDownloader(String url) {
		this.url = url;
		// A blank URL is only logged with a stack trace and construction continues; a null url
		// throws NullPointerException at trim().
		if (url.trim().equals("")) {
			AOB.logError("Blank URL");
			new RuntimeException("Blank URL").printStackTrace();
		}
	}
	
	AOBDownloader(String url, File toFile) {
		this.url = url;		
		this.toFile = toFile;
		if (url.trim().equals("")) {
			AOB.logError("Blank URL");
			new RuntimeException("Blank URL").printStackTrace();
		}
	}
	
	/**
	 * addParameter("a b", "x&y") followed by addParameter("c", "1") builds "a+b=x%26y&c=1".
	 */
	AOBDownloader addParameter(String key, String value) {
		if (getParameters == null) getParameters = new StringBuilder();
		else getParameters.append('&');
		try {
			getParameters.append(URLEncoder.encode(key, "UTF-8"))
						 .append('=')
						 .append(URLEncoder.encode(value, "UTF-8"));					
		} catch (UnsupportedEncodingException e) {}
		return this;
	}
	
	/**
	 * Blocks the calling thread for the whole download and callback, then returns this so results
	 * can be read at once.
	 */
	AOBDownloader await() {
		run();
		return this;
	}
	
	boolean error() {
		return status == ERROR;
	}
	
	/**
	 * Logs only when debug logging is on and the URL is not a video.mp4 or segments.json fetch,
	 * then marks ERROR and runs the callback; returning false lets callers write "return
	 * error(...)".
	 */
	boolean error(String msg) {
		boolean shouldLog = AOB.logDebug() && !url.contains("video.mp4") && !url.contains("segments.json");
		if (shouldLog) AOB.logError(msg);
		status = ERROR;
		onFinish();
		return false;
	}
	
	boolean isDownloading() {
		return status == DOWNLOADING;
	}
	
	boolean isFinished() {
		return status != DOWNLOADING;
	}
	
	void onFinish() {
		if (onFinish != null) onFinish.run();
	}
	
	AOBDownloader onFinish(Runnable onFinish) {
		this.onFinish = onFinish;
		return this;
	}
	
	// Starts an asynchronous download	
	AOBDownloader start() {
		new Thread(this).start();
		return this;
	}
	
	boolean success() {
		return status == SUCCESS;
	}
	
	AOBDownloader setPost(String data) {
		this.isPost = true;
		this.postData = data;
		return this;
	}
	
	/**
	 * Only meaningful after an in-memory download; while data is still null, the String
	 * constructor throws NullPointerException.
	 */
	String stringData() {
		String rslt = "";
		try {
			rslt = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) { /* leave rslt blank */ }
		return rslt;
	}
	
	JValue valueData() {
		return JValue.parse(stringData());
	}
	
	@Override public void run() {
		// Being offline only raises the flag; the asset lookup and the network attempt still run.
		if (!AOBNetwork.isConnected()) AOB.isPossiblyMissingData = true;
	
		if (AOB.apkAssets != null) {
			String assetName = AOB.findAsset(this.url);
			if (assetName != null) {
				// An asset is copied to toFile when one was given; otherwise its bytes become
				// data, which mirrors the two network branches below.
				if (toFile != null) AOB.copyAsset(assetName, toFile);
				else data = AOB.loadAssetAsBytes(assetName);
				if (AOB.logTrace()) AOB.logTrace("Loaded APK asset " + this.url);
				status = SUCCESS;
				onFinish();
				return;
			}
		}
	
		URLConnection c = null;
		
		BufferedInputStream is = null;
		try {
			try {
				try {
					if (getParameters != null) {
						url += "?" + getParameters;
						getParameters = null;
					}
				
					if (AOB.logTrace()) AOB.logTrace("Downloading ", url);				
					URL u = new URL(url);
					c = u.openConnection();
					if (c == null) {
						// Retry with the video placed in a "video/" subfolder.
						if (url.contains("video.mp4") && !url.contains("video/video.mp4")) {
							int idx = url.indexOf("video.mp4");
							String url2 = url.substring(0, idx) + "video/" + url.substring(idx);
							u = new URL(url2);
							c = u.openConnection();
							if (c == null) {
								error("Error connecting to " + this.url);
								return;
							}
						}
						else {
							error("Error connecting to " + this.url);
							return;
						}
					}
					// Timeouts are in milliseconds: 10 s per read and 15 s to connect.
					c.setReadTimeout(10000);
					c.setConnectTimeout(15000);
					c.setDoInput(true);
					if (c instanceof HttpURLConnection) {
						HttpURLConnection conn = (HttpURLConnection)c;
						// The body must be written before getResponseCode, which sends the
						// request.
						if (isPost) {
							conn.setRequestMethod("POST");
							if (postData != null) {
								c.setDoOutput(true);
								OutputStream os = c.getOutputStream();
								try {
									BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"), 1024);
									writer.write(postData); 
									writer.close();
									os.close();
								} catch (IOException e) {
									// Ignore
									os.close();
								} 
							}
						}
						
						// Follow redirections unless one leads to the market.
						redirects: while (true) {
							conn = (HttpURLConnection)c;
							// Automatic following is turned off so that each Location header can
							// be checked for a market: scheme before it is followed.
							conn.setInstanceFollowRedirects(false);
							int status = conn.getResponseCode();
							switch (status) {
							  case HttpURLConnection.HTTP_MOVED_PERM:
							  case HttpURLConnection.HTTP_MOVED_TEMP:
							  case HttpURLConnection.HTTP_SEE_OTHER: {
								String rurl = conn.getHeaderField("Location");
								if (AOB.logTrace()) AOB.logTrace("Redirecting to " + rurl);
								// A market: redirect counts as SUCCESS with no data and no file
								// written.
								if (rurl.startsWith("market:")) {
									// Once we reach the market, we have completed the 'download'
									this.status = SUCCESS;
									if (AOB.logTrace()) AOB.logTrace("Redirected to market:// - closing connection.");
									onFinish();
									return;
								}
								try {
									// The redirect response's streams are closed before the next
									// connection replaces c.
									c.getInputStream().close();
								} catch (IOException e) {}
								try {
									if (c instanceof HttpURLConnection) {
										InputStream es = ((HttpURLConnection)c).getErrorStream();
										if (es != null) es.close();
									}
								} catch (IOException e) {}										
								// A relative Location is resolved against the URL that answered.
								c = new URL(c.getURL(), rurl).openConnection();
								if (c == null) {
									error("Error connecting to " + rurl);
									return;
								}
								c.setReadTimeout(10000);
								c.setConnectTimeout(15000);
							  } break;
							  default:
								// Any other code leaves the loop; for 4xx/5xx codes the
								// getInputStream call below throws IOException, which is reported
								// as a connection error.
								break redirects;
							}
						}
					}
				
					is = new BufferedInputStream(c.getInputStream(), 1024);
				} catch (MalformedURLException e) {
					this.error("Malformed URL: " + url);
					AOB.logError(e.toString());
					e.printStackTrace();
					return;
				} catch (IOException e) {
					// Unable to connect
					this.error("Error connecting to " + url + "\n" + e);
					return;
				}
				
				if (toFile != null) {
					// Copy input stream to 'toFile'				
					BufferedOutputStream os;
					try {
						os = new BufferedOutputStream(new FileOutputStream(toFile), 1024);
					} catch (IOException ioe) {
						error("Error opening " + toFile);
						return;
					}
					int ch;
					try {
						while ((ch = is.read()) != -1) os.write(ch);
					} finally {
						os.close();
					}
				}
				else {
					// Copy input stream to data variable
					int length = c.getContentLength();
					// getContentLength returns -1 when the size is unknown; the value only sizes
					// the buffer, which still grows as needed.
					if (length == -1) length = 1024;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
					int ch;
					while ((ch = is.read()) != -1) baos.write(ch);
					data = baos.toByteArray();
				}
				// The status is set before onFinish runs, so the callback sees success() as true.
				this.status = SUCCESS;
				if (AOB.logTrace()) AOB.logTrace("Downloaded  ", url);
				
				// Make sure onFinish is called within the try-finally clause to guarantee cleanup.
				onFinish();
			} finally {
				if (is != null) is.close();
			}
		} catch (IOException e) {
			this.error("Error downloading " + url + "\n" + e);
		} catch (RuntimeException e) {
			// Just in case something crashes, don't crash the main program
			AOB.logError("Fatal internal error while downloading " + url);
			AOB.logError(e.toString());
			e.printStackTrace();
			// Any RuntimeException, including one from onFinish, disables AOB instead of crashing
			// the thread. A download that had not finished ends as an error.
			if (this.status == DOWNLOADING) this.error("Fatal internal error while downloading " + url);
			AOB.disable();
		} finally {
			// Regardless of error or not, close the connection streams (no resource leakage)
			if (c != null) {
				// Both streams are closed even after an error; getInputStream can throw again here
				// for error responses, which is why it is wrapped.
				try {		c.getInputStream().close();		} 
				catch (IOException e) {							}
				try {
					if (c instanceof HttpURLConnection) {
						InputStream es = ((HttpURLConnection)c).getErrorStream();
						if (es != null) es.close();
					}
				}
				catch (IOException e) {							}
			}
		}
	}
}
