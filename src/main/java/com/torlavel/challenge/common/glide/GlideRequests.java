package com.torlavel.challenge.common.glide;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.view.View;

import com.bumptech.glide.RequestManager;

/**
 * The requests GlideApp.with() returns: loads go through Glide's RequestManager and come back as
 * GlideRequest, which adds centerCrop().
 */
public class GlideRequests {

    private final RequestManager mRequestManager;

    GlideRequests(RequestManager requestManager) {
        mRequestManager = requestManager;
    }

    public GlideRequest<Drawable> load(String string) {
        return new GlideRequest<>(Drawable.class, mRequestManager.load(string));
    }

    public GlideRequest<Drawable> load(@DrawableRes Integer resourceId) {
        return new GlideRequest<>(Drawable.class, mRequestManager.load(resourceId));
    }

    public void clear(View view) {
        mRequestManager.clear(view);
    }
}
