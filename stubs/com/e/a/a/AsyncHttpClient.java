/*
 * Stand-in for the asynchronous HTTP client library that the offer wall's API layer calls (no
 * registry serves it): one request per client, built by its calls and run on a
 * worker thread with HttpURLConnection. The callback's processSuccessfulResult runs on the worker
 * thread after a 2xx reply, then success on the main thread; any other reply or a failure to
 * connect gives failedWithError on the main thread. gzip and deflate replies are decoded.
 */
package com.e.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class AsyncHttpClient {
	/** The request's callback */
	public interface ResponseHandler {
		void processSuccessfulResult(AsyncHttpClient client, HttpResult result);

		void success(AsyncHttpClient client, HttpResult result);

		void failedWithError(AsyncHttpClient client, int status, HttpResult result);
	}

	private static final Handler mainThread = new Handler(Looper.getMainLooper());

	private final String baseUrl;
	private String path = "";
	private byte[] body;
	private String contentType;
	private String query;
	private Properties headers = new Properties();
	private volatile boolean cancelled;

	private AsyncHttpClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** A client for requests below baseUrl */
	public static AsyncHttpClient forBaseUrl(String baseUrl) {
		return new AsyncHttpClient(baseUrl);
	}

	/** The request's path, relative to the base URL */
	public AsyncHttpClient path(String relativePath) {
		this.path = relativePath;
		return this;
	}

	/** A POST of body with this content type and these headers */
	public AsyncHttpClient post(ByteArrayOutputStream body, String contentType, Properties headers) {
		this.body = body.toByteArray();
		this.contentType = contentType;
		this.headers = headers;
		return this;
	}

	/** A GET with these query parameters; headers follow with headers(Properties) */
	public AsyncHttpClient get(LinkedHashMap<String, String> params) {
		StringBuilder q = new StringBuilder();
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (q.length() > 0) {
					q.append('&');
				}
				q.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		this.query = q.toString();
		return this;
	}

	public AsyncHttpClient headers(Properties headers) {
		this.headers = headers;
		return this;
	}

	/** Runs the request on a worker thread of the given priority (1 to 10) */
	public void execute(final ResponseHandler callback, int threadPriority) {
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				sendRequest(callback);
			}
		}, "AsyncHttpClient " + path);
		worker.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, threadPriority)));
		worker.start();
	}

	/** Cancels the request: no callback follows */
	public void cancel() {
		cancelled = true;
	}

	private void sendRequest(final ResponseHandler callback) {
		int status = 0;
		String text;
		try {
			String url = baseUrl + path + (query != null && query.length() > 0 ? "?" + query : "");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			for (String name : headers.stringPropertyNames()) {
				connection.setRequestProperty(name, headers.getProperty(name));
			}
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			status = connection.getResponseCode();
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			text = read(in, connection.getContentEncoding());
			connection.disconnect();
		} catch (IOException e) {
			text = e.toString();
		}
		if (cancelled) {
			return;
		}
		final HttpResult result = new HttpResult(status, text);
		final boolean ok = status >= 200 && status <= 299;
		if (ok) {
			callback.processSuccessfulResult(this, result);
		}
		final int replyStatus = status;
		mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				if (ok) {
					callback.success(AsyncHttpClient.this, result);
				} else {
					callback.failedWithError(AsyncHttpClient.this, replyStatus, result);
				}
			}
		});
	}

	private static String read(InputStream in, String encoding) throws IOException {
		if (in == null) {
			return "";
		}
		if ("gzip".equalsIgnoreCase(encoding)) {
			in = new GZIPInputStream(in);
		} else if ("deflate".equalsIgnoreCase(encoding)) {
			in = new InflaterInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
