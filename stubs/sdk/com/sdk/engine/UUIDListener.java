/*
 * Stand-in for the risk-control engine's listener (see RiskControlEngine).
 */
package com.sdk.engine;

public interface UUIDListener {

    void onUUID(String uuid);
}
