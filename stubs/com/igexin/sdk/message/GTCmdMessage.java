// A stand-in for the Getui push SDK's command result (see com.igexin.sdk.PushManager): the command's action number,
// serial number and code ("0" done).
package com.igexin.sdk.message;

public class GTCmdMessage {
    private final int action;
    private final String sn;
    private final String code;

    public GTCmdMessage(int action, String sn, String code) {
        this.action = action;
        this.sn = sn;
        this.code = code;
    }

    public int getAction() {
        return action;
    }

    public String getSn() {
        return sn;
    }

    public String getCode() {
        return code;
    }
}
