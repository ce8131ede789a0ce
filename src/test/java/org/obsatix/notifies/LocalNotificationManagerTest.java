/*
 * Robolectric tests that drive LocalNotificationManager through a created GameActivity. They check
 * scheduled alarms and posted notifications through shadow AlarmManager and NotificationManager.
 * setUp builds the activity, a manager on it and both shadows. tearDown destroys the activity so
 * its static instance does not carry into the next test. Alarms are fired by hand and the main
 * looper is idled, so the receiver's work finishes before the assertions run.
 */
package org.obsatix.notifies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.chameleon.notifylib.GameActivity;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest {
    private static final String APP_NAME = "com.chameleon.notifylib";

    private Application app;
    private ActivityController<GameActivity> game;
    private LocalNotificationManager manager;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // create() runs only onCreate, so the activity is registered as the instance but stays out
        // of the foreground until a test resumes it.
        game = Robolectric.buildActivity(GameActivity.class).create();
        manager = new LocalNotificationManager(game.get());
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        game.destroy();
    }

    private LocalNotification notification(String code, String body) {
        LocalNotification n = new LocalNotification();
        n.code = code;
        n.body = body;
        n.fireDate = new Date(System.currentTimeMillis() + 60000L);
        return n;
    }

    private void fireNextAlarm() {
        // peekNextScheduledAlarm returns the earliest pending alarm, so a test must schedule one
        // first. Idling the main looper then delivers the broadcast to the receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void constructorCreatesTheGroupAndBothChannels() {
        // Constructing the manager in setUp is all it takes to create the AMS group and both
        // channels: remote at high importance, and local at default importance with a green light.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel remote = nm.getNotificationChannel(LocalNotificationManager.NOTICE_CHANNLE_REMOTE_1);
        NotificationChannel local = nm.getNotificationChannel(LocalNotificationManager.NOTICE_CHANNLE_LOCAL_1);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, remote.getImportance());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, local.getImportance());
        assertEquals("AMS", remote.getGroup());
        assertEquals("AMS", local.getGroup());
        assertEquals(Color.GREEN, local.getLightColor());
        assertEquals("AMS", nm.getNotificationChannelGroup("AMS").getId());
    }

    @Test
    public void firedAlarmShowsTheNotificationOnTheLocalChannel() {
        // Scheduling code c1 twice is expected to leave a single alarm at the second fire date,
        // with only the second body posted. Interval -1 means no repeat, so nothing is left
        // scheduled after the alarm fires.
        manager.notifyByAlarm(notification("c1", "Old news"), -1);
        LocalNotification n = notification("c1", "Your troops are ready");
        manager.notifyByAlarm(n, -1);
        assertEquals(n.fireDate.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);

        fireNextAlarm();

        List<Notification> posted = shown.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(LocalNotificationManager.NOTICE_CHANNLE_LOCAL_1, posted.get(0).getChannelId());
        assertEquals(APP_NAME, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your troops are ready", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nothingIsShownWhileTheGameIsInTheForegroundOrForAnEmptyBody() {
        // start and resume put the activity in the foreground, so the fired alarm must post
        // nothing.
        game.start().resume();
        manager.notifyByAlarm(notification("c1", "Hello"), -1);
        fireNextAlarm();
        assertTrue(shown.getAllNotifications().isEmpty());

        game.pause();
        // After pause the game is in the background, so here the empty body alone is what keeps
        // the notification from being shown.
        manager.notifyByAlarm(notification("c2", ""), -1);
        fireNextAlarm();
        assertTrue(shown.getAllNotifications().isEmpty());
    }

    @Test
    public void aThirtyDayRepeatKeepsItsInterval() {
        // The repeat is given in seconds and expected back in milliseconds. 30*24*3600 is
        // 2,592,000 s, which is 2,592,000,000 ms. That exceeds int's 2,147,483,647, so the
        // expected value is computed as a long.
        manager.notifyByAlarm(notification("c1", "Daily gift"), 30 * 24 * 3600);
        assertEquals(30L * 24 * 3600 * 1000, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void stackingKeepsTheLastMaximumLines() throws Exception {
        // The maximum is set to 2; the later calls with 0 and 6 are expected to leave it at 2.
        manager.setMaxNotificationShow(2);
        manager.setMaxNotificationShow(0);
        manager.setMaxNotificationShow(6);
        assertEquals(2, manager.getMaxNotificationShow());
        LocalNotification later = notification("c9", "Later");
        // A pending notification is persisted and scheduled first, to show that the content calls
        // leave both its alarm and its stored entry untouched.
        manager.persistNotification(later);
        manager.notifyByAlarm(later, -1);

        manager.addCurrentNotificationContent("a");
        manager.addCurrentNotificationContent("b");
        // With a maximum of 2, adding a third line drops the oldest, so a, b, c leaves b and c,
        // which read back as the JSON array string checked below.
        assertArrayEquals(new String[]{"b", "c"}, manager.addCurrentNotificationContent("c"));
        assertEquals(later.fireDate.getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertTrue(app.getSharedPreferences("HGLocalPush", Context.MODE_PRIVATE).contains("c9"));
        assertEquals("[\"b\",\"c\"]", manager.getCurrentNotificationContent());

        manager.setMaxNotificationShow(1);
        // Lowering the maximum to 1 keeps only the newest line.
        assertArrayEquals(new String[]{"d"}, manager.addCurrentNotificationContent("d"));

        manager.clearCurrentNotificationContent();
        // Cleared content reads back as an empty string, not as an empty JSON array.
        assertEquals("", manager.getCurrentNotificationContent());
    }

    @Test
    public void cancelStopsTheAlarmAndRemovesTheShownNotification() {
        // A 60-second repeat keeps the alarm scheduled after it fires, so cancel has to remove
        // both the alarm and the posted notification.
        manager.notifyByAlarm(notification("c1", "Hello"), 60);
        fireNextAlarm();
        assertEquals(1, shown.getAllNotifications().size());

        manager.cancel("c1");

        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(shown.getAllNotifications().isEmpty());
    }

    @Test
    public void persistedNotificationsAreUnpersistedAndCancelled() throws Exception {
        LocalNotification first = notification("c1", "Hello");
        manager.persistNotification(first);
        manager.persistNotification(notification("c2", "World"));
        manager.notifyByAlarm(first, 60);

        // Entries are stored in the HGLocalPush preferences file as JSON keyed by code.
        assertEquals("Hello", new JSONObject(app.getSharedPreferences("HGLocalPush", Context.MODE_PRIVATE)
                .getString("c1", "")).getString("body"));
        manager.unpersistNotification("c2");
        assertEquals(1, app.getSharedPreferences("HGLocalPush", Context.MODE_PRIVATE).getAll().size());

        // Only c1 was scheduled, so cancelAll leaves no alarm while its preference entry remains
        // until unpersistAllNotifications.
        manager.cancelAll();
        assertNull(alarms.peekNextScheduledAlarm());

        manager.unpersistAllNotifications();
        assertTrue(app.getSharedPreferences("HGLocalPush", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void aRemotePushIsShownOnTheRemoteChannelUnlessItsAlertIsEmpty() throws Exception {
        // A push with a non-empty alert is posted on the remote channel, and its tap intent
        // carries the main activity class name.
        LocalNotificationManager.handlePush(app, "push", new JSONObject().put("alert", "Castle attacked").put("notificationID", "7"));
        List<Notification> posted = shown.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(LocalNotificationManager.NOTICE_CHANNLE_REMOTE_1, posted.get(0).getChannelId());
        assertEquals(APP_NAME, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Castle attacked", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME, shadowOf(posted.get(0).contentIntent)
                .getSavedIntent().getStringExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY));

        // Pushes whose alert is empty or absent are expected to leave the shown list empty.
        LocalNotificationManager.handlePush(app, "push", new JSONObject().put("alert", "").put("notificationID", "8"));
        assertTrue(shown.getAllNotifications().isEmpty());

        LocalNotificationManager.handlePush(app, "push", new JSONObject().put("notificationID", "9"));
        assertTrue(shown.getAllNotifications().isEmpty());
    }

    @Test
    public void aTapIsRecordedAndOpensTheNamedActivityWithTheExtras() {
        LocalNotification n = notification("c1", "Hello");
        // Setting an action, its data and a target activity makes the posted tap intent address
        // LocalNotificationIntentService.
        n.hasAction = true;
        n.actionData = new byte[]{1, 2};
        n.activityClassName = GameActivity.class.getName();
        manager.notifyByAlarm(n, -1);
        fireNextAlarm();
        Intent tap = shadowOf(shown.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(LocalNotificationIntentService.class.getName(), tap.getComponent().getClassName());

        // Runs the service's onHandleIntent synchronously on the tap intent rather than waiting
        // for the system to deliver it.
        Robolectric.buildIntentService(LocalNotificationIntentService.class, tap).create().handleIntent();

        assertTrue(LocalNotificationManager.wasNotificationSelected);
        assertEquals("c1", LocalNotificationManager.selectedNotificationCode);
        assertArrayEquals(new byte[]{1, 2}, LocalNotificationManager.selectedNotificationData);
        // The next started activity must be the class named in the tap intent, carrying the tap's
        // extras, including the code.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c1", opened.getStringExtra(LocalNotificationManager.NOTIFICATION_CODE_KEY));
    }

    @Test
    public void pushTypeIsZeroWithoutATypeAndTheLauncherFallsBackToTheMainActivity() {
        // An intent without a push type reads as the string "0".
        assertEquals("0", LocalNotificationManager.getPushType(new Intent()));
        assertEquals(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME, LocalNotificationManager.getLanuchActivityClassName(app));
    }
}
