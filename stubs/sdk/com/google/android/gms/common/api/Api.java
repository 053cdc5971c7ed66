// Stand-in for Play services base's Api: one of the APIs a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
}
