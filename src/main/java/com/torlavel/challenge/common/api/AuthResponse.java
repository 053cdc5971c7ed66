package com.torlavel.challenge.common.api;

import org.apache.http.cookie.Cookie;

/**
 * A TorlaVelResponse that also carries the session cookie the server set. The cookie is null when
 * the server set none.
 */
public class AuthResponse extends TorlaVelResponse {

	private Cookie cookie;

	public AuthResponse() {

	}

	public void setCookie(Cookie cookie) {
		this.cookie = cookie;
	}

	public Cookie getCookie() {
		return cookie;
	}
}
