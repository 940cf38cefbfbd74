/*
 * Starts TimerCheckService once per expected result and waits for the notification it posts with
 * id 1. The second run must count the one follower the server dropped after the first run.
 */
package com.dalvilix.app.followtool;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.dalvilix.app.followtool.AppTestRunner.idleUntil;
import static org.robolectric.Shadows.shadowOf;

public class TimerCheckServiceTest extends TwitterStubCase {

    private void runAndAwaitText(String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first stops the wait from passing on the previous run's notification, which
        // uses the same id.
        manager.cancelAll();
        Robolectric.buildService(TimerCheckService.class, new Intent(context, TimerCheckService.class)).create().startCommand(0, 1);
        idleUntil(() -> {
            Notification posted = shadowOf(manager).getNotification(1);
            // String.valueOf turns a missing text into "null", so the comparison stays false
            // instead of throwing.
            return posted != null && text.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        });
    }

    @Test
    public void eachRunNotifiesHowManyFollowersLeftSinceTheLast() {
        signIn(ME);
        String prefix = "Unfollowed you: "; // aapt keeps the quoted trailing space
        runAndAwaitText(prefix + "0"); // the first analysis only records the followers
        server.unfollow(1002, ME);
        runAndAwaitText(prefix + "1");
    }
}
