/*
 * Stand-in for Huawei push (com.huawei.hms.push): the service that receives push messages and new push
 * tokens. Subclasses override the callbacks; whoever delivers a message calls onMessageReceived.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
