package com.torlavel.challenge.common.glide;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

/**
 * A Glide RequestBuilder with the typed option methods the app uses.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    /**
     * Takes over the model and options of a request built by Glide's RequestManager.
     */
    GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    public GlideRequest<TranscodeType> centerCrop() {
        apply(RequestOptions.centerCropTransform());
        return this;
    }
}
