package com.draratix.android.sdk.utility;

import com.e.a.a.a_2;
import com.e.a.a.f;
import com.draratix.android.sdk.api.data.DataUtils;

public class ApiRequestHandler<T> implements a_2.a_3 {
	
	public interface OnRequestFinishedListener {
		void requestFinished(ApiRequestHandler<?> handler);
	}
	
	private ApiHelper.OnComplete<T> _listener = null;
	private final Class<T> _type;
	private int _tag;
	private T _storage = null;
	private final a_2 _client;
	private f _result;
	private OnRequestFinishedListener _requestFinishedListener = null;
	
	public ApiRequestHandler(a_2 client, ApiHelper.OnComplete<T> listener, Class<T> type) {
		this(client, listener, type, 0);
	}
	
	private ApiRequestHandler(a_2 client, ApiHelper.OnComplete<T> listener, Class<T> type, int tag) {
		_client = client;
		_listener = listener;
		_type = type;
		_tag = tag;
	}
	
	@SuppressWarnings("unchecked")
	public void attach(ApiHelper.OnComplete<?> listener) {
		_listener = (ApiHelper.OnComplete<T>) listener;
		if (_storage != null) {
			_listener.onSuccess(_storage, _result, this);
			if (_requestFinishedListener != null) {
				_requestFinishedListener.requestFinished(this);
			}
			_result.a((String) null);
		}
	}
	
	public void detach(boolean cancelRequest) {
		if (cancelRequest) {
			_client.b();
			// An earlier detach may have dropped the listener already.
			if (_listener != null) {
				_listener.onCancel(this);
			}
		}
		_listener = null;
	}
	
	@Override
	public void failedWithError(a_2 asycnClient, int failCode, f msg) {
		if (_listener != null) {
			_listener.onFailure(failCode, msg.b(), this);
		}
		
		if (_requestFinishedListener != null) {
			_requestFinishedListener.requestFinished(this);
		}
		
		msg.a((String) null);
	}
	
	public a_2 getClient() {
		return _client;
	}
	
	public int getRequestTag() {
		return _tag;
	}
	
	public Class<T> getType() {
		return _type;
	}
	
	@Override
	public void processSuccessfulResult(a_2 asyncClient,
			f msg) {
		// Parse returned String and cast to casting class
		try {
			_storage = DataUtils.inflate(msg.b(), _type);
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
	
	@Override
	public void success(a_2 asyncClient, f msg) {
		if (_listener != null) {
			if (_storage != null) {
				_result = msg;
				_listener.onSuccess(_storage, _result, this);
			}
			else {
				_listener.onFailure(msg.c(), msg.b(), this);
			}
		}
		
		if (_requestFinishedListener != null) {
			_requestFinishedListener.requestFinished(this);
		}
		
		msg.a((String) null);
	}
	
}
