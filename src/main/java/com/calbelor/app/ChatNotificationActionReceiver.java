/*
 * Passes the two chat notification actions, mark read and inline reply, to ChatNotificationManager
 * along with the peer_id and notification_id extras. Both need a peer id, and a reply also needs
 * non-blank text from the notification's input field; any other action is ignored.
 */
package com.calbelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

/**
 * Handles notification actions from chat notifications.
 */
public class ChatNotificationActionReceiver extends BroadcastReceiver {
    public static final String ACTION_REPLY = "com.calbelor.app.action.REPLY_TO_CHAT";
    public static final String ACTION_MARK_READ = "com.calbelor.app.action.MARK_CHAT_READ";
    public static final String KEY_TEXT_REPLY = "com.calbelor.app.extra.CHAT_REPLY";

    private static final String TAG = "MMG_CHAT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        final String peerId = intent.getStringExtra("peer_id");
        // Defaults to 0 when absent and is passed on unchanged.
        final int notificationId = intent.getIntExtra("notification_id", 0);
        final String action = intent.getAction();

        if (ACTION_MARK_READ.equals(action)) {
            // Without a peer id, mark read does nothing.
            if (peerId != null) {
                ChatNotificationManager.markRead(context, peerId, notificationId);
            }
            return;
        }

        if (ACTION_REPLY.equals(action)) {
            // Results are null when the intent carries no remote input.
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = results == null ? null : results.getCharSequence(KEY_TEXT_REPLY);
            // Blank or whitespace-only replies are logged and dropped; otherwise the untrimmed
            // text is sent.
            if (peerId == null || text == null || text.toString().trim().isEmpty()) {
                Log.w(TAG, "Reply action did not contain text or peer id.");
                return;
            }
            ChatNotificationManager.sendInlineReply(context, peerId, notificationId, text.toString());
        }
    }
}
