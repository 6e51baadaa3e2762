/*
 * Reads the withdrawal options, which are the current coin balance and each code's coin cost, for
 * example {"w1":100,"w5":500}.
 */
package model;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class WithdrawalInfo {

    public long coin;

    /**
     * Withdrawal code to the coins it costs.
     */
    public Map<String, Long> items = new LinkedHashMap<>();

    public static WithdrawalInfo fromJson(JSONObject json) {
        WithdrawalInfo info = new WithdrawalInfo();
        info.coin = json.optLong("coin");
        // With no items object, items stays an empty map rather than null.
        JSONObject items = json.optJSONObject("items");
        if (items != null) {
            Iterator<String> keys = items.keys();
            while (keys.hasNext()) {
                String code = keys.next();
                // A cost that isn't numeric reads as 0 through optLong.
                info.items.put(code, items.optLong(code));
            }
        }
        return info;
    }
}
