/*
 * Stand-in for the risk-control engine, a closed device SDK that cannot be had here. init
 * remembers its context and parameters; getUUID answers with a UUID made from ANDROID_ID and the
 * OAID, or with "" before init.
 */
package com.sdk.engine;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RiskControlEngine {

    private static volatile Context context;

    private static volatile AIDParams params;

    public static int init(Context context, AIDParams params) {
        RiskControlEngine.context = context;
        RiskControlEngine.params = params;
        return 0;
    }

    public static void getUUID(UUIDListener listener) {
        Context context = RiskControlEngine.context;
        AIDParams params = RiskControlEngine.params;
        if (context == null || params == null) {
            listener.onUUID("");
            return;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source = androidId + "/" + params.idParams.getOaid();
        listener.onUUID(UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
