// Stand-in for Play services base's Scope: an OAuth scope a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    public String getScopeUri() {
        return mScopeUri;
    }
}
