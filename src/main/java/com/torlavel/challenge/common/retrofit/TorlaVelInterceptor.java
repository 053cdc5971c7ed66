package com.torlavel.challenge.common.retrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the app headers BlockingRestClient sends and one Cookie header per cookie saved under
 * "cookie_key". Headers the caller set, such as Authorization on login, are kept.
 */
public class TorlaVelInterceptor implements Interceptor {

	private Context mContext;

	public TorlaVelInterceptor(Context context) {
		mContext = context;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request.Builder builder = chain.request().newBuilder()
				.header("Accept", "application/json")
				.header("X-Device-Type", Utils.INSTANCE.getXDeviceType(mContext))
				.header("X-App-Version", Utils.INSTANCE.getAppVersion(mContext))
				.header("X-App-Name", Constants.getInstance().CLIENT_X_APP_NAME);

		// OkHttp rejects a null header value, so a device without an ANDROID_ID sends no client id.
		String clientId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (clientId != null) {
			builder.header("X-Client-Id", clientId);
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		Set<String> cookies = new HashSet<>(prefs.getStringSet("cookie_key", new HashSet<String>()));
		for (String cookie : cookies) {
			builder.addHeader("Cookie", cookie);
		}

		return chain.proceed(builder.build());
	}
}
