/*
 * Stand-in for the phone's advertising-id (OAID) service, which cannot be had off a device. It
 * answers at once with a UUID made from the device's Settings.Secure.ANDROID_ID.
 */
package com.fun.openid.sdk;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FunOpenIDSdk {

    public static void getOaid(Context context, OaidListener listener) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        listener.onOaid(UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString());
    }
}
