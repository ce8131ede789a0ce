/*
 * Gives notification code app details: a singleton returns the application context only while a
 * GameActivity instance exists, and static helpers read the app's label and its icon resource id.
 */
package org.obsatix.notifies;

import android.content.Context;

import com.chameleon.notifylib.GameActivity;

public class PushHelper {
    private static final PushHelper instance = new PushHelper();

    public static PushHelper getInstance() {
        return instance;
    }

    /**
     * the application context, once the game's activity has been created.
     */
    public Context getAppContext() {
        // Returns null before any GameActivity's onCreate and after it is destroyed.
        return GameActivity.getInstance() == null ? null : GameActivity.getInstance().getApplicationContext();
    }

    public static String getAppName(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }
}
