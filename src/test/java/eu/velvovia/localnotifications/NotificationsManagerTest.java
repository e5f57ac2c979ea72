/*
 * Tests NotificationsManager under Robolectric, checking each call through the AlarmManager and
 * NotificationManager shadows rather than on a device. Every test starts with a freshly created
 * activity and a manager marked as not in the foreground. Sending schedules an alarm whose intent
 * carries the notification fields. fireAll delivers every scheduled alarm and drains the main
 * looper, after which the assertions read the posted notifications. The foreground, cancel and
 * clear tests reuse that same send, fire and inspect path.
 */
package eu.velvovia.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsManagerTest {
    /**
     * Set up again before each test by startGame, so no state carries over between tests.
     */
    private NotificationsManager manager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void startGame() {
        // The activity is created before the manager, and its setup() runs onCreate, which sets
        // UnityPlayer.currentActivity.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        manager = new NotificationsManager();
        // Background status is the default here so that fired alarms post; the foreground test
        // overrides it.
        manager.SetApplicationStatus(false);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The extras live on the intent saved inside the alarm's PendingIntent, not on the alarm
     * itself.
     */
    private static Intent extras(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /**
     * Fires every alarm regardless of its trigger time, then idles the main looper so queued
     * delivery actually runs.
     */
    private void fireAll() {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void constructionCreatesTheChannel() {
        // No notification is sent first: constructing the manager alone is expected to register
        // this channel.
        NotificationChannel channel = notifications.getNotificationChannels().get(0);
        assertEquals("almighty_notifications", channel.getId());
        assertEquals("Almighty", channel.getName());
    }

    @Test
    public void sendSchedulesAnExactWakeupAlarmCarryingTheLatestExtras() {
        // Resending id 7 is expected to replace the first alarm. Id 8, with null content, is
        // expected to add none, so exactly one alarm remains.
        manager.SendNotification(7, "Old", "old", 30, "large_icon.png");
        long before = System.currentTimeMillis();
        manager.SendNotification(7, "Fuel", "Tanks are full", 60, "large_icon.png");
        long after = System.currentTimeMillis();
        manager.SendNotification(8, "No message", null, 60, "large_icon.png");

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        // A 60 s delay must land between 60000 ms after the clock reads taken around the second
        // call, e.g. before=1000 gives at least 61000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
        Intent intent = extras(alarm);
        assertEquals(NotificationsManager.class.getName(), intent.getComponent().getClassName());
        assertEquals(7, intent.getIntExtra("UNIQUE_ID", 0));
        assertEquals("Fuel", intent.getStringExtra("TITLE"));
        assertEquals("Tanks are full", intent.getStringExtra("CONTENT"));
        assertEquals("large_icon.png", intent.getStringExtra("largeIconAssetsPath"));
    }

    @Test
    public void firedAlarmPostsTheNotification() {
        manager.SendNotification(1, "Fleet", "Back home", 0, "large_icon.png");
        // An empty title and an icon path with no asset are expected to yield no title extra and
        // no large icon.
        manager.SendNotification(2, "", "No title", 0, "missing.png");
        fireAll();

        Notification shown = notifications.getNotification(1);
        assertEquals("Fleet", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Back home", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("almighty_notifications", shown.getChannelId());
        assertEquals(R.drawable.ic_stat_notification_small, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        Notification bare = notifications.getNotification(2);
        assertEquals("No title", bare.extras.getString(Notification.EXTRA_TEXT));
        assertNull(bare.extras.getString(Notification.EXTRA_TITLE));
        assertNull(bare.getLargeIcon());
    }

    @Test
    public void foregroundDropsFiredNotifications() {
        manager.SetApplicationStatus(true);
        manager.SendNotification(3, "Raid", "Under attack", 0, "large_icon.png");
        fireAll();
        // In the foreground the alarm still fires, but nothing is posted.
        assertEquals(0, notifications.size());
    }

    @Test
    public void cancelRemovesOnlyThatIdsAlarm() {
        // Both alarms share the same 300 s delay, so only the id decides which one the cancel
        // removes.
        manager.SendNotification(16, "Cancel me", "never", 300, "large_icon.png");
        manager.SendNotification(17, "Keep me", "later", 300, "large_icon.png");
        manager.CancelNotification(16);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(17, extras(alarms.peekNextScheduledAlarm()).getIntExtra("UNIQUE_ID", 0));
    }

    @Test
    public void clearRemovesShownNotifications() {
        manager.SendNotification(4, "Mine", "Crystals ready", 0, "large_icon.png");
        fireAll();
        // This confirms the fired notification was posted, so the later zero count shows the clear
        // removed it.
        assertEquals(1, notifications.size());

        manager.ClearAllNotifications();
        assertEquals(0, notifications.size());
    }
}
