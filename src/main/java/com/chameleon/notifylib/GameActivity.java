/*
 * Keeps a static reference to the most recently created instance of this activity, and records
 * whether it is between onResume and onPause, so other code can reach a context and check
 * foreground state.
 */
package com.chameleon.notifylib;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity: LocalNotificationManager shows no notification while it is in the foreground.
 */
public class GameActivity extends Activity {
    private static GameActivity instance;
    private boolean inForeground = false;

    public static GameActivity getInstance() {
        return instance;
    }

    public boolean isAppInForeground() {
        return inForeground;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A newer instance may be created before this one is destroyed, so only a reference to
        // this instance is cleared.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }
}
