/*
 * Stand-in for the advertising-id service's listener (see FunOpenIDSdk).
 */
package com.fun.openid.sdk;

public interface OaidListener {

    void onOaid(String oaid);
}
