// Stand-in for the app's server (REST API and Skynet Faye websocket), used by tests and the README
// start command: users, sign-in sessions, the user's own lists, and the subscription stand-in.
package stubs.server;

import static stubs.server.TorlaVelServer.error;
import static stubs.server.TorlaVelServer.json;
import static stubs.server.TorlaVelServer.noContent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.mockwebserver.MockResponse;

/**
 * Users live in memory, keyed by lower-case email. A sign-in or sign-up opens a session named by
 * the cookie _torlavel2_session_. Nobody pays: subscriptions change only through the test call
 * setSubscription, and a paid user may then move to another plan of /api/v1/plans/available.
 */
final class Accounts {

    static final String COOKIE = "_torlavel2_session_";

    /** Keys a user may not change through PUT /api/v1/users/{id}. */
    private static final Set<String> FIXED = Set.of("id", "email", "username", "tokens", "entitlements",
            "available_entitlements", "state", "active_subscriber", "managed_by", "in_trial",
            "current_track_ids", "has_completed_survey", "subscription_ends_at", "db365_moderator", "invite_code");

    static final class Account {
        final JsonObject json;
        final String password;
        final Set<String> favorites = new LinkedHashSet<>();
        JsonObject plan;
        JsonObject surveyAnswers;

        Account(JsonObject json, String password) {
            this.json = json;
            this.password = password;
        }

        int id() {
            return json.get("id").getAsInt();
        }
    }

    final List<String> passwordResets = new ArrayList<>();
    private final Map<String, Account> byEmail = new LinkedHashMap<>();
    private final Map<String, Account> bySession = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Content content;

    Accounts(Content content) {
        this.content = content;
    }

    Account find(String email) {
        return email == null ? null : byEmail.get(email.trim().toLowerCase(Locale.ROOT));
    }

    Account get(String email) {
        Account account = find(email);
        if (account == null) {
            throw new IllegalArgumentException("no user " + email);
        }
        return account;
    }

    Account add(String email, String password) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.length() < 6) {
            throw new IllegalArgumentException("an email address and a password of 6 or more characters are needed");
        }
        if (find(email) != null) {
            throw new IllegalStateException("Email has already been taken");
        }
        int id = byEmail.size() + 1;
        String normalized = email.trim().toLowerCase(Locale.ROOT);
        JsonObject user = content.get("user").getAsJsonObject();
        user.addProperty("id", id);
        user.addProperty("email", normalized);
        user.addProperty("username", normalized.substring(0, normalized.indexOf('@')));
        user.addProperty("video_sessions_channel", "/video_sessions/" + id);
        user.addProperty("invite_code", "INVITE" + id);
        JsonObject tokens = user.getAsJsonObject("tokens");
        tokens.addProperty("authorization", token());
        tokens.addProperty("channel", "/users/" + id);
        Account account = new Account(user, password);
        byEmail.put(normalized, account);
        return account;
    }

    /** The account of the first session cookie found in the Cookie headers, or null. */
    Account session(List<String> cookieHeaders) {
        for (String header : cookieHeaders) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && bySession.containsKey(pair[1])) {
                    return bySession.get(pair[1]);
                }
            }
        }
        return null;
    }

    /** POST /api/v1/users: the body holds email and password (or the same under "user"). */
    MockResponse create(JsonObject body) {
        JsonObject fields = body.has("user") ? body.getAsJsonObject("user") : body;
        Account account;
        try {
            account = add(text(fields, "email"), text(fields, "password"));
        } catch (IllegalStateException e) {
            // a taken email is a 4xx other than 400, which the app keeps for invalid sign-up data
            return error(422, e.getMessage()).setStatus("HTTP/1.1 422 " + e.getMessage());
        } catch (IllegalArgumentException e) {
            return error(400, e.getMessage()).setStatus("HTTP/1.1 400 " + e.getMessage());
        }
        return signedIn(account, 201);
    }

    /** GET /api/v1/users: HTTP Basic email:password signs in; otherwise the session answers. */
    MockResponse signIn(String authorization, Account current) {
        if (authorization == null) {
            return current == null ? error(401, "sign in first") : json(200, current.json);
        }
        if (!authorization.startsWith("Basic ")) {
            return error(401, "Invalid email or password");
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        Account account = find(credentials[0]);
        if (account == null || credentials.length < 2 || !account.password.equals(credentials[1])) {
            return error(401, "Invalid email or password");
        }
        return signedIn(account, 200);
    }

    private MockResponse signedIn(Account account, int code) {
        String session = token();
        bySession.put(session, account);
        return json(code, account.json).addHeader("Set-Cookie", COOKIE + "=" + session + "; path=/; HttpOnly");
    }

    /** PUT /api/v1/users/{id}: the fields under "user" (or at top level) that a user may change. */
    MockResponse update(Account account, String id, JsonObject body) {
        if (!id.equals(String.valueOf(account.id()))) {
            return error(403, "not your account");
        }
        JsonObject fields = body.has("user") ? body.getAsJsonObject("user") : body;
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String key = field.getKey();
            if (!account.json.has(key) || FIXED.contains(key)) {
                continue;
            }
            JsonElement old = account.json.get(key);
            JsonElement value = field.getValue();
            if (old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber() && value.isJsonPrimitive()) {
                value = new JsonPrimitive(Double.parseDouble(value.getAsString()));
                if (value.getAsDouble() == Math.rint(value.getAsDouble())) {
                    value = new JsonPrimitive(value.getAsLong());
                }
            }
            account.json.add(key, value);
        }
        return json(200, account.json);
    }

    /** POST /rest/android/users/forgot_password.json: known emails are recorded, others refused. */
    MockResponse forgotPassword(JsonObject body) {
        Account account = find(text(body, "email"));
        if (account == null) {
            return error(404, "no account with that email");
        }
        passwordResets.add(account.json.get("email").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("message", "password reset instructions sent");
        return json(200, answer);
    }

    MockResponse favorite(Account account, String workoutId, boolean add) {
        if (content.workout(workoutId) == null) {
            return error(404, "no workout " + workoutId);
        }
        if (add) {
            account.favorites.add(workoutId);
        } else {
            account.favorites.remove(workoutId);
        }
        return noContent();
    }

    MockResponse follow(Account account, int trackId, boolean follow) {
        if (content.track(trackId) == null) {
            return error(404, "no track " + trackId);
        }
        Set<Integer> ids = new TreeSet<>();
        account.json.getAsJsonArray("current_track_ids").forEach(e -> ids.add(e.getAsInt()));
        if (follow) {
            ids.add(trackId);
        } else {
            ids.remove(trackId);
        }
        JsonArray array = new JsonArray();
        ids.forEach(array::add);
        account.json.add("current_track_ids", array);
        return noContent();
    }

    /**
     * PUT /api/v1/surveys/{id}/submit: the body maps question id to answer id under "answers" (or
     * at top level). The answer recommends the tracks that the survey data names for the answers.
     */
    MockResponse submitSurvey(Account account, String surveyId, JsonObject body) {
        JsonObject intake = content.get("survey").getAsJsonObject();
        JsonObject survey = intake.getAsJsonObject("survey");
        if (!survey.get("id").getAsString().equals(surveyId)) {
            return error(404, "no survey " + surveyId);
        }
        JsonObject answers = body.has("answers") ? body.getAsJsonObject("answers") : body;
        JsonObject questions = survey.getAsJsonObject("questions");
        Set<Integer> trackIds = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> answer : answers.entrySet()) {
            String answerId = answer.getValue().getAsString();
            boolean known = false;
            if (questions.has(answer.getKey())) {
                for (JsonElement offered : questions.getAsJsonObject(answer.getKey()).getAsJsonArray("answers")) {
                    known |= offered.getAsJsonObject().get("id").getAsString().equals(answerId);
                }
            }
            if (!known) {
                return error(422, "unknown answer " + answerId + " to question " + answer.getKey());
            }
            JsonArray recommended = intake.getAsJsonObject("recommend").getAsJsonArray(answerId);
            if (recommended != null) {
                recommended.forEach(e -> trackIds.add(e.getAsInt()));
            }
        }
        account.surveyAnswers = answers.deepCopy();
        account.json.addProperty("has_completed_survey", true);
        JsonArray tracks = new JsonArray();
        trackIds.forEach(id -> tracks.add(content.track(id)));
        JsonObject recommendations = new JsonObject();
        recommendations.add("tracks", tracks);
        JsonObject answer = new JsonObject();
        answer.add("recommendations", recommendations);
        return json(200, answer);
    }

    /** The SubscriptionStatus of a user. */
    JsonObject status(Account account) {
        JsonObject status = new JsonObject();
        for (String key : new String[] {"state", "in_trial", "managed_by", "entitlements", "available_entitlements"}) {
            status.add(key, account.json.get(key).deepCopy());
        }
        JsonElement active = JsonNull.INSTANCE;
        if (account.plan != null) {
            long now = System.currentTimeMillis() / 1000;
            JsonObject subscription = new JsonObject();
            subscription.add("plan", account.plan.deepCopy());
            subscription.addProperty("starts_at", now);
            subscription.addProperty("ends_at", 0);
            subscription.addProperty("trial_ends_at", 0);
            subscription.addProperty("next_billing_at", now + 30L * 24 * 3600);
            active = subscription;
        }
        status.add("active_subscription", active);
        status.add("previous_subscription", JsonNull.INSTANCE);
        status.add("upcoming_subscription", JsonNull.INSTANCE);
        status.addProperty("resume_on", 0);
        status.addProperty("paused_on", 0);
        return status;
    }

    /** PUT /api/v1/subscriptions with form field plan_id: only a paid user changes plan. */
    MockResponse upgrade(Account account, String planId) {
        if (account.json.getAsJsonArray("entitlements").size() == 0) {
            return error(402, "no subscription to change; payments are not taken by this server");
        }
        JsonObject plan = null;
        for (JsonElement offered : availablePlans()) {
            if (offered.getAsJsonObject().get("id").getAsString().equals(planId)) {
                plan = offered.getAsJsonObject();
            }
        }
        if (plan == null) {
            return error(422, "plan " + planId + " is not available to this user");
        }
        Set<String> entitlements = strings(account.json.getAsJsonArray("entitlements"));
        entitlements.addAll(strings(plan.getAsJsonArray("entitlements")));
        account.plan = plan;
        setSubscription(account, "active", new ArrayList<>(entitlements), account.json.get("managed_by").getAsString());
        return json(200, status(account));
    }

    /** DELETE /api/v1/subscriptions/pause: a paused user becomes active again; others stay as they are. */
    MockResponse unpause(Account account) {
        if ("paused".equals(account.json.get("state").getAsString())) {
            account.json.addProperty("state", "active");
        }
        return json(200, status(account));
    }

    void setSubscription(Account account, String state, List<String> entitlements, String managedBy) {
        boolean paid = !entitlements.isEmpty();
        Set<String> available = new TreeSet<>();
        if (paid) {
            availablePlans().forEach(plan -> available.addAll(strings(plan.getAsJsonObject().getAsJsonArray("entitlements"))));
        }
        account.json.addProperty("state", state);
        account.json.add("entitlements", Content.array(entitlements));
        account.json.add("available_entitlements", Content.array(available));
        account.json.addProperty("active_subscriber", paid);
        account.json.add("managed_by", paid ? new JsonPrimitive(managedBy) : JsonNull.INSTANCE);
        if (!paid) {
            account.plan = null;
        } else if (account.plan == null) {
            // the card plan that gives exactly these entitlements, if one does
            for (JsonElement offered : content.get("plans").getAsJsonObject().getAsJsonArray("braintree")) {
                if (account.plan == null && strings(offered.getAsJsonObject().getAsJsonArray("entitlements")).equals(new TreeSet<>(entitlements))) {
                    account.plan = offered.getAsJsonObject();
                }
            }
        }
    }

    private JsonArray availablePlans() {
        return content.get("plans").getAsJsonObject().getAsJsonArray("available");
    }

    private static Set<String> strings(JsonArray array) {
        Set<String> set = new TreeSet<>();
        array.forEach(e -> set.add(e.getAsString()));
        return set;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
