// Stand-in for Play services cast framework's OptionsProvider: the app class named by the manifest
// meta-data com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME; CastContext asks it
// for the CastOptions.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {

    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
