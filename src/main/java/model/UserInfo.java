/*
 * Reads a user reply's uid and coin balance, each 0 when its key is absent.
 */
package model;

import org.json.JSONObject;

public class UserInfo {

    public long uid;

    public long coin;

    public static UserInfo fromJson(JSONObject json) {
        UserInfo info = new UserInfo();
        info.uid = json.optLong("uid");
        info.coin = json.optLong("coin");
        return info;
    }
}
