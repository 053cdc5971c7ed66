package com.torlavel.challenge.common.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.torlavel.challenge.common.service.DBEventsService;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Sends the app's analytics events to the server through DBEventsService (POST /api/v1/events),
 * which adds the visit id. Registered as activity lifecycle callbacks by the Application; it
 * tracks nothing on its own from them.
 */
public class WODAnalyticsApi implements Application.ActivityLifecycleCallbacks {

	private static final String PURCHASE_EVENT = "purchase";

	private Context mContext;

	public WODAnalyticsApi(Context context) {
		mContext = context.getApplicationContext();
	}

	public void trackEvent(String event) {
		trackEvent(event, new HashMap<String, String>(), null);
	}

	/**
	 * Every attribute is sent as its string form.
	 */
	public void trackEvent(String event, Bundle attributes) {
		trackEvent(event, toProperties(attributes), null);
	}

	/**
	 * Sent as a "purchase" event with the attributes plus the amount and sku.
	 */
	public void trackPurchase(BigDecimal amount, int sku, Bundle attributes) {
		HashMap<String, String> properties = toProperties(attributes);
		properties.put("amount", amount.toPlainString());
		properties.put("sku", Integer.toString(sku));
		trackEvent(PURCHASE_EVENT, properties, null);
	}

	/**
	 * options may be null.
	 */
	public void trackEvent(String event, HashMap<String, String> properties, HashMap<String, String> options) {
		DBEventsService.Companion.HandleEvent(mContext, event, properties, options);
	}

	private static HashMap<String, String> toProperties(Bundle attributes) {
		HashMap<String, String> properties = new HashMap<>();
		if (attributes != null) {
			for (String key : attributes.keySet()) {
				Object value = attributes.get(key);
				if (value != null) {
					properties.put(key, String.valueOf(value));
				}
			}
		}
		return properties;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
