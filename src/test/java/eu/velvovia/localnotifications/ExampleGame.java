/*
 * Drives the notification plug-in the way the game would, then prints what Robolectric's alarm and
 * notification shadows captured. It creates the game activity, marks the app as not in the
 * foreground, sends three notifications and cancels one. It then fires the alarms already due,
 * drains the main looper so their work runs, and prints the alarms, the posted notifications and
 * the count left after clearing. Nothing is checked; results go only to standard output.
 */
package eu.velvovia.localnotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** The start: plays the game's part (Unity's) against the plug-in; Robolectric plays Android's. Asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() {
        // setup() takes the activity through onCreate, so UnityPlayer.currentActivity points at it
        // before the plug-in is constructed.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE));

        NotificationsManager plugin = new NotificationsManager();
        // Passing false keeps fired notifications from being dropped; the foreground test shows
        // true makes them vanish.
        plugin.SetApplicationStatus(false);
        plugin.SendNotification(1, "Cosmos Quest", "Your fleet is back", 0, "large_icon.png");
        plugin.SendNotification(2, "", "Crystals are ready", 0, "missing.png");
        // The delay is in seconds (60 becomes 60000 ms in the tests), so this alarm sits an hour
        // ahead and is cancelled on the next line.
        plugin.SendNotification(3, "Raid", "Cancelled before it fires", 3600, "large_icon.png");
        plugin.CancelNotification(3);

        long now = System.currentTimeMillis();
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        for (ScheduledAlarm alarm : scheduled) {
            // Only alarms due by now are fired; ids 1 and 2, sent with delay 0, qualify.
            if (alarm.getTriggerAtMs() <= now) {
                alarms.fireAlarm(alarm);
            }
        }
        // Firing only queues work on the main thread; idling the looper runs it so the
        // notifications get posted.
        shadowOf(Looper.getMainLooper()).idle();

        for (ScheduledAlarm alarm : scheduled) {
            // Integer division truncates toward zero, so an alarm 500 ms in the past prints 0 s.
            System.out.println("alarm: id " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("UNIQUE_ID", 0)
                    + ", " + (alarm.getTriggerAtMs() - now) / 1000 + " s from now");
        }
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification shown = posted.getNotification();
            System.out.println("notification: id " + posted.getId() + ", title " + shown.extras.getString(Notification.EXTRA_TITLE)
                    + ", text " + shown.extras.getString(Notification.EXTRA_TEXT)
                    + ", large icon " + (shown.getLargeIcon() != null));
        }
        plugin.ClearAllNotifications();
        System.out.println("after ClearAllNotifications: " + notifications.size() + " notifications");
    }
}
