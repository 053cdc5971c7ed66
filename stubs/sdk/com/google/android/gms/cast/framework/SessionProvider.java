// Stand-in for Play services cast framework's SessionProvider: the app names the type only (it adds
// no session providers).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
