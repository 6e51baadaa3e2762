/*
 * Holds a log tag computed once in the static initializer and a flag that gates logInfo. logInfo
 * writes to Log.i under that tag only while debugEnabled is true.
 */
package core;

import android.util.Base64;
import android.util.Log;

public class DebugLog {
    public static final String logTag;
    public static boolean debugEnabled;
    static {
        // The tag is stored Base64-encoded and XOR-ed with a repeating key
        String tag = null;
        // Any exception during decoding leaves the tag null.
        try {
            byte[] s = Base64.decode("", 0);
            int len = s.length;
            byte[] bytes = "".getBytes();
            int kLen = bytes.length;
            for (int i = 0; i < len; i++) {
                s[i] ^= bytes[i % kLen];
            }
            tag = new String(s, "");
        } catch (Exception e) {
            // ignore
        }
        logTag = tag;
        // Starts false and is public, so logInfo prints nothing until other code sets it true.
        debugEnabled = false;
    }

    public static void logInfo(String msg) {
        if (debugEnabled) {
            Log.i(logTag, msg);
        }
    }

}
