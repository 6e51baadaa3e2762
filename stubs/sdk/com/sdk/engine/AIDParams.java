/*
 * Stand-in for the risk-control engine's parameters (see RiskControlEngine).
 */
package com.sdk.engine;

public class AIDParams {

    IDParams idParams;

    public void setIDParams(IDParams idParams) {
        this.idParams = idParams;
    }
}
