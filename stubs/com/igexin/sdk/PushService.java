// A stand-in for the Getui push SDK's push connection service (see PushManager). The push server can't be had:
// a transmitted message reaches it as an Intent extra EXTRA_PAYLOAD (bytes), and it delivers the message to the
// GTIntentService the manifest declares.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class PushService extends Service {
    public static final String EXTRA_PAYLOAD = "com.igexin.sdk.payload";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        byte[] payload = intent == null ? null : intent.getByteArrayExtra(EXTRA_PAYLOAD);
        if (payload != null) {
            PushManager.deliver(this, new Intent()
                    .putExtra(GTIntentService.EXTRA_PAYLOAD, payload)
                    .putExtra(GTIntentService.EXTRA_MESSAGE_ID, UUID.randomUUID().toString())
                    .putExtra(GTIntentService.EXTRA_TASK_ID, "task_" + startId));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
