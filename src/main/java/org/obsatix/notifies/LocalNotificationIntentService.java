/*
 * Runs on IntentService's worker thread when a notification's tap intent arrives. It stores the
 * tapped code and action data in static fields of LocalNotificationManager for the game to read,
 * then starts the activity named in the intent and passes all of the intent's extras on.
 */
package org.obsatix.notifies;

import android.app.IntentService;
import android.content.Intent;

/**
 * Handles a tap on a notification: records it in LocalNotificationManager and opens the game's activity.
 */
public class LocalNotificationIntentService extends IntentService {
    public LocalNotificationIntentService() {
        super("LocalNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocalNotificationManager.wasNotificationSelected = true;
        LocalNotificationManager.selectedNotificationCode = intent.getStringExtra(LocalNotificationManager.NOTIFICATION_CODE_KEY);
        LocalNotificationManager.selectedNotificationData = intent.getByteArrayExtra(LocalNotificationManager.ACTION_DATA_KEY);

        Intent activityIntent = new Intent();
        activityIntent.setClassName(this, intent.getStringExtra(LocalNotificationManager.MAIN_ACTIVITY_CLASS_NAME_KEY));
        activityIntent.putExtras(intent);
        // NEW_TASK is required because this start comes from a service rather than from an
        // activity.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }
}
