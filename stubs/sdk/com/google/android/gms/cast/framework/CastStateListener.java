// Stand-in for Play services cast framework's CastStateListener.
package com.google.android.gms.cast.framework;

public interface CastStateListener {

    void onCastStateChanged(int newState);
}
