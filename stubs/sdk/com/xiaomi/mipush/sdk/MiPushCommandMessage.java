/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushCommandMessage (com.xiaomi.mipush.sdk), which no
 * package registry serves: the result of a command such as "register". Built by PushMessageReceiver
 * from the broadcast's extras (format at the top of PushMessageReceiver).
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {

    private String command;
    private List<String> commandArguments;
    private long resultCode;

    MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
    }

    public String getCommand() {
        return command;
    }

    /**
     * For "register" the first argument is the registration id.
     */
    public List<String> getCommandArguments() {
        return commandArguments;
    }

    /**
     * 0 on success.
     */
    public long getResultCode() {
        return resultCode;
    }
}
