/*
 * Persists OkHttp cookies in SharedPreferences under "cookies", one "host|cookie" line each, and
 * keeps them in memory keyed by exact host. The constructor reloads that text. Each response
 * merges its cookies into its host's list and rewrites the full text, and reads return only the
 * unexpired cookies that match the request's URL.
 */
package com.calbelor.app;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class PersistentCookieJar implements CookieJar {
    private final SharedPreferences prefs;
    private final Map<String, List<Cookie>> store = new HashMap<>();

    public PersistentCookieJar(SharedPreferences preferences) {
        prefs = preferences;
        String encoded = prefs.getString("cookies", "");
        if (!encoded.isEmpty()) {
            for (String row : encoded.split("\\n")) {
                try {
                    // The limit of 2 keeps any '|' inside the cookie text. A row without a bar
                    // throws on parts[1] and, like unparsable rows, is skipped.
                    String[] parts = row.split("\\|", 2);
                    HttpUrl url = HttpUrl.get("https://" + parts[0] + "/");
                    Cookie cookie = Cookie.parse(url, parts[1]);
                    if (cookie != null) store.computeIfAbsent(parts[0], h -> new ArrayList<>()).add(cookie);
                } catch (Exception ignored) {}
            }
        }
    }

    @Override public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // A new cookie replaces only the stored one with the same name, domain and path; the
        // host's other cookies stay. Host match is exact, so subdomains never share cookies.
        List<Cookie> kept = store.computeIfAbsent(url.host(), h -> new ArrayList<>());
        for (Cookie cookie : cookies) {
            kept.removeIf(old -> old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path()));
            kept.add(cookie);
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<Cookie>> entry : store.entrySet())
            for (Cookie cookie : entry.getValue()) out.append(entry.getKey()).append('|').append(cookie).append('\n');
        prefs.edit().putString("cookies", out.toString()).apply();
    }

    @Override public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = store.get(url.host());
        if (cookies == null) return Collections.emptyList();
        List<Cookie> active = new ArrayList<>();
        // Expired cookies stay stored until a cookie of the same name, domain and path replaces
        // them, but they are filtered out of every request, as are those whose scheme, domain or
        // path does not match the URL.
        for (Cookie cookie : cookies) if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(url)) active.add(cookie);
        return active;
    }

    public synchronized String cookieHeader(HttpUrl url) {
        StringBuilder out = new StringBuilder();
        for (Cookie cookie : loadForRequest(url)) {
            if (out.length() > 0) out.append("; ");
            // Names and values only, without attributes, joined with "; ".
            out.append(cookie.name()).append("=").append(cookie.value());
        }
        return out.toString();
    }

    public synchronized void clear() {
        store.clear();
        prefs.edit().remove("cookies").apply();
    }
}
