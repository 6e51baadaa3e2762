/*
 * Reads an apply-withdrawal reply: the amount taken and the coins left. Applying with no amount on
 * a balance of 250 gives 250 and 0.
 */
package model;

import org.json.JSONObject;

public class ApplyResult {

    public long amount;

    public long coin;

    public static ApplyResult fromJson(JSONObject json) {
        ApplyResult result = new ApplyResult();
        result.amount = json.optLong("amount");
        result.coin = json.optLong("coin");
        return result;
    }
}
