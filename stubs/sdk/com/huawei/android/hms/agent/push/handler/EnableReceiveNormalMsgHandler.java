/*
 * Stand-in for the Huawei HMS agent's EnableReceiveNormalMsgHandler (com.huawei.android.hms.agent.push.handler),
 * which no package registry serves. Only the member the app calls.
 */
package com.huawei.android.hms.agent.push.handler;

public interface EnableReceiveNormalMsgHandler {
    /**
     * @param rst 0 on success, else an error code of the agent
     */
    void onResult(int rst);
}
