package org.obsatix.notifies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms that LocalNotificationManager.notifyByAlarm sets and shows their notifications.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new LocalNotificationManager(context).fireNotificationNew(context, intent, LocalNotificationManager.NOTICE_CHANNLE_LOCAL_1);
    }
}
