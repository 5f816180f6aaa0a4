// A stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves and whose push server can't be had.
// It assigns a client id on initialize, keeps the alias, tags and badge number it is given, opens the system
// notification settings, and delivers client id and command results to the GTIntentService the manifest declares.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private String alias;
    private Tag[] tags = new Tag[0];
    private int badgeNum;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        deliver(context, new Intent().putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
    }

    /** Null until initialize has assigned an id. */
    public String getClientid(Context context) {
        return clientId;
    }

    public boolean bindAlias(Context context, String alias) {
        if (clientId != null) {
            this.alias = alias;
        }
        deliverCommand(context, 10010, "bind_alias_" + System.currentTimeMillis());
        return clientId != null;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf) {
        if (clientId != null && alias.equals(this.alias)) {
            this.alias = null;
        }
        deliverCommand(context, 10011, "unbind_alias_" + System.currentTimeMillis());
        return clientId != null;
    }

    /** Returns 0 when the tags are kept, 1 before initialize. */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (clientId != null) {
            this.tags = tags.clone();
        }
        deliverCommand(context, 10009, sn);
        return clientId != null ? 0 : 1;
    }

    public void openNotification(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean setBadgeNum(Context context, int num) {
        badgeNum = num;
        return true;
    }

    private void deliverCommand(Context context, int action, String sn) {
        deliver(context, new Intent()
                .putExtra(GTIntentService.EXTRA_ACTION, action)
                .putExtra(GTIntentService.EXTRA_SN, sn)
                .putExtra(GTIntentService.EXTRA_CODE, clientId != null ? "0" : "1"));
    }

    /** Starts the service of this app that extends GTIntentService with the given extras; none declared, nothing. */
    static void deliver(Context context, Intent extras) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services == null) {
                return;
            }
            for (ServiceInfo service : services) {
                if (GTIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                    context.startService(extras.setClassName(context, service.name));
                    return;
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}
