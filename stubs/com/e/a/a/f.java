/*
 * Stand-in (see a_2): the reply to one request, its HTTP status and its body.
 */
package com.e.a.a;

public class f {
	private final int status;
	private String body;

	f(int status, String body) {
		this.status = status;
		this.body = body;
	}

	/** The body */
	public String b() {
		return body;
	}

	/** The HTTP status, 0 when no reply came */
	public int c() {
		return status;
	}

	/** Replaces the body */
	public void a(String body) {
		this.body = body;
	}
}
