/*
 * Robolectric tests that run the app's session services against a local test server and check what
 * reaches it, and that drive the FayeClient on its own. Most tests sign a user in and call launch,
 * so the Application starts its session services. They then call run, which takes a service's
 * intent from the application's queue of started services and runs it. State is shared through the
 * server field, the singleton event bus and the main looper. The tests advance the looper's clock
 * with idleFor to fire timed work such as keep-alives, foreground checks and cast progress.
 */
package com.torlavel.challenge;

import static com.torlavel.challenge.AppTestSupport.app;
import static com.torlavel.challenge.AppTestSupport.await;
import static com.torlavel.challenge.AppTestSupport.restartApp;
import static com.torlavel.challenge.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.torlavel.challenge.common.fit.DBGoogleFit;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.Workout;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.service.ChromeCastService;
import com.torlavel.challenge.common.service.DBEventsService;
import com.torlavel.challenge.common.utils.CastUtils;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.phone.HomeActivity;
import com.torlavel.challenge.phone.otto.SetUpRemoteMediaEvent;
import com.torlavel.challenge.phone.player.ChromeCastManagerFragment;

import java.io.FileReader;
import java.net.URI;
import java.util.ArrayList;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.otto.Subscribe;
import com.torlavel.challenge.common.db365.Db365Service;
import com.torlavel.challenge.common.model.SkynetPlaybackMessage;
import com.torlavel.challenge.common.model.VideoQualityOfServiceMessage;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.SkynetPlaybackMessageEvent;
import com.torlavel.challenge.common.otto.SkynetQualityOfServiceMessageEvent;
import com.torlavel.challenge.common.otto.UpdateDB365DataEvent;
import com.torlavel.challenge.common.otto.UserLogoutEvent;
import com.torlavel.challenge.common.service.SkynetService;
import com.torlavel.challenge.common.skynet.FayeClient;
import com.torlavel.challenge.common.utils.Foreground;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.TorlaVelServer;

/**
 * The app's background jobs as the Application starts them for a session: the Skynet realtime link, foreground
 * tracking, analytics events, Chromecast progress and Google Fit.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * The test server, fetched anew before each test; the tests read what was published to it and
     * push messages back through it.
     */
    private TorlaVelServer server;

    @Before
    public void setUp() {
        // The server is fetched before the restart so the restarted Application and this test see
        // the same instance.
        server = AppTestSupport.server();
        // As in a new process: this test's Application leaves the bus and starts again.
        BusProvider.getInstance().unregister(app());
        restartApp();
    }

    @Test
    public void skynetLinksAPaidUserAndRelaysItsMessages() {
        // An active state and a "base" plan list, unlike the null pair in the unpaid test, are
        // what let the Skynet link register.
        signIn(server, "skynet@example.com", "active", Collections.singletonList("base"));
        String id = server.user("skynet@example.com").get("id").getAsString();
        ActivityController<? extends Activity> launcher = launch();
        // The service can only be run after launch, because run fails the test unless the
        // Application has already queued a SkynetService start intent.
        ServiceController<SkynetService> skynet = run(SkynetService.class);

        // await polls until the service has published its connect message on the user's device
        // channel.
        await(() -> !server.published("/devices/" + id).isEmpty());
        JsonObject connect = json(server.published("/devices/" + id).get(0));
        assertEquals("connect", connect.get("action").getAsString());
        assertEquals("passive", connect.get("state").getAsString());
        assertEquals("test-device", connect.get("device_id").getAsString());

        // The count is taken before the clock moves, so the assertion below reads the first
        // /system message published after the five seconds pass.
        int keptAlive = server.published("/system").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> server.published("/system").size() > keptAlive);
        assertEquals("keep-alive", json(server.published("/system").get(keptAlive)).get("action").getAsString());

        // The service relays bus events to the server: quality-of-service messages go to
        // /analytics/<id> under "event", and playback messages go to /playback/<id> stamped with
        // this device's id.
        BusProvider.getInstance().post(new SkynetQualityOfServiceMessageEvent(
                new VideoQualityOfServiceMessage("first_frame", 12, "phone", "41", new HashMap<>())));
        BusProvider.getInstance().post(new SkynetPlaybackMessageEvent(
                new SkynetPlaybackMessage(SkynetPlaybackMessage.Action.Play, 41, 0, 0, true, 0)));
        await(() -> !server.published("/analytics/" + id).isEmpty() && !server.published("/playback/" + id).isEmpty());
        assertEquals("first_frame", json(server.published("/analytics/" + id).get(0))
                .getAsJsonObject("event").get("event_name").getAsString());
        assertEquals("test-device", json(server.published("/playback/" + id).get(0)).get("primary_device_id").getAsString());

        // The schedule service hands the live rooms on; an episode message there asks for fresh 365 data.
        AtomicInteger updates = new AtomicInteger();
        // An anonymous subscriber that only counts refresh requests; it is unregistered right
        // after, so later posts in other tests don't reach it.
        Object listener = new Object() {
            @Subscribe
            public void updated(UpdateDB365DataEvent event) {
                updates.incrementAndGet();
            }
        };
        BusProvider.getInstance().register(listener);
        run(Db365Service.class);
        // publish returns how many subscribers it reached. Retrying until it returns 1 waits for
        // the link to join the live room that Db365Service handed on, since publishing earlier
        // reaches nobody.
        await(() -> server.publish("/rooms/live-601", "{\"type\":\"episode_message\"}") == 1);
        await(() -> updates.get() == 1);
        BusProvider.getInstance().unregister(listener);

        // Logout drops the link.
        BusProvider.getInstance().post(new UserLogoutEvent());
        // A reach of 0 means the device channel has no subscriber left.
        await(() -> server.publish("/devices/" + id, "{}") == 0);
        skynet.destroy();
    }

    @Test
    public void skynetRegistersNothingForAnUnpaidUser() {
        // Null subscription state and plans make this an unpaid user.
        signIn(server, "free-skynet@example.com", null, null);
        ActivityController<? extends Activity> launcher = launch();
        ServiceController<SkynetService> skynet = run(SkynetService.class);
        // A pause, a second of idle time and a resume exercise the foreground callbacks; the
        // service must still create nothing.
        launcher.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        launcher.resume();
        // The private fields are read by name; null in both means no URL lookup was started and no
        // client was built.
        assertNull(ReflectionHelpers.getField(skynet.get(), "mGetSkynetUrlsTask"));
        assertNull(ReflectionHelpers.getField(skynet.get(), "mClient"));
        skynet.destroy();
    }

    @Test
    public void skynetKeepsItsLinkWhileScreensChangeDropsItInTheBackgroundAndLinksAgainOnReturn() {
        signIn(server, "foreground@example.com", "active", Collections.singletonList("base"));
        String id = server.user("foreground@example.com").get("id").getAsString();
        ActivityController<? extends Activity> launcher = launch();
        ServiceController<SkynetService> skynet = run(SkynetService.class);
        await(() -> server.published("/devices/" + id).size() == 1);

        // A pause followed by a resume within the check delay is a move between screens, not a background.
        launcher.pause();
        // Resuming 100 ms before the foreground check runs keeps this inside the window that
        // counts as a screen change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Foreground.CHECK_DELAY - 100));
        launcher.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Still one subscriber and no new connect, so the link was neither dropped nor rebuilt.
        assertEquals(1, server.publish("/devices/" + id, "{}"));
        assertTrue((Boolean) ReflectionHelpers.getField(skynet.get(), "mclientIsConnected"));

        // The background drops the link; once it has closed, as on a device, the return links again.
        launcher.pause().stop();
        // A full CHECK_DELAY after stop lets the delayed check run and mark the app as in the
        // background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Foreground.CHECK_DELAY));
        assertTrue(Foreground.get(app()).isBackground());
        // The return is only simulated once both the channel and the client's own flag show the
        // link closed. Resuming earlier would find a link still open.
        await(() -> server.publish("/devices/" + id, "{}") == 0
                && !(Boolean) ReflectionHelpers.getField(skynet.get(), "mclientIsConnected"));
        launcher.start().resume();
        // A second connect message on the device channel proves the link was made again.
        await(() -> server.published("/devices/" + id).size() == 2);
        skynet.destroy();
    }

    @Test
    public void analyticsEventsReachTheServerWithTheVisitIdAndOptions() {
        // No paid plan is needed here; the user only has to be signed in.
        signIn(server, "events@example.com", null, null);
        Bundle attributes = new Bundle();
        attributes.putString("workout", "core-blast");
        // This event is posted before the first run. That run only succeeds if the post led to a
        // DBEventsService start, and each run consumes one such intent.
        BusProvider.getInstance().post(new AnalyticsEvent("Workout Started", AnalyticsEvent.Type.EVENT, attributes));
        run(DBEventsService.class);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("plan_name", "premium");
        BusProvider.getInstance().post(new SendTorlavelEvent(new TorlaVelEvent("took_secondary_offer", properties),
                new HashMap<>(Collections.singletonMap("source", "upsell"))));
        run(DBEventsService.class);

        // Events are matched by this visit id, so anything the server holds from other visits is
        // ignored.
        String visitId = PreferenceManager.getDefaultSharedPreferences(app()).getString(Constants.getInstance().KEY_VISIT_ID, null);
        await(() -> visitEvents(visitId).size() == 2);
        Map<String, JsonObject> events = visitEvents(visitId);
        assertEquals("core-blast", events.get("Workout Started").getAsJsonObject("properties").get("workout").getAsString());
        JsonObject offer = events.get("took_secondary_offer");
        assertEquals("premium", offer.getAsJsonObject("properties").get("plan_name").getAsString());
        assertEquals("upsell", offer.getAsJsonObject("query").get("source").getAsString());
    }

    /** The events the server holds from this visit, by name. */
    private Map<String, JsonObject> visitEvents(String visitId) {
        Map<String, JsonObject> events = new HashMap<>();
        for (JsonObject event : server.events()) {
            JsonObject properties = event.getAsJsonObject("properties");
            if (properties != null && properties.has("visit_id") && properties.get("visit_id").getAsString().equals(visitId)) {
                events.put(event.get("event").getAsString(), event);
            }
        }
        return events;
    }

    @Test
    public void chromecastLoadsTheWorkoutRecordsTheCastPositionAndCountsItCompletedPast88Percent() throws Exception {
        signIn(server, "cast@example.com", "active", Collections.singletonList("base"));
        launch();
        ServiceController<ChromeCastService> service = run(ChromeCastService.class);
        // Reads the first workout from a JSON file, relative to the working directory.
        Workout workout = new Gson().fromJson(new FileReader("stubs/server/data/workouts.json"), Workout[].class)[0];
        // the workout's video, 20 minutes long; the app loads it with no stream duration
        String url = "https://fitness-app.example/media/video/core-blast.mp4";
        // A bare host activity built with setup is needed so the fragment can be added with
        // commitNow.
        FragmentActivity player = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        player.getSupportFragmentManager().beginTransaction()
                .add(ChromeCastManagerFragment.newInstance(workout, url), "cast").commitNow();

        SessionManager sessions = CastContext.getSharedInstance(app()).getSessionManager();
        // Starting a session gives the remote client that the fragment loads media into.
        RemoteMediaClient receiver = sessions.startSession().getRemoteMediaClient();
        // The start position is in milliseconds: 1040000 plus the 10 s idled below gives the
        // 1050000 asserted next.
        BusProvider.getInstance().post(new SetUpRemoteMediaEvent(workout, 1040000));
        // Idling runs the posted setup so the media is loaded before its content id is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, receiver.getMediaInfo().getContentId());
        assertEquals(workout.getId(), receiver.getMediaInfo().getCustomData().getJSONObject("payload").getString("workout_video_id"));

        // at 1050 s of 1200 (87.5 %) the position is recorded and the cast is not yet completed; at 1060 s it is, once
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1050000, CastUtils.getChromecastLastPosition(prefs));
        assertEquals(url, CastUtils.getChromecastLastUrl(prefs));
        assertEquals(0, prefs.getInt(Constants.getInstance().KEY_NUMBER_VIDEO_COMPLETIONS, 0));
        // At 1060 s of 1200 the cast is about 88.3 % through, past 88 %, so the completion count
        // becomes 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, prefs.getInt(Constants.getInstance().KEY_NUMBER_VIDEO_COMPLETIONS, 0));
        // Another 10 s brings it to 1070 s, yet the count stays at 1, so a cast completes only
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, prefs.getInt(Constants.getInstance().KEY_NUMBER_VIDEO_COMPLETIONS, 0));

        // Ending the session stops the recording.
        sessions.endCurrentSession(true);
        // The clock moves on, but the recorded position stays at 1070000, the last value before
        // the session ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1070000, CastUtils.getChromecastLastPosition(prefs));
        service.destroy();
    }

    @Test
    public void googleFitConnectsFromHomeAndIsRevokedFromSettings() {
        signIn(server, "fit@example.com", "active", Collections.singletonList("base"));
        // setup runs the full start so HomeActivity shows its Google Fit dialog under the tag
        // "dialog".
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        // Pressing connect should leave both the app's flag and the granted scopes set.
        dialog.getDialog().findViewById(R.id.google_fit_dialog_connect_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DBGoogleFit.isGoogleFitConnected(home));
        assertFalse(GoogleApiClient.getGrantedScopes(app()).isEmpty());

        // Settings is opened through the same click handler the drawer item uses.
        home.onClickHandler(home.findViewById(R.id.drawer_item_settings));
        shadowOf(Looper.getMainLooper()).idle();
        SwitchCompat fitSwitch = home.findViewById(R.id.settings_google_fit_tv);
        assertTrue(fitSwitch.isChecked());
        // Unchecking the switch opens a confirmation alert; only its positive button goes on to
        // revoke.
        fitSwitch.setChecked(false);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DBGoogleFit.isGoogleFitConnected(home));
        assertTrue(GoogleApiClient.getGrantedScopes(app()).isEmpty());
    }

    @Test
    public void fayeClientHandshakesSubscribesPublishesAndHearsTheServer() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // A client aimed straight at the server's Faye endpoint, with no app session involved.
        FayeClient client = new FayeClient(URI.create("https://skynet.fitness-app.example/faye"));
        client.setFayeListener(new FayeClient.FayeListener() {
            @Override
            public void connectedToServer() {
                // Subscriptions are made only from connectedToServer, after the handshake has
                // finished.
                heard.add("connected");
                client.subscribe("/rooms/faye");
                // The server refuses this channel, and the error arrives as code, channel and
                // message joined by colons.
                client.subscribe("/meta/nothing");
            }

            @Override
            public void disconnectedFromServer() {
                heard.add("disconnected");
            }

            @Override
            public void failure(Throwable t, okhttp3.Response response) {
                heard.add("failure");
            }

            @Override
            public void subscribedToChannel(String channel) {
                heard.add("subscribed " + channel);
            }

            @Override
            public void subscriptionFailedWithError(String error) {
                heard.add("refused " + error);
            }

            @Override
            public void messageReceived(JSONObject message, String channel) {
                // Messages are recorded as the channel, a space and the JSON text, the form the
                // awaits below look for.
                heard.add(channel + " " + message);
            }
        });
        client.connectToServer(null);
        await(() -> heard.contains("subscribed /rooms/faye") && heard.contains("refused 405:/meta/nothing:Invalid channel"));
        assertTrue(client.isSubscribedToChannel("/rooms/faye"));
        assertFalse(client.isSubscribedToChannel("/meta/nothing"));

        // Sends one message on a channel the client has joined.
        client.sendMessage(new JSONObject("{\"n\":1}"), "/rooms/faye");
        await(() -> server.published("/rooms/faye").contains("{\"n\":1}"));
        // A reach of 1 shows the client is the channel's subscriber.
        assertEquals(1, server.publish("/rooms/faye", "{\"m\":2}"));
        await(() -> heard.contains("/rooms/faye {\"m\":2}"));

        client.disconnectFromServer();
        await(() -> heard.contains("disconnected"));
        // After disconnecting, the channel has no subscriber.
        assertEquals(0, server.publish("/rooms/faye", "{}"));
        assertFalse(heard.contains("failure"));
    }

    @Test
    public void aLostLinkRunsOneReconnectLoop() throws Exception {
        CountDownLatch monitorPosted = new CountDownLatch(1);
        AtomicInteger posts = new AtomicInteger();
        // post and postDelayed on a Handler both end in sendMessageAtTime, so this override counts
        // every message the client schedules.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                posts.incrementAndGet();
                monitorPosted.countDown();
                return super.sendMessageAtTime(message, uptimeMillis);
            }
        };
        // No websocket at this address: the upgrade fails and the client starts reconnecting.
        FayeClient client = new FayeClient(handler, URI.create("https://skynet.fitness-app.example/no-faye"), "/rooms/lost");
        client.connectToServer(null);
        // Waits up to 10 s for the failed upgrade to schedule its first reconnect message.
        assertTrue(monitorPosted.await(10, TimeUnit.SECONDS));
        // Messages sent while the link is down ask for a reconnect too; the running loop covers them.
        client.sendMessage(new JSONObject(), "/rooms/lost");
        client.sendMessage(new JSONObject(), "/rooms/lost");
        // The two sends while the link is down added no message, so exactly one reconnect loop is
        // scheduled.
        assertEquals(1, posts.get());
    }

    /** The launcher as Android starts it; a session begins, and the Application starts its session services. */
    private static ActivityController<? extends Activity> launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the next started intent of the service as Android would: created, then given the start command. */
    private static <T extends Service> ServiceController<T> run(Class<T> service) {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                // Flags are 0 and the start id is 1.
                return Robolectric.buildService(service, intent).create().startCommand(0, 1);
            }
        }
        fail(service.getSimpleName() + " was not started");
        return null;
    }

    /**
     * Gson's getAsJsonObject throws IllegalStateException if the text holds anything but a JSON
     * object.
     */
    private static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }
}
