package com.torlavel.challenge.common.glide;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * Hand-written form of the entry point Glide's annotation processor generates: with() gives the
 * same lifecycle-bound requests as Glide.with(), wrapped so that loads offer the typed option
 * methods (centerCrop) that Glide 4.8's RequestBuilder lacks.
 */
public final class GlideApp {

    private GlideApp() {
    }

    /**
     * An Activity context binds the requests to that activity, as in Glide.with(Activity).
     */
    public static GlideRequests with(Context context) {
        return new GlideRequests(Glide.with(context));
    }
}
