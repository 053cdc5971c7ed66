// Stand-in for Play services fitness' Fitness (the GoogleApiClient-era entry point): the APIs a
// client is built with and the config and sessions APIs the app calls. Nothing reaches Google Fit;
// the stand-in APIs keep what they are told (see ConfigApi and SessionsApi).
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {

    public static final Api CONFIG_API = new Api();
    public static final Api SESSIONS_API = new Api();
    public static final Api HISTORY_API = new Api();

    public static final ConfigApi ConfigApi = new ConfigApi();
    public static final SessionsApi SessionsApi = new SessionsApi();

    private Fitness() {
    }
}
