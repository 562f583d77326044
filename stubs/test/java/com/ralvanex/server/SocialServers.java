// Stand-in for the servers the social adapters talk to, which cannot be had here: the game's SQ
// server (/sq), VK's OAuth and API (/vk), OK's OAuth and REST API (/ok), Moi Mir's (/mm) and
// Facebook's sign-in, web dialogs and Graph API (/fb, reached through FacebookHosts), on one HTTP
// server on this machine. One player (1001) and 120 friends (2001..2120) live on each
// network; every third friend plays on Android. Tokens, codes and signatures are checked as the
// real servers do, with the apps' secrets the game is configured with.
package com.ralvanex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialServers implements AutoCloseable {
    public static final String PLAYER = "1001";
    public static final int FRIENDS = 120;

    private final HttpServer server;
    private final Map<String, String> secrets;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> sqUsers = new HashMap<>();

    /** The OAuth error the next authorization answers with (e.g. "access_denied"), or null. */
    public volatile String denyNextLogin = null;
    /** The call that fails while set: an OK API method with a server error, "get_sq_sig" with an error reply. */
    public volatile String failing = null;
    /** How many ids each OK users.getInfo call asked for. */
    public final List<Integer> okInfoPages = Collections.synchronizedList(new ArrayList<>());
    /** The OK app invites sent: "uids text". */
    public final List<String> okInvites = Collections.synchronizedList(new ArrayList<>());
    /** The Facebook app requests sent ("to message") and feed posts ("name link"). */
    public final List<String> fbRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> fbPosts = Collections.synchronizedList(new ArrayList<>());

    /**
     * secrets: "vk_iphone_secret_id", "od_app_secret" and "mm_secret_key" of the game's apps.
     */
    public SocialServers(Map<String, String> secrets) throws IOException {
        this.secrets = secrets;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String network) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + network;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> q = new TreeMap<>();
        String raw = uri.getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static JSONObject user(String id) throws Exception {
        boolean player = id.equals(PLAYER);
        int n = player ? 0 : Integer.parseInt(id) - 2000;
        JSONObject u = new JSONObject();
        u.put("uid", id);
        u.put("first_name", player ? "Ivan" : "Friend");
        u.put("last_name", player ? "Petrov" : "No" + n);
        u.put("nickname", player ? "vanya" : "");
        u.put("sex", player || n % 2 == 0 ? 2 : 1);
        u.put("gender", player || n % 2 == 0 ? "male" : "female");
        u.put("photo_big", n % 5 == 0 ? "https://vk.com/images/camera_200.png" : "https://pics.example/" + id + ".jpg");
        if (n % 5 != 0) {
            u.put("pic_3", "https://pics.example/" + id + ".jpg");
            u.put("pic_big", "https://pics.example/" + id + ".jpg");
        }
        return u;
    }

    static List<String> friendIds() {
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= FRIENDS; i++)
            ids.add(String.valueOf(2000 + i));
        return ids;
    }

    private String issueToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens are kept for the server's whole lifetime and never expire, whatever expires_in
        // the login answers with, unlike the real networks' tokens.
        tokens.put(token, PLAYER);
        return token;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        int status = 200;
        String location = null;
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> q = query(uri);
            String path = uri.getPath();
            if (path.startsWith("/fb/") && !path.endsWith("/dialog/oauth")) {
                if (path.contains("/dialog/")) {
                    location = fbDialog(path.substring(path.lastIndexOf('/') + 1), q);
                    status = 302;
                    body = "";
                } else {
                    body = fbGraph(path.replaceFirst("^/fb/v[0-9.]+/", ""), q);
                }
            } else if (path.endsWith("/oauth/authorize") || path.endsWith("/dialog/oauth")) {
                String redirect = q.get("redirect_uri");
                String deny = denyNextLogin;
                denyNextLogin = null;
                if (deny != null) {
                    location = redirect + (path.startsWith("/ok") ? "?" : "#") + "error=" + deny + "&error_description=denied";
                } else if (path.startsWith("/ok")) {
                    String code = UUID.randomUUID().toString();
                    codes.put(code, PLAYER);
                    location = redirect + "?code=" + code;
                } else if (path.startsWith("/fb")) {
                    // Facebook signs signed_request with HMAC-SHA256 under the app secret and
                    // encodes both parts as base64url, but here the signature is the hex MD5 of
                    // the payload and the payload uses standard Base64.
                    String payload = Base64.getEncoder().encodeToString(new JSONObject().put("user_id", PLAYER).toString().getBytes(StandardCharsets.UTF_8));
                    // Every scope asked for is granted here, whereas a real Facebook user may
                    // decline some of them.
                    location = redirect + "#access_token=" + issueToken() + "&expires_in=5184000&granted_scopes=" + q.get("scope")
                            + "&signed_request=" + URLEncoder.encode(md5(payload) + "." + payload, StandardCharsets.UTF_8);
                } else {
                    location = redirect + "#access_token=" + issueToken() + "&expires_in=0&user_id=" + PLAYER + "&x_mailru_vid=" + PLAYER;
                }
                status = 302;
                body = "";
            } else if (path.startsWith("/sq/")) {
                body = sq(path, q);
            } else if (path.startsWith("/vk/method/")) {
                body = vk(path.substring("/vk/method/".length()), q);
            } else if (path.equals("/ok/oauth/token.do")) {
                // Only the code and the client secret are checked, while grant_type and
                // redirect_uri, which OAuth 2.0 requires in this request, are ignored.
                body = codes.remove(q.get("code")) != null && secrets.get("od_app_secret").equals(q.get("client_secret"))
                        ? new JSONObject().put("access_token", issueToken()).toString()
                        : "{\"error\":\"invalid_grant\"}";
            } else if (path.equals("/ok/fb.do")) {
                body = ok(q);
            } else if (path.startsWith("/mm/api")) {
                body = mm(q);
            } else {
                status = 404;
                body = "";
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (location != null)
            ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String sq(String path, Map<String, String> q) throws Exception {
        if (path.equals("/sq/get_user_id_by_device_uid")) {
            String uid = q.getOrDefault("uid", "");
            if (uid.isEmpty())
                return "<response><error>no uid</error></response>";
            String userId = sqUsers.computeIfAbsent(uid, k -> String.valueOf(500000 + sqUsers.size()));
            return "<response><user_id>" + userId + "</user_id><sq_sig>" + md5(userId + uid) + "</sq_sig></response>";
        }
        if (path.endsWith("/get_sq_sig") && "get_sq_sig".equals(failing))
            return "{\"error_code\":1,\"error_msg\":\"UNKNOWN : try later\"}";
        // get_sq_sig: VK logins carry the signature the game computes with its iPhone secret
        if ("VK".equals(q.get("api"))) {
            List<String> params = new ArrayList<>();
            for (String key : new String[] {"api", "cookies", "mid"})
                params.add(key + "=" + q.get(key));
            Collections.sort(params, String.CASE_INSENSITIVE_ORDER);
            String expected = md5(q.get("mid") + String.join("", params) + secrets.get("vk_iphone_secret_id"));
            if (!expected.equals(q.get("sig")) || !PLAYER.equals(tokens.get(q.get("cookies"))))
                return "{\"error_code\":104,\"error_msg\":\"bad signature\"}";
            return new JSONObject().put("sq_sig", md5("VK" + q.get("mid"))).put("user_id", "vk" + q.get("mid")).toString();
        }
        if (!PLAYER.equals(tokens.get(q.get("access_token"))))
            return "{\"error_code\":102,\"error_msg\":\"bad token\"}";
        return new JSONObject().put("sq_sig", md5("OD" + q.get("uid"))).put("user_id", "od" + q.get("uid")).put("xor", "12345").toString();
    }

    /** Graph API: the player (me) and the player's friends (me/friends). */
    private String fbGraph(String path, Map<String, String> q) throws Exception {
        if (!PLAYER.equals(tokens.get(q.get("access_token"))))
            return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
        if (path.equals("me"))
            return fbUser(PLAYER).put("name", "Ivan Petrov").put("link", "https://www.facebook.com/" + PLAYER).toString();
        if (!path.equals("me/friends"))
            return "{\"error\":{\"message\":\"Unknown path components: /" + path + "\",\"type\":\"OAuthException\",\"code\":2500}}";
        JSONArray friends = new JSONArray();
        for (String id : friendIds())
            friends.put(fbUser(id));
        return new JSONObject().put("data", friends).put("summary", new JSONObject().put("total_count", FRIENDS)).toString();
    }

    private static JSONObject fbUser(String id) throws Exception {
        JSONObject u = user(id);
        return new JSONObject().put("id", id).put("first_name", u.get("first_name")).put("last_name", u.get("last_name"));
    }

    /** The apprequests and feed dialogs: the page sends the player's request or post, then returns. */
    private String fbDialog(String dialog, Map<String, String> q) {
        String back = q.get("redirect_uri");
        if (!PLAYER.equals(tokens.get(q.get("access_token"))))
            return back + "?error_code=190&error_message=Invalid+OAuth+access+token.";
        if (dialog.equals("apprequests")) {
            fbRequests.add(q.get("to") + " " + q.get("message"));
            return back + "?request=" + (7000 + fbRequests.size()) + "&to%5B0%5D=" + q.get("to");
        }
        fbPosts.add(q.get("name") + " " + q.get("link"));
        return back + "?post_id=" + PLAYER + "_" + fbPosts.size();
    }

    private String vk(String method, Map<String, String> q) throws Exception {
        if (!PLAYER.equals(tokens.get(q.get("access_token"))))
            return "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}";
        JSONArray response = new JSONArray();
        List<String> ids = method.equals("friends.get") ? friendIds() : List.of(q.getOrDefault("uids", "").split(","));
        for (String id : ids)
            if (!id.isEmpty())
                response.put(user(id));
        return new JSONObject().put("response", response).toString();
    }

    private String ok(Map<String, String> q) throws Exception {
        Map<String, String> signed = new TreeMap<>(q);
        String sig = signed.remove("sig");
        String token = signed.remove("access_token");
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet())
            base.append(e.getKey()).append('=').append(e.getValue());
        if (!PLAYER.equals(tokens.get(token)) || !md5(base + md5(token + secrets.get("od_app_secret"))).equals(sig))
            return "{\"error_code\":104,\"error_msg\":\"PARAM_SIGNATURE : Invalid signature\"}";
        if (q.get("method").equals(failing))
            throw new IOException(failing + " fails");
        switch (q.get("method")) {
            case "users.getCurrentUser":
                return user(PLAYER).toString();
            case "friends.get":
                return new JSONArray(friendIds()).toString();
            case "users.getInfo": {
                String[] ids = q.get("uids").split(",");
                okInfoPages.add(ids.length);
                JSONArray users = new JSONArray();
                for (String id : ids)
                    users.put(user(id));
                return users.toString();
            }
            case "friends.getByDevices": {
                JSONArray ids = new JSONArray();
                for (String id : friendIds())
                    if (Integer.parseInt(id) % 3 == 0)
                        ids.put(id);
                return ids.toString();
            }
            case "friends.appInvite":
                okInvites.add(q.get("uids") + " " + q.get("text"));
                return "true";
            default:
                return "{\"error_code\":3,\"error_msg\":\"METHOD : unknown\"}";
        }
    }

    private String mm(Map<String, String> q) throws Exception {
        Map<String, String> signed = new TreeMap<>(q);
        String sig = signed.remove("sig");
        StringBuilder base = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet())
            base.append(e.getKey()).append('=').append(e.getValue());
        if (!PLAYER.equals(tokens.get(q.get("session_key"))) || !md5(base + secrets.get("mm_secret_key")).equals(sig))
            return "{\"error\":{\"error_code\":104,\"error_msg\":\"bad signature\"}}";
        JSONArray users = new JSONArray();
        List<String> ids = q.get("method").equals("friends.get") ? friendIds() : List.of(q.get("uids").split(","));
        for (String id : ids)
            users.put(user(id));
        return users.toString();
    }
}
