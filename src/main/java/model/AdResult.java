/*
 * Reads a reward reply: reward is what this report earned and coin is the balance after it, so the
 * third report of 50 gives 50 and 150.
 */
package model;

import org.json.JSONObject;

public class AdResult {

    public long reward;

    public long coin;

    public static AdResult fromJson(JSONObject json) {
        AdResult result = new AdResult();
        result.reward = json.optLong("reward");
        result.coin = json.optLong("coin");
        return result;
    }
}
