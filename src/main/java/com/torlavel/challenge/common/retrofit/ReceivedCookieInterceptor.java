/*
 * Stores the session cookie from each response: of the Set-Cookie headers, it keeps only those
 * containing the session marker and writes them as one string set under "cookie_key" in the
 * default shared preferences. If no header matches, the stored set is left as it was, and the
 * response is always returned unchanged.
 */
package com.torlavel.challenge.common.retrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ReceivedCookieInterceptor implements Interceptor {

	private Context mContext;

	public ReceivedCookieInterceptor(Context context) {
		mContext = context;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);

		if (!response.headers("Set-Cookie").isEmpty()) {
			HashSet<String> cookies = new HashSet<>();
			for (String header : response.headers("Set-Cookie")) {
				if (header.contains("_torlavel2_session_")) {
					cookies.add(header);
				}
			}

			if (cookies.size() > 0) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				// commit() writes synchronously on the network thread and replaces the whole
				// stored set, so an older session cookie is not kept alongside the new one.
				editor.putStringSet("cookie_key", cookies).commit();
			}
		}

		return response;
	}
}
