// A stand-in for the Getui push SDK's notification message (see com.igexin.sdk.PushManager). The stand-in shows no
// notifications (no push server), so none is ever delivered; the class is here for the callbacks that name it.
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String messageId;
    private final String url;
    private final String content;

    public GTNotificationMessage(String messageId, String url, String content) {
        this.messageId = messageId;
        this.url = url;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
