/*
 * Adapts AsyncHttpClient callbacks to an OnComplete listener. processSuccessfulResult parses the
 * body into T and stores it. success then gives the stored object to the listener, or reports
 * onFailure with the HTTP status when nothing was stored. The listener can be detached and
 * attached again, and attach replays a stored result. An optional finished listener hears each
 * outcome, and bodies are cleared after they are delivered.
 */
package com.draratix.android.sdk.utility;

import com.e.a.a.AsyncHttpClient;
import com.e.a.a.HttpResult;
import com.draratix.android.sdk.api.data.DataUtils;

public class ApiRequestHandler<T> implements AsyncHttpClient.ResponseHandler {
	
	public interface OnRequestFinishedListener {
		void requestFinished(ApiRequestHandler<?> handler);
	}
	
	private ApiHelper.OnComplete<T> _listener = null;
	private final Class<T> _type;
	/**
	 * Defaults to 0 through the public constructor and can be changed with setRequestTag.
	 */
	private int _tag;
	private T _storage = null;
	private final AsyncHttpClient _client;
	private HttpResult _result;
	private OnRequestFinishedListener _requestFinishedListener = null;
	
	public ApiRequestHandler(AsyncHttpClient client, ApiHelper.OnComplete<T> listener, Class<T> type) {
		this(client, listener, type, 0);
	}
	
	private ApiRequestHandler(AsyncHttpClient client, ApiHelper.OnComplete<T> listener, Class<T> type, int tag) {
		_client = client;
		_listener = listener;
		_type = type;
		_tag = tag;
	}
	
	/**
	 * If a result was stored while no listener was attached, it is delivered straight away and its
	 * body is cleared. A null listener here would throw when a result is stored.
	 */
	@SuppressWarnings("unchecked")
	public void attach(ApiHelper.OnComplete<?> listener) {
		_listener = (ApiHelper.OnComplete<T>) listener;
		if (_storage != null) {
			_listener.onSuccess(_storage, _result, this);
			if (_requestFinishedListener != null) {
				_requestFinishedListener.requestFinished(this);
			}
			_result.setBody(null);
		}
	}
	
	/**
	 * The listener is dropped whether or not the request is cancelled, so later callbacks go
	 * nowhere until attach is called. A stored result is kept for attach.
	 */
	public void detach(boolean cancelRequest) {
		if (cancelRequest) {
			_client.cancel();
			// An earlier detach may have dropped the listener already.
			if (_listener != null) {
				_listener.onCancel(this);
			}
		}
		_listener = null;
	}
	
	@Override
	public void failedWithError(AsyncHttpClient asyncClient, int failCode, HttpResult msg) {
		if (_listener != null) {
			_listener.onFailure(failCode, msg.getBody(), this);
		}
		
		if (_requestFinishedListener != null) {
			_requestFinishedListener.requestFinished(this);
		}
		
		// The listener gets the body before this line, so a listener that needs the text must copy
		// it during the callback.
		msg.setBody(null);
	}
	
	public AsyncHttpClient getClient() {
		return _client;
	}
	
	public int getRequestTag() {
		return _tag;
	}
	
	public Class<T> getType() {
		return _type;
	}
	
	/**
	 * A parse error is only printed, which leaves _storage null; success then reports onFailure
	 * with the response status.
	 */
	@Override
	public void processSuccessfulResult(AsyncHttpClient asyncClient,
			HttpResult msg) {
		// Parse returned String and cast to casting class
		try {
			_storage = DataUtils.inflate(msg.getBody(), _type);
			_result = msg;
		} catch (Exception e) {
			e.printStackTrace();
		} // will fail if unable to cast to class
		
		if (_requestFinishedListener != null) {
			_requestFinishedListener.requestFinished(this);
		}
	}
	
	public void setOnRequestFinishedListener(OnRequestFinishedListener listener) {
		_requestFinishedListener = listener;
	}
	
	public void setRequestTag(int tag) {
		_tag = tag;
	}
	
	/**
	 * This relies on processSuccessfulResult having run first; if it has not, _storage is null and
	 * the listener gets onFailure.
	 */
	@Override
	public void success(AsyncHttpClient asyncClient, HttpResult msg) {
		if (_listener != null) {
			if (_storage != null) {
				_result = msg;
				_listener.onSuccess(_storage, _result, this);
			}
			else {
				_listener.onFailure(msg.getStatus(), msg.getBody(), this);
			}
		}
		
		if (_requestFinishedListener != null) {
			_requestFinishedListener.requestFinished(this);
		}
		
		msg.setBody(null);
	}
	
}
