/*
 * Turns incoming push messages into Android notifications, cancellations, or hand-offs to other
 * managers. onMessageReceived first resolves the sender, title and body through firstNonBlank
 * fallback chains over the data payload and the notification block. It then tests the type in a
 * fixed order, and the first match returns, so an earlier branch always wins over a later one.
 * Notification ids come from hashing payload ids, which lets a later message such as typing_stop
 * or call_ended cancel what an earlier one posted. Each show method creates its channel, checks
 * the permission, and derives PendingIntent request codes as offsets of the same hashed id.
 */
package com.calbelor.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MatchmakerFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MMG_FCM";
    /**
     * Each channel id is used both when its channel is created and when a builder posts to it, so
     * both uses must stay identical. From Android O, a notification posted to a channel id that
     * was never created is not shown.
     */
    private static final String MESSAGE_CHANNEL_ID = "calbelor_messages";
    private static final String ADMIN_APPROVAL_CHANNEL_ID = "calbelor_admin_approvals_v1";
    private static final String CALL_CHANNEL_ID = "calbelor_incoming_calls_v5";

    /**
     * The refreshed token is passed only to NativePushTokenManager.register; this service neither
     * stores it nor sends it anywhere itself.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        NativePushTokenManager.register(this, token);
        Log.i(TAG, "FCM token refresh handed to authenticated registration manager.");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();

        // The sender name prefers the explicit sender fields, then the data title, then the
        // notification title, and only then the fixed brand text, so it is never empty. Example: a
        // payload holding only {"sender":"user42"} resolves to "user42".
        String senderName = firstNonBlank(
                data.get("sender_name"),
                data.get("from_name"),
                data.get("sender"),
                data.get("title"),
                message.getNotification() == null ? null : message.getNotification().getTitle(),
                "CALBELOR"
        );

        // The title prefers the data title over the notification block and then falls back to
        // senderName. A data-only message with just a sender field therefore still gets a title.
        String title = firstNonBlank(
                data.get("title"),
                message.getNotification() == null ? null : message.getNotification().getTitle(),
                senderName,
                "CALBELOR"
        );

        // "body" is checked before "message", and the final literal means body is never empty when
        // it is passed on.
        String body = firstNonBlank(
                data.get("body"),
                data.get("message"),
                message.getNotification() == null ? null : message.getNotification().getBody(),
                "You have a new message."
        );

        // type is never null. When neither type nor event is set, it is empty, matches no branch
        // below, and the message ends in the generic showMessageNotification.
        String type = firstNonBlank(data.get("type"), data.get("event"), "");

        // Typing indicator: a silent, low-priority notification that times out on its own.
        if ("typing_start".equalsIgnoreCase(type)) {
            showTypingNotification(title, body, data);
            return;
        }
        // typing_stop cancels by the same peer-derived id that typing_start posted with. Both
        // messages must carry the same peer_id (or sender_id) for the cancel to reach the right
        // notification.
        if ("typing_stop".equalsIgnoreCase(type)) {
            clearTypingNotification(data);
            return;
        }

        // Stop the ringer and clear the notifications of the call that ended.
        if ("call_ended".equalsIgnoreCase(type)) {
            clearCallNotifications(data);
            return;
        }
        // A deleted message is removed through ChatNotificationManager by message_id, and nothing
        // new is posted.
        if ("message_deleted".equalsIgnoreCase(type)) {
            ChatNotificationManager.removeMessage(this, data.get("message_id"));
            return;
        }

        // Approval requests use a dedicated high-priority channel with sound and vibration.
        if ("admin_approval_request".equalsIgnoreCase(type)) {
            showAdminApprovalNotification(title, body, data);
            return;
        }

        // Only call/ringing event values or explicit incoming-call flags count as ringing;
        // missed, ended, declined and cancelled events do not.
        if (isIncomingCall(data)) {
            // The caller name falls back to the resolved title and finally to a fixed label, so
            // the ringer and the notification always have a name to show.
            String callerName = firstNonBlank(data.get("caller_name"), data.get("from_name"), data.get("caller"), title, "Incoming call");
            showIncomingCallNotification(callerName, body, data);
            return;
        }

        // "missed_call" contains "call", but isIncomingCall rejects it through the "missed"
        // exclusion. It therefore reaches this branch instead of ringing.
        if ("missed_call".equalsIgnoreCase(type)) {
            showMissedCallNotification(title, body, data);
            return;
        }
        // Reactions take the generic path but use the resolved title, not senderName, as the
        // heading.
        if ("chat_reaction".equalsIgnoreCase(type)) {
            showMessageNotification(title, body, data);
            return;
        }
        if ("chat_message".equalsIgnoreCase(type)) {
            // Delivery is acknowledged before, and independently of, ChatNotificationManager.show.
            // The chat key passed on prefers sender_id over conversation_id and chat_id.
            NativePushTokenManager.acknowledgeMessageDelivered(this, data.get("message_id"));
            ChatNotificationManager.show(
                    this,
                    senderName,
                    body,
                    data.get("message_id"),
                    firstNonBlank(data.get("sender_id"), data.get("conversation_id"), data.get("chat_id"), ""),
                    data.get("url"),
                    data.get("sender_photo")
            );
            return;
        }
        // Any other type, including an empty one, falls through to the generic notification with
        // senderName as the title.
        showMessageNotification(senderName, body, data);
    }

    /**
     * Masking with 0x0FFFFFFF keeps the hash in 0..268435455, so adding 730000 gives at most
     * 269165455 and never overflows into a negative int. Example: the fallback peer id "0" hashes
     * to 48, which gives id 730048. Every typing notification without peer_id or sender_id shares
     * that id.
     */
    private int typingNotificationId(Map<String, String> data) {
        String peerId = firstNonBlank(data.get("peer_id"), data.get("sender_id"), "0");
        return 730000 + (peerId.hashCode() & 0x0FFFFFFF);
    }

    @SuppressLint("MissingPermission")
    private void showTypingNotification(String title, String body, Map<String, String> data) {
        createMessageChannel();
        // The permission check is written inline here. It drops the notification silently, without
        // the warning that canPostNotifications logs.
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String url = firstNonBlank(data.get("url"), "https://www.heartline.example/chats");
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The url is attached only if it passes isSafeMatchmakerUrl. Otherwise MainActivity opens
        // with no notification_url extra.
        if (isSafeMatchmakerUrl(url)) {
            open.putExtra("notification_url", url);
        }
        int id = typingNotificationId(data);
        // The request code equals the notification id, which keeps each peer's PendingIntent
        // distinct. With FLAG_UPDATE_CURRENT, a repeat for the same peer replaces the earlier
        // extras.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                id,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag()
        );
        // setTimeoutAfter(10000) removes the notification after ten seconds if no typing_stop
        // arrives. The silent, low-priority settings keep it from sounding or peeking, and
        // setOnlyAlertOnce stops repeated typing_start updates from re-alerting.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setColor(0xFFB21F45)
                .setContentTitle(firstNonBlank(title, "A member is typing"))
                .setContentText(firstNonBlank(body, " is typing a message to you."))
                .setAutoCancel(true)
                .setTimeoutAfter(10000)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pending);
        NotificationManagerCompat.from(this).notify(id, builder.build());
    }

    /**
     * Cancelling an id that is not showing does nothing, so a stray typing_stop has no effect.
     */
    private void clearTypingNotification(Map<String, String> data) {
        NotificationManagerCompat.from(this).cancel(typingNotificationId(data));
    }

    private void clearCallNotifications(Map<String, String> data) {
        // Without a call_id, nothing is cleared, not even the ringer.
        String callId = firstNonBlank(data.get("call_id"), "");
        if (callId.isEmpty()) {
            return;
        }

        // The shared call notification, foreground service and saved state are cleared only
        // when this call is the active one.
        IncomingCallRingerService.stop(this);
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // This hash equals the incoming notification's dataNotificationId only when that payload
        // had no message_id, because dataNotificationId prefers message_id over call_id.
        int notificationId = callId.hashCode() & 0x7FFFFFFF;
        manager.cancel(notificationId);

        // The active_call preferences hold the id of the call being tracked. clear() removes every
        // key in that file, not just call_id.
        SharedPreferences prefs = getSharedPreferences("active_call", MODE_PRIVATE);
        String activeCallId = prefs.getString("call_id", "");
        if (callId.equals(activeCallId)) {
            manager.cancel(2026);
            stopService(new Intent(this, CallForegroundService.class));
            prefs.edit().clear().apply();
        }
        Log.i(TAG, "Cleared ended call notification for call_id=" + callId);
    }

    /**
     * Turns paired markdown-like markers into style spans and deletes the markers, returning the
     * spanned text. Null or empty input gives an empty string.
     */
    private CharSequence formatNotificationText(String source) {
        if (source == null || source.isEmpty()) {
            return "";
        }

        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        // The alternation lists the double markers before the single ones, so "**x**" matches as
        // bold with a two-character token. The lookarounds require a non-space character right
        // after the opening marker and right before the closing one, and \1 makes the closing
        // marker equal the opening one. Matching is lazy, so "*a* and *b*" yields two separate
        // matches.
        Pattern styled = Pattern.compile("(\\*\\*|__|~~|~|\\*|_)(?=\\S)(.+?)(?<=\\S)\\1");
        Matcher matcher = styled.matcher(source);
        // The matcher scans the unchanged source while the builder shrinks. offset counts the
        // characters already deleted, two tokens per earlier match, and maps source positions onto
        // builder positions.
        int offset = 0;

        // Matches never overlap, so markers nested inside an already matched span stay as plain
        // text.
        while (matcher.find()) {
            String token = matcher.group(1);
            int rawStart = matcher.start();
            int rawEnd = matcher.end();
            int tokenLength = token.length();

            int delimiterStart = rawStart - offset;
            int contentStart = rawStart + tokenLength - offset;
            int contentEnd = rawEnd - tokenLength - offset;
            int delimiterEnd = rawEnd - offset;

            // Single and double asterisks both become bold, and single and double tildes both
            // become strikethrough.
            if ("*".equals(token) || "**".equals(token)) {
                builder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), contentStart, contentEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("_".equals(token)) {
                builder.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), contentStart, contentEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("__".equals(token)) {
                builder.setSpan(new UnderlineSpan(), contentStart, contentEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if ("~~".equals(token) || "~".equals(token)) {
                builder.setSpan(new StrikethroughSpan(), contentStart, contentEnd, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // The closing marker is deleted first, so deleting it does not shift the opening
            // marker's position. The builder moves the span left along with its text. Example: in
            // "a *b* c", the match spans 2..5 with token "*", and the span is set on 3..4.
            // Deleting 4..5 and then 2..3 leaves "a b c" with bold on "b" at 2..3, and offset
            // becomes 2.
            builder.delete(delimiterEnd - tokenLength, delimiterEnd);
            builder.delete(delimiterStart, delimiterStart + tokenLength);
            offset += tokenLength * 2;
        }

        return builder;
    }

    /**
     * The fields are checked in order. After lowercasing and turning hyphens and spaces into
     * underscores, a value counts if it contains "call" or equals "ringing" and contains none of
     * the exclusions. Example: "Incoming Call" becomes "incoming_call" and counts. "call-ended"
     * becomes "call_ended" and is rejected, and the loop moves on to the remaining fields.
     * "cancel" also catches "cancelled".
     */
    private boolean isIncomingCall(Map<String, String> data) {
        String[] eventFields = {"type", "event", "notification_type", "action", "call_type", "callType"};
        for (String field : eventFields) {
            String value = data.get(field);
            if (value == null) {
                continue;
            }
            String normalized = value.toLowerCase(Locale.ROOT)
                    .replace('-', '_')
                    .replace(' ', '_');
            if (normalized.contains("call") || normalized.equals("ringing")) {
                if (!normalized.contains("missed")
                        && !normalized.contains("ended")
                        && !normalized.contains("end_call")
                        && !normalized.contains("declined")
                        && !normalized.contains("cancel")) {
                    return true;
                }
            }
        }
        // The fallback flags count only when they are the string "true" in any case. Values such
        // as "1" or "yes" do not.
        return "true".equalsIgnoreCase(data.get("incoming_call"))
                || "true".equalsIgnoreCase(data.get("is_incoming_call"));
    }

    /**
     * Opens MainActivity with conversation_id and message_id extras when present, plus a url that
     * passes the host check. The body goes through formatNotificationText, so markers render as
     * styles in both the collapsed and the expanded text.
     */
    @SuppressLint("MissingPermission")
    private void showMessageNotification(String title, String body, Map<String, String> data) {
        createMessageChannel();
        if (!canPostNotifications()) {
            return;
        }

        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        copyExtra(data, open, "conversation_id");
        copyExtra(data, open, "message_id");

        // This chain has no literal fallback, so url may be "", which isSafeMatchmakerUrl rejects.
        String url = firstNonBlank(
                data.get("url"),
                data.get("chat_url"),
                data.get("conversation_url"),
                data.get("deep_link")
        );
        if (isSafeMatchmakerUrl(url)) {
            open.putExtra("notification_url", url);
        }

        // Using the hashed id as the request code keeps PendingIntents for different messages
        // separate. With FLAG_UPDATE_CURRENT, a repeat for the same id replaces the older extras.
        int notificationId = dataNotificationId(data);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                notificationId,
                open,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Sound and vibration set on the builder take effect only before Android O. From O on, the
        // channel's settings apply instead. setOnlyAlertOnce(false) makes each replacement alert
        // again.
        Uri messageSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        CharSequence formattedBody = formatNotificationText(body);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, MESSAGE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setColor(0xFFB21F45)
                .setContentTitle(title == null || title.trim().isEmpty() ? "CALBELOR" : title)
                .setContentText(formattedBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(formattedBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSound(messageSound)
                .setVibrate(new long[]{0, 300, 200, 300})
                .setContentIntent(pending);

        String conversationId = firstNonBlank(
                data.get("conversation_id"),
                data.get("chat_id"),
                ""
        );
        // Messages from the same conversation share a group key built from its id, so the system
        // can bundle them. Without any conversation id, no group is set.
        if (!conversationId.isEmpty()) {
            builder.setGroup("calbelor_chat_" + conversationId);
        }

        // If a stable message/conversation id is absent, use a time-based id so rapid separate
        // messages do not replace each other.
        int stableNotificationId = firstNonBlank(
                data.get("message_id"),
                data.get("conversation_id"),
                data.get("chat_id"),
                ""
        ).isEmpty() ? (int) (System.currentTimeMillis() & 0x7FFFFFFF) : notificationId;

        // Example: with only conversation_id "c1", the notification posts under the masked hash of
        // "c1", so each new message in that conversation replaces the last. With no ids at all,
        // the low 31 bits of the current millisecond time are used instead.
        NotificationManagerCompat.from(this).notify(stableNotificationId, builder.build());
    }

    /**
     * Differs from the message path by its own channel, the status category, a default admin url,
     * the member_id extra, and a body shown without marker formatting.
     */
    @SuppressLint("MissingPermission")
    private void showAdminApprovalNotification(String title, String body, Map<String, String> data) {
        createAdminApprovalChannel();
        if (!canPostNotifications()) {
            return;
        }

        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String url = firstNonBlank(
                data.get("url"),
                "https://www.heartline.example/admin/members?view=pending"
        );
        if (isSafeMatchmakerUrl(url)) {
            open.putExtra("notification_url", url);
        }
        copyExtra(data, open, "member_id");

        int notificationId = dataNotificationId(data);
        // Adding 71 to the request code keeps this PendingIntent apart from a message
        // PendingIntent derived from the same payload id.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                notificationId + 71,
                open,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Uri adminSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String safeBody = firstNonBlank(body, "A new member is awaiting approval.");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ADMIN_APPROVAL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setColor(0xFFB21F45)
                .setContentTitle(firstNonBlank(title, "New member approval request"))
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setSound(adminSound)
                .setVibrate(new long[]{0, 350, 180, 350})
                .setContentIntent(pending);

        // The notification posts under the unoffset id, so another approval for the same member_id
        // (with no message_id or call_id) replaces it.
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    /**
     * A channel is created only once. If one with this id already exists, it is left as is,
     * because an app cannot change a channel's sound or vibration after creation; new settings
     * need a new id. Below Android O there are no channels.
     */
    private void createAdminApprovalChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(ADMIN_APPROVAL_CHANNEL_ID) != null) {
            return;
        }
        Uri adminSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(
                ADMIN_APPROVAL_CHANNEL_ID,
                "Member approval requests",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Alerts moderators and administrators when a new member needs approval");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 350, 180, 350});
        channel.setSound(adminSound, audio);
        manager.createNotificationChannel(channel);
    }

    /**
     * Only https URLs on heartline.example or its subdomains pass. The leading dot in
     * ".heartline.example" keeps hosts such as "xheartline.example" out.
     */
    private boolean isSafeMatchmakerUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            // A URI without a host gives "", which fails every comparison. The scheme is compared
            // ignoring case and the host is lowercased first, so mixed-case input still passes.
            // Any RuntimeException from parsing counts as a rejection.
            Uri uri = Uri.parse(value);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && ("heartline.example".equals(host)
                    || "www.heartline.example".equals(host)
                    || host.endsWith(".heartline.example"));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private void showIncomingCallNotification(String callerName, String body, Map<String, String> data) {
        createCallChannel();

        // call_type defaults to "audio". Later, only the exact lowercase "video" is labelled a
        // video call, and any other value is labelled "voice".
        String callId = firstNonBlank(data.get("call_id"), "");
        String callType = firstNonBlank(data.get("call_type"), "audio");
        String callerId = firstNonBlank(data.get("caller_id"), "");

        // Start the ringer before the notification permission check so the call still rings
        // when notifications cannot be posted.
        IncomingCallRingerService.start(this, callerName, callId, callType);

        if (!canPostNotifications()) {
            // The device rings all the same, so the server is told so.
            acknowledgeReceiverRinging(callId);
            return;
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity. is_caller false tells CallActivity that this device is the
        // callee.
        Intent open = new Intent(this, CallActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("call_id", callId);
        open.putExtra("call_type", callType);
        open.putExtra("peer_name", callerName);
        open.putExtra("is_caller", false);
        open.putExtra("peer_id", data.get("caller_id"));
        open.putExtra("peer_photo", data.get("caller_photo"));
        open.putExtra("incoming_notification_id", dataNotificationId(data));

        // The content and full-screen PendingIntents wrap the same intent. Their different request
        // codes (+11, +14) keep them separate, because an equal intent with an equal request code
        // returns the same PendingIntent.
        PendingIntent contentPending = PendingIntent.getActivity(
                this,
                dataNotificationId(data) + 11,
                open,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );
        PendingIntent fullScreenPending = PendingIntent.getActivity(
                this,
                dataNotificationId(data) + 14,
                open,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The accept intent is a separate object so that auto_accept_call does not leak into the
        // plain open intent.
        Intent acceptIntent = new Intent(this, CallActivity.class);
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        acceptIntent.putExtra("call_id", callId);
        acceptIntent.putExtra("call_type", callType);
        acceptIntent.putExtra("peer_name", callerName);
        acceptIntent.putExtra("is_caller", false);
        acceptIntent.putExtra("peer_id", data.get("caller_id"));
        acceptIntent.putExtra("peer_photo", data.get("caller_photo"));
        acceptIntent.putExtra("auto_accept_call", true);
        acceptIntent.putExtra("incoming_notification_id", dataNotificationId(data));
        PendingIntent acceptPending = PendingIntent.getActivity(
                this,
                dataNotificationId(data) + 12,
                acceptIntent,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Decline goes to a broadcast receiver rather than an activity. It carries the call id and
        // the notification id, and uses request code +13.
        Intent declineIntent = new Intent(this, CallNotificationActionReceiver.class);
        declineIntent.setAction(CallNotificationActionReceiver.ACTION_DECLINE);
        declineIntent.putExtra("call_id", callId);
        declineIntent.putExtra("notification_id", dataNotificationId(data));
        PendingIntent declinePending = PendingIntent.getBroadcast(
                this,
                dataNotificationId(data) + 13,
                declineIntent,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        String type = "video".equals(callType) ? "video" : "voice";
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Bitmap callerAvatar = AvatarImage.fetch(data.get("caller_photo"));
        // setOngoing(true) and setAutoCancel(false) keep the notification until code cancels it or
        // setTimeoutAfter removes it after 60000 ms. The full-screen intent is flagged high
        // priority together with the call category and public visibility.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setLargeIcon(callerAvatar)
                .setColor(0xFFB21F45)
                .setContentTitle("Incoming " + type + " call")
                .setContentText(callerName)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body == null || body.trim().isEmpty() ? "Incoming call from " + callerName : body))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(contentPending)
                .setFullScreenIntent(fullScreenPending, true)
                .addAction(android.R.drawable.sym_call_incoming, "Accept", acceptPending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Decline", declinePending)
                .setTimeoutAfter(60000L);

        // Before Android O there are no channels, so sound and vibration go on the notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(ringtone).setVibrate(new long[]{0, 1000, 500, 1000, 500, 1000});
        }

        int notificationId = dataNotificationId(data);
        // The notification posts under the unoffset dataNotificationId. That same value is passed
        // as incoming_notification_id and notification_id in the extras, so the handlers receive
        // the exact id to cancel.
        NotificationManagerCompat.from(this).notify(notificationId, builder.build());

        // Tell the server this device is ringing.
        acknowledgeReceiverRinging(callId);
        Log.i(TAG, "Posted high-priority incoming-call notification with full-screen intent and Accept/Decline actions.");
    }

    /**
     * POSTs an empty JSON object to the call's ringing endpoint. Cookies come from a
     * PersistentCookieJar backed by the "mmg" preferences. enqueue sends the request
     * asynchronously. onResponse only closes the response to release the connection without
     * checking the status, and a failure is only logged. A blank call id skips the request
     * entirely.
     */
    private void acknowledgeReceiverRinging(String callId) {
        if (callId == null || callId.trim().isEmpty()) { return; }
        PersistentCookieJar jar = new PersistentCookieJar(getSharedPreferences("mmg", MODE_PRIVATE));
        OkHttpClient client = new OkHttpClient.Builder().cookieJar(jar).build();
        RequestBody empty = RequestBody.create("{}", MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url("https://www.heartline.example/api/mobile/v1/call/" + callId + "/ringing")
                .post(empty)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "Could not acknowledge receiver ringing state", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void showMissedCallNotification(String title, String body, Map<String, String> data) {
        // This reuses the call channel, which is silent and does not vibrate from Android O on.
        // Missed-call notices therefore make no sound there.
        createCallChannel();
        if (!canPostNotifications()) {
            return;
        }

        String peerId = firstNonBlank(data.get("peer_id"), "");
        String callType = firstNonBlank(data.get("call_type"), "audio");
        String url = firstNonBlank(
                data.get("url"),
                "https://www.heartline.example/chats"
        );
        // callback_url falls back to the main url, so without it both actions open the same page.
        String callbackUrl = firstNonBlank(data.get("callback_url"), url);

        Intent open = new Intent(this, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (isSafeMatchmakerUrl(url)) {
            open.putExtra("notification_url", url);
        }
        // Offsets 41 and 42 keep the two PendingIntents distinct. Both wrap MainActivity intents
        // that differ only in their extras, which PendingIntent matching ignores.
        PendingIntent openPending = PendingIntent.getActivity(
                this,
                dataNotificationId(data) + 41,
                open,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent callback = new Intent(this, MainActivity.class);
        callback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (isSafeMatchmakerUrl(callbackUrl)) {
            callback.putExtra("notification_url", callbackUrl);
        }
        PendingIntent callbackPending = PendingIntent.getActivity(
                this,
                dataNotificationId(data) + 42,
                callback,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Bitmap callerAvatar = AvatarImage.fetch(data.get("caller_photo"));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CALL_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_mmg)
                .setLargeIcon(callerAvatar)
                .setColor(0xFFB21F45)
                .setContentTitle(title == null || title.isEmpty() ? "Missed call" : title)
                .setContentText(body == null || body.isEmpty() ? "You have a missed call." : body)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openPending)
                .addAction(android.R.drawable.sym_call_outgoing, "Call back", callbackPending);

        // The +7000 offset keeps this notice from replacing an incoming-call notification posted
        // under the same base id.
        NotificationManagerCompat.from(this).notify(dataNotificationId(data) + 7000, builder.build());
    }

    /**
     * Takes the first non-blank id in a fixed priority order, and the mask keeps the result
     * non-negative. When none of the fields is set, every payload hashes the literal
     * "incoming_call" and so shares one id.
     */
    private int dataNotificationId(Map<String, String> data) {
        String stableId = firstNonBlank(
                data.get("message_id"),
                data.get("call_id"),
                data.get("room_id"),
                data.get("member_id"),
                data.get("conversation_id"),
                data.get("chat_id"),
                data.get("caller_id"),
                "incoming_call"
        );
        return stableId.hashCode() & 0x7FFFFFFF;
    }

    /**
     * Missing or blank values are skipped, so the extra stays absent rather than being set to an
     * empty string.
     */
    private void copyExtra(Map<String, String> data, Intent target, String key) {
        String value = data.get(key);
        if (value != null && !value.trim().isEmpty()) {
            target.putExtra(key, value);
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that level, this method
     * always returns true.
     */
    private boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT >= 33
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Notification permission not granted; cannot show notification.");
            return false;
        }
        return true;
    }

    /**
     * Apps targeting Android 12 or later must mark each PendingIntent as immutable or mutable, and
     * every PendingIntent here uses this immutable flag.
     */
    private int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }

    /**
     * Returns the first value that is neither null nor whitespace-only, untrimmed, or "" when
     * there is none. Example: (null, "  ", "x") returns "x".
     */
    private String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * This follows the same create-once rule. The vibration pattern matches the builder's {0, 300,
     * 200, 300}, so devices before and after Android O vibrate alike.
     */
    private void createMessageChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(MESSAGE_CHANNEL_ID) != null) {
            return;
        }
        Uri messageSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(
                MESSAGE_CHANNEL_ID,
                "CALBELOR messages",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("New messages from CALBELOR");
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{0, 300, 200, 300});
        channel.setSound(messageSound, audio);
        manager.createNotificationChannel(channel);
    }

    private void createCallChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CALL_CHANNEL_ID) != null) {
            return;
        }
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel channel = new NotificationChannel(
                CALL_CHANNEL_ID,
                "CALBELOR incoming calls",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Ringing notification with Accept and Decline actions for voice and video calls");
        // Public lockscreen visibility lets the caller name and actions show on a locked screen.
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // The channel itself stays silent and does not vibrate; IncomingCallRingerService rings.
        channel.enableVibration(false);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }
}
