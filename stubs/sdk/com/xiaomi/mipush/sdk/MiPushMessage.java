/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushMessage (com.xiaomi.mipush.sdk), which no package
 * registry serves: a message the push service delivered. Built by PushMessageReceiver from the
 * broadcast's extras (format at the top of PushMessageReceiver).
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private String messageId;
    private String content;
    private int passThrough;

    MiPushMessage(String messageId, String content, int passThrough) {
        this.messageId = messageId;
        this.content = content;
        this.passThrough = passThrough;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "messageId={" + messageId + "},passThrough={" + passThrough + "},content={" + content + "}";
    }
}
