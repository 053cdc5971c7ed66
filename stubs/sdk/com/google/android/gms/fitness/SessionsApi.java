// Stand-in for Play services fitness' SessionsApi: keeps the sessions the app starts and stops.
//
// The rules it follows:
// - startSession keeps a copy of the session, ongoing, and answers success.
// - stopSession ends the kept ongoing sessions with that identifier (end time now) and answers
//   success; with none, it still answers success, as the real one does.
// - getSessions(Context) is a test hook: the sessions kept for this app, in start order. They belong
//   to the Application, so a new Application (a new test) starts with none.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.result.SessionStopResult;

import java.util.ArrayList;
import java.util.List;

public class SessionsApi {

    private Context mApplication;
    private final List<Session> mSessions = new ArrayList<>();

    SessionsApi() {
    }

    /**
     * Test hook: the sessions kept for the app of this context.
     */
    public List<Session> getSessions(Context context) {
        Context application = context.getApplicationContext();
        if (application != mApplication) {
            mApplication = application;
            mSessions.clear();
        }
        return mSessions;
    }

    public PendingResult<Status> startSession(GoogleApiClient client, Session session) {
        getSessions(client.getContext()).add(session.copy());
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<SessionStopResult> stopSession(GoogleApiClient client, String identifier) {
        long now = System.currentTimeMillis();
        for (Session session : getSessions(client.getContext())) {
            if (session.isOngoing() && session.getIdentifier().equals(identifier)) {
                session.end(now);
            }
        }
        return new PendingResult<>(new SessionStopResult(Status.RESULT_SUCCESS));
    }
}
