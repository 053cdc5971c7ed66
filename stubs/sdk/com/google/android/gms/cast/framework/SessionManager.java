// Stand-in for Play services cast framework's SessionManager: the cast session of the app, if any.
// No cast device is around, so no session exists until a test starts one.
//
// The rules it follows:
// - startSession() is a test hook: a cast device was picked from the route button. With no current
//   session it makes one and tells the listeners onSessionStarting, then onSessionStarted; the cast
//   state goes to CONNECTING, then CONNECTED. With a session already there it does nothing.
// - endCurrentSession(stopCasting) ends the current session: onSessionEnding while it is still
//   current and connected, then it is dropped and onSessionEnded(session, 0) follows; the cast state
//   goes to NOT_CONNECTED (the device is still around).
// - Listeners are told at once, on the caller's thread; one may remove itself while being told.
package com.google.android.gms.cast.framework;

import java.util.concurrent.CopyOnWriteArraySet;

public class SessionManager {

    private final CastContext mCastContext;
    private final CopyOnWriteArraySet<SessionManagerListener<CastSession>> mListeners = new CopyOnWriteArraySet<>();
    private CastSession mCurrentSession;
    private int mSessionCount;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentSession() {
        return mCurrentSession;
    }

    public CastSession getCurrentCastSession() {
        return mCurrentSession;
    }

    /**
     * Test hook: starts a session on a picked cast device and returns the current session.
     */
    public CastSession startSession() {
        if (mCurrentSession != null) {
            return mCurrentSession;
        }
        CastSession session = new CastSession();
        mCurrentSession = session;
        mCastContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionStarting(session);
        }
        session.setConnected();
        mCastContext.setCastState(CastState.CONNECTED);
        String sessionId = "session-" + (++mSessionCount);
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionStarted(session, sessionId);
        }
        return session;
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mCurrentSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionEnding(session);
        }
        session.setEnded();
        mCurrentSession = null;
        mCastContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> listener : mListeners) {
            listener.onSessionEnded(session, 0);
        }
    }
}
