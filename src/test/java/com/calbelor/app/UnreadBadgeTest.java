package com.calbelor.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


/** The unread-chats badge from the site's API, polled while the app is in front. */
@RunWith(RobolectricTestRunner.class)
public class UnreadBadgeTest {
    private ActivityController<MainActivity> controller;

    @Before public void startSite() throws Exception { Site.start(); }

    private TextView badge() {
        for (TextView text : LaunchTest.find(controller.get().getWindow().getDecorView(), TextView.class))
            if (text.getContentDescription() != null && text.getContentDescription().toString().endsWith("unread chat messages")) return text;
        return null;
    }

    private String shown() {
        TextView badge = badge();
        return badge == null || badge.getVisibility() != View.VISIBLE ? "" : badge.getText().toString();
    }

    private void send(int from, int to, int count) throws Exception {
        for (int i = 0; i < count; i++) Site.call(from, "POST", "/chat/" + to, "{\"body\":\"Hello " + i + "\"}");
    }

    private void signedInFront(int member) throws Exception {
        Site.signIn(member);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Site.settle();
        Site.finishPage(controller.get(), Site.HOME + "/dashboard");
    }

    @After public void quiet() throws Exception { Site.quiet(); }

    @Test public void badgeCountsUnreadChatsAndIsPolledWhileInFront() throws Exception {
        send(3, 2, 3);
        signedInFront(2);
        Site.await(() -> "3".equals(shown()));

        send(3, 2, 97);
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        Site.await(() -> "99+".equals(shown()));

        Site.call(2, "POST", "/chat/read", "{\"peer_id\":3}");
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        Site.await(() -> badge().getVisibility() == View.GONE);

        controller.pause();
        send(3, 2, 1);
        ShadowLooper.idleMainLooper(15, java.util.concurrent.TimeUnit.SECONDS);
        Site.settle();
        assertEquals(View.GONE, badge().getVisibility());
    }

    @Test public void rejectedSessionHidesTheBadge() throws Exception {
        send(3, 4, 2);
        signedInFront(4);
        Site.await(() -> "2".equals(shown()));
        CookieManager.getInstance().setCookie(Site.HOME, "heartline_session=expired");
        Site.finishPage(controller.get(), Site.HOME + "/dashboard");
        Site.await(() -> badge().getVisibility() == View.GONE);
    }
}
