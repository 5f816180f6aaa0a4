// A stand-in for the Getui push SDK's bind alias result (see com.igexin.sdk.PushManager).
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {
    public BindAliasCmdMessage(String sn, String code) {
        super(10010, sn, code);
    }
}
