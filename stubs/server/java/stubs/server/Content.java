// Stand-in for the app's server (REST API and Skynet Faye websocket), used by tests and the README
// start command: the content read from the data files, media bytes and playlists.
package stubs.server;

import static stubs.server.TorlaVelServer.error;
import static stubs.server.TorlaVelServer.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/** Read-only content: the JSON files of stubs/server/data, found on the class path under server-data/. */
final class Content {

    /** A 1x1 PNG, the bytes of every image under /media/. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Map<String, JsonElement> files = new HashMap<>();

    /** A copy of data file name.json, so callers may change it. */
    JsonElement get(String name) {
        return files.computeIfAbsent(name, Content::load).deepCopy();
    }

    private static JsonElement load(String name) {
        try (InputStream in = Content.class.getResourceAsStream("/server-data/" + name + ".json")) {
            if (in == null) {
                throw new IllegalStateException("server-data/" + name + ".json is not on the class path");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new JsonParser().parse(reader);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    JsonObject workout(String id) {
        return first("workouts", "id", id);
    }

    JsonObject track(int id) {
        return first("tracks", "id", String.valueOf(id));
    }

    private JsonObject first(String file, String key, String value) {
        for (JsonElement item : get(file).getAsJsonArray()) {
            if (item.getAsJsonObject().get(key).getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    /** The intake survey without the server-side recommendation table. */
    JsonObject intake() {
        JsonObject intake = get("survey").getAsJsonObject();
        intake.remove("recommend");
        return intake;
    }

    /** GET /rest/android/playlists.json[?id=n]: the first playlist, or the one with that id. */
    MockResponse playlist(JsonObject user, String id) {
        for (JsonElement playlist : get("playlists").getAsJsonArray()) {
            if (id == null || playlist.getAsJsonObject().get("id").getAsString().equals(id)) {
                return playlistAnswer(user, playlist.getAsJsonObject());
            }
        }
        return error(404, "no playlist " + id);
    }

    /** The first playlist with its videos replaced by the video workout of that code. */
    MockResponse alternatePlaylist(JsonObject user, String code) {
        JsonObject workout = first("workouts", "code", String.valueOf(code));
        if (workout == null || !"video".equals(workout.get("media_type").getAsString())) {
            return error(404, "no video workout with code " + code);
        }
        int id = Integer.parseInt(workout.get("id").getAsString());
        JsonObject video = new JsonObject();
        video.addProperty("cached_slug", workout.get("subtype_id").getAsString());
        video.add("difficulty", workout.get("difficulty"));
        video.add("duration", workout.get("duration"));
        video.addProperty("heart_rate_workout", false);
        video.add("chromecast_video_url", session(workout.get("id").getAsString()).getAsJsonObject("playback_urls").get("hls"));
        video.addProperty("id", id);
        JsonObject videoSession = new JsonObject();
        videoSession.addProperty("state", "pending");
        videoSession.addProperty("workout_video_id", id);
        videoSession.addProperty("current_time_code", 0);
        videoSession.addProperty("id", 9000 + id);
        videoSession.addProperty("code", code);
        videoSession.addProperty("is_workout_video", true);
        videoSession.add("workout_video", video);
        JsonObject playlist = get("playlists").getAsJsonArray().get(0).getAsJsonObject();
        JsonArray sessions = new JsonArray();
        sessions.add(videoSession);
        playlist.add("video_sessions", sessions);
        playlist.addProperty("current_segment", 0);
        return playlistAnswer(user, playlist);
    }

    private static MockResponse playlistAnswer(JsonObject user, JsonObject playlist) {
        playlist.add("user_authorization_token", user.getAsJsonObject("tokens").get("authorization"));
        for (JsonElement videoSession : playlist.getAsJsonArray("video_sessions")) {
            videoSession.getAsJsonObject().addProperty("user_id", user.get("id").getAsString());
        }
        JsonObject answer = new JsonObject();
        answer.add("playlist", playlist);
        return json(200, answer);
    }

    /** The playback URLs, calories and events of a workout, from sessions.json. */
    JsonObject session(String workoutId) {
        return get("sessions").getAsJsonObject().getAsJsonObject(workoutId);
    }

    /** The session of a 365 episode of the schedule, a workout under its unified id, whose stream is its playlist URL; or null. */
    JsonObject episodeSession(String unifiedId) {
        for (Map.Entry<String, JsonElement> slot : get("episodes").getAsJsonObject().getAsJsonObject("schedule").entrySet()) {
            JsonObject episode = slot.getValue().getAsJsonObject();
            if (episode.get("unified_id").getAsString().equals(unifiedId)) {
                JsonObject urls = new JsonObject();
                urls.add("hls", episode.get("playlist_url"));
                JsonObject session = new JsonObject();
                session.add("playback_urls", urls);
                session.add("calories", new JsonObject());
                return session;
            }
        }
        return null;
    }

    /** GET /api/v1/signed_urls/schedule/{key}: the schedule page URL of a track's view name. */
    MockResponse scheduleUrl(String viewName) {
        if (first("tracks", "view_name", viewName) == null) {
            return error(404, "no program " + viewName);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", "https://" + TorlaVelServer.HOSTS[0] + "/schedule?embed=true&program=" + viewName);
        return json(200, answer);
    }

    /**
     * GET /media/...: small bytes of the kind the name ends with. A workout's video or audio voice (its
     * session's playback URL) starts with an MP4 movie header giving the workout's duration, as a player reads it.
     */
    MockResponse media(String name) {
        String type;
        byte[] bytes;
        if (name.endsWith(".png")) {
            type = "image/png";
            bytes = PNG;
        } else if (name.endsWith(".mp3") || name.endsWith(".mp4")) {
            type = name.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
            bytes = new byte[4096];
            for (JsonElement workout : get("workouts").getAsJsonArray()) {
                JsonObject session = session(workout.getAsJsonObject().get("id").getAsString());
                JsonObject urls = session == null ? null : session.getAsJsonObject("playback_urls");
                JsonElement hls = urls == null ? null : urls.has("hls") ? urls.get("hls") : urls.get("voice");
                if (hls != null && hls.getAsString().endsWith("/media/" + name)) {
                    movieHeader(bytes, workout.getAsJsonObject().get("duration").getAsInt());
                }
            }
        } else if (name.endsWith(".vtt")) {
            type = "text/vtt";
            bytes = "WEBVTT\n\n".getBytes(StandardCharsets.UTF_8);
        } else {
            return error(404, "no media " + name);
        }
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    /** Writes an MP4 'ftyp' box and a 'moov' box holding an 'mvhd' (version 0, in ms) at the start of bytes. */
    private static void movieHeader(byte[] bytes, int seconds) {
        ByteBuffer mp4 = ByteBuffer.wrap(bytes);
        mp4.putInt(16).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII)).putInt(0);
        mp4.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        mp4.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        // version and flags, creation and modification times, timescale, duration, rate, volume
        mp4.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100);
        // reserved, then the unity matrix, pre-defined fields and the next track id
        mp4.position(mp4.position() + 10);
        for (int value : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) {
            mp4.putInt(value);
        }
        mp4.position(mp4.position() + 24);
        mp4.putInt(2);
    }

    /** GET /terms, /privacy, /schedule: a plain page. */
    static MockResponse page(String name) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><title>" + name + "</title></head><body><h1>" + name
                        + "</h1><p>Local stand-in page.</p></body></html>");
    }

    static JsonArray array(Iterable<?> values) {
        JsonArray array = new JsonArray();
        for (Object value : values) {
            array.add(value.toString());
        }
        return array;
    }
}
