/*
 * Posts chat-message notifications with Reply and Mark as read actions, and talks to the site's
 * mobile chat API using session cookies stored in the "mmg" preferences. show builds and posts a
 * notification, records it in the "mmg_chat_notifications" ledger under shown_, n_ and message_
 * keys, then fetches the sender's photo in the background and reposts the same builder with it.
 * syncPending pulls the unread list from the server and sends each row through show, where the
 * shown_ keys suppress repeats. markRead and sendInlineReply post to the server and, only on
 * success, cancel the notification and call clearConversation, which drops every ledger entry for
 * that peer. Every network call is asynchronous, so its results are handled later on OkHttp
 * callback threads.
 */
package com.calbelor.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatNotificationManager {
    private static final String TAG = "MMG_CHAT_NOTIFY";
    private static final String BASE = "https://www.heartline.example";
    private static final String CHANNEL = "calbelor_chat_messages_v2";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every request here, so all calls share its connection pool, its 10-second
     * connect limit and its 20-second read limit.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private ChatNotificationManager() {}

    public static void show(Context context, String sender, String body, String messageId,
                     String peerId, String url, String photoUrl) {
        // The application context is used throughout, including inside the avatar callback, so no
        // shorter-lived context is held once this returns.
        Context app = context.getApplicationContext();
        createChannel(app);
        // The notification id comes from the message id, or from the peer id when the message has
        // none, so a message id always maps to the same notification.
        int id = notificationId(messageId, peerId);

        // Local ledger so the same message is not notified twice.
        SharedPreferences ledger = app.getSharedPreferences("mmg_chat_notifications", Context.MODE_PRIVATE);
        // A message without an id falls back to its numeric notification id, so repeated id-less
        // messages from one peer share a single shown_ key until clearConversation removes it.
        String shownKey = "shown_" + ((messageId != null && !messageId.isEmpty()) ? messageId : id);
        if (ledger.getBoolean(shownKey, false)) return;
        // The key is written before anything is posted, so from this point a second call for the
        // same message returns at the check above.
        ledger.edit().putBoolean(shownKey, true).apply();

        String safeUrl = conversationUrl(peerId, url, messageId);
        Intent open = new Intent(app, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("notification_url", safeUrl);
        open.putExtra("notification_peer_id", peerId);
        // Offsetting the request codes by 100000, 200000 and 300000 gives the open, reply and read
        // PendingIntents of one notification separate codes, so FLAG_UPDATE_CURRENT only
        // overwrites extras of intents for the same notification id.
        PendingIntent content = PendingIntent.getActivity(app, 100000 + id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | immutable());

        Intent reply = new Intent(app, ChatNotificationActionReceiver.class);
        reply.setAction(ChatNotificationActionReceiver.ACTION_REPLY);
        reply.putExtra("peer_id", peerId);
        reply.putExtra("notification_id", id);
        // The reply intent must stay mutable so the system can add the typed RemoteInput text to
        // it when the action fires.
        PendingIntent replyPending = PendingIntent.getBroadcast(app, 200000 + id, reply,
                mutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent read = new Intent(app, ChatNotificationActionReceiver.class);
        read.setAction(ChatNotificationActionReceiver.ACTION_MARK_READ);
        read.putExtra("peer_id", peerId);
        read.putExtra("notification_id", id);
        PendingIntent readPending = PendingIntent.getBroadcast(app, 300000 + id, read,
                immutable() | PendingIntent.FLAG_UPDATE_CURRENT);

        // Blank or null bodies get a fixed fallback sentence before the marker formatting runs, so
        // the notification never shows empty text.
        CharSequence text = formatNotificationText(body == null || body.trim().isEmpty()
                ? "You have a new private message." : body);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setColor(0xFFB21F45)
                .setContentTitle(sender == null || sender.trim().isEmpty() ? "New CHATAPP message" : sender)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{0, 250, 120, 250})
                .setContentIntent(content)
                .addAction(new NotificationCompat.Action.Builder(android.R.drawable.ic_menu_send, "Reply",
                        replyPending).addRemoteInput(new RemoteInput.Builder(
                        ChatNotificationActionReceiver.KEY_TEXT_REPLY).setLabel("Type a reply…").build())
                        .setAllowGeneratedReplies(true)
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                        .build())
                .addAction(android.R.drawable.ic_menu_view, "Mark as read", readPending);

        // The notification is posted at once without a picture, so the alert does not wait on the
        // avatar download.
        NotificationManagerCompat.from(app).notify(id, builder.build());

        // The same builder is handed over so the avatar repost keeps the title, text and actions
        // and only adds the large icon.
        loadSenderAvatar(app, photoUrl, id, builder);

        // Remember which peer and message each notification belongs to, for actions and clears.
        SharedPreferences.Editor edit = app.getSharedPreferences("mmg_chat_notifications", Context.MODE_PRIVATE)
                .edit().putString("n_" + id, peerId);
        // message_ maps a message id back to its notification id for removeMessage, and n_ maps a
        // notification id to its peer for clearConversation.
        if (messageId != null && !messageId.trim().isEmpty()) edit.putInt("message_" + messageId, id);
        edit.apply();
    }

    /** Converts marker-delimited text (*, **, _, __, ~, ~~) into spans and strips the markers. */
    private static CharSequence formatNotificationText(String raw) {
        // Empty or null input yields an empty string, not a span builder.
        if (raw == null || raw.isEmpty()) return "";
        SpannableStringBuilder out = new SpannableStringBuilder(raw);
        // The double markers come before the single ones in the alternation, so "**" is tried
        // before "*". The \1 backreference requires the same marker to close the run, and the
        // lookarounds require a non-space character just inside each marker, so "* a *" stays
        // literal.
        Pattern pattern = Pattern.compile("(\\*\\*|__|~~|~|\\*|_)(?=\\S)(.+?)(?<=\\S)\\1");
        Matcher matcher = pattern.matcher(raw);
        int removed = 0;
        while (matcher.find()) {
            String marker = matcher.group(1);
            int start = matcher.start(), end = matcher.end(), markerLength = marker.length();
            int bodyStart = start + markerLength, bodyEnd = end - markerLength;
            // The matcher runs over the raw string, but the builder shrinks as markers are
            // deleted, so each raw offset is shifted left by the total marker length removed so
            // far. For example, in "a **b** c" the match spans 2 to 7, b gets a bold span at 4 to
            // 5, and afterwards removed becomes 4 for any later match.
            int mappedStart = start - removed, mappedBodyStart = bodyStart - removed;
            int mappedBodyEnd = bodyEnd - removed, mappedEnd = end - removed;
            if ("*".equals(marker) || "**".equals(marker)) {
                out.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), mappedBodyStart, mappedBodyEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("_".equals(marker)) {
                out.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), mappedBodyStart, mappedBodyEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("__".equals(marker)) {
                out.setSpan(new UnderlineSpan(), mappedBodyStart, mappedBodyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("~~".equals(marker) || "~".equals(marker)) {
                out.setSpan(new StrikethroughSpan(), mappedBodyStart, mappedBodyEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The closing marker is deleted first, so the opening marker's offsets are still valid
            // for the next delete. The builder then shifts the new span left along with the text,
            // so "a **b** c" becomes "a b c" with b bolded at 2 to 3.
            out.delete(mappedEnd - markerLength, mappedEnd);
            out.delete(mappedStart, mappedStart + markerLength);
            // Matching continues after each whole match, so markers nested inside a matched body,
            // as in "**_x_**", stay as literal characters.
            removed += markerLength * 2;
        }
        return out;
    }

    private static void loadSenderAvatar(Context app, String photoUrl, int notificationId,
                                         NotificationCompat.Builder builder) {
        // Relative paths are resolved against BASE. Only https URLs on the two site hosts are
        // fetched; anything else, or a malformed URL, leaves the notification without an avatar.
        String raw = photoUrl == null ? "" : photoUrl.trim();
        if (raw.isEmpty()) return;
        String absolute;
        try {
            if (!raw.startsWith("http://") && !raw.startsWith("https://")) {
                // A relative path such as "photos/a.jpg" becomes BASE followed by "/photos/a.jpg",
                // so it falls on the https site host and passes the check below.
                absolute = BASE + (raw.startsWith("/") ? raw : "/" + raw);
            } else {
                absolute = raw;
            }
            java.net.URL parsed = new java.net.URL(absolute);
            String host = parsed.getHost() == null ? "" : parsed.getHost().toLowerCase(Locale.ROOT);
            if (!(host.equals("heartline.example") || host.equals("www.heartline.example"))
                    || !"https".equalsIgnoreCase(parsed.getProtocol())) return;
            // The URL is rebuilt from the parsed form, so the request uses exactly the URL whose
            // host and protocol were just checked.
            absolute = parsed.toString();
        } catch (Exception ignored) { return; }

        Request request = new Request.Builder().url(absolute).get().build();
        // Both callbacks run on an OkHttp worker thread after show has returned. A failure only
        // logs, and the notification keeps its plain look.
        HTTP.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                Log.d(TAG, "Sender avatar unavailable for notification", error);
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) return;
                    byte[] bytes = response.body().bytes();
                    // Empty bodies and bodies over 5 MiB (5,242,880 bytes) are dropped before any
                    // decoding.
                    if (bytes.length == 0 || bytes.length > 5 * 1024 * 1024) return;
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                    // The sample size doubles until both sides fit within 256 pixels. For a
                    // 1000x800 image, sample 2 gives 500x400, still too wide, and 4 gives 250x200,
                    // so it is decoded at a quarter of each dimension.
                    int sample = 1;
                    while (bounds.outWidth / sample > 256 || bounds.outHeight / sample > 256) sample *= 2;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sample;
                    Bitmap avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    // The repost stays silent, and a notification that is no longer showing,
                    // dismissed or cleared meanwhile, is not brought back.
                    boolean showing = false;
                    // getActiveNotifications lists only this app's currently posted notifications,
                    // so a match on the id means the notification is still on screen.
                    for (StatusBarNotification active : app.getSystemService(NotificationManager.class).getActiveNotifications())
                        showing |= active.getId() == notificationId;
                    if (avatar != null && showing) {
                        builder.setLargeIcon(avatar).setOnlyAlertOnce(true);
                        NotificationManagerCompat.from(app).notify(notificationId, builder.build());
                    }
                } catch (Exception error) {
                    Log.w(TAG, "Could not apply sender avatar to chat notification", error);
                } finally {
                    // The response is closed in every path, including the early returns above,
                    // which releases its connection.
                    response.close();
                }
            }
        });
    }

    /**
     * Fetches unread chat messages with the stored session cookies and shows a notification
     * for each. Already-displayed messages are suppressed locally.
     */
    public static void syncPending(Context context) {
        Context app = context.getApplicationContext();
        // Only cookies recorded for the two site hosts go into the header, as cookieHeader builds
        // it.
        String cookie = cookieHeader(app.getSharedPreferences("mmg", Context.MODE_PRIVATE));
        // An empty header means no stored session for the site hosts, so no request is made.
        if (cookie.isEmpty()) return;
        Request req = new Request.Builder().url(BASE + "/api/mobile/v1/chat/unread")
                .header("Accept", "application/json").header("Cookie", cookie).get().build();
        HTTP.newCall(req).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Unread chat catch-up will retry on next authenticated page load", e);
            }
            @Override public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) return;
                    // The body is expected to be an object whose "messages" array holds one object
                    // per unread message. If the array is missing, or an entry is not an object,
                    // nothing is done for it.
                    JSONArray rows = new JSONObject(response.body().string()).optJSONArray("messages");
                    if (rows == null) return;
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        // Each row goes through show, so messages already in the shown_ ledger are
                        // skipped, and missing fields fall back to the defaults given here.
                        if (row != null) show(app, row.optString("sender_name", "CHATAPP"),
                                row.optString("body", "You have a new private message."),
                                row.optString("message_id", ""), row.optString("sender_id", ""),
                                row.optString("url", ""), row.optString("sender_photo", ""));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not process unread chat catch-up", e);
                } finally { response.close(); }
            }
        });
    }

    /**
     * Cancels every notification recorded for the peer and forgets its n_ and matching shown_
     * entries, so that peer's later messages can alert again. A blank peer id does nothing.
     */
    public static void clearConversation(Context context, String peerId) {
        if (peerId == null || peerId.trim().isEmpty()) return;
        SharedPreferences ledger = context.getApplicationContext().getSharedPreferences(
                "mmg_chat_notifications", Context.MODE_PRIVATE);
        // getAll returns a snapshot, and the editor queues its removals until apply, so the second
        // loop can still read n_ mappings that the first loop has marked for removal.
        Map<String, ?> all = ledger.getAll();
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        SharedPreferences.Editor edit = ledger.edit();
        for (Map.Entry<String, ?> row : all.entrySet()) {
            // Ledger values have mixed types (booleans, ints, strings), so they are turned into
            // strings before being compared with the peer id.
            if (peerId.equals(String.valueOf(row.getValue())) && row.getKey().startsWith("n_")) {
                // A key whose suffix is not an integer is left uncancelled but is still removed
                // from the ledger.
                try { nm.cancel(Integer.parseInt(row.getKey().substring(2))); } catch (Exception ignore) {}
                edit.remove(row.getKey());
            }
        }
        for (Map.Entry<String, ?> row : all.entrySet()) {
            // A shown_ key kept for a message without an id ends in its notification id, whose n_
            // mapping names the peer, so the peer's next such message is shown again.
            if (row.getKey().startsWith("shown_") && peerId.equals(String.valueOf(all.get("n_" + row.getKey().substring(6))))) edit.remove(row.getKey());
        }
        // All removals are written in a single apply once both loops have run.
        edit.apply();
    }

    /**
     * Cancels the notification for a single message and drops its stored mapping.
     */
    public static void removeMessage(Context context, String messageId) {
        if (messageId == null || messageId.trim().isEmpty()) return;
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences("mmg_chat_notifications", Context.MODE_PRIVATE);
        // Zero stands for "no stored mapping", since show only records message_ keys for non-blank
        // message ids.
        int id = prefs.getInt("message_" + messageId, 0);
        // When no mapping is stored, the id is derived the same way show derives it, because a
        // non-empty message id alone seeds notificationId.
        if (id == 0) try { id = notificationId(messageId, ""); } catch (Exception ignore) {}
        if (id != 0) NotificationManagerCompat.from(app).cancel(id);
        // Removing shown_ means the same message id will notify again if it arrives later, for
        // example through syncPending.
        prefs.edit().remove("message_" + messageId).remove("n_" + id)
                .remove("shown_" + messageId).apply();
    }

    /**
     * Tells the server the peer's conversation is read. Only a successful response cancels the
     * notification and clears the peer's ledger entries, so a failure leaves the notification in
     * place.
     */
    public static void markRead(Context context, String peerId, int notificationId) {
        Context app = context.getApplicationContext();
        String cookie = cookieHeader(app.getSharedPreferences("mmg", Context.MODE_PRIVATE));
        if (cookie.isEmpty()) return;
        try {
            // The peer id must parse as an integer. If it does not, the exception is caught below,
            // logged, and no request is sent.
            JSONObject body = new JSONObject(); body.put("peer_id", Integer.parseInt(peerId));
            Request req = new Request.Builder().url(BASE + "/api/mobile/v1/chat/read")
                    .header("Accept", "application/json").header("Cookie", cookie)
                    .post(RequestBody.create(body.toString(), JSON)).build();
            HTTP.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Mark-read action failed", e);
                }
                @Override public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            NotificationManagerCompat.from(app).cancel(notificationId);
                            clearConversation(app, peerId);
                        }
                    } finally { response.close(); }
                }
            });
        } catch (Exception e) { Log.w(TAG, "Invalid mark-read action", e); }
    }

    /**
     * Sends the typed text from the notification's Reply action as a chat message to the peer and,
     * if the server accepts it, dismisses that conversation's notifications.
     */
    public static void sendInlineReply(Context context, String peerId, int notificationId, String replyText) {
        Context app = context.getApplicationContext();
        String text = replyText == null ? "" : replyText.trim();
        // The reply must be 1 to 5000 characters after trimming, and there must be a peer, or the
        // reply is dropped without a request.
        if (text.isEmpty() || text.length() > 5000 || peerId == null || peerId.trim().isEmpty()) return;
        String cookie = cookieHeader(app.getSharedPreferences("mmg", Context.MODE_PRIVATE));
        if (cookie.isEmpty()) {
            Log.w(TAG, "Inline reply unavailable: authenticated session expired.");
            return;
        }
        try {
            JSONObject body = new JSONObject(); body.put("body", text);
            // The peer id goes into the path as a parsed integer, so a non-numeric id throws here
            // and is logged as an invalid target.
            Request req = new Request.Builder()
                    .url(BASE + "/api/mobile/v1/chat/" + Integer.parseInt(peerId))
                    .header("Accept", "application/json").header("Cookie", cookie)
                    .post(RequestBody.create(body.toString(), JSON)).build();
            HTTP.newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Inline chat reply failed", e);
                }
                @Override public void onResponse(Call call, Response response) {
                    try {
                        if (response.isSuccessful()) {
                            NotificationManagerCompat.from(app).cancel(notificationId);
                            clearConversation(app, peerId);
                        } else Log.w(TAG, "Inline chat reply rejected: HTTP " + response.code());
                    } finally { response.close(); }
                }
            });
        } catch (Exception error) {
            Log.w(TAG, "Invalid inline reply target", error);
        }
    }

    /**
     * Stored cookies are newline-separated lines of the form host|name=value. Only lines for the
     * two site hosts are kept, and they are joined as name=value pairs separated by "; ".
     */
    private static String cookieHeader(SharedPreferences prefs) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String rawLine : prefs.getString("cookies", "").split("\\n")) {
            int separator = rawLine.indexOf('|');
            // A line with no '|', or one where '|' comes first and leaves an empty host, is
            // skipped.
            if (separator < 1) continue;
            String host = rawLine.substring(0, separator);
            if (!(host.equals("www.heartline.example") || host.equals("heartline.example"))) continue;
            String pair = rawLine.substring(separator + 1).trim();
            int equals = pair.indexOf('=');
            // Entries are keyed by cookie name, so a later line with the same name replaces the
            // earlier value but keeps its first position. Two site-host lines "a=1" then "a=2"
            // yield "a=2".
            if (equals > 0) cookies.put(pair.substring(0, equals), pair);
        }
        StringBuilder header = new StringBuilder();
        for (String value : cookies.values()) {
            if (header.length() > 0) header.append("; ");
            header.append(value);
        }
        return header.toString();
    }

    /**
     * Builds the page that tapping the notification opens. For peer "42" and message "m 1" with no
     * usable supplied URL, it returns BASE followed by "/message/42?focus_message=m+1", because
     * URLEncoder turns the space into '+'.
     */
    private static String conversationUrl(String peerId, String supplied, String messageId) {
        try {
            String url = null;
            // A supplied URL is used only when it is a path starting with "/message/". Any other
            // value falls through to the peer-based URL.
            if (supplied != null && !supplied.trim().isEmpty() && supplied.startsWith("/message/")) {
                url = BASE + supplied;
            }
            if (url == null) {
                int peer = Integer.parseInt(peerId);
                if (peer > 0) url = BASE + "/message/" + peer;
            }
            // If the peer id is not a number, parseInt throws and the catch returns the chats page
            // without a focus parameter. A number of zero or less reaches this line instead, so
            // the focus parameter is still added.
            if (url == null) url = BASE + "/chats";
            if (messageId != null && !messageId.trim().isEmpty() && !url.contains("focus_message=")) {
                url += (url.contains("?") ? "&" : "?") + "focus_message=" +
                        java.net.URLEncoder.encode(messageId, "UTF-8");
            }
            return url;
        } catch (Exception ignored) { return BASE + "/chats"; }
    }

    /**
     * Masking with 0x7fffffff clears the sign bit, so the id is never negative. A hash of -5
     * becomes 2147483643.
     */
    private static int notificationId(String messageId, String peerId) {
        String seed = (messageId != null && !messageId.isEmpty()) ? messageId : peerId;
        return ("mmg-chat-" + seed).hashCode() & 0x7fffffff;
    }

    private static int immutable() { return PendingIntent.FLAG_IMMUTABLE; }
    /**
     * FLAG_MUTABLE exists only from API level 31 (S). On earlier versions, 0 leaves the
     * PendingIntent with the default mutability.
     */
    private static int mutableFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }

    /**
     * Creates the high-importance channel with the default notification sound and vibration on
     * Android 8.0 and later. Earlier versions have no channels and return at once.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the channel exists it is left as it is, so changes to these settings only reach
        // installs where it has not yet been created.
        if (manager == null || manager.getNotificationChannel(CHANNEL) != null) return;
        android.net.Uri sound = android.media.RingtoneManager.getDefaultUri(
                android.media.RingtoneManager.TYPE_NOTIFICATION);
        android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                "CHATAPP chat messages", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("New private chat messages with sound and Reply/Mark as read actions");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 250, 120, 250});
        channel.setSound(sound, attrs);
        manager.createNotificationChannel(channel);
    }
}
