/*
 * Stand-in for the app's server, which can't be had: a small working replacement of the API that
 * NetworkRequests calls (../shared/api.md), on the JDK's own HTTP server. It reads its cards,
 * merchants, rewards, offers and communities from stubs/server-data.json, keeps what the app
 * changes (passwords, tokens, profiles) in memory and computes each answer for the card signed in.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    public static final int DEFAULT_PORT = 8642;
    public static final String DEFAULT_DATA = "stubs/server-data.json";

    private final JsonObject data;
    private final HttpServer server;
    /** access token -> card, one for each sign-in */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** the reset mails "sent", as "email country" */
    public final List<String> mails = new ArrayList<>();

    public ApiServer(int port, String dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ApiServer(port, args.length > 1 ? args[1] : DEFAULT_DATA).start();
        System.out.println("server stand-in on http://localhost:" + port + "/");
    }

    private static final class Answer extends Exception {
        final int status;
        final String body;

        Answer(int status, Object body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body.toString();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            synchronized (this) {
                answer = new Answer(200, route(exchange));
            }
        } catch (Answer a) {
            answer = a;
        } catch (RuntimeException e) {
            answer = new Answer(400, error(String.valueOf(e.getMessage())));
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        boolean html = exchange.getRequestURI().getPath().equals("/terms");
        exchange.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(HttpExchange exchange) throws Answer {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        // the call's name, with the id in the path as "*": "GET merchants/*", "GET communities/*/rewards"
        String call = method + " " + path[0];
        for (int i = 1; i < path.length; i++) {
            boolean fixed = i > 1 || path[1].equals("subscribed") || path[1].equals("forgot");
            call += "/" + (fixed ? path[i] : "*");
        }
        switch (call) {
            case "GET terms":
                return "<html><body><h1>Terms of service</h1><p>Points are personal and can't be sold.</p></body></html>";
            case "GET cards/*": {
                JsonObject card = find("cards", "card", path[1]);
                JsonObject json = new JsonObject();
                json.addProperty("email", card.get("email").getAsString());
                json.addProperty("password", hasPassword(card));
                return json;
            }
            case "POST login": {
                JsonObject body = body(exchange);
                JsonObject card = find("cards", "card", body.get("card").getAsString());
                if (!hasPassword(card) || !card.get("password").getAsString().equals(body.get("password").getAsString())) {
                    throw new Answer(401, error("wrong password"));
                }
                return signIn(card);
            }
            case "POST register": {
                JsonObject body = body(exchange);
                JsonObject card = find("cards", "card", body.get("card").getAsString());
                if (hasPassword(card)) {
                    throw new Answer(409, error("the card has a password"));
                }
                card.addProperty("password", body.get("password").getAsString());
                return signIn(card);
            }
            case "POST password/forgot": {
                JsonObject body = body(exchange);
                JsonObject card = find("cards", "email", body.get("email").getAsString());
                mails.add(card.get("email").getAsString() + " " + body.get("country").getAsString());
                System.out.println("stand-in mail to " + card.get("email").getAsString() + ": a link to reset the password of card " + card.get("card").getAsString());
                return new JsonObject();
            }
            default:
                return signedInCall(call, path, card(exchange), exchange);
        }
    }

    private Object signedInCall(String call, String[] path, JsonObject card, HttpExchange exchange) throws Answer {
        switch (call) {
            case "GET user": {
                JsonObject user = card.getAsJsonObject("profile").deepCopy();
                user.addProperty("email", card.get("email").getAsString());
                double communityPoints = 0;
                for (Map.Entry<String, JsonElement> entry : card.getAsJsonObject("communities").entrySet()) {
                    communityPoints += entry.getValue().getAsDouble();
                }
                user.addProperty("communitypoints", communityPoints);
                return user;
            }
            case "PUT user": {
                JsonObject body = body(exchange);
                JsonObject profile = card.getAsJsonObject("profile");
                for (String key : new String[]{"name", "surname", "postcode", "birthdate", "gender"}) {
                    if (body.has(key)) {
                        profile.add(key, body.get(key));
                    }
                }
                return new JsonObject();
            }
            case "GET offers": {
                JsonArray offers = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("offers")) {
                    JsonObject offer = element.getAsJsonObject().deepCopy();
                    JsonObject merchant = find("merchants", "merchantId", offer.get("merchantId").getAsString());
                    offer.add("merchantName", merchant.get("name"));
                    offer.add("merchantCategory", merchant.get("category"));
                    offers.add(offer);
                }
                return offers;
            }
            case "GET merchants":
            case "GET merchants/subscribed": {
                JsonArray merchants = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("merchants")) {
                    JsonObject merchant = merchantFor(element.getAsJsonObject(), card);
                    if (call.equals("GET merchants") || merchant.get("subscribed").getAsBoolean()) {
                        merchants.add(merchant);
                    }
                }
                return merchants;
            }
            case "GET merchants/*": {
                JsonObject merchant = merchantFor(find("merchants", "merchantId", path[1]), card);
                JsonArray rewards = new JsonArray();
                for (JsonElement reward : data.getAsJsonArray("rewards")) {
                    if (reward.getAsJsonObject().get("merchantId").getAsString().equals(path[1])) {
                        rewards.add(rewardFor(reward.getAsJsonObject()));
                    }
                }
                merchant.add("rewards", rewards);
                return merchant;
            }
            case "GET rewards": {
                JsonArray rewards = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("rewards")) {
                    JsonObject reward = rewardFor(element.getAsJsonObject());
                    String merchantId = reward.get("merchantId").getAsString();
                    JsonElement points = card.getAsJsonObject("points").get(merchantId);
                    if (points != null && points.getAsInt() >= reward.get("merchantPoints").getAsInt()) {
                        JsonObject mine = new JsonObject();
                        for (String key : new String[]{"merchantId", "merchantName", "merchantCategory", "description", "merchantPoints"}) {
                            mine.add(key, reward.get(key));
                        }
                        rewards.add(mine);
                    }
                }
                return rewards;
            }
            case "GET communities": {
                JsonArray communities = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("communities")) {
                    JsonObject community = element.getAsJsonObject().deepCopy();
                    community.addProperty("points", communityPoints(card, community.get("id").getAsString()));
                    communities.add(community);
                }
                return communities;
            }
            case "GET communities/*/rewards": {
                find("communities", "id", path[1]);
                JsonArray rewards = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("rewards")) {
                    JsonObject merchant = find("merchants", "merchantId", element.getAsJsonObject().get("merchantId").getAsString());
                    if (merchant.has("communityId") && merchant.get("communityId").getAsString().equals(path[1])) {
                        rewards.add(rewardFor(element.getAsJsonObject()));
                    }
                }
                return rewards;
            }
            default:
                throw new Answer(404, error("no such call: " + call));
        }
    }

    /** The merchant as the signed-in card sees it: its points there and whether it has any. */
    private JsonObject merchantFor(JsonObject stored, JsonObject card) throws Answer {
        JsonObject merchant = stored.deepCopy();
        JsonElement points = card.getAsJsonObject("points").get(merchant.get("merchantId").getAsString());
        if (merchant.get("mode").getAsString().equals("credeem")) {
            merchant.addProperty("points", String.valueOf(communityPoints(card, merchant.get("communityId").getAsString())));
        } else {
            merchant.addProperty("points", points == null ? "0" : points.getAsString());
        }
        merchant.addProperty("subscribed", points != null);
        return merchant;
    }

    private JsonObject rewardFor(JsonObject stored) throws Answer {
        JsonObject reward = stored.deepCopy();
        JsonObject merchant = find("merchants", "merchantId", reward.get("merchantId").getAsString());
        reward.add("merchantName", merchant.get("name"));
        reward.add("merchantCategory", merchant.get("category"));
        reward.add("category", merchant.get("category"));
        return reward;
    }

    private static double communityPoints(JsonObject card, String communityId) {
        JsonElement points = card.getAsJsonObject("communities").get(communityId);
        return points == null ? 0 : points.getAsDouble();
    }

    private static boolean hasPassword(JsonObject card) {
        return card.has("password") && !card.get("password").isJsonNull();
    }

    private JsonObject signIn(JsonObject card) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, card);
        JsonObject json = new JsonObject();
        json.addProperty("client_id", "client-" + card.get("card").getAsString());
        json.addProperty("access_token", token);
        return json;
    }

    /** The card whose sign-in the headers client_id and access_token belong to; 401 otherwise. */
    private JsonObject card(HttpExchange exchange) throws Answer {
        JsonObject card = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("access_token")));
        if (card == null || !("client-" + card.get("card").getAsString()).equals(exchange.getRequestHeaders().getFirst("client_id"))) {
            throw new Answer(401, error("not signed in"));
        }
        return card;
    }

    private JsonObject find(String list, String key, String value) throws Answer {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        throw new Answer(404, error("unknown " + key + " " + value));
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }
}
