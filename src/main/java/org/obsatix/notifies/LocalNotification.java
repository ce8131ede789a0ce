/*
 * Holds one notification's settings in public fields that callers fill in before scheduling, and
 * writes them to SharedPreferences as a JSON object keyed by code. serialize puts every field into
 * the object, with fireDate as epoch milliseconds and actionData as Base64. If a put throws, the
 * exception is logged and the fields added so far are still stored. apply queues the write
 * asynchronously, so it may not be on disk when serialize returns.
 */
package org.obsatix.notifies;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local notification that LocalNotificationManager schedules with notifyByAlarm.
 */
public class LocalNotification {
    /**
     * This is the preferences key, so a second notification serialized with the same code replaces
     * the first one's entry.
     */
    public String code = "";
    public Date fireDate = new Date();
    public String title;
    public String body = "";
    public String pushType;
    public String tickerText;
    public int iconResourceId;
    public int numberAnnotation;
    public boolean playSound;
    public String soundKey;
    public String soundName;
    public boolean vibrate;
    public boolean cancelOnSelect;
    public boolean repeatAlertUntilAcknowledged;
    public boolean ongoing;
    public String alertPolicy;
    public boolean hasAction;
    /**
     * Starts as an empty array rather than null, because serialize passes it straight to
     * Base64.encodeToString.
     */
    public byte[] actionData = new byte[0];
    public String activityClassName;

    /**
     * stores this notification under its code, its fields as a JSON string.
     */
    public void serialize(SharedPreferences preferences) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("fireDate", fireDate.getTime());
            // Fields left null, such as title, pushType and the sound fields by default, end up
            // absent from the JSON, because org.json's put with a null value removes the key.
            json.put("title", title);
            json.put("body", body);
            json.put("pushType", pushType);
            json.put("tickerText", tickerText);
            json.put("iconResourceId", iconResourceId);
            json.put("numberAnnotation", numberAnnotation);
            json.put("playSound", playSound);
            json.put("soundKey", soundKey);
            json.put("soundName", soundName);
            json.put("vibrate", vibrate);
            json.put("cancelOnSelect", cancelOnSelect);
            json.put("repeatAlertUntilAcknowledged", repeatAlertUntilAcknowledged);
            json.put("ongoing", ongoing);
            json.put("alertPolicy", alertPolicy);
            json.put("hasAction", hasAction);
            // NO_WRAP keeps the encoded bytes on one line with no trailing newline inside the JSON
            // string.
            json.put("actionData", Base64.encodeToString(actionData, Base64.NO_WRAP));
            json.put("activityClassName", activityClassName);
        } catch (JSONException e) {
            Log.d(LocalNotificationManager.TAG, "serialize.JSONException: " + e.getMessage());
        }
        preferences.edit().putString(code, json.toString()).apply();
    }
}
