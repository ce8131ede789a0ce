/*
 * Builds, schedules and cancels the app's status-bar notifications, for both alarm-driven local
 * notifications and incoming push payloads. Push JSON goes through handlePush, and alarm
 * broadcasts reach a receiver; both end in fireNotificationNew as an intent whose extras use the
 * keys declared here. Each shown notification is merged with earlier, still unacknowledged texts,
 * which are kept as a JSON array in a SharedPreferences file and capped at mMaxNotificationShow
 * lines. A notification's string code, through its hashCode, is both the PendingIntent request
 * code and the notification id, so scheduling, replacing and cancelling all line up on the same
 * code. Scheduled notifications are recorded in a separate preferences file named by TAG, which
 * cancelAll walks.
 */
package org.obsatix.notifies;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.chameleon.notifylib.GameActivity;
import com.chameleon.notifylib.R;
import com.chameleon.util.ZZDEUtil;
import com.helpshift.common.StringUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app context and system NotificationManager for one caller; creating an instance on API
 * 26+ also registers the notification channels. Most keys below are intent-extra names, and the
 * same name must be used by the writer and the reader of an intent.
 */
public class LocalNotificationManager {
    public static final String ACTION_DATA_KEY = "com.hts.ams.actionDataKey";
    public static final String ALERT_POLICY = "NOTIF_POLICY";
    public static final String BODY = "NOTIF_BODY";
    public static final String NOTICE_CHANNLE_LOCAL_1 = "hg-local";
    public static final String NOTICE_CHANNLE_REMOTE_1 = "hg-remote";
    public static final String CANCEL_ON_SELECT = "NOTIF_CANCEL_OS";
    /**
     * The calendar-unit flags are distinct powers of two from 2 to 2048, each paired with a fixed
     * millisecond length, e.g. a day is 24*60*60*1000 = 86,400,000 ms.
     */
    public static final int DAY_CALENDAR_UNIT = 16;
    private static final long DAY_CALENDAR_UNIT_MS = 86400000L;
    public static final String DEFAULT_NOTIFY_CODE_INT = "0";
    public static final int ERA_CALENDAR_UNIT = 2;
    private static final long ERA_CALENDAR_UNIT_MS = 31536000000L;
    public static final String HAS_ACTION = "NOTIF_HAS_ACTION";
    public static final String HG_PUSH_NOTICE = "HG_Notice";
    public static final int HOUR_CALENDAR_UNIT = 32;
    private static final long HOUR_CALENDAR_UNIT_MS = 3600000L;
    public static final String ICON_RESOURCE = "NOTIF_ICON_RESOURCE";
    public static final String MAIN_ACTIVITY_CLASS_NAME = "com.chameleon.kings.EmpireActivity";
    public static final String MAIN_ACTIVITY_CLASS_NAME_KEY = "com.chameleon.kings.EmpireActivity.mainActivityClassNameKey";
    public static final int MINUTE_CALENDAR_UNIT = 64;
    private static final long MINUTE_CALENDAR_UNIT_MS = 60000L;
    public static final int MONTH_CALENDAR_UNIT = 8;
    /**
     * Months and weekday ordinals both count as 30 days (30*86,400,000 = 2,592,000,000 ms); a
     * quarter is 7,884,000,000 ms, that is 91.25 days.
     */
    private static final long MONTH_CALENDAR_UNIT_MS = 2592000000L;
    public static final String NOTIFICATION_CODE_KEY = "com.hts.ams.notificationCodeKey";
    public static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";
    public static final String NUMBER_ANNOTATION = "NOTIF_NUM_ANNOT";
    public static final String ON_GOING = "NOTIF_ONGOING";
    public static final String PLAY_SOUND = "NOTIF_PLAY_SOUND";
    public static final int QUARTER_CALENDAR_UNIT = 2048;
    private static final long QUARTER_CALENDAR_UNIT_MS = 7884000000L;
    public static final String REPEAT_UNTIL_ACKNOWLEDGE = "NOTIF_RUA";
    public static final int SECOND_CALENDAR_UNIT = 128;
    private static final long SECOND_CALENDAR_UNIT_MS = 1000L;
    /**
     * Process-wide static state about a selected notification, shared by every instance; this
     * class never writes it.
     */
    public static byte selectedNotificationData[] = new byte[0];
    public static String selectedNotificationCode = "";
    public static final String SOUND_KEY = "NOTIF_SOUND_KEY";
    public static final String SOUND_NAME = "NOTIF_SOUND_NAME";
    public static final String TICKER_TEXT = "NOTIF_TICKER";
    public static final String TITLE = "NOTIF_TITLE";
    public static final String VIBRATE = "NOTIF_VIBRATE";
    public static boolean wasNotificationSelected = false;
    public static final int WEEKDAY_CALENDAR_UNIT = 512;
    private static final long WEEKDAY_CALENDAR_UNIT_MS = 604800000L;
    public static final int WEEKDAY_ORDINAL_CALENDAR_UNIT = 1024;
    private static final long WEEKDAY_ORDINAL_CALENDAR_UNIT_MS = 2592000000L;
    public static final int WEEK_CALENDAR_UNIT = 256;
    private static final long WEEK_CALENDAR_UNIT_MS = 604800000L;
    public static final int YEAR_CALENDAR_UNIT = 4;
    private static final long YEAR_CALENDAR_UNIT_MS = 31536000000L;
    private static final String REMOTE_NOTIFICATION_CODE_KEY = "notificationID";
    static final String CURRENT_NOTIFICATION_CONTENT_KEY = "hg-content";
    static final String CURRENT_NOTIFICATION_CONTENT = "HGLocalNoticeContent";
    static final String NOTIFICATION_UNIQUE_KEY = "com.hts.ams.notify";
    static final String TAG = "HGLocalPush";

    /**
     * These keys come from ZZDEUtil.de once, at class load. They name both intent extras and JSON
     * fields, so getPushType and getPushRecordString only agree with senders that use these same
     * constants.
     */
    public static final String NOTIFY_MSG = ZZDEUtil.de("");
    public static final String NOTIFY_TYPE = ZZDEUtil.de("");
    public static final String NOTIFY_TIME = ZZDEUtil.de("");
    private static final String NOTIFY_CLICK_DATA = ZZDEUtil.de("");

    static final int STANDARD_NOTIFICATION_ID = 0;
    /**
     * The context passed in is kept as given, while androidContext below is its application
     * context; preferences, alarms and cancellation all go through the application context.
     */
    Context androidActivity;
    Context androidContext;
    NotificationManager notificationManager;

    /**
     * Upper bound on how many past message lines one merged notification shows;
     * setMaxNotificationShow keeps it within 1 to 5.
     */
    private int mMaxNotificationShow = 5;



    public LocalNotificationManager(Context activity) {
        this.androidActivity = activity;
        this.androidContext = activity.getApplicationContext();
        this.notificationManager = (NotificationManager) this.androidContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on, so older systems skip this and build
        // notifications without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            initNotificationChannel(activity);
        Log.d(TAG, "Called with activity: " + activity.toString());
    }

    /**
     * From the intent's extras, only the ongoing flag is applied here; an ongoing notification
     * cannot be swiped away by the user.
     */
    private void setupMiscellaneous(Intent intent, NotificationCompat.Builder builder) {
        Bundle bundle = intent.getExtras();
        if (bundle.getBoolean(ON_GOING))
            builder.setOngoing(true);
    }


    /**
     * Packs the send time, body and push type into a JSON string, which fireNotificationNew
     * attaches as click data so getPushType can read it back when the notification is tapped. A
     * JSONException stops the puts where it happens, and the fields put so far are still returned.
     */
    private String getPushRecordString(Intent intent){
        Bundle bundle = intent.getExtras();

        // A missing or empty type becomes "0", the same default getPushType falls back to.
        String pushType = "0";
        if (bundle.containsKey(NOTIFY_TYPE) && !TextUtils.isEmpty(bundle.getString(NOTIFY_TYPE))) {
            pushType = bundle.getString(NOTIFY_TYPE);
        }

        JSONObject object = new JSONObject();
        try {
            object.put(LocalNotificationManager.NOTIFY_TIME, bundle.getString(LocalNotificationManager.NOTIFY_TIME));
            object.put(LocalNotificationManager.BODY, bundle.getString(LocalNotificationManager.BODY));
            object.put(NOTIFY_TYPE, pushType);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return object.toString();
    }

    /**
     * Finds the push type by looking first inside the click-data JSON, then at the plain type
     * extra, and otherwise returning "0". For example, click data {type:"3"} returns "3" even when
     * the plain extra says "1".
     */
    public static String getPushType(Intent intent){
        Bundle bundle = intent.getExtras();
        // Click data that is empty or not valid JSON, or has no type field, falls through to the
        // plain extra below.
        if (bundle != null && bundle.containsKey(NOTIFY_CLICK_DATA)){
            String clickData = bundle.getString(NOTIFY_CLICK_DATA);
            if (!TextUtils.isEmpty(clickData)) {
                try {
                    JSONObject jsonObject = new JSONObject(clickData);
                    if (jsonObject.has(NOTIFY_TYPE)){
                        return jsonObject.getString(NOTIFY_TYPE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bundle != null && bundle.containsKey(NOTIFY_TYPE)
                && !TextUtils.isEmpty(bundle.getString(NOTIFY_TYPE)) ? bundle.getString(NOTIFY_TYPE) : "0";
    }

    /**
     * Shows one notification built from the intent's extras on channelID, unless the game is in
     * the foreground. The new text joins the stored history, and the whole history appears as a
     * single notification whose id is the code's hashCode.
     */
    public void fireNotificationNew(Context context, Intent intent,String channelID){
        // A foreground app shows nothing, and this early return also leaves the stored history
        // untouched.
        if (isAppInForeground(context)){
            Log.d(TAG, "HG fireNotificationNew return due to App is running in foreground");
            return;
        }

        Log.d(TAG, "HG fireNotificationNew App is not running");
        Bundle bundle = intent.getExtras();
        boolean hasAction = bundle.getBoolean(HAS_ACTION);
        String tickerText = bundle.getString(TICKER_TEXT);
        String pushTitle = bundle.getString(TITLE);
        String description = bundle.getString(BODY);
        // The title defaults to the app name when it is missing or empty.
        if (StringUtils.isEmpty(pushTitle)){
            // use app name as title when title is not provided
            pushTitle = PushHelper.getAppName(context);
        }

        Log.d(TAG,"Push title=" + pushTitle + " body:" + description + " tickerText:" + tickerText);

        // An empty body shows nothing and, because this comes before
        // addCurrentNotificationContent, is not added to the history.
        if(description.isEmpty())
        {
            return;
        }

        // Without a code, the key's own constant text serves as the code, so every code-less
        // notification shares one id and replaces the last.
        String notificationCode = bundle.getString(NOTIFICATION_CODE_KEY);
        if (notificationCode == null){
            notificationCode = NOTIFICATION_CODE_KEY;
        }

        // Records this body and gets back every line to show, oldest first, with the current body
        // last.
        String[] textLines = addCurrentNotificationContent(description);

        // get the app icon
        Bitmap largeIconBitmap = null;
        // Failure to decode the app icon is tolerated; the notification is then shown without a
        // large icon.
        try{
            largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), PushHelper.getAppIcon(context));
        }catch (Exception e){
            e.printStackTrace();
        }


        NotificationCompat.Builder builder = null;

        // On API 26+ the builder needs the channel id, or the system will not post the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        // Vibration and lights come from the system defaults, and auto-cancel removes the
        // notification once it is tapped.
        builder.setSmallIcon(R.drawable.ic_notification2)
                .setColor(Color.GREEN)
                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setTicker(tickerText);

        if (largeIconBitmap != null){
            builder.setLargeIcon(largeIconBitmap);
        }

        // only support android 4.1 or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

            // Joins the history lines with newlines, e.g. ["a","b"] becomes "a\nb", for the
            // expanded text; the collapsed view shows only the current body.
            StringBuilder multiline = new StringBuilder();
            // append textLines
            for (String textLine : textLines){
                if (multiline.length() > 0){
                    multiline.append(NOTIFICATION_CONTENT_SEPERATOR);
                }

                multiline.append(textLine);
            }


            Log.d(TAG,"Push.title=" + pushTitle +
                        " textLines.len:" + textLines.length + " multline:" + multiline.toString());


            builder.setContentTitle(pushTitle)
                            .setContentText(description)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(multiline.toString())
                            .setBigContentTitle(pushTitle));
        }else{
            // fall back to use InBoxStyle
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            for (String textLine : textLines){
                inboxStyle.addLine(textLine);

                Log.d(TAG,"Push.title=" + pushTitle +
                            " textLine:" + textLine);
            }

            builder.setContentTitle(pushTitle);

            builder.setContentText(description);
            builder.setStyle(inboxStyle);
        }

        // The badge number is the number of merged lines, e.g. 3 after three pending messages.
        builder.setNumber(textLines.length);

        // Must run after the builder is configured, since it only adds the ongoing flag.
        setupMiscellaneous(intent,builder);

        // The HG_PUSH_NOTICE marker extra is always present; only with an action does the intent
        // get a target class and the data needed to route the tap.
        Intent intentService = new Intent();
        intentService.putExtra(HG_PUSH_NOTICE, "");

        if (hasAction){
            String mainActivityClassName = bundle.getString(MAIN_ACTIVITY_CLASS_NAME_KEY);
            byte[] userInfoData = bundle.getByteArray(ACTION_DATA_KEY);
            // The target is a service named by class string, so PendingIntent.getService below
            // starts it when the notification is tapped.
            intentService.setClassName(context, "org.obsatix.notifies.LocalNotificationIntentService");
            intentService.putExtra(MAIN_ACTIVITY_CLASS_NAME_KEY, mainActivityClassName);

            Log.d(TAG, "Activity Class Name: " + mainActivityClassName);
            intentService.putExtra(NOTIFICATION_CODE_KEY, notificationCode);
            intentService.putExtra(ACTION_DATA_KEY, userInfoData);
            intentService.putExtra(NOTIFY_CLICK_DATA, getPushRecordString(intent));
        }

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per code and refreshes its extras, so a tap
        // delivers the newest notification's data.
        PendingIntent contentIntent = PendingIntent.getService(context,
                                                                notificationCode.hashCode(),
                                                                intentService,
                                                                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);

        try{
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Reusing the code's hashCode as the id replaces an earlier notification with the same
            // code; for example, code "a" always uses id 97. A SecurityException, such as a denied
            // notification permission, is logged and the notification is dropped.
            notificationManager.notify(notificationCode.hashCode(), builder.build());
        }catch (SecurityException e){
            e.printStackTrace();
        }
    }

    /**
     * check if the game activity is currently in the foreground.
     */
    public static boolean isAppInForeground(Context context){
        // Without a live GameActivity instance, the app counts as in the background, so
        // notifications are shown.
        if (GameActivity.getInstance() != null){
            return GameActivity.getInstance().isAppInForeground();
        }

        return false;

    }

    /**
     * Creates the "AMS" group and two channels: the remote channel has high importance and a
     * badge, and the local one has default importance. Both use green lights. The channel ids must
     * match the ids passed to fireNotificationNew.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void initNotificationChannel(Context context){
        // Create the NotificationChannel, only on API 26+
        String AMS = "AMS";
        this.notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(AMS, AMS));

        // notice remote channel one
        NotificationChannel channel1 = new NotificationChannel(NOTICE_CHANNLE_REMOTE_1, "Remote", NotificationManager.IMPORTANCE_HIGH);
        channel1.enableLights(true);
        channel1.setLightColor(Color.GREEN);
        channel1.setShowBadge(true);
        channel1.setGroup(AMS);
        this.notificationManager.createNotificationChannel(channel1);

        // notice local channel one
        NotificationChannel channelLocal = new NotificationChannel(NOTICE_CHANNLE_LOCAL_1, "Local", NotificationManager.IMPORTANCE_DEFAULT);
        channelLocal.enableLights(true);
        channelLocal.setLightColor(Color.GREEN);
        channelLocal.setGroup(AMS);
        this.notificationManager.createNotificationChannel(channelLocal);
    }

    /**
     * Schedules a broadcast to LocalNotificationReceiver at the notification's fire date, carrying
     * every field as an extra. sec == -1 fires once, and any other value repeats every sec
     * seconds.
     */
    public void notifyByAlarm(LocalNotification notification, int sec)    {
        long fireTime = notification.fireDate.getTime() ;
        Intent intent = new Intent(PushHelper.getInstance().getAppContext(), LocalNotificationReceiver.class);

        // Lets the broadcast reach the app even while it is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra(HG_PUSH_NOTICE, "");
        intent.putExtra(TITLE, notification.title);
        intent.putExtra(BODY, notification.body);
        intent.putExtra(NOTIFY_TYPE, notification.pushType);
        // The time stamped here is when the alarm was scheduled, not when it fires.
        intent.putExtra(NOTIFY_TIME, String.valueOf(System.currentTimeMillis()));

        intent.putExtra(TICKER_TEXT, notification.tickerText);
        intent.putExtra(NOTIFICATION_CODE_KEY, notification.code);
        intent.putExtra(ICON_RESOURCE, notification.iconResourceId);
        intent.putExtra(NUMBER_ANNOTATION, notification.numberAnnotation);
        intent.putExtra(PLAY_SOUND, notification.playSound);
        intent.putExtra(SOUND_KEY, notification.soundKey);
        intent.putExtra(SOUND_NAME, notification.soundName);
        intent.putExtra(VIBRATE, notification.vibrate);
        intent.putExtra(CANCEL_ON_SELECT, notification.cancelOnSelect);
        intent.putExtra(REPEAT_UNTIL_ACKNOWLEDGE, notification.repeatAlertUntilAcknowledged);
        intent.putExtra(ON_GOING, notification.ongoing);
        intent.putExtra(ALERT_POLICY, notification.alertPolicy);
        intent.putExtra(HAS_ACTION, notification.hasAction);
        intent.putExtra(ACTION_DATA_KEY, notification.actionData);

        Log.d(TAG,"when:" + fireTime +
                    ", current:" + System.currentTimeMillis());
        if (notification.hasAction) {
            intent.putExtra(MAIN_ACTIVITY_CLASS_NAME_KEY,  notification.activityClassName);
        }
        // The request code is the code's hashCode, and FLAG_UPDATE_CURRENT makes rescheduling the
        // same code replace the earlier alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(PushHelper.getInstance().getAppContext(), notification.code.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) PushHelper.getInstance().getAppContext().getSystemService(Context.ALARM_SERVICE);

        // For repeats, sec * 1000L is computed as a long, e.g. 60 gives 60,000 ms, so large sec
        // values do not overflow int arithmetic.
        if(sec == -1)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
        }
        else
        {
            // repeat every sec seconds
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fireTime, sec * 1000L, pendingIntent);
        }
    }


    /**
     * Stops the scheduled alarm and removes the shown notification for one code. The PendingIntent
     * is matched on target class and request code, not extras, so this bare intent matches the one
     * from notifyByAlarm.
     */
    public void cancel(String code){

        Intent intent = new Intent(androidContext, LocalNotificationReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(androidContext, code.hashCode(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = getAlarmManager();

        try {
            // Any failure while cancelling the alarm is only logged, so the shown notification
            // below is still removed.
            alarmManager.cancel(sender);
        } catch (Exception e) {
            Log.d(TAG,"cancel.Exception: " + e.getMessage());
        }

        // Same id that fireNotificationNew used for this code.
        notificationManager.cancel(code.hashCode());
    }

    private AlarmManager getAlarmManager(){
        return (AlarmManager)androidContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Each key in the TAG preferences file is treated as a notification code and cancelled, then
     * every shown notification is removed. The stored records are kept; unpersistAllNotifications
     * clears them.
     */
    public void cancelAll(){
        SharedPreferences preferences = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        for (String code : preferences.getAll().keySet()){
            Log.d(TAG,"Canceling notification with id: " + code);
            cancel(code);
        }
        notificationManager.cancelAll();
    }

    public int getMaxNotificationShow(){
        return mMaxNotificationShow;
    }

    /**
     * Values outside 1 to 5, including 0 and negatives, are ignored and the current cap stays.
     */
    public void setMaxNotificationShow(int maxNotificationShow){
        if (maxNotificationShow > 0 && maxNotificationShow <= 5){
            mMaxNotificationShow = maxNotificationShow;
        }
    }

    /**
     * Appends description to the stored history and returns the lines to display, oldest first.
     * With the cap at 5 and "a" to "e" stored, "a" is dropped and "f" added, giving "b" to "f". A
     * history that cannot be parsed is discarded, and only the new description is returned.
     */
    public String[] addCurrentNotificationContent(String description) {
        /**
         * 1. read content of current notifications
         * 2. compare how many items in current notification
         * 3. if has fewer than mMaxNotificationShow, append to the end of notification, return the lines
         * 4. else remove the first items until fewer remain, append to end, return the lines
         */

        SharedPreferences preferences = getNotificationContentSP();
        // An empty string here means no history yet, either on first use or after
        // clearCurrentNotificationContent.
        String jsonAryContent = preferences.getString(CURRENT_NOTIFICATION_CONTENT_KEY, "");
        Log.d(TAG,"Push.jsonAryContent" + jsonAryContent);

        // first notification push
        if (jsonAryContent.isEmpty()){
            // The first message starts the history as a one-element array.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(description);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(CURRENT_NOTIFICATION_CONTENT_KEY, jsonArray.toString());
            editor.apply();

            return new String[]{description};
        }else{
            // remove all shown notifications; scheduled ones stay
            notificationManager.cancelAll();

            // now should remove current saved notification content
            clearCurrentNotificationContent();
            // Shown notifications were removed and the file cleared just before this; the merged
            // list is written back below, and the caller shows it again as one notification.
            try{
                SharedPreferences.Editor editor = preferences.edit();

                JSONArray jsonArray = new JSONArray(jsonAryContent);

                Log.d(TAG,"Push.jsonAry.Len" + jsonArray.length());
                // Trims from the front until there is room for one more line, so the result never
                // exceeds the cap.
                while (jsonArray.length() >= mMaxNotificationShow){

                    // only keep the [1..n]
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        // Builds a copy without element 0, used on systems older than KitKat;
                        // newer ones remove element 0 in place.
                        JSONArray tempJson = new JSONArray();
                        for (int i = 1;i < jsonArray.length();i++){
                            tempJson.put(jsonArray.getString(i));
                        }
                        jsonArray = tempJson;
                    }else {
                        // remove the first one
                        jsonArray.remove(0);
                    }

                }

                // The newest line always goes last.
                jsonArray.put(description);

                // persist the jsonAry content
                editor.putString(CURRENT_NOTIFICATION_CONTENT_KEY, jsonArray.toString());
                editor.apply();

                String[] list = new String[jsonArray.length()];
                for(int i=0;i<jsonArray.length();i++){
                    list[i] = jsonArray.getString(i);
                    Log.d(TAG,"Push.textLine-" + i + " :" + list[i]);
                }

                return list;
            }catch(Exception e){
                // On failure the file stays cleared, so the next message starts a fresh history.
                e.printStackTrace();
                Log.d(TAG,"local notify new content: " + description);
                return new String[]{description};
            }
        }
    }

    /**
     * Returns the stored JSON array text, or an empty string when there is none.
     */
    public String getCurrentNotificationContent(){
        SharedPreferences preferences = getNotificationContentSP();
        return preferences.getString(CURRENT_NOTIFICATION_CONTENT_KEY, "");
    }

    /**
     * Clears the whole content file, not just the history key.
     */
    public void clearCurrentNotificationContent(){
        SharedPreferences preferences = getNotificationContentSP();
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Kept apart from the TAG file, so clearing the history never touches the
     * scheduled-notification records that cancelAll uses.
     */
    private SharedPreferences getNotificationContentSP(){
        return androidContext.getSharedPreferences(CURRENT_NOTIFICATION_CONTENT, Context.MODE_PRIVATE);
    }

    /**
     * LocalNotification.serialize writes the record into the TAG file, whose keys cancelAll later
     * cancels as codes.
     */
    public void persistNotification(LocalNotification notification){
        Log.d(TAG,"persistNotification: " + notification.code);
        SharedPreferences preferences = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        notification.serialize(preferences);
    }

    /**
     * Removes only the record stored under this code; a scheduled alarm or shown notification is
     * not cancelled here.
     */
    public void unpersistNotification(String code){
        Log.d(TAG,"unpersistNotification: " + code);
        SharedPreferences preferences = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(code);
        editor.apply();
    }

    /**
     * Empties the whole TAG file, after which cancelAll finds no codes to cancel.
     */
    public void unpersistAllNotifications() {
        Log.d(TAG, "unpersistAllNotifications Called");
        SharedPreferences preferences = androidContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Turns a push JSON payload into the same extras that alarm intents carry, removes every shown
     * notification, and shows this one on the remote channel. The title is always the app name,
     * and every push is sent with an action that opens the launcher activity.
     */
    public static void handlePush(Context context, String action, JSONObject json) {
        Intent intent = new Intent();
        try {

            String msg = "";
            // The message comes from the message key, else from "alert", else is empty.
            if (json.has(NOTIFY_MSG)){
                msg = json.getString(NOTIFY_MSG);
            } else {
                msg = json.optString("alert");
            }

            String type = "";
            if (json.has(NOTIFY_TYPE)) {
                type = json.getString(NOTIFY_TYPE);
            }

            String sound = "";
            if (json.has(SOUND_KEY)) {
                sound = json.getString(SOUND_KEY);
            }
            // Any title sent in the push is not read, so the app name is always used.
            String title = PushHelper.getAppName(context);

            String code = "";
            // The local code key wins over "notificationID"; with neither present the code is
            // empty.
            if (json.has(NOTIFICATION_CODE_KEY)) {
                code = json.getString(NOTIFICATION_CODE_KEY);
            } else if (json.has(REMOTE_NOTIFICATION_CODE_KEY)) {
                code = json.getString(REMOTE_NOTIFICATION_CODE_KEY);
            }

            intent.putExtra(NOTIFICATION_CODE_KEY,   code);
            intent.putExtra(BODY,                   msg);
            intent.putExtra(NOTIFY_TYPE,            type);
            intent.putExtra(NOTIFY_TIME,            String.valueOf(System.currentTimeMillis()));
            intent.putExtra(TITLE,                  title);
            intent.putExtra(TICKER_TEXT,            msg);
            intent.putExtra(ICON_RESOURCE,          R.drawable.ic_notification2);
            intent.putExtra(HAS_ACTION,             true);
            intent.putExtra(SOUND_KEY,              sound);
            intent.putExtra(NUMBER_ANNOTATION,      1);
            intent.putExtra(MAIN_ACTIVITY_CLASS_NAME_KEY,getLanuchActivityClassName(context));
            // Extras are set only after all reads succeed, so a JSONException while reading leaves
            // the intent without extras; one thrown while logging keys comes after they are set.
            intent.setAction(context.getPackageName() + ".action.IF");
            Log.d(TAG,"got action " + action + " with message:" + msg + " all keys:");
            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Log.d(TAG,"..." + key + " => " + json.getString(key));
            }
        } catch (JSONException e) {
            Log.d(TAG,"JSONException: " + e.getMessage());
        }

        // Clears every shown notification, local ones included, before the merged notification is
        // posted.
        NotificationManager nfm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nfm.cancelAll();

        // A fresh manager on this context also registers the channels on API 26+ before posting.
        LocalNotificationManager manager = new LocalNotificationManager(context);
        manager.fireNotificationNew(context, intent, NOTICE_CHANNLE_REMOTE_1);
    }


    /**
     * Returns the class name of this package's first launcher activity, or the built-in constant
     * when none resolves.
     */
    public static String getLanuchActivityClassName(Context context) {
        String launcherActivityClassName =  MAIN_ACTIVITY_CLASS_NAME;
        try {
            String packageName = context.getPackageName();
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageName);

            PackageManager pm = context.getPackageManager();
            // An empty result makes next() throw, which the catch below absorbs, so the default
            // name is returned.
            ResolveInfo info = pm.queryIntentActivities(resolveIntent,0).iterator().next();
            if (info != null) {
                String activityPackageName = info.activityInfo.packageName;
                launcherActivityClassName = info.activityInfo.name;
                System.out.println("packageName:"+activityPackageName);
                System.out.println("LanuchActivityClassName:" + launcherActivityClassName);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return launcherActivityClassName;
    }
}
