/*
 * Makes a random UUID once, when the class is first initialised, so every caller in the process
 * shares it.
 */
package device;

import java.util.UUID;

public class DeviceInfo {

    private static final String SESSION_ID = UUID.randomUUID().toString();

    /**
     * One random id for the life of the process.
     */
    public static String getSessionId() {
        return SESSION_ID;
    }
}
