/*
 * Static, blocking HTTP helpers built on Apache DefaultHttpClient for the app's JSON API. Each
 * call creates its own client, adds the same identifying headers (device type, Android ID, app
 * version, app name) and, except for createUser and getLocation, replays every string stored under
 * "cookie_key" in the default SharedPreferences as a raw Cookie header. createUser,
 * processTorlaVelPayment and doAuthPut return an AuthResponse that also carries the
 * "_torlavel2_session_" cookie captured from the client's cookie store. The other methods return a
 * TorlaVelResponse or a bare HttpResponse. Every method blocks the calling thread until the server
 * answers or an IOException is thrown.
 */
package com.torlavel.challenge.common.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Holds no fields besides TAG. Because each method builds a new DefaultHttpClient, no in-memory
 * cookies carry over between calls; the only shared state is the "cookie_key" preference set.
 */
public class BlockingRestClient {
	public static final String TAG = "BlockingRestClient";

	/**
	 * Posts the JSON body without any stored cookies. Returns an AuthResponse holding the
	 * response, the raw body, the parsed User when parsing succeeds, and the session cookie or
	 * null. IOException from execute propagates to the caller after the finally block runs.
	 */
	public static AuthResponse createUser(Context context, String url,
			String body) throws IOException {
		// TextUtils.isEmpty is true for null as well as "", so a null body becomes "" here rather
		// than causing a NullPointerException at body.toString() below.
		if (TextUtils.isEmpty(body)) {
			body = "";
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		AuthResponse authResponse = new AuthResponse();
		// Only the connect phase is bounded, at 10000 ms; no socket read timeout is set, so
		// waiting for the response uses the client's default.
		HttpConnectionParams.setConnectionTimeout(httpclient
				.getParams(), 10000);

		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Accept", "application/json");
		httppost.addHeader("Content-Type", "application/json");
		httppost.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));

		// ANDROID_ID identifies the device to the server; it is read fresh on every call.
		httppost.addHeader(
				"X-Client-Id",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));

		httppost.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));

		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httppost.addHeader("X-App-Name", xAppName);
		// Logs each request header at debug level. No Cookie headers exist in this request, so
		// nothing here needs filtering, unlike processTorlaVelPayment.
		Header[] headers = httppost.getAllHeaders();
		for (Header header : headers) {
			Log.d(TAG, "header name: " + header.getName() + ", value: "
					+ header.getValue());
		}

		StringEntity se = new StringEntity(body.toString(), HTTP.UTF_8);
		se.setContentType("application/json");

		httppost.setEntity(se);

		try {
		HttpResponse response = httpclient.execute(httppost);
		// Reads the whole entity into a string inside the try block, because the connection
		// manager shutdown in finally makes the entity unreadable afterwards.
		String strData = EntityUtils.toString(response.getEntity());
		User torlaVelUser = null;
		// setResponse is only called inside this branch, so an empty body leaves the response,
		// data and strData all unset on the returned AuthResponse.
		if (!TextUtils.isEmpty(strData)) {
			authResponse.setResponse(response);

			// A JSONException is printed and swallowed. strData is still stored below, so the
			// caller can inspect the raw text when no User was produced.
			try {
				torlaVelUser = Utils.INSTANCE.parseUserJson(strData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (torlaVelUser != null) {
				authResponse.setData(torlaVelUser);
			}
			authResponse.setStrData(strData);
		}

		// Pick up the session cookie the server set on this client
		Cookie sessionInfo = null;
		// The cookie store belongs to this client alone, so it holds only cookies set during this
		// request. The loop keeps the last case-insensitive name match, and the cookie stays null
		// if the server set none.
		List<Cookie> cookies = httpclient.getCookieStore().getCookies();
		for (Cookie cookie : cookies) {
			if (cookie.getName().equalsIgnoreCase("_torlavel2_session_")) {
				sessionInfo = cookie;
			}
		}
		authResponse.setCookie(sessionInfo);
		return authResponse;
		} finally {
			// Runs on both success and exception, releasing the client's connections. No further
			// reads of the response entity are possible after this.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same flow as createUser, but it also sends the stored preference cookies and keeps them out
	 * of the debug log. It likewise parses the body into a User and captures the session cookie.
	 */
	public static AuthResponse processTorlaVelPayment(Context context,
			String url, String body) throws IOException {
		if (TextUtils.isEmpty(body)) {
			body = "";
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		AuthResponse authResponse = new AuthResponse();
		HttpConnectionParams.setConnectionTimeout(httpclient
				.getParams(), 10000);

		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Accept", "application/json");
		httppost.addHeader("Content-Type", "application/json");
		httppost.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));

		httppost.addHeader(
				"X-Client-Id",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));

		httppost.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));

		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httppost.addHeader("X-App-Name", xAppName);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to an empty set, so with nothing stored no Cookie header is added. The loop
		// iterates over a copy because the set returned by getStringSet is not to be modified.
		Set<String> cookiesHeader = sharedPreferences.getStringSet(
				"cookie_key",
				new HashSet<String>());
		Set<String> cookies = new HashSet<String>(cookiesHeader);
		Iterator<String> iter = cookies.iterator();
		while (iter.hasNext()) {
			String cookei = iter.next();
			// Each stored string becomes a separate Cookie header. HashSet iteration order is
			// unspecified, so the header order can vary between calls.
			httppost.addHeader("Cookie", cookei);
		}

		Header[] headers = httppost.getAllHeaders();
		for (Header header : headers) {
			// Session cookies are not written to the log
			if ("Cookie".equalsIgnoreCase(header.getName())) {
				continue;
			}
			Log.d(TAG, "header name: " + header.getName() + ", value: "
					+ header.getValue());
		}

		String strParams = body.toString();
		StringEntity se = new StringEntity(strParams, HTTP.UTF_8);
		se.setContentType("application/json");

		httppost.setEntity(se);

		try {
		HttpResponse response = httpclient.execute(httppost);
		String strData = EntityUtils.toString(response.getEntity());
		User torlaVelUser = null;
		if (!TextUtils.isEmpty(strData)) {
			authResponse.setResponse(response);

			try {
				torlaVelUser = Utils.INSTANCE.parseUserJson(strData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (torlaVelUser != null) {
				authResponse.setData(torlaVelUser);
			}
			authResponse.setStrData(strData);
		}

		Cookie sessionInfo = null;
		// The stored cookies go out as raw headers and are never placed in the cookie store. As a
		// result, this list holds only cookies the server set in its reply.
		List<Cookie> sessionCookies = httpclient.getCookieStore().getCookies();
		for (Cookie cookie : sessionCookies) {
			if (cookie.getName().equalsIgnoreCase("_torlavel2_session_")) {
				sessionInfo = cookie;
			}
		}
		authResponse.setCookie(sessionInfo);
		return authResponse;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Sends no Accept or Content-Type header, unlike the other JSON calls. It reads the body
	 * before shutdown and returns both the response and its text.
	 */
	public static TorlaVelResponse doGet(Context context, String url)
			throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		TorlaVelResponse dbResponse = new TorlaVelResponse();
		HttpConnectionParams.setConnectionTimeout(httpclient
				.getParams(), 10000);

		HttpGet httget = new HttpGet(url);

		httget.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));
		httget.addHeader("X-Client-Id", Settings.Secure.getString(
						context.getContentResolver(), Settings.Secure.ANDROID_ID));

		httget.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));
		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httget.addHeader("X-App-Name", xAppName);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Set<String> cookiesHeader = sharedPreferences.getStringSet(
				"cookie_key",
				new HashSet<String>());
		Set<String> cookies = new HashSet<String>(cookiesHeader);
		Iterator<String> iter = cookies.iterator();
		while (iter.hasNext()) {
			String cookei = iter.next();
			httget.addHeader("Cookie", cookei);
		}

		try {
			HttpResponse response = httpclient.execute(httget);
			dbResponse.setStrData(EntityUtils.toString(response.getEntity()));
			dbResponse.setResponse(response);
			return dbResponse;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	public static HttpResponse getLocation(Context context, String zip)
			throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpclient
				.getParams(), 10000);

		HttpGet httget = new HttpGet("http://ziptasticapi.com/" + zip);
		// The connection manager is not shut down here, so the caller can still read the returned
		// response's entity.
		HttpResponse response = httpclient.execute(httget);
		return response;
	}

	/**
	 * The sessionInfo argument is not read; cookies come only from preferences. No connection
	 * timeout is set, so the client default applies.
	 */
	public static TorlaVelResponse doDelete(Context context, Cookie sessionInfo,
			String url) throws IOException {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		TorlaVelResponse dbResponse = new TorlaVelResponse();

		HttpDelete httget = new HttpDelete(url);
		httget.addHeader("Accept", "application/json");
		httget.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));

		httget.addHeader(
				"X-Client-Id",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));

		httget.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));
		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httget.addHeader("X-App-Name", xAppName);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Set<String> cookiesHeader = sharedPreferences.getStringSet(
				"cookie_key",
				new HashSet<String>());
		Set<String> cookies = new HashSet<String>(cookiesHeader);
		Iterator<String> iter = cookies.iterator();
		while (iter.hasNext()) {
			String cookei = iter.next();
			httget.addHeader("Cookie", cookei);
		}

		// The entity is not read and the client is not shut down, so strData stays unset. Any body
		// must be read from the returned response.
		HttpResponse response = httpclient.execute(httget);
		dbResponse.setResponse(response);
		return dbResponse;
	}

	/**
	 * Unlike doPut, this always attaches an entity, which is empty when the body is null or "".
	 * The response is stored before its body is read, and both land on the returned object.
	 */
	public static TorlaVelResponse doPost(Context context, String url, String body)
			throws IOException {
		if (TextUtils.isEmpty(body)) {
			body = "";
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		TorlaVelResponse dbResponse = new TorlaVelResponse();
		HttpConnectionParams
				.setConnectionTimeout(httpclient.getParams(), 10000);

		HttpPost httppost = new HttpPost(url);
		httppost.addHeader("Accept", "application/json");
		httppost.addHeader("Content-Type", "application/json");
		httppost.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));

		httppost.addHeader(
				"X-Client-Id",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));

		httppost.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));

		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httppost.addHeader("X-App-Name", xAppName);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Set<String> cookiesHeader = sharedPreferences.getStringSet(
				"cookie_key",
				new HashSet<String>());
		Set<String> cookies = new HashSet<String>(cookiesHeader);
		Iterator<String> iter = cookies.iterator();
		while (iter.hasNext()) {
			String cookei = iter.next();
			httppost.addHeader("Cookie", cookei);
		}

		String strParams = body.toString();
		StringEntity se = new StringEntity(strParams, HTTP.UTF_8);
		se.setContentType("application/json");

		httppost.setEntity(se);

		try {
			HttpResponse response = httpclient.execute(httppost);
			dbResponse.setResponse(response);
			String responseStr = EntityUtils.toString(response.getEntity());
			dbResponse.setStrData(responseStr);

			return dbResponse;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Same headers and cookie handling as doPost, but the entity is attached only for a non-empty
	 * body.
	 */
	public static TorlaVelResponse doPut(Context context, String url, String body)
			throws IOException {
		if (TextUtils.isEmpty(body)) {
			body = "";
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		TorlaVelResponse dbResponse = new TorlaVelResponse();
		HttpConnectionParams
				.setConnectionTimeout(httpclient.getParams(), 10000);

		HttpPut httputpost = new HttpPut(url);
		httputpost.addHeader("Accept", "application/json");
		httputpost.addHeader("Content-Type", "application/json");
		httputpost.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));

		httputpost.addHeader(
				"X-Client-Id",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));

		httputpost.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));
		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httputpost.addHeader("X-App-Name", xAppName);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Set<String> cookiesHeader = sharedPreferences.getStringSet(
				"cookie_key",
				new HashSet<String>());
		Set<String> cookies = new HashSet<String>(cookiesHeader);
		Iterator<String> iter = cookies.iterator();
		while (iter.hasNext()) {
			String cookei = iter.next();
			httputpost.addHeader("Cookie", cookei);
		}

		// Body was already normalized to "" above, so this check skips the entity only for null or
		// empty input. The Content-Type header is still sent in that case.
		if (!TextUtils.isEmpty(body)) {
			String strParams = body.toString();
			StringEntity se = new StringEntity(strParams, HTTP.UTF_8);
			se.setContentType("application/json");
			httputpost.setEntity(se);
		}

		try {
			HttpResponse response = httpclient.execute(httputpost);
			dbResponse.setResponse(response);
			String responseStr = EntityUtils.toString(response.getEntity());
			dbResponse.setStrData(responseStr);

			return dbResponse;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * A PUT that returns an AuthResponse carrying the session cookie. Unlike createUser it never
	 * parses a User, and it always attaches an entity.
	 */
	public static AuthResponse doAuthPut(Context context, String url, String body)
			throws IOException {
		if (TextUtils.isEmpty(body)) {
			body = "";
		}

		DefaultHttpClient httpclient = new DefaultHttpClient();
		AuthResponse authResponse = new AuthResponse();
		HttpConnectionParams
				.setConnectionTimeout(httpclient.getParams(), 10000);

		HttpPut httputpost = new HttpPut(url);
		httputpost.addHeader("Accept", "application/json");
		httputpost.addHeader("Content-Type", "application/json");
		httputpost.addHeader("X-Device-Type", Utils.INSTANCE
				.getXDeviceType(context));

		httputpost.addHeader(
				"X-Client-Id",
				Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID));

		httputpost.addHeader("X-App-Version", Utils.INSTANCE
				.getAppVersion(context));
		String xAppName = com.torlavel.challenge.common.utils.Constants
				.getInstance().CLIENT_X_APP_NAME;
		httputpost.addHeader("X-App-Name", xAppName);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Set<String> cookiesHeader = sharedPreferences.getStringSet(
				"cookie_key",
				new HashSet<String>());
		Set<String> cookies = new HashSet<String>(cookiesHeader);
		Iterator<String> iter = cookies.iterator();
		while (iter.hasNext()) {
			String cookei = iter.next();
			httputpost.addHeader("Cookie", cookei);
		}

		String strParams = body.toString();
		StringEntity se = new StringEntity(strParams, HTTP.UTF_8);
		se.setContentType("application/json");
		httputpost.setEntity(se);

		try {
		HttpResponse response = httpclient.execute(httputpost);
		// The response is stored whether or not the body is empty, unlike createUser and
		// processTorlaVelPayment.
		authResponse.setResponse(response);
		String strData = EntityUtils.toString(response.getEntity());
		authResponse.setStrData(strData);

		Cookie sessionInfo = null;
		// As in processTorlaVelPayment, only cookies the server set during this request appear
		// here. The last "_torlavel2_session_" match wins, and the value is null when none was
		// set.
		List<Cookie> sessionCookies = httpclient.getCookieStore().getCookies();
		for (Cookie cookie : sessionCookies) {
			if (cookie.getName().equalsIgnoreCase("_torlavel2_session_")) {
				sessionInfo = cookie;
			}
		}

		authResponse.setCookie(sessionInfo);

		return authResponse;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
