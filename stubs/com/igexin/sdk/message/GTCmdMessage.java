// A stand-in for the Getui push SDK's command result (see com.igexin.sdk.PushManager): the command's action number.
package com.igexin.sdk.message;

public class GTCmdMessage {
    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
