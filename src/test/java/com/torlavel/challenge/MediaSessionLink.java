/*
 * Joins Robolectric's MediaSession and MediaController inside the test process through three
 * shadows and two static collections. The session shadow records itself under its token whenever a
 * callback, playback state or metadata is set, keeps the latest state and metadata, and passes
 * each change to the registered controllers carrying the same token. The controller shadow answers
 * its getters from that linked session and joins the controller list once it registers a callback.
 * Transport commands find the session through their controller's token and post to the session
 * callback's handler, so a test must run that handler's looper before the callback sees them. The
 * session shadow's reset clears both collections together.
 */
package com.torlavel.challenge;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * On a device the system's media session service joins a MediaSession to the MediaControllers made from its token:
 * it hands the controllers the session's state and metadata, and their transport commands to the session's callback.
 * Robolectric has no such service: its MediaController holds only what a test sets and the session's controller binder
 * drops every command, so a MediaControllerCompat's transport never reaches the MediaSessionCompat callback and its
 * callbacks never hear of the session. These shadows (for a test's @Config) join them in this process, on the threads
 * the real service would use: the session callback's handler, and each controller callback's handler.
 */
public final class MediaSessionLink {

    /**
     * An identity map, so a controller finds its session only when getSessionToken returns the
     * very Token instance the session returned, not merely an equal one.
     */
    private static final Map<MediaSession.Token, LinkedSession> SESSIONS = new IdentityHashMap<>();
    /**
     * Controllers that have registered at least one callback; unregistering leaves them here until
     * reset, and tellControllers picks out the ones for a given session by token.
     */
    private static final List<LinkedController> CONTROLLERS = new ArrayList<>();

    private MediaSessionLink() {
    }

    @Implements(value = MediaSession.class)
    public static class LinkedSession extends ShadowMediaSession {

        @RealObject
        private MediaSession mSession;
        private MediaSession.Callback mCallback;
        private Handler mHandler;
        private PlaybackState mState;
        private MediaMetadata mMetadata;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Each setter registers the session, so a session that only publishes state, with no
            // callback set, is still found by its controllers; a repeat put replaces the entry for
            // the same token.
            SESSIONS.put(mSession.getSessionToken(), this);
            mCallback = callback;
            // Without a handler, commands run on the looper of the thread that set the callback,
            // or on the main looper if that thread has none.
            mHandler = handler != null ? handler : new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            SESSIONS.put(mSession.getSessionToken(), this);
            // Stored before the controllers are told, so a controller callback that reads
            // getPlaybackState sees the new state rather than the old one.
            mState = state;
            tellControllers(controller -> controller.executeOnPlaybackStateChanged(state));
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            SESSIONS.put(mSession.getSessionToken(), this);
            mMetadata = metadata;
            tellControllers(controller -> controller.executeOnMetadataChanged(metadata));
        }

        @Implementation
        protected void release() {
            // After release, transport commands for this token are dropped and controller getters
            // fall back to the values the base shadow holds.
            SESSIONS.remove(mSession.getSessionToken());
        }

        private void tellControllers(Consumer<LinkedController> change) {
            // Iterating a copy keeps the loop independent of any controller that registers while
            // the change is being handed out.
            for (LinkedController controller : new ArrayList<>(CONTROLLERS)) {
                // Identity comparison: only controllers whose token maps to this session object
                // are told.
                if (SESSIONS.get(controller.mController.getSessionToken()) == this) {
                    change.accept(controller);
                }
            }
        }

        private void command(Consumer<MediaSession.Callback> command) {
            // Commands sent before any callback is set are dropped rather than queued.
            if (mCallback != null) {
                // The callback is captured now, so a later setCallback does not change who
                // receives a command that is already posted.
                MediaSession.Callback callback = mCallback;
                mHandler.post(() -> command.accept(callback));
            }
        }

        @Resetter
        public static void reset() {
            // Clearing the static collections here keeps sessions and controllers from one test
            // out of the next.
            ShadowMediaSession.reset();
            SESSIONS.clear();
            CONTROLLERS.clear();
        }
    }

    @Implements(value = MediaController.class)
    public static class LinkedController extends ShadowMediaController {

        @RealObject
        private MediaController mController;

        private LinkedSession session() {
            return SESSIONS.get(mController.getSessionToken());
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            // A controller with no linked session returns whatever the test set through the base
            // shadow.
            return session() != null ? session().mState : super.getPlaybackState();
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return session() != null ? session().mMetadata : super.getMetadata();
        }

        /** The controller's own callback list, which executeOn... posts to on each callback's handler. */
        @Implementation
        @Override
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // The reflector calls the real MediaController method instead of this shadow, so the
            // callback lands in the controller's own list, which the executeOn calls post to.
            reflector(ControllerReflector.class, mController).registerCallback(callback, handler);
            // Keeps the controller listed once however many callbacks it registers.
            if (!CONTROLLERS.contains(this)) {
                CONTROLLERS.add(this);
            }
        }

        @Implementation
        @Override
        protected void unregisterCallback(MediaController.Callback callback) {
            reflector(ControllerReflector.class, mController).unregisterCallback(callback);
        }
    }

    @ForType(MediaController.class)
    interface ControllerReflector {

        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);

        @Direct
        void unregisterCallback(MediaController.Callback callback);
    }

    @Implements(value = MediaController.TransportControls.class)
    public static class LinkedTransportControls {

        @RealObject
        private MediaController.TransportControls mControls;

        private void command(Consumer<MediaSession.Callback> command) {
            // Reads the MediaController that owns these transport controls from the inner class's
            // outer-instance field, since TransportControls exposes no getter for it.
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            LinkedSession session = SESSIONS.get(controller.getSessionToken());
            // With no linked session the command is dropped, as Robolectric would do anyway.
            if (session != null) {
                session.command(command);
            }
        }

        @Implementation
        protected void play() {
            command(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            command(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            command(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void seekTo(long position) {
            command(callback -> callback.onSeekTo(position));
        }

        @Implementation
        protected void fastForward() {
            command(MediaSession.Callback::onFastForward);
        }

        @Implementation
        protected void rewind() {
            command(MediaSession.Callback::onRewind);
        }
    }
}
