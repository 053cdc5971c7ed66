// Stand-in for Play services cast framework's CastSession: one session with a cast device, made by
// SessionManager. It is connecting from its start until SessionManager reports it started, connected
// until it ends, and neither after. Its RemoteMediaClient keeps the media of the session.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {

    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int ENDED = 2;

    private final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient();
    private int mState = CONNECTING;

    CastSession() {
    }

    public boolean isConnected() {
        return mState == CONNECTED;
    }

    public boolean isConnecting() {
        return mState == CONNECTING;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    void setConnected() {
        mState = CONNECTED;
    }

    void setEnded() {
        mState = ENDED;
    }
}
