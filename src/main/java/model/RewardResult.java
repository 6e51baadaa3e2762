/*
 * Reads a behaviour-reward reply: the reward paid for this id and the balance after it. A repeated
 * id gives a reward of 0 and leaves the balance unchanged.
 */
package model;

import org.json.JSONObject;

public class RewardResult {

    public long reward;

    public long coin;

    public static RewardResult fromJson(JSONObject json) {
        RewardResult result = new RewardResult();
        result.reward = json.optLong("reward");
        result.coin = json.optLong("coin");
        return result;
    }
}
