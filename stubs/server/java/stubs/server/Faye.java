// Stand-in for the app's server (REST API and Skynet Faye websocket), used by tests and the README
// start command: Skynet registration and the Faye (Bayeux) exchange over a websocket at /faye.
package stubs.server;

import static stubs.server.TorlaVelServer.error;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

/**
 * Clients send one JSON message (or an array) per frame; every server frame is a JSON array.
 * A /meta/connect reply is held until a message is delivered to that client, a newer connect
 * comes, or CONNECT_HOLD_SECONDS pass, so the client's connect loop does not spin.
 */
final class Faye {

    private static final long CONNECT_HOLD_SECONDS = 10;

    private static final class Client {
        final WebSocket socket;
        final Set<String> channels = new HashSet<>();
        JsonObject heldConnect;
        ScheduledFuture<?> release;

        Client(WebSocket socket) {
            this.socket = socket;
        }
    }

    private final Map<String, Client> clients = new HashMap<>();
    private final Map<String, List<String>> published = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "faye-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Content content;

    Faye(Content content) {
        this.content = content;
    }

    /** GET /rest/android/skynet_register: the endpoints and the user's channels. */
    JsonObject register(JsonObject user) {
        JsonObject urls = content.get("skynet").getAsJsonObject();
        JsonObject channels = new JsonObject();
        for (Map.Entry<String, JsonElement> channel : urls.getAsJsonObject("channels").entrySet()) {
            channels.addProperty(channel.getKey(), channel.getValue().getAsString().replace("{user}", user.get("id").getAsString()));
        }
        urls.add("channels", channels);
        urls.addProperty("channel_token", Long.toHexString(random.nextLong()));
        return urls;
    }

    /** GET /faye: the websocket upgrade. */
    MockResponse upgrade(String upgradeHeader) {
        if (!"websocket".equalsIgnoreCase(upgradeHeader)) {
            return error(400, "websocket upgrade expected");
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                receive(socket, text);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                drop(socket);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                drop(socket);
            }
        });
    }

    private synchronized void receive(WebSocket socket, String text) {
        JsonElement frame;
        try {
            frame = new JsonParser().parse(text);
        } catch (RuntimeException e) {
            return;
        }
        JsonArray messages = frame.isJsonArray() ? frame.getAsJsonArray() : new JsonArray();
        if (frame.isJsonObject()) {
            messages.add(frame);
        }
        JsonArray replies = new JsonArray();
        for (JsonElement message : messages) {
            if (message.isJsonObject()) {
                JsonObject reply = reply(socket, message.getAsJsonObject());
                if (reply != null) {
                    replies.add(reply);
                }
            }
        }
        if (replies.size() > 0) {
            socket.send(replies.toString());
        }
    }

    /** The reply to one client message, or null when it is held (connect). */
    private JsonObject reply(WebSocket socket, JsonObject message) {
        String channel = text(message, "channel");
        JsonObject reply = new JsonObject();
        reply.addProperty("channel", channel);
        if (message.has("id")) {
            reply.add("id", message.get("id"));
        }
        if ("/meta/handshake".equals(channel)) {
            String clientId = Long.toHexString(random.nextLong());
            clients.put(clientId, new Client(socket));
            reply.addProperty("successful", true);
            reply.addProperty("clientId", clientId);
            reply.addProperty("version", "1.0");
            JsonArray types = new JsonArray();
            types.add("websocket");
            reply.add("supportedConnectionTypes", types);
            return reply;
        }
        String clientId = text(message, "clientId");
        Client client = clientId == null ? null : clients.get(clientId);
        reply.addProperty("clientId", clientId);
        if (client == null || client.socket != socket) {
            return failed(reply, "401:" + clientId + ":Unknown client");
        }
        if (channel == null) {
            return failed(reply, "400::Channel missing");
        }
        switch (channel) {
            case "/meta/connect":
                // The held connect reply carries no advice field in this stub, while Faye adds
                // reconnect, interval and timeout advice to its meta replies. The hold here ends
                // after CONNECT_HOLD_SECONDS, ten seconds, unless a delivery or a newer connect
                // answers it first.
                reply.addProperty("successful", true);
                hold(client, reply);
                return null;
            case "/meta/subscribe":
            case "/meta/unsubscribe":
                String subscription = text(message, "subscription");
                reply.addProperty("subscription", subscription);
                // Only /meta/ channels are refused here. Faye also refuses subscriptions to
                // /service/ channels, and it treats a subscription ending in * or ** as a pattern
                // rather than as a plain name stored as is.
                if (subscription == null || !subscription.startsWith("/") || subscription.startsWith("/meta/")) {
                    return failed(reply, "405:" + subscription + ":Invalid channel");
                }
                if (channel.equals("/meta/subscribe")) {
                    client.channels.add(subscription);
                } else {
                    client.channels.remove(subscription);
                }
                reply.addProperty("successful", true);
                return reply;
            case "/meta/disconnect":
                forget(clientId);
                reply.addProperty("successful", true);
                return reply;
            default:
                if (channel.startsWith("/meta/") || !message.has("data")) {
                    return failed(reply, "405:" + channel + ":Invalid message");
                }
                published.computeIfAbsent(channel, c -> new ArrayList<>()).add(message.get("data").toString());
                deliver(channel, message.get("data"), client);
                reply.addProperty("successful", true);
                return reply;
        }
    }

    /** Holds a connect reply; an earlier held one is answered at once. */
    private void hold(Client client, JsonObject connectReply) {
        release(client);
        client.heldConnect = connectReply;
        client.release = timer.schedule(() -> {
            synchronized (Faye.this) {
                release(client);
            }
        }, CONNECT_HOLD_SECONDS, TimeUnit.SECONDS);
    }

    private void release(Client client) {
        if (client.heldConnect != null) {
            JsonArray frame = new JsonArray();
            frame.add(client.heldConnect);
            client.socket.send(frame.toString());
            client.heldConnect = null;
            client.release.cancel(false);
        }
    }

    /** Sends data to the subscribers of a channel (except the sender) with their held connect replies. */
    private int deliver(String channel, JsonElement data, Client sender) {
        int reached = 0;
        for (Client client : clients.values()) {
            // Subscriptions match by exact channel name here, and the sender is always skipped. A
            // Bayeux server such as Faye also expands * and ** subscription wildcards, and
            // delivers a message to its own publisher when that client is subscribed.
            if (client == sender || !client.channels.contains(channel)) {
                continue;
            }
            JsonObject message = new JsonObject();
            message.addProperty("channel", channel);
            message.add("data", data.deepCopy());
            JsonArray frame = new JsonArray();
            frame.add(message);
            if (client.heldConnect != null) {
                frame.add(client.heldConnect);
                client.heldConnect = null;
                client.release.cancel(false);
            }
            client.socket.send(frame.toString());
            reached++;
        }
        return reached;
    }

    synchronized int publish(String channel, JsonObject data) {
        return deliver(channel, data, null);
    }

    synchronized List<String> published(String channel) {
        return new ArrayList<>(published.getOrDefault(channel, new ArrayList<>()));
    }

    private void forget(String clientId) {
        Client client = clients.remove(clientId);
        if (client != null && client.release != null) {
            client.release.cancel(false);
        }
    }

    private synchronized void drop(WebSocket socket) {
        for (Iterator<Map.Entry<String, Client>> it = clients.entrySet().iterator(); it.hasNext(); ) {
            Client client = it.next().getValue();
            if (client.socket == socket) {
                if (client.release != null) {
                    client.release.cancel(false);
                }
                it.remove();
            }
        }
    }

    private static JsonObject failed(JsonObject reply, String error) {
        reply.addProperty("successful", false);
        reply.addProperty("error", error);
        return reply;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
