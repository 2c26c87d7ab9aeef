/*
 * Stand-in for Huawei push (com.huawei.hms.aaid): the app instance's push token. The stand-in makes a
 * random token for an app id once and keeps it in the app's private preferences file "hms_instance_id".
 */
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("no app id");
        }
        SharedPreferences prefs = context.getSharedPreferences("hms_instance_id", Context.MODE_PRIVATE);
        synchronized (HmsInstanceId.class) {
            String token = prefs.getString(appId + "/" + scope, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(appId + "/" + scope, token).commit();
            }
            return token;
        }
    }
}
