/*
 * Stand-in for the Huawei HMS agent's ConnectHandler (com.huawei.android.hms.agent.common.handler),
 * which no package registry serves. Only the member the app calls.
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    /**
     * @param rst 0 on success, else an error code of the agent
     */
    void onConnect(int rst);
}
