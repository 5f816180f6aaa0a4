// A stand-in for the Getui push SDK's event service (see PushManager): the app's subclass, declared in the
// manifest, is started with the client id, a command result or a transmitted message and gets the matching call.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

public abstract class GTIntentService extends Service {
    static final String EXTRA_CLIENT_ID = "com.igexin.sdk.client_id";
    static final String EXTRA_ACTION = "com.igexin.sdk.action";
    static final String EXTRA_SN = "com.igexin.sdk.sn";
    static final String EXTRA_CODE = "com.igexin.sdk.code";
    static final String EXTRA_PAYLOAD = "com.igexin.sdk.payload";
    static final String EXTRA_MESSAGE_ID = "com.igexin.sdk.message_id";
    static final String EXTRA_TASK_ID = "com.igexin.sdk.task_id";

    /**
     * This dispatches only a client id, a command result or a transmitted message, so
     * onReceiveServicePid, onReceiveOnlineState, the notification callbacks and
     * onReceiveDeviceToken are never called here, unlike the SDK, which calls them for its own
     * events.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_CLIENT_ID)) {
                onReceiveClientId(this, intent.getStringExtra(EXTRA_CLIENT_ID));
            } else if (intent.hasExtra(EXTRA_ACTION)) {
                String sn = intent.getStringExtra(EXTRA_SN);
                String code = intent.getStringExtra(EXTRA_CODE);
                int action = intent.getIntExtra(EXTRA_ACTION, 0);
                // Any action other than 10009 or 10010 is reported as an unbind alias result
                // (10011), whereas the SDK has further command kinds.
                GTCmdMessage message = action == 10009 ? new SetTagCmdMessage(sn, code)
                        : action == 10010 ? new BindAliasCmdMessage(sn, code) : new UnBindAliasCmdMessage(sn, code);
                onReceiveCommandResult(this, message);
            } else if (intent.hasExtra(EXTRA_PAYLOAD)) {
                onReceiveMessageData(this, new GTTransmitMessage(intent.getStringExtra(EXTRA_TASK_ID),
                        intent.getStringExtra(EXTRA_MESSAGE_ID), intent.getByteArrayExtra(EXTRA_PAYLOAD)));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onReceiveServicePid(Context context, int pid) {
    }

    public void onReceiveClientId(Context context, String clientId) {
    }

    public void onReceiveMessageData(Context context, GTTransmitMessage message) {
    }

    public void onReceiveOnlineState(Context context, boolean online) {
    }

    public void onReceiveCommandResult(Context context, GTCmdMessage message) {
    }

    public void onNotificationMessageArrived(Context context, GTNotificationMessage message) {
    }

    public void onNotificationMessageClicked(Context context, GTNotificationMessage message) {
    }

    public void onReceiveDeviceToken(Context context, String token) {
    }
}
