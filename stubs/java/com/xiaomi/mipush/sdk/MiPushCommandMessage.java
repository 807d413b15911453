// Stand-in for MiPushCommandMessage of the Xiaomi push SDK: the result of a command such as "register".
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {

    private final String mCommand;
    private final long mResultCode;
    private final List<String> mArguments;

    MiPushCommandMessage(String command, long resultCode, List<String> arguments) {
        mCommand = command;
        mResultCode = resultCode;
        mArguments = arguments;
    }

    public String getCommand() {
        return mCommand;
    }

    public long getResultCode() {
        return mResultCode;
    }

    public List<String> getCommandArguments() {
        return mArguments;
    }
}
