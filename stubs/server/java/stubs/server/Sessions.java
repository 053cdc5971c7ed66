// Stand-in for the app's server (REST API and Skynet Faye websocket), used by tests and the README
// start command: workout sessions and screenings with their timecodes, events, challenge entries.
package stubs.server;

import static stubs.server.TorlaVelServer.error;
import static stubs.server.TorlaVelServer.json;
import static stubs.server.TorlaVelServer.noContent;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

/**
 * A workout session belongs to one user and one workout (a 365 episode is one, under its unified
 * id); its id is what GET /api/v2/workouts/{id}/timecode answers as workout_session_id, and the
 * start, update_timecode, stop and complete calls keep the timecode they carry. Screenings keep
 * theirs by screening id.
 */
final class Sessions {

    private final Map<String, Integer> timecodes = new HashMap<>();
    private final Map<String, Integer> screenings = new HashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final List<JsonObject> challengeEntries = new ArrayList<>();
    private final Content content;

    Sessions(Content content) {
        this.content = content;
    }

    private static String sessionId(JsonObject user, String workoutId) {
        return user.get("id").getAsString() + "-" + workoutId;
    }

    /** GET /api/v2/workouts/{id}/timecode: the user's session of the workout, opened if new. */
    MockResponse timecode(Accounts.Account account, String workoutId) {
        JsonObject session = content.workout(workoutId) != null ? content.session(workoutId) : content.episodeSession(workoutId);
        if (session == null) {
            return error(404, "no workout " + workoutId);
        }
        String id = sessionId(account.json, workoutId);
        timecodes.putIfAbsent(id, 0);
        session.addProperty("timecode", timecodes.get(id));
        session.addProperty("workout_session_id", id);
        return json(200, session);
    }

    /** PUT /api/v2/workout_sessions/{id}/start|update_timecode|stop and /api/v1/.../complete. */
    MockResponse act(Accounts.Account account, String sessionId, String timecode) {
        if (!timecodes.containsKey(sessionId) || !sessionId.startsWith(account.id() + "-")) {
            return error(404, "no workout session " + sessionId);
        }
        timecodes.put(sessionId, Integer.parseInt(timecode));
        return noContent();
    }

    /** PUT /api/v1/screenings/{id}/play|stop.json|update_timecode.json|complete. */
    MockResponse screening(String screeningId, String timecode) {
        screenings.put(screeningId, Integer.parseInt(timecode));
        return noContent();
    }

    Integer timecode(JsonObject user, String workoutId) {
        return timecodes.get(sessionId(user, workoutId));
    }

    /** POST /api/v1/events (also feedback) and /rest/android/client_events.json. */
    MockResponse event(Accounts.Account account, JsonObject body, Map<String, String> query) {
        if (!query.isEmpty()) {
            JsonObject options = new JsonObject();
            query.forEach(options::addProperty);
            body.add("query", options);
        }
        if (account != null) {
            body.addProperty("user_id", account.id());
        }
        events.add(body);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", events.size());
        return json(201, answer);
    }

    /** POST /rest/android/workout_challenge_entries.json: the entry, and the user's count of entries for that challenge. */
    MockResponse challengeEntry(Accounts.Account account, JsonObject body) {
        JsonObject entry = body.getAsJsonObject("workout_challenge_entry");
        if (entry == null || !entry.has("workout_challenge_id") || !entry.has("count")) {
            return error(422, "a workout_challenge_entry with workout_challenge_id and count is needed");
        }
        entry.addProperty("user_id", account.id());
        entry.addProperty("id", challengeEntries.size() + 1);
        challengeEntries.add(entry);
        int entries = 0;
        for (JsonObject kept : challengeEntries) {
            if (kept.get("user_id").equals(entry.get("user_id"))
                    && kept.get("workout_challenge_id").equals(entry.get("workout_challenge_id"))) {
                entries++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("workout_challenge_entry", entry.deepCopy());
        answer.addProperty("entries_count", entries);
        return json(201, answer);
    }

    List<JsonObject> events() {
        List<JsonObject> copy = new ArrayList<>();
        events.forEach(e -> copy.add(e.deepCopy()));
        return copy;
    }

    List<JsonObject> challengeEntries() {
        List<JsonObject> copy = new ArrayList<>();
        challengeEntries.forEach(e -> copy.add(e.deepCopy()));
        return copy;
    }
}
