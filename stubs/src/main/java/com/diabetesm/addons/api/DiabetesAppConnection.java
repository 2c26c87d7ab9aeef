/*
 * Stand-in for the DiabetesM add-on API (com.diabetesm.addons.api): the connection to the DiabetesM app
 * (package DIABETESM_PACKAGE). The stand-in keeps DiabetesM's side in the app's private preferences file
 * "diabetesm_addon": whether access was granted, and the log entries pushed to it.
 *
 * requestAccess starts DiabetesM's access screen for a result; onActivityResult reads that result:
 * RESULT_OK grants access, RESULT_CANCELED cancels, any other code rejects (and withdraws access).
 * pushData adds entries to the log; requestSimpleData answers the newest log entry as the calibration
 * reading. Both answer through the listener at once, with "result" "OK", or "Unauthorized" without access.
 */
package com.diabetesm.addons.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.diabetesm.addons.api.dto.Configuration;
import com.diabetesm.addons.api.dto.LogEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class DiabetesAppConnection {
    public static final String DIABETESM_PACKAGE = "com.mydiabetes";

    public enum AccessPermission {
        GRANTED, REJECTED, CANCELLED
    }

    public enum DiabetesMCheck {
        OK, NOT_INSTALLED
    }

    public interface ResultListener {
        void onResult(Bundle result);
    }

    private final Context context;

    public DiabetesAppConnection(Context context) {
        this.context = context;
    }

    public DiabetesMCheck checkDiabetesMApp() {
        try {
            context.getPackageManager().getPackageInfo(DIABETESM_PACKAGE, 0);
            return DiabetesMCheck.OK;
        } catch (PackageManager.NameNotFoundException e) {
            return DiabetesMCheck.NOT_INSTALLED;
        }
    }

    public void requestAccess(Activity activity, boolean pushData, int requestCode) {
        Intent intent = new Intent("com.diabetesm.addons.REQUEST_ACCESS").setPackage(DIABETESM_PACKAGE)
                .putExtra("pushDataPermission", pushData);
        activity.startActivityForResult(intent, requestCode);
    }

    public AccessPermission onActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            return AccessPermission.CANCELLED;
        }
        boolean granted = resultCode == Activity.RESULT_OK;
        prefs().edit().putBoolean("granted", granted).commit();
        return granted ? AccessPermission.GRANTED : AccessPermission.REJECTED;
    }

    public void pushData(List<LogEntry> entries, ResultListener listener) {
        Bundle result = new Bundle();
        if (!prefs().getBoolean("granted", false)) {
            result.putString("result", "Unauthorized");
        } else {
            synchronized (DiabetesAppConnection.class) {
                JSONArray log = log();
                try {
                    for (LogEntry entry : entries) {
                        log.put(new JSONObject().put("dateTime", entry.dateTime).put("glucose", (double) entry.glucose));
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                prefs().edit().putString("log", log.toString()).commit();
            }
            result.putString("result", "OK");
        }
        listener.onResult(result);
    }

    public void requestSimpleData(ResultListener listener) {
        Bundle result = new Bundle();
        if (!prefs().getBoolean("granted", false)) {
            result.putString("result", "Unauthorized");
        } else {
            result.putString("result", "OK");
            JSONArray log = log();
            JSONObject newest = null;
            for (int i = 0; i < log.length(); i++) {
                JSONObject entry = log.optJSONObject(i);
                if (newest == null || entry.optLong("dateTime") >= newest.optLong("dateTime")) {
                    newest = entry;
                }
            }
            if (newest != null) {
                result.putLong("calibrationGlucoseTime", newest.optLong("dateTime"));
                result.putFloat("calibrationGlucose", (float) newest.optDouble("glucose"));
            }
        }
        listener.onResult(result);
    }

    /** DiabetesM's last reading in a requestSimpleData answer, or null when its log is empty. */
    public static Configuration getConfiguration(Bundle result) {
        if (!result.containsKey("calibrationGlucoseTime")) {
            return null;
        }
        return new Configuration(result.getLong("calibrationGlucoseTime"), result.getFloat("calibrationGlucose"));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("diabetesm_addon", Context.MODE_PRIVATE);
    }

    private JSONArray log() {
        try {
            return new JSONArray(prefs().getString("log", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
