// Stand-in for the Facebook Android SDK (com.facebook.android), in the modified form that the app
// calls. Sign-in is a plain stand-in with no dialog: authorize asks the Graph stand-in for a token
// for the asked permissions and completes the listener. Requests go over HTTP to the Graph
// stand-in at the base URL that the system property smartplaces.graph.url gives.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public static final String GRAPH_URL_PROPERTY = "smartplaces.graph.url";

    /** Shown by the sign-in dialog of the modified SDK; the stand-in has no dialog. */
    public String mToastMessage;

    private final String mAppId;
    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, 32665, listener);
    }

    /** activityCode -1 means no single sign-on; the stand-in has none either way. */
    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        Bundle params = new Bundle();
        params.putString("client_id", mAppId);
        params.putString("scope", String.join(",", permissions));
        try {
            JSONObject answer = Util.parseJson(openUrl("oauth/access_token", params, "GET"));
            mAccessToken = answer.getString("access_token");
            long expiresIn = answer.optLong("expires_in", 0);
            mAccessExpires = expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000;
            Bundle values = new Bundle();
            values.putString("access_token", mAccessToken);
            listener.onComplete(values);
        } catch (FacebookError e) {
            listener.onFacebookError(e);
        } catch (IOException | JSONException e) {
            listener.onError(new DialogError(e.getMessage()));
        }
    }

    /** Only single sign-on answers come here, and the stand-in starts none. */
    public void authorizeCallback(int requestCode, int resultCode, Intent data, Context context, DialogListener listener) {
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    /** A call of the old REST API; parameters must hold its "method". */
    public String request(Bundle parameters) throws MalformedURLException, IOException {
        String method = parameters.getString("method");
        if (method == null) {
            throw new IllegalArgumentException("API method must be specified.");
        }
        return request("method/" + method, parameters, "GET");
    }

    public String request(String graphPath, Bundle parameters) throws MalformedURLException, IOException {
        return request(graphPath, parameters, "GET");
    }

    public String request(String graphPath, Bundle parameters, String httpMethod)
            throws FileNotFoundException, MalformedURLException, IOException {
        Bundle params = new Bundle(parameters);
        params.putString("format", "json");
        if (isSessionValid()) {
            params.putString("access_token", mAccessToken);
        }
        return openUrl(graphPath, params, httpMethod);
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    private static String graphUrl() {
        return System.getProperty(GRAPH_URL_PROPERTY, "http://127.0.0.1:8089/graph/");
    }

    /** Strings go form-encoded; byte arrays (photos) go as base64 text. */
    private static String openUrl(String path, Bundle params, String method) throws IOException {
        StringBuilder form = new StringBuilder();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            String text = value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value) : String.valueOf(value);
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(text, "UTF-8"));
        }
        boolean hasBody = method.equals("POST");
        URL url = new URL(graphUrl() + path + (hasBody ? "" : "?" + form));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        if (hasBody) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            throw new FileNotFoundException(url.toString());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            in.transferTo(body);
        } finally {
            in.close();
            conn.disconnect();
        }
        return body.toString(StandardCharsets.UTF_8);
    }
}
