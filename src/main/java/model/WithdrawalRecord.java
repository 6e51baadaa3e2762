/*
 * Reads one past withdrawal. Lists arrive newest first, so a w1 withdrawal on channel 2 comes
 * before an earlier w5 one.
 */
package model;

import org.json.JSONObject;

public class WithdrawalRecord {

    public long amount;

    public int channel;

    public long time;

    public static WithdrawalRecord fromJson(JSONObject json) {
        WithdrawalRecord record = new WithdrawalRecord();
        record.amount = json.optLong("amount");
        record.channel = json.optInt("channel");
        record.time = json.optLong("time");
        return record;
    }
}
