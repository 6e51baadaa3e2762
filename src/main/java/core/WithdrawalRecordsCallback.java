/*
 * Turns a reply's array into WithdrawalRecord objects, keeping the server's order, and the
 * ModelCallback base passes the list to the host's listener.
 */
package core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import callback.ResultListener;
import model.WithdrawalRecord;

public class WithdrawalRecordsCallback extends ModelCallback<List<WithdrawalRecord>> {

    public WithdrawalRecordsCallback(ResultListener<List<WithdrawalRecord>> listener) {
        super(listener);
    }

    @Override
    protected List<WithdrawalRecord> parse(Object data) {
        // The cast throws ClassCastException if data isn't a JSONArray, and an empty array gives
        // an empty list.
        JSONArray array = (JSONArray) data;
        List<WithdrawalRecord> records = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            records.add(WithdrawalRecord.fromJson(array.optJSONObject(i)));
        }
        return records;
    }
}
