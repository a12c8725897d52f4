/*
 * Stands in for the Daldanor store's mobile API, the server that network/DaldanorService talks to.
 * It answers the service's seven endpoints and the /oauth/token login from one data file,
 * stubs/api/data/store.json, and serves the sample files beside that file at the download, cover
 * and HLS playlist URLs it hands out. It listens on 127.0.0.1 only.
 */
package com.daldanor.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The store API on a free local port. Answers are computed from the data file at request time;
 * consumed purchase codes and posted consumption events are kept in memory until stop.
 */
public final class StoreApi {

    /** Relative to the working directory, which is the project root for Maven and the start. */
    private static final Path DATA_DIR = Paths.get("stubs", "api", "data");

    private static final List<String> EVENT_TYPES =
            Arrays.asList("listen", "watch", "read", "location_read", "download", "download_all");

    private static final Map<String, String> CONTENT_TYPES = new HashMap<>();

    static {
        CONTENT_TYPES.put("pdf", "application/pdf");
        CONTENT_TYPES.put("epub", "application/epub+zip");
        CONTENT_TYPES.put("wav", "audio/wav");
        CONTENT_TYPES.put("mp4", "video/mp4");
        CONTENT_TYPES.put("m3u8", "application/vnd.apple.mpegurl");
        CONTENT_TYPES.put("ts", "video/mp2t");
        CONTENT_TYPES.put("png", "image/png");
        CONTENT_TYPES.put("txt", "text/plain; charset=utf-8");
    }

    /** Writes answers; nulls are left out, as the app's Gson reads a missing key as null. */
    private static final Gson OUT = new GsonBuilder().disableHtmlEscaping().create();

    /** Reads the data file and posted events by the app's snake_case naming policy. */
    private static final Gson IN = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                Date date = parseClientDate(json.getAsString());
                if (date == null) throw new JsonParseException("Unparsable date: " + json);
                return date;
            })
            .create();

    private final HttpServer server;
    private final Store store;
    private final Set<String> consumedCodes = ConcurrentHashMap.newKeySet();
    private final List<ConsumptionEvent> events = new CopyOnWriteArrayList<>();
    private final Map<Pattern, Handler> routes = new LinkedHashMap<>();

    private StoreApi(Store store) throws IOException {
        this.store = store;
        routes.put(Pattern.compile("POST /oauth/token"), (m, ex) -> token(ex));
        routes.put(Pattern.compile("GET /api/mobile/purchases/index\\.json"), (m, ex) -> purchases(ex));
        routes.put(Pattern.compile("GET /api/mobile/url_redirects/get_url_redirect_attributes/([^/]+)"),
                (m, ex) -> urlRedirect(m.group(1)));
        routes.put(Pattern.compile("GET /api/mobile/url_redirects/stream/([^/]+)/([^/]+)"),
                (m, ex) -> streamingUrl(m.group(1), m.group(2)));
        routes.put(Pattern.compile("GET /api/mobile/purchase_codes/consume"),
                (m, ex) -> consumePurchaseCode(decodeForm(ex.getRequestURI().getRawQuery()).get("token")));
        routes.put(Pattern.compile("GET /api/mobile/subscriptions/subscription_attributes/([^/]+)"),
                (m, ex) -> subscription(m.group(1)));
        routes.put(Pattern.compile("POST /forgot_password"), (m, ex) -> forgotPassword(ex));
        routes.put(Pattern.compile("POST /consumption_analytics"), (m, ex) -> consumptionEvent(ex));
        routes.put(Pattern.compile("GET /files/([^/]+)/([^/]+)"), (m, ex) -> download(m.group(1), m.group(2)));
        routes.put(Pattern.compile("GET /covers/([^/]+)"), (m, ex) -> cover(m.group(1)));
        routes.put(Pattern.compile("GET /hls/([^/]+)/([^/]+)"), (m, ex) -> hls(m.group(1), m.group(2)));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
    }

    /**
     * Loads stubs/api/data/store.json and starts serving on 127.0.0.1 at a free port.
     */
    public static StoreApi start() throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA_DIR.resolve("store.json"), StandardCharsets.UTF_8)) {
            StoreApi api = new StoreApi(IN.fromJson(reader, Store.class));
            api.server.start();
            return api;
        }
    }

    /**
     * The address to set as the app's "daldanor.endpoint", e.g. "http://127.0.0.1:41234".
     */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The consumption events accepted so far, in the order they arrived.
     */
    public List<ConsumptionEvent> consumptionEvents() {
        return new ArrayList<>(events);
    }

    public void stop() {
        server.stop(0);
    }

    // Endpoints

    private Reply token(HttpExchange exchange) throws IOException {
        Map<String, String> form = decodeForm(readBody(exchange));
        if (!"password".equals(form.get("grant_type"))) return Reply.json(400, error("unsupported_grant_type"));
        User user = userByEmail(form.get("username"));
        if (user == null || !user.password.equals(form.get("password"))) {
            return Reply.json(401, error("invalid_grant"));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", user.token);
        answer.addProperty("token_type", "bearer");
        return Reply.json(200, answer);
    }

    private Reply purchases(HttpExchange exchange) {
        User user = bearerUser(exchange);
        if (user == null) return Reply.json(401, success(false));
        JsonArray products = new JsonArray();
        for (Purchase purchase : store.purchases) {
            if (user.email.equals(purchase.user) && purchase.valid) products.add(purchaseJson(purchase));
        }
        JsonObject answer = success(true);
        answer.addProperty("user_id", user.id);
        answer.add("products", products);
        return Reply.json(200, answer);
    }

    private Reply urlRedirect(String id) {
        for (Purchase purchase : store.purchases) {
            if (purchase.subscription == null && id.equals(purchase.urlRedirectExternalId)) {
                JsonObject answer = success(true);
                answer.addProperty("purchase_valid", purchase.valid);
                answer.add("product", purchaseJson(purchase));
                return Reply.json(200, answer);
            }
        }
        return Reply.json(404, success(false));
    }

    private Reply streamingUrl(String token, String fileId) {
        Item item = streamItem(token);
        if (item == null || !item.id.equals(fileId)) return Reply.json(404, success(false));
        String url = baseUrl() + "/hls/" + token + "/" + item.playlist;
        JsonObject answer = success(true);
        answer.addProperty("playlist_url", url);
        answer.addProperty("m3u8_url", url);
        return Reply.json(200, answer);
    }

    /** A known code is answered once; a second use or an unknown code is answered success false. */
    private Reply consumePurchaseCode(String code) {
        for (Purchase purchase : store.purchases) {
            if (code != null && code.equals(purchase.purchaseCode) && consumedCodes.add(code)) {
                JsonObject answer = success(true);
                answer.addProperty("purchase_valid", purchase.valid);
                answer.add("product", purchaseJson(purchase));
                return Reply.json(200, answer);
            }
        }
        JsonObject answer = success(false);
        answer.addProperty("purchase_valid", false);
        return Reply.json(200, answer);
    }

    private Reply subscription(String externalId) {
        for (Purchase purchase : store.purchases) {
            if (purchase.subscription != null && externalId.equals(purchase.subscription.externalId)) {
                JsonObject answer = success(true);
                answer.add("subscription", purchaseJson(purchase));
                return Reply.json(200, answer);
            }
        }
        return Reply.json(404, success(false));
    }

    /** Body {"user":{"email":...}}; answered {"success","message"}. */
    private Reply forgotPassword(HttpExchange exchange) throws IOException {
        String email;
        try {
            email = new JsonParser().parse(readBody(exchange)).getAsJsonObject()
                    .getAsJsonObject("user").get("email").getAsString();
        } catch (RuntimeException e) {
            return Reply.json(400, success(false));
        }
        boolean known = userByEmail(email) != null;
        JsonObject answer = success(known);
        answer.addProperty("message", known
                ? "We sent instructions for resetting your password to " + email + "."
                : "We couldn't find an account with that email address.");
        return Reply.json(200, answer);
    }

    /**
     * Stores a well-formed event for a file reachable through its url_redirect_id; anything else
     * is answered 400 and not stored.
     */
    private Reply consumptionEvent(HttpExchange exchange) throws IOException {
        ConsumptionEvent event;
        try {
            event = IN.fromJson(readBody(exchange), ConsumptionEvent.class);
        } catch (JsonParseException | NumberFormatException e) {
            return Reply.json(400, success(false));
        }
        if (event == null || event.platform == null || event.consumedAt == null
                || !EVENT_TYPES.contains(event.eventType) || event.urlRedirectId == null
                || item(validFiles().get(event.urlRedirectId), event.productFileId) == null) {
            return Reply.json(400, success(false));
        }
        events.add(event);
        return Reply.json(200, success(true));
    }

    // Sample files

    /** Download URLs carry the purchase's redirect id, so only a valid purchase's files are served. */
    private Reply download(String urlRedirectId, String fileId) throws IOException {
        Item item = item(validFiles().get(urlRedirectId), fileId);
        return item == null ? Reply.json(404, success(false)) : Reply.file(item.path);
    }

    private Reply cover(String name) throws IOException {
        for (Purchase purchase : store.purchases) {
            if (name.equals(purchase.cover)) return Reply.file(name);
        }
        return Reply.json(404, success(false));
    }

    /** Serves a stream's playlist and the segments that its lines name. */
    private Reply hls(String token, String name) throws IOException {
        Item item = streamItem(token);
        if (item != null && (name.equals(item.playlist) || Files.readAllLines(DATA_DIR.resolve(item.playlist),
                StandardCharsets.UTF_8).contains(name))) {
            return Reply.file(name);
        }
        return Reply.json(404, success(false));
    }

    // Answers built from the data

    private JsonObject purchaseJson(Purchase purchase) {
        JsonObject json = new JsonObject();
        json.addProperty("name", purchase.name);
        json.addProperty("description", purchase.description);
        json.addProperty("preview_url", purchase.cover == null ? null : baseUrl() + "/covers/" + purchase.cover);
        json.addProperty("unique_permalink", purchase.uniquePermalink);
        json.addProperty("creator_name", purchase.creatorName);
        json.addProperty("created_at", purchase.createdAt);
        json.addProperty("updated_at", purchase.updatedAt);
        json.addProperty("purchased_at", purchase.purchasedAt);
        if (purchase.subscription == null) {
            json.addProperty("url_redirect_external_id", purchase.urlRedirectExternalId);
            json.add("file_data", filesJson(purchase.urlRedirectExternalId, purchase.files));
            json.add("product_updates_data", updatesJson(purchase.updates));
        } else {
            JsonObject subscription = new JsonObject();
            subscription.addProperty("external_id", purchase.subscription.externalId);
            subscription.addProperty("recurring_amount", purchase.subscription.recurringAmount);
            subscription.addProperty("subscribed_at", purchase.subscription.subscribedAt);
            json.add("subscription_data", subscription);
            json.add("updates_data", updatesJson(purchase.updates));
        }
        return json;
    }

    private JsonArray updatesJson(List<Update> updates) {
        JsonArray array = new JsonArray();
        for (Update update : updates) {
            JsonObject json = new JsonObject();
            json.addProperty("external_id", update.externalId);
            json.addProperty("url_redirect_external_id", update.urlRedirectExternalId);
            json.addProperty("name", update.name);
            json.addProperty("message", update.message);
            json.addProperty("installment_type", update.installmentType);
            json.addProperty("published_at", update.publishedAt);
            json.add("files_data", filesJson(update.urlRedirectExternalId, update.files));
            array.add(json);
        }
        return array;
    }

    /** The stream token is the second-to-last segment of streaming_url, where the app reads it. */
    private JsonArray filesJson(String urlRedirectId, List<Item> items) {
        JsonArray array = new JsonArray();
        for (Item item : items) {
            JsonObject json = new JsonObject();
            json.addProperty("id", item.id);
            json.addProperty("name", item.name);
            json.addProperty("filetype", item.name.substring(item.name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            json.addProperty("download_url", baseUrl() + "/files/" + urlRedirectId + "/" + item.id);
            if (item.streamToken != null) {
                json.addProperty("streaming_url",
                        baseUrl() + "/api/mobile/url_redirects/stream/" + item.streamToken + "/" + item.id);
            }
            json.addProperty("created_at", item.createdAt);
            array.add(json);
        }
        return array;
    }

    // Look-ups

    private User userByEmail(String email) {
        for (User user : store.users) {
            if (user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    /** The user that "Authorization: Bearer <token>" names, or null. */
    private User bearerUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length()).trim();
        for (User user : store.users) {
            if (!token.isEmpty() && user.token.equals(token)) return user;
        }
        return null;
    }

    /** Files by the redirect id that reaches them: a product's or an update's, of valid purchases only. */
    private Map<String, List<Item>> validFiles() {
        Map<String, List<Item>> files = new HashMap<>();
        for (Purchase purchase : store.purchases) {
            if (!purchase.valid) continue;
            if (purchase.urlRedirectExternalId != null) files.put(purchase.urlRedirectExternalId, purchase.files);
            for (Update update : purchase.updates) files.put(update.urlRedirectExternalId, update.files);
        }
        return files;
    }

    private Item streamItem(String token) {
        for (List<Item> items : validFiles().values()) {
            for (Item item : items) {
                if (token.equals(item.streamToken)) return item;
            }
        }
        return null;
    }

    private static Item item(List<Item> items, String id) {
        if (items == null) return null;
        for (Item item : items) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    // HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        Reply reply = Reply.json(404, success(false));
        try {
            for (Map.Entry<Pattern, Handler> route : routes.entrySet()) {
                Matcher matcher = route.getKey().matcher(request);
                if (matcher.matches()) {
                    reply = route.getValue().handle(matcher, exchange);
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            reply = Reply.json(500, error(e.toString()));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Decodes "a=1&b=x%40y" (a query or a form body). */
    private static Map<String, String> decodeForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null) return values;
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    /**
     * Parses the app's consumed_at: "yyyy-MM-dd'T'HH:mm:ss" and a zone name or offset as the app's
     * Gson writes it, e.g. "2015-03-02T02:00:00PST", "...UTC" or "...GMT+05:30". Null if it doesn't
     * parse in full.
     */
    private static Date parseClientDate(String text) {
        for (Locale locale : new Locale[] {Locale.US, Locale.getDefault()}) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", locale);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) return date;
        }
        return null;
    }

    private static JsonObject success(boolean success) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        return json;
    }

    private static JsonObject error(String error) {
        JsonObject json = new JsonObject();
        json.addProperty("error", error);
        return json;
    }

    private interface Handler {
        Reply handle(Matcher path, HttpExchange exchange) throws IOException;
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        private Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement json) {
            return new Reply(status, "application/json; charset=utf-8", OUT.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply file(String name) throws IOException {
            String type = CONTENT_TYPES.get(name.substring(name.lastIndexOf('.') + 1));
            return new Reply(200, type == null ? "application/octet-stream" : type,
                    Files.readAllBytes(DATA_DIR.resolve(name)));
        }
    }

    /**
     * A consumption event as posted by the app; consumedAt is the instant its consumed_at names.
     */
    public static final class ConsumptionEvent {
        public String platform;
        public Double mediaLocationPercentage;
        public String eventType;
        public String productFileId;
        public String urlRedirectId;
        public Date consumedAt;
        public String epubSectionId;
    }

    // The data file, stubs/api/data/store.json (dates are kept as the strings answered)

    private static final class Store {
        List<User> users = new ArrayList<>();
        List<Purchase> purchases = new ArrayList<>();
    }

    private static final class User {
        String id;
        String email;
        String password;
        String token;
    }

    /**
     * A product (with url_redirect_external_id and files) or a subscription (with subscription);
     * either may have updates. user names the buyer's email; a gift has a purchase_code instead.
     * valid false marks a revoked purchase.
     */
    private static final class Purchase {
        String user;
        String purchaseCode;
        boolean valid;
        String name;
        String description;
        String creatorName;
        String uniquePermalink;
        String urlRedirectExternalId;
        String cover;
        String createdAt;
        String updatedAt;
        String purchasedAt;
        SubscriptionData subscription;
        List<Item> files = new ArrayList<>();
        List<Update> updates = new ArrayList<>();
    }

    private static final class SubscriptionData {
        String externalId;
        String recurringAmount;
        String subscribedAt;
    }

    private static final class Update {
        String externalId;
        String urlRedirectExternalId;
        String name;
        String message;
        String installmentType;
        String publishedAt;
        List<Item> files = new ArrayList<>();
    }

    /**
     * A file: name is the name the app saves it under (its extension gives filetype), path the
     * sample file in stubs/api/data. A streamable one has a stream_token and its HLS playlist.
     */
    private static final class Item {
        String id;
        String name;
        String path;
        String streamToken;
        String playlist;
        String createdAt;
    }
}
