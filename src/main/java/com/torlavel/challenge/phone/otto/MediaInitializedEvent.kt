package com.torlavel.challenge.phone.otto

import android.support.v4.media.session.MediaSessionCompat

/**
 * The media session is ready; controls connect to it through its token.
 */
class MediaInitializedEvent(val token: MediaSessionCompat.Token?)
