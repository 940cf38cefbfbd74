// TwitterStubServer: a small stand-in for Twitter's API v1.1, v2 and OAuth 1.0a endpoints that the
// app calls, for tests and the local run. It serves in-memory data (users, last tweets, who follows,
// blocks and mutes whom) loaded from a seed file such as stubs/twitterstub/seed.json, on loopback
// (127.0.0.1, ephemeral port). Every answer is read off that graph and every change alters it.
// No signature checks: the caller is the user named by the request's oauth_token, whose access
// tokens look like Twitter's, "<userId>-<random>".
package twitterstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import twitter4j.JSONArray;
import twitter4j.JSONObject;

public class TwitterStubServer {
    /**
     * Pages hold three ids or users here, where Twitter's followers/ids and friends/ids give up to
     * 5000 per page and v2 followers and following give up to 1000, so small seeds still page.
     */
    private static final int PAGE = 3;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String FORM = "text/html; charset=utf-8"; // what Twitter labels its token answers
    private static final DateTimeFormatter V1_TIME =
            DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter V2_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static class User {
        long id;
        String name, screenName, description;
        boolean isProtected, verified;
        Instant createdAt, tweetAt;
        int statuses, favourites, listed;
        long tweetId;
        String tweetText;
    }

    private static class RequestToken {
        String secret, callback, verifier;
        long userId;
    }

    private record Reply(int status, String type, String body, String location) {
        Reply(int status, String type, String body) {
            this(status, type, body, null);
        }
    }

    private final Map<Long, User> users = new LinkedHashMap<>();
    // "follows" / "blocks" / "mutes" -> edges "from>to", oldest first
    private final Map<String, LinkedHashSet<String>> edges = Map.of("follows", new LinkedHashSet<>(),
            "blocks", new LinkedHashSet<>(), "mutes", new LinkedHashSet<>());
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Random random = new Random();
    private long signedIn;
    private int failStatus;
    private HttpServer server;

    public static TwitterStubServer start(InputStream seedJson) {
        try {
            TwitterStubServer s = new TwitterStubServer();
            s.reseed(seedJson);
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server could not start", e);
        }
    }

    /**
     * Drops all data and loads the seed again. twitter4j keeps the settings it first read in places
     * (RequestToken's authorization URL), so one server on one port serves a whole test run.
     */
    public synchronized void reseed(InputStream seedJson) throws IOException {
        users.clear();
        edges.values().forEach(LinkedHashSet::clear);
        requestTokens.clear();
        failStatus = 0;
        load(new JSONObject(new String(seedJson.readAllBytes(), StandardCharsets.UTF_8)));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Points every Configuration built from now on (v1.1, OAuth and twitter4j-v2) at this server. */
    public void pointTwitter4jHere() {
        System.setProperty("twitter4j.restBaseURL", baseUrl() + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", baseUrl() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", baseUrl() + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl() + "oauth/access_token");
        System.setProperty("twitter4j.http.retryCount", "0");
        System.setProperty("twitter4j.http.gzip", "false");
        twitter4j.V2ConfigurationKt.getV2Configuration(new twitter4j.conf.ConfigurationBuilder().build())
                .setBaseURL(baseUrl() + "2/");
    }

    // ---- in-process helpers for tests ----

    public synchronized void follow(long from, long to) {
        link("follows", from, to, true);
    }

    public synchronized void unfollow(long from, long to) {
        link("follows", from, to, false);
    }

    public synchronized boolean follows(long from, long to) {
        return has("follows", from, to);
    }

    public synchronized boolean blocks(long from, long to) {
        return has("blocks", from, to);
    }

    public synchronized boolean mutes(long from, long to) {
        return has("mutes", from, to);
    }

    public synchronized void addUser(long id, String screenName) {
        JSONObject o = new JSONObject().put("id", id).put("screen_name", screenName);
        users.put(id, user(o));
    }

    /** The next call (any endpoint but images) answers this status with a Twitter-style error. */
    public synchronized void failNext(int httpStatus) {
        failStatus = httpStatus;
    }

    // ---- seed and graph ----

    private void load(JSONObject seed) {
        signedIn = seed.getLong("signed_in");
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            User u = user(list.getJSONObject(i));
            users.put(u.id, u);
        }
        for (String rel : new String[] {"follows", "blocks", "mutes"}) {
            JSONArray pairs = seed.optJSONArray(rel);
            for (int i = 0; pairs != null && i < pairs.length(); i++) {
                link(rel, pairs.getJSONArray(i).getLong(0), pairs.getJSONArray(i).getLong(1), true);
            }
        }
    }

    private static User user(JSONObject o) {
        User u = new User();
        u.id = o.getLong("id");
        u.screenName = o.getString("screen_name");
        u.name = o.optString("name", u.screenName);
        u.description = o.optString("description", "");
        u.isProtected = o.optBoolean("protected", false);
        u.verified = o.optBoolean("verified", false);
        u.createdAt = Instant.parse(o.optString("created_at", "2012-01-01T00:00:00Z"));
        u.statuses = o.optInt("statuses_count", 0);
        u.favourites = o.optInt("favourites_count", 0);
        u.listed = o.optInt("listed_count", 0);
        JSONObject t = o.optJSONObject("last_tweet");
        if (t != null) {
            u.tweetId = t.getLong("id");
            u.tweetAt = Instant.parse(t.getString("created_at"));
            u.tweetText = t.getString("text");
        }
        return u;
    }

    private boolean has(String rel, long from, long to) {
        return edges.get(rel).contains(from + ">" + to);
    }

    private void link(String rel, long from, long to, boolean on) {
        LinkedHashSet<String> set = edges.get(rel);
        set.remove(from + ">" + to);
        if (on) {
            set.add(from + ">" + to);
        }
        if (on && rel.equals("blocks")) { // a block ends follows both ways, as on Twitter
            link("follows", from, to, false);
            link("follows", to, from, false);
        }
    }

    /** Ids related to id, newest edge first: outgoing (whom id follows) or incoming (who follows id). */
    private List<Long> related(String rel, long id, boolean outgoing) {
        List<Long> out = new ArrayList<>();
        for (String e : edges.get(rel)) {
            String[] p = e.split(">");
            if (Long.parseLong(p[outgoing ? 0 : 1]) == id) {
                out.add(Long.parseLong(p[outgoing ? 1 : 0]));
            }
        }
        Collections.reverse(out);
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            synchronized (this) {
                r = route(ex);
            }
        } catch (RuntimeException e) {
            r = v1Fail(500, 131, "Internal error: " + e);
        }
        byte[] body = r.body().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        if (r.location() != null) {
            ex.getResponseHeaders().set("Location", r.location());
        }
        // No x-rate-limit headers are sent here, unlike Twitter's API answers.
        ex.sendResponseHeaders(r.status(), body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String method = ex.getRequestMethod();
        Map<String, String> q = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject json = type.contains("json") && !body.isEmpty() ? new JSONObject(body) : new JSONObject();
        if (!type.contains("json")) {
            parseForm(body, q);
        }
        Map<String, String> auth = new HashMap<>();
        Matcher m = HEADER_PARAM.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            auth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
        }
        if (path.startsWith("img/")) {
            // Every image URL this server hands out gets this 404, while Twitter serves the
            // picture.
            return new Reply(404, "text/plain", "no image here");
        }
        boolean v2 = path.startsWith("2/");
        if (failStatus != 0) {
            int status = failStatus;
            failStatus = 0;
            String why = "Failed on purpose.";
            return v2 ? v2Error(status, why) : v1Fail(status, codeFor(status), why);
        }
        if (path.startsWith("oauth/")) {
            auth.forEach(q::putIfAbsent);
            return oauth(path.substring(6), q);
        }
        User me = caller(auth.get("oauth_token"));
        if (me == null) {
            // An unknown token gets a v1.1-style error body even on 2/ paths, while Twitter's v2
            // answers 401 in its own title and detail format.
            return v1Fail(401, 89, "Invalid or expired token.");
        }
        if (path.startsWith("1.1/") && path.endsWith(".json")) {
            return v1(method, path.substring(4, path.length() - 5), q, me);
        }
        if (v2) {
            return v2(method, path.substring(2), q, json, me);
        }
        return v1Fail(404, 34, "Sorry, that page does not exist.");
    }

    private User caller(String token) {
        int dash = token == null ? -1 : token.indexOf('-');
        try {
            return dash > 0 ? users.get(Long.parseLong(token.substring(0, dash))) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private String randomToken(int length) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(abc.charAt(random.nextInt(abc.length())));
        }
        return sb.toString();
    }

    private static Reply ok(Object json) {
        return new Reply(200, JSON, json.toString());
    }

    private static Reply v1Fail(int status, int code, String message) {
        JSONObject e = new JSONObject().put("code", code).put("message", message);
        return new Reply(status, JSON, new JSONObject().put("errors", new JSONArray().put(e)).toString());
    }

    private static Reply v2Error(int status, String detail) {
        String title = status == 403 ? "Forbidden" : status == 404 ? "Not Found Error" : status == 429
                ? "Too Many Requests" : status >= 500 ? "Service Unavailable" : "Invalid Request";
        return new Reply(status, JSON, new JSONObject().put("title", title).put("detail", detail)
                .put("type", "about:blank").put("status", status).toString());
    }

    private static int codeFor(int status) { // Twitter's v1.1 error codes for these statuses
        return Map.of(401, 89, 403, 161, 404, 34, 429, 88).getOrDefault(status, status >= 500 ? 131 : 0);
    }

    // ---- OAuth 1.0a ----

    private Reply oauth(String step, Map<String, String> p) {
        if (step.equals("request_token")) {
            String token = randomToken(27);
            RequestToken rt = new RequestToken();
            rt.secret = randomToken(32);
            rt.callback = p.getOrDefault("oauth_callback", "oob");
            requestTokens.put(token, rt);
            return new Reply(200, FORM, "oauth_token=" + token + "&oauth_token_secret=" + rt.secret
                    + "&oauth_callback_confirmed=true");
        }
        RequestToken rt = requestTokens.get(p.get("oauth_token"));
        if (rt == null) {
            return new Reply(401, "text/plain", "Invalid request token.");
        }
        // The request token is approved for user_id, else for a case-insensitive screen_name
        // match, else for the seed's signed_in user, while Twitter serves an HTML page for the
        // user to approve.
        if (step.equals("authorize") || step.equals("authenticate")) { // the sign-in page, already agreed
            User u = p.containsKey("user_id") ? users.get(Long.parseLong(p.get("user_id"))) : null;
            for (User c : users.values()) {
                u = u == null && c.screenName.equalsIgnoreCase(p.get("screen_name")) ? c : u;
            }
            u = u == null ? users.get(signedIn) : u;
            rt.userId = u.id;
            rt.verifier = randomToken(32);
            if (rt.callback.equals("oob")) {
                return new Reply(200, "text/plain", rt.verifier);
            }
            String sep = rt.callback.contains("?") ? "&" : "?";
            return new Reply(302, "text/plain", "", rt.callback + sep + "oauth_token="
                    + enc(p.get("oauth_token")) + "&oauth_verifier=" + enc(rt.verifier));
        }
        if (step.equals("access_token")) {
            if (rt.verifier == null || !rt.verifier.equals(p.get("oauth_verifier"))) {
                return new Reply(401, "text/plain", "Invalid oauth_verifier parameter");
            }
            requestTokens.remove(p.get("oauth_token"));
            User u = users.get(rt.userId);
            return new Reply(200, FORM, "oauth_token=" + u.id + "-" + randomToken(40)
                    + "&oauth_token_secret=" + randomToken(45) + "&user_id=" + u.id
                    + "&screen_name=" + enc(u.screenName));
        }
        return new Reply(404, "text/plain", "Unknown OAuth step");
    }

    // ---- API v1.1 ----

    private Reply v1(String method, String p, Map<String, String> q, User me) {
        switch (p) {
            case "account/verify_credentials":
                return ok(v1User(me));
            case "followers/ids":
                return ids(related("follows", me.id, false), q.get("cursor"));
            case "friends/ids":
                return ids(related("follows", me.id, true), q.get("cursor"));
            case "blocks/ids":
                return ids(related("blocks", me.id, true), q.get("cursor"));
            case "users/search": {
                String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                if (needle.trim().isEmpty()) {
                    return v1Fail(400, 25, "Query parameters are missing.");
                }
                int perPage = Integer.parseInt(q.getOrDefault("per_page", "20"));
                int page = Integer.parseInt(q.getOrDefault("page", "1"));
                List<User> found = new ArrayList<>();
                for (User u : users.values()) {
                    String text = u.name + "\n" + u.screenName + "\n" + u.description;
                    if (text.toLowerCase(Locale.ROOT).contains(needle)) {
                        found.add(u);
                    }
                }
                JSONArray out = new JSONArray();
                for (int i = Math.max(0, (page - 1) * perPage); i < found.size() && i < page * perPage; i++) {
                    out.put(v1User(found.get(i)));
                }
                return ok(out);
            }
            case "users/lookup": {
                JSONArray out = new JSONArray();
                for (String id : q.getOrDefault("user_id", "").split(",")) {
                    User u = id.isEmpty() ? null : users.get(Long.parseLong(id.trim()));
                    if (u != null) {
                        out.put(v1User(u));
                    }
                }
                return out.length() > 0 ? ok(out) : v1Fail(404, 17, "No user matches for specified terms.");
            }
            default:
                break;
        }
        User t = q.containsKey("user_id") ? users.get(Long.parseLong(q.get("user_id"))) : null;
        if (!method.equals("POST") || !p.matches("(friendships|blocks|mutes/users)/(create|destroy)")) {
            return v1Fail(404, 34, "Sorry, that page does not exist.");
        }
        if (t == null) {
            return v1Fail(404, 50, "User not found.");
        }
        boolean on = p.endsWith("create");
        String rel = p.startsWith("friendships") ? "follows" : p.startsWith("blocks") ? "blocks" : "mutes";
        if (on && rel.equals("follows") && t == me) {
            return v1Fail(403, 158, "You can't follow yourself.");
        }
        if (on && rel.equals("follows") && has("blocks", t.id, me.id)) {
            return v1Fail(403, 162, "You have been blocked from following this account.");
        }
        // Following a protected account takes effect at once here, while on Twitter it stays a
        // pending request until approved.
        link(rel, me.id, t.id, on);
        return ok(v1User(t));
    }

    private static Reply ids(List<Long> all, String cursorParam) {
        long cursor = cursorParam == null ? -1 : Long.parseLong(cursorParam);
        // Cursors are plain offsets here, not Twitter's opaque numbers. With 7 ids, -1 gives ids
        // 0-2 and next 3; 3 gives ids 3-5, next 6 and previous -3; -3 maps back to offset 0.
        int from = (int) (cursor > 0 ? cursor : cursor < -1 ? Math.max(0, -cursor - PAGE) : 0);
        int to = Math.min(all.size(), from + PAGE);
        long next = to < all.size() ? to : 0;
        long previous = from > 0 ? -from : 0;
        return ok(new JSONObject().put("ids", new JSONArray(all.subList(Math.min(from, to), to)))
                .put("next_cursor", next).put("next_cursor_str", String.valueOf(next))
                .put("previous_cursor", previous).put("previous_cursor_str", String.valueOf(previous)));
    }

    private String image(User u) {
        return baseUrl() + "img/" + u.id + "_normal.png"; // twitter4j resizes around the last '_'
    }

    private JSONObject v1User(User u) {
        JSONObject o = new JSONObject().put("id", u.id).put("id_str", String.valueOf(u.id))
                .put("name", u.name).put("screen_name", u.screenName).put("description", u.description)
                .put("protected", u.isProtected).put("verified", u.verified)
                .put("followers_count", related("follows", u.id, false).size())
                .put("friends_count", related("follows", u.id, true).size())
                .put("statuses_count", u.statuses).put("favourites_count", u.favourites)
                .put("listed_count", u.listed).put("created_at", V1_TIME.format(u.createdAt))
                .put("profile_image_url", image(u)).put("profile_image_url_https", image(u));
        if (u.tweetText != null) {
            o.put("status", new JSONObject().put("id", u.tweetId).put("id_str", String.valueOf(u.tweetId))
                    .put("created_at", V1_TIME.format(u.tweetAt)).put("text", u.tweetText));
        }
        return o;
    }

    // ---- API v2 ----

    private Reply v2(String method, String p, Map<String, String> q, JSONObject body, User me) {
        String[] s = p.split("/");
        if (method.equals("GET") && p.equals("users")) { // twitter4j-v2 needs "data", even empty
            JSONArray data = new JSONArray();
            for (String id : q.getOrDefault("ids", "").split(",")) {
                User u = id.isEmpty() ? null : users.get(Long.parseLong(id.trim()));
                if (u != null) {
                    data.put(v2User(u));
                }
            }
            return ok(new JSONObject().put("data", data));
        }
        if (method.equals("GET") && p.equals("tweets/search/recent")) {
            return searchRecent(q);
        }
        boolean byId = s.length >= 3 && s[0].equals("users") && s[1].matches("\\d+");
        User u = byId ? users.get(Long.parseLong(s[1])) : null;
        if (u == null) {
            return v2Error(404, "Could not find the requested resource: " + p);
        }
        if (method.equals("GET") && s.length == 3 && s[2].matches("followers|following")) {
            List<JSONObject> list = new ArrayList<>();
            for (long id : related("follows", u.id, s[2].equals("following"))) {
                list.add(v2User(users.get(id)));
            }
            int size = Math.min(PAGE, intParam(q, "max_results", 1000));
            return page(list, null, q.get("pagination_token"), size, true);
        }
        String rel = Map.of("following", "follows", "blocking", "blocks", "muting", "mutes").get(s[2]);
        String target = method.equals("POST") && s.length == 3 ? body.optString("target_user_id", "")
                : method.equals("DELETE") && s.length == 4 ? s[3] : null;
        if (rel == null || target == null) {
            return v2Error(404, "Could not find the requested resource: " + p);
        }
        if (u != me) {
            return v2Error(403, "You are not permitted to act for user " + u.id + ".");
        }
        User t = target.matches("\\d+") ? users.get(Long.parseLong(target)) : null;
        if (t == null) {
            return v2Error(404, "Could not find user with id: [" + target + "].");
        }
        boolean on = method.equals("POST");
        if (on && rel.equals("follows") && (t == me || has("blocks", t.id, me.id))) {
            return v2Error(403, "You are not allowed to follow this user.");
        }
        link(rel, me.id, t.id, on);
        JSONObject data = new JSONObject().put(s[2], on);
        if (on && rel.equals("follows")) {
            // pending_follow is always false here, even for protected accounts, where Twitter
            // reports true.
            data.put("pending_follow", false);
        }
        return ok(new JSONObject().put("data", data));
    }

    private Reply searchRecent(Map<String, String> q) {
        if (q.getOrDefault("query", "").trim().isEmpty()) {
            return v2Error(400, "One or more parameters to your request was invalid.");
        }
        List<User> found = new ArrayList<>();
        for (User u : users.values()) {
            boolean match = u.tweetText != null;
            // Matching is a substring test on each user's one seeded last tweet. A leading minus
            // excludes a term, and any term with a colon, such as an operator, is skipped rather
            // than applied as Twitter would.
            for (String term : q.getOrDefault("query", "").toLowerCase(Locale.ROOT).split("\\s+")) {
                boolean not = term.startsWith("-");
                String word = not ? term.substring(1) : term;
                if (!word.isEmpty() && !word.contains(":") && match) {
                    match = u.tweetText.toLowerCase(Locale.ROOT).contains(word) != not;
                }
            }
            if (match) {
                found.add(u);
            }
        }
        found.sort((a, b) -> b.tweetAt.compareTo(a.tweetAt)); // newest first
        List<JSONObject> tweets = new ArrayList<>();
        List<JSONObject> authors = new ArrayList<>();
        for (User u : found) {
            tweets.add(new JSONObject().put("id", String.valueOf(u.tweetId)).put("text", u.tweetText)
                    .put("author_id", String.valueOf(u.id)).put("created_at", V2_TIME.format(u.tweetAt)));
            authors.add(v2User(u));
        }
        boolean expand = q.getOrDefault("expansions", "").contains("author_id");
        String token = q.containsKey("next_token") ? q.get("next_token") : q.get("pagination_token");
        return page(tweets, expand ? authors : null, token, intParam(q, "max_results", 10), false);
    }

    private static int intParam(Map<String, String> q, String key, int dflt) {
        // Any value is accepted and raised to at least 1, where Twitter rejects a search
        // max_results outside 10 to 100 with a 400.
        return q.containsKey(key) ? Math.max(1, Integer.parseInt(q.get(key))) : dflt;
    }

    /** One page and its meta. Users lists always carry "data" (twitter4j-v2 needs it); searches if any. */
    private static Reply page(List<JSONObject> all, List<JSONObject> authors, String token, int size,
            boolean users) {
        // Tokens here are "p" plus an offset rather than Twitter's opaque strings, and
        // previous_token steps back one page size, floored at 0.
        if (token != null && !token.matches("p\\d+")) {
            return v2Error(400, "The pagination token [" + token + "] is not valid");
        }
        int from = Math.min(all.size(), token == null ? 0 : Integer.parseInt(token.substring(1)));
        int to = Math.min(all.size(), from + size);
        JSONObject meta = new JSONObject().put("result_count", to - from);
        JSONObject out = new JSONObject();
        if (users || to > from) {
            out.put("data", new JSONArray(all.subList(from, to)));
        }
        if (authors != null && to > from) {
            out.put("includes", new JSONObject().put("users", new JSONArray(authors.subList(from, to))));
        }
        if (!users && to > from) {
            meta.put("newest_id", all.get(from).get("id")).put("oldest_id", all.get(to - 1).get("id"));
        }
        if (to < all.size()) {
            meta.put("next_token", "p" + to);
        }
        if (from > 0) {
            meta.put("previous_token", "p" + Math.max(0, from - size));
        }
        return ok(out.put("meta", meta));
    }

    private JSONObject v2User(User u) {
        JSONObject metrics = new JSONObject()
                .put("followers_count", related("follows", u.id, false).size())
                .put("following_count", related("follows", u.id, true).size())
                .put("tweet_count", u.statuses).put("listed_count", u.listed).put("like_count", u.favourites);
        return new JSONObject().put("id", String.valueOf(u.id)).put("name", u.name)
                .put("username", u.screenName).put("description", u.description)
                .put("protected", u.isProtected).put("verified", u.verified)
                .put("created_at", V2_TIME.format(u.createdAt)).put("profile_image_url", image(u))
                .put("public_metrics", metrics);
    }
}
