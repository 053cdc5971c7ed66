// Stand-in for Play services fitness' SessionStopResult: the outcome of SessionsApi.stopSession.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Status;

public class SessionStopResult {

    private final Status mStatus;

    public SessionStopResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
