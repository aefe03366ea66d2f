/*
 * Stand-in (see AsyncHttpClient): the reply to one request, its HTTP status and its body.
 */
package com.e.a.a;

public class HttpResult {
	private final int status;
	private String body;

	HttpResult(int status, String body) {
		this.status = status;
		this.body = body;
	}

	/** The body */
	public String getBody() {
		return body;
	}

	/** The HTTP status, 0 when no reply came */
	public int getStatus() {
		return status;
	}

	/** Replaces the body */
	public void setBody(String body) {
		this.body = body;
	}
}
