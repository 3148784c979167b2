/*
 * Sends this device's push token, and delivery receipts for messages, to the backend using the
 * session cookies saved in the "mmg" preferences. register and unregister first record the token
 * as pending, then post or delete it asynchronously through one shared OkHttp client. Only a
 * successful response clears the pending entry, so a cookie-less or failed attempt leaves it
 * stored. Every call is fire-and-forget, and network callbacks run on OkHttp's threads, not the
 * caller's.
 */
package com.calbelor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Registers and removes this device's FCM token for the signed-in session. */
public final class NativePushTokenManager {
    private static final String TAG = "MMG_PUSH";
    private static final String ENDPOINT = "https://www.heartline.example/api/mobile/v1/device-token";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by all calls, so connections and threads are reused. The timeouts bound
     * each request.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private NativePushTokenManager() {}
    public static void register(Context context, final String token) {
        // Null or blank tokens are ignored without touching preferences.
        if (token == null || token.trim().isEmpty()) return;
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("mmg", Context.MODE_PRIVATE);
        // Stored before any network step, so the token survives a missing session or a failed
        // request.
        prefs.edit().putString("pending_fcm_token", token).apply();
        final String cookies = cookieHeader(prefs);
        // No matching cookie means no signed-in session yet, so the token stays pending.
        if (cookies.isEmpty()) {
            Log.i(TAG, "Token saved pending sign-in; no authenticated session cookie yet.");
            return;
        }

        final JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("platform", "android");
        } catch (Exception e) {
            Log.e(TAG, "Could not create token registration payload", e);
            return;
        }

        Request request = new Request.Builder()
                .url(ENDPOINT)
                .header("Accept", "application/json")
                .header("Cookie", cookies)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                Log.w(TAG, "FCM registration will retry on next authenticated page load: " + error.getMessage());
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // On success, the token is recorded as registered and the pending copy is
                        // removed in one edit.
                        prefs.edit().putString("fcm_token", token).remove("pending_fcm_token").apply();
                        Log.i(TAG, "FCM token registration accepted by backend (HTTP " + response.code() + ").");
                    } else {
                        Log.w(TAG, "FCM token registration rejected (HTTP " + response.code() + "); token remains pending.");
                    }
                } finally {
                    // Closing in finally releases the connection whether or not the status was
                    // accepted.
                    response.close();
                }
            }
        });
    }

    public static void acknowledgeMessageDelivered(Context context, String messageId) {
        // Accepts digits only, so "12a" is dropped here. A numeric string too large for a long,
        // such as twenty nines, fails Long.parseLong below and is dropped too.
        if (messageId == null || !messageId.matches("\\d+")) return;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("mmg", Context.MODE_PRIVATE);
        String cookies = cookieHeader(prefs);
        // Receipts are skipped silently without a session. Failures are only logged and never
        // retried here.
        if (cookies.isEmpty()) return;
        JSONObject body = new JSONObject();
        try { body.put("message_id", Long.parseLong(messageId)); } catch (Exception ignored) { return; }
        Request request = new Request.Builder()
                .url("https://www.heartline.example/api/mobile/v1/message-delivered")
                .header("Accept", "application/json")
                .header("Cookie", cookies)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) { Log.d(TAG, "Message delivery receipt could not be posted", error); }
            @Override public void onResponse(Call call, Response response) {
                try { if (!response.isSuccessful()) Log.d(TAG, "Message delivery receipt rejected: HTTP " + response.code()); }
                finally { response.close(); }
            }
        });
    }

    /**
     * completion runs exactly once on every path. It runs at once on the calling thread for a
     * blank token, no session or a payload error. Otherwise it runs on an OkHttp thread after the
     * DELETE fails or answers, so callers must not assume the main thread.
     */
    public static void unregister(Context context, final String token, final Runnable completion) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("mmg", Context.MODE_PRIVATE);
        if (token == null || token.trim().isEmpty()) {
            if (completion != null) completion.run();
            return;
        }
        // Remembered as pending before the request, and only a successful response removes it.
        prefs.edit().putString("pending_fcm_unregister", token).apply();
        String cookies = cookieHeader(prefs);
        if (cookies.isEmpty()) {
            Log.w(TAG, "No session cookie available for token removal; proceeding with logout.");
            if (completion != null) completion.run();
            return;
        }
        JSONObject body = new JSONObject();
        try { body.put("token", token); } catch (Exception ignored) { if (completion != null) completion.run(); return; }
        Request request = new Request.Builder()
                .url(ENDPOINT)
                .header("Accept", "application/json")
                .header("Cookie", cookies)
                .delete(RequestBody.create(body.toString(), JSON))
                .build();
        HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                Log.w(TAG, "Token removal could not be confirmed; server session logout will continue.", error);
                if (completion != null) completion.run();
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        // Clears all three token keys, so a later register starts fresh.
                        prefs.edit().remove("pending_fcm_unregister").remove("fcm_token").remove("pending_fcm_token").apply();
                        Log.i(TAG, "This device's FCM token was removed from the signed-in account.");
                    } else {
                        // A rejected removal leaves pending_fcm_unregister and fcm_token in place.
                        Log.w(TAG, "Token removal was rejected (HTTP " + response.code() + ").");
                    }
                } finally {
                    response.close();
                    // Placed in finally so completion still runs if the preference edit or logging
                    // throws.
                    if (completion != null) completion.run();
                }
            }
        });
    }

    /**
     * Builds a Cookie header from the stored "host|cookie" lines, keeping only the app's two host
     * names. Everything after the first bar is sent as one pair, keyed by the text before '='. A
     * later line with the same name replaces the earlier value but keeps its first position. Lines
     * with no host, no '=' or an empty name are skipped. With no usable lines the result is "",
     * which callers treat as signed out.
     */
    private static String cookieHeader(SharedPreferences prefs) {
        String raw = prefs.getString("cookies", "");
        Map<String, String> values = new LinkedHashMap<>();
        for (String line : raw.split("\\n")) {
            int split = line.indexOf('|');
            if (split <= 0) continue;
            String host = line.substring(0, split);
            if (!host.equals("www.heartline.example") && !host.equals("heartline.example")) continue;
            String pair = line.substring(split + 1).trim();
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            String name = pair.substring(0, equals).trim();
            if (!name.isEmpty()) values.put(name, pair);
        }
        StringBuilder header = new StringBuilder();
        for (String pair : values.values()) {
            if (header.length() > 0) header.append("; ");
            header.append(pair);
        }
        return header.toString();
    }
}
