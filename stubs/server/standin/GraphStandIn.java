// Stand-in for the Facebook Graph API (with the two old REST methods the app calls) and for the
// app's cloud service, on 127.0.0.1 in the JVM of the tests and the start. Users, friends, places,
// check-ins, feed posts, photos, zone files and thumbnails live in memory, seeded from
// stubs/data/graph-seed.json; every answer is computed from the request. It sets the system
// properties that the Facebook and AndroidHttpClient stand-ins read for their base URLs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphStandIn {
    public static final String BAD_TOKEN_BODY =
            "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Invalid OAuth access token.\"}}";

    public final String meId;
    /** Every call as "METHOD path?query", for the tests to read. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();
    /** Posted feed messages and photos, as their parameters. */
    public final List<Map<String, String>> feed = new CopyOnWriteArrayList<Map<String, String>>();
    public final List<Map<String, String>> photos = new CopyOnWriteArrayList<Map<String, String>>();
    public volatile boolean useBackupApiKey;
    /** While set, each call is cut off unanswered, as when the server cannot be reached. */
    public volatile boolean unreachable;
    /** The next call whose path and query hold this text (as "graph/me/checkins") answers 503 with no body and does nothing. */
    public volatile String failOnce;

    private final HttpServer mServer;
    private final Map<String, String> mNames = new HashMap<String, String>();
    private final List<String> mFriends = new ArrayList<String>();
    private final List<String> mAppUsers = new ArrayList<String>();
    private final Map<String, JSONObject> mPlaces = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> mCheckins = new ArrayList<JSONObject>();
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private int mNextId = 900000;

    public GraphStandIn() throws IOException, JSONException {
        JSONObject seed;
        try (InputStream in = GraphStandIn.class.getResourceAsStream("/graph-seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject me = seed.getJSONObject("me");
        meId = me.getString("id");
        mNames.put(meId, me.getString("name"));
        JSONArray friends = seed.getJSONArray("friends");
        for (int i = 0; i < friends.length(); i++) {
            JSONObject f = friends.getJSONObject(i);
            mNames.put(f.getString("id"), f.getString("name"));
            mFriends.add(f.getString("id"));
            if (f.optBoolean("usesApp")) {
                mAppUsers.add(f.getString("id"));
            }
        }
        JSONArray places = seed.getJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject p = places.getJSONObject(i);
            mPlaces.put(p.getString("id"), p);
        }
        JSONArray checkins = seed.getJSONArray("checkins");
        for (int i = 0; i < checkins.length(); i++) {
            JSONObject c = checkins.getJSONObject(i);
            addCheckin(c.getString("from"), c.getString("place"), c.optString("message", null),
                    System.currentTimeMillis() - c.getLong("minutesAgo") * 60000, c.optString("application", null));
        }
        useBackupApiKey = seed.getJSONObject("cloud").getBoolean("useBackupApiKey");

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty("smartplaces.graph.url", baseUrl() + "graph/");
        System.setProperty("smartplaces.cloud.url", baseUrl() + "cloud/");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The friend starts using the app. */
    public synchronized void useApp(String friendId) {
        mAppUsers.add(friendId);
    }

    /** Makes every token issued so far invalid, as when the user revokes the app. */
    public synchronized void expireTokens() {
        mTokens.clear();
    }

    /** The check-ins, newest first, as the check-in search gives them. */
    public synchronized List<JSONObject> checkins() {
        return new ArrayList<JSONObject>(mCheckins);
    }

    public synchronized String addCheckin(String from, String placeId, String message, long time, String appId)
            throws JSONException {
        JSONObject place = mPlaces.get(placeId);
        JSONObject c = new JSONObject();
        c.put("id", String.valueOf(mNextId++));
        c.put("from", new JSONObject().put("id", from).put("name", mNames.get(from)));
        c.put("place", new JSONObject().put("id", placeId).put("name", place.getString("name"))
                .put("location", new JSONObject().put("latitude", place.getDouble("latitude"))
                        .put("longitude", place.getDouble("longitude"))));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        c.put("created_time", format.format(new Date(time)));
        c.put("time", time);
        if (message != null) {
            c.put("message", message);
        }
        if (appId != null) {
            c.put("application", new JSONObject().put("id", appId));
        }
        mCheckins.add(c);
        Collections.sort(mCheckins, (a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return c.getString("id");
    }

    private void handle(HttpExchange ex) throws IOException {
        if (unreachable) {
            ex.close();
            return;
        }
        String path = ex.getRequestURI().getRawPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        calls.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        if (failOnce != null && (path + "?" + query).contains(failOnce)) {
            failOnce = null;
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        Map<String, String> params = parseForm(query);
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        int status = 200;
        String type = "application/json";
        byte[] answer;
        try {
            synchronized (this) {
                if (path.startsWith("graph/picture/") || path.startsWith("cloud/file")) {
                    String id = path.startsWith("graph/") ? path.substring("graph/picture/".length()) : params.get("id");
                    answer = path.startsWith("graph/") ? picture(id) : mFiles.get(id);
                    type = "image/png";
                    if (answer == null) {
                        status = 404;
                        answer = new byte[0];
                    }
                } else if (path.startsWith("cloud/")) {
                    answer = cloud(path.substring("cloud/".length()), ex.getRequestMethod(), params, body);
                    type = "text/plain";
                    if (answer == null) {
                        status = 404;
                        answer = new byte[0];
                    }
                } else if (path.equals("graph/oauth/access_token")) {
                    // Any request to this path gets a fresh token tied to the seeded user. Client
                    // id, secret and code are never checked, unlike the Graph API token endpoint,
                    // which rejects a request without valid app credentials.
                    String token = "token-" + (mNextId++);
                    mTokens.put(token, meId);
                    boolean offline = ("," + params.get("scope") + ",").contains(",offline_access,");
                    answer = new JSONObject().put("access_token", token).put("expires_in", offline ? 0 : 7200)
                            .toString().getBytes(StandardCharsets.UTF_8);
                } else if (!mTokens.containsKey(params.get("access_token"))) {
                    status = 400;
                    answer = BAD_TOKEN_BODY.getBytes(StandardCharsets.UTF_8);
                } else {
                    answer = graph(path.substring("graph/".length()), ex.getRequestMethod(), params)
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = ("{\"error\":{\"type\":\"GraphMethodException\",\"message\":"
                    + JSONObject.quote(String.valueOf(e.getMessage())) + "}}").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private String graph(String path, String method, Map<String, String> p) throws JSONException {
        int limit = Integer.parseInt(p.getOrDefault("limit", "5000"));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        if (path.equals("method/auth.revokeExtendedPermission")) {
            // Nothing is revoked in this stub: every token stays valid and no state changes. The
            // real REST method removes the permission from the app.
            return "true";
        }
        if (path.equals("method/friends.getAppUsers")) {
            return new JSONArray(page(mAppUsers, offset, limit)).toString();
        }
        if (method.equals("GET") && "picture".equals(p.get("fields")) && mNames.containsKey(path)) {
            return new JSONObject().put("id", path).put("picture", baseUrl() + "graph/picture/" + path).toString();
        }
        if (path.equals("me") || path.equals(meId)) {
            JSONObject me = new JSONObject().put("id", meId);
            return "id".equals(p.get("fields")) ? me.toString() : me.put("name", mNames.get(meId)).toString();
        }
        if (path.equals("me/friends")) {
            JSONArray data = new JSONArray();
            for (String id : page(mFriends, offset, limit)) {
                data.put(new JSONObject().put("id", id).put("name", mNames.get(id)));
            }
            return new JSONObject().put("data", data).toString();
        }
        if (path.equals("search") && "place".equals(p.get("type"))) {
            String[] center = p.get("center").split(",");
            double lat = Double.parseDouble(center[0]), lon = Double.parseDouble(center[1]);
            double distance = Double.parseDouble(p.getOrDefault("distance", "1000"));
            String q = p.get("q") == null ? null : p.get("q").toLowerCase();
            List<JSONObject> found = new ArrayList<JSONObject>();
            for (JSONObject place : mPlaces.values()) {
                if (meters(lat, lon, place.getDouble("latitude"), place.getDouble("longitude")) <= distance
                        && (q == null || place.getString("name").toLowerCase().contains(q))) {
                    found.add(place);
                }
            }
            found.sort((a, b) -> Double.compare(meters(lat, lon, a.optDouble("latitude"), a.optDouble("longitude")),
                    meters(lat, lon, b.optDouble("latitude"), b.optDouble("longitude"))));
            JSONArray data = new JSONArray();
            for (JSONObject place : page(found, 0, limit)) {
                data.put(new JSONObject().put("id", place.getString("id")).put("name", place.getString("name"))
                        .put("location", new JSONObject().put("latitude", place.getDouble("latitude"))
                                .put("longitude", place.getDouble("longitude"))));
            }
            return new JSONObject().put("data", data).toString();
        }
        if (path.equals("search") && "checkin".equals(p.get("type"))) {
            JSONArray data = new JSONArray();
            for (JSONObject c : page(mCheckins, offset, limit)) {
                JSONObject copy = new JSONObject(c.toString());
                copy.remove("time");
                data.put(copy);
            }
            return new JSONObject().put("data", data).toString();
        }
        if (path.equals("me/checkins") && method.equals("POST")) {
            if (!mPlaces.containsKey(p.get("place"))) {
                throw new JSONException("Unknown place: " + p.get("place"));
            }
            String appId = p.containsKey("application") ? new JSONObject(p.get("application")).getString("id") : null;
            String id = addCheckin(meId, p.get("place"), p.get("message"), System.currentTimeMillis(), appId);
            JSONObject posted = mCheckins.stream().filter(c -> c.optString("id").equals(id)).findFirst().get();
            for (String key : new String[] {"tags", "privacy", "picture", "link", "coordinates"}) {
                if (p.containsKey(key)) {
                    posted.put(key, p.get(key));
                }
            }
            return new JSONObject().put("id", id).toString();
        }
        if (path.equals("me/photos") && method.equals("POST")) {
            String id = String.valueOf(mNextId++);
            mFiles.put(id, Base64.getDecoder().decode(p.get("picture")));
            Map<String, String> photo = new HashMap<String, String>(p);
            photo.put("id", id);
            photos.add(photo);
            return new JSONObject().put("id", id).toString();
        }
        if (path.equals("me/feed") && method.equals("POST")) {
            Map<String, String> post = new HashMap<String, String>(p);
            post.put("id", meId + "_" + (mNextId++));
            feed.add(post);
            return new JSONObject().put("id", post.get("id")).toString();
        }
        if (method.equals("DELETE") && path.startsWith(meId + "_")) {
            String checkinId = path.substring(meId.length() + 1);
            boolean removed = mCheckins.removeIf(c -> c.optString("id").equals(checkinId)
                    && c.optJSONObject("from").optString("id").equals(meId));
            if (!removed) {
                throw new JSONException("Unsupported delete request.");
            }
            return "true";
        }
        if (method.equals("GET") && mFiles.containsKey(path)) {
            return new JSONObject().put("id", path).put("link", baseUrl() + "cloud/file?id=" + path).toString();
        }
        throw new JSONException("Unknown path components: /" + path);
    }

    /** Zone files and thumbnails are stored as posted; a stored file's id is its ticket. */
    private byte[] cloud(String path, String method, Map<String, String> p, byte[] body) {
        if (method.equals("POST") && (path.equals("zones") || path.equals("thumbnail"))) {
            String id = String.valueOf(mNextId++);
            mFiles.put(id, body);
            String answer = path.equals("zones") ? id : baseUrl() + "cloud/file?id=" + id;
            return answer.getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("zones")) {
            return mFiles.get(p.get("id"));
        }
        if (path.equals("apikey")) {
            return (useBackupApiKey ? "backup" : "normal").getBytes(StandardCharsets.UTF_8);
        }
        return null;
    }

    /** A small square profile picture in a colour of its own for each user. */
    private byte[] picture(String id) throws IOException {
        if (!mNames.containsKey(id)) {
            return null;
        }
        // The picture is a generated 50 by 50 square of one colour taken from a hash of the id,
        // not the photo the user set. Users can be told apart only by that colour.
        BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Math.abs(id.hashCode()) % 360) / 360f, 0.6f, 0.8f);
        for (int x = 0; x < 50; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static <T> List<T> page(List<T> list, int offset, int limit) {
        return list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
