package com.calbelor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Fetches a member photo and decodes it, blocking the caller, which runs off the UI thread. */
public final class AvatarImage {
    private static final String SITE = "https://www.heartline.example";
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    private AvatarImage() {}

    /** Returns null for a null or blank url and on any failure. Site paths resolve against the site. */
    public static Bitmap fetch(String url) {
        String raw = url == null ? "" : url.trim();
        if (raw.isEmpty()) return null;
        if (!raw.startsWith("http://") && !raw.startsWith("https://")) raw = SITE + (raw.startsWith("/") ? raw : "/" + raw);
        try (Response response = HTTP.newCall(new Request.Builder().url(raw).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            byte[] bytes = response.body().bytes();
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }
}
