// Stand-in for the Odnoklassniki Android SDK 1.x (only 2.x, with another API, is served). It
// authorizes through the app's web view activity (OAuth code flow), opened by the SDK's
// OkAuthActivity, trades the code for an access
// token and signs API calls as OK's REST API asks: sig = md5(sorted "key=value" pairs +
// md5(access_token + app_secret)). The API server is OK's unless the system property
// "ok.api.server" points it elsewhere.
package ru.ok.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class Odnoklassniki {
    public static final int AUTH_REQUEST_CODE = 22890;
    static final String REDIRECT_URI = "okauth://ok";
    static final String PREFERENCES = "ru.ok.android.sdk";

    private static Odnoklassniki instance;

    private final Context context;
    private final String appId;
    private final String appSecret;
    private final String appKey;
    private OkTokenRequestListener listener;
    private Class<? extends Activity> webviewActivity;
    private String accessToken;

    private Odnoklassniki(Context context, String appId, String appSecret, String appKey) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.appSecret = appSecret;
        this.appKey = appKey;
        accessToken = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("access_token", null);
    }

    public static Odnoklassniki createInstance(Context context, String appId, String appSecret, String appKey) {
        instance = new Odnoklassniki(context, appId, appSecret, appKey);
        return instance;
    }

    /** The instance last created, which gets the web view activity's result. */
    public static Odnoklassniki getInstance() {
        return instance;
    }

    static String apiServer() {
        String server = System.getProperty("ok.api.server", "https://api.ok.ru/");
        return server.endsWith("/") ? server : server + "/";
    }

    public void setTokenRequestListener(OkTokenRequestListener listener) {
        this.listener = listener;
    }

    public void removeTokenRequestListener() {
        listener = null;
    }

    @SuppressWarnings("unchecked")
    public void setWebviewActivityClass(Class<?> activityClass) {
        webviewActivity = (Class<? extends Activity>)activityClass;
    }

    /** Opens OK's authorization page in the web view activity, for the given scopes. */
    public void requestAuthorization(Context context, boolean oauthOnly, String... scopes) {
        StringBuilder scope = new StringBuilder();
        for (String s : scopes)
            scope.append(scope.length() > 0 ? ";" : "").append(s);
        String url = apiServer() + "oauth/authorize?client_id=" + appId + "&scope=" + Uri.encode(scope.toString())
                + "&response_type=code&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&layout=m";
        context.startActivity(new Intent(context, OkAuthActivity.class).putExtra("URL", url).putExtra("webview", webviewActivity.getName()));
    }

    /**
     * Takes the web view activity's result: 1 with the redirect URL, -1 when cancelled, anything
     * else an error. Returns false for other requests' results. done runs once the listener has
     * the answer (after the code is traded for a token).
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data, final Runnable done) {
        if (requestCode != AUTH_REQUEST_CODE)
            return false;
        final OkTokenRequestListener l = listener;
        String url = data == null ? null : data.getStringExtra("URL");
        final String code = url == null ? null : Uri.parse(url).getQueryParameter("code");
        if (resultCode == -1) {
            if (l != null) l.onCancel();
            done.run();
        } else if (resultCode != 1 || code == null) {
            if (l != null) l.onError();
            done.run();
        } else {
            new AsyncTask<Void, Void, String>() {
                protected String doInBackground(Void... v) {
                    try {
                        String answer = post(apiServer() + "oauth/token.do?code=" + Uri.encode(code) + "&redirect_uri=" + Uri.encode(REDIRECT_URI)
                                + "&grant_type=authorization_code&client_id=" + appId + "&client_secret=" + appSecret);
                        // Only the access token is kept from the answer. OK's token endpoint also
                        // returns a refresh token, which this stub drops, so once the access token
                        // expires the app has to request authorization again.
                        return new JSONObject(answer).optString("access_token", null);
                    } catch (Exception e) {
                        return null;
                    }
                }

                protected void onPostExecute(String token) {
                    if (token != null) {
                        accessToken = token;
                        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("access_token", token).commit();
                        if (l != null) l.onSuccess(token);
                    } else if (l != null) {
                        l.onError();
                    }
                    done.run();
                }
            }.execute();
        }
        return true;
    }

    /** Calls an API method; blocks, so it runs off the main thread. */
    public String request(String method, Map<String, String> params, String httpMethod) throws IOException {
        if (accessToken == null)
            throw new IOException("not authorized");
        TreeMap<String, String> signed = new TreeMap<>(params);
        signed.put("application_key", appKey);
        signed.put("method", method);
        StringBuilder base = new StringBuilder();
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            base.append(e.getKey()).append('=').append(e.getValue());
            query.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        String sig = md5(base + md5(accessToken + appSecret));
        query.append("sig=").append(sig).append("&access_token=").append(URLEncoder.encode(accessToken, "UTF-8"));
        String url = apiServer() + "fb.do";
        return "post".equalsIgnoreCase(httpMethod) ? post(url + "?" + query) : get(url + "?" + query);
    }

    public void clearTokens(Context context) {
        accessToken = null;
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String get(String url) throws IOException {
        return read((HttpURLConnection)new URL(url).openConnection());
    }

    private static String post(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
        c.setRequestMethod("POST");
        return read(c);
    }

    private static String read(HttpURLConnection c) throws IOException {
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
