/*
 * Stand-in for the Huawei HMS agent's GetPushStateHandler (com.huawei.android.hms.agent.push.handler),
 * which no package registry serves. Only the member the app calls.
 */
package com.huawei.android.hms.agent.push.handler;

public interface GetPushStateHandler {
    /**
     * @param rst 0 on success, else an error code of the agent
     */
    void onResult(int rst);
}
