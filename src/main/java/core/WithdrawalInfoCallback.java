/*
 * Turns a reply's data into a WithdrawalInfo for the host's listener. The ModelCallback base hands
 * parse the reply's data, which must be a JSONObject here.
 */
package core;

import org.json.JSONObject;

import callback.ResultListener;
import model.WithdrawalInfo;

public class WithdrawalInfoCallback extends ModelCallback<WithdrawalInfo> {

    public WithdrawalInfoCallback(ResultListener<WithdrawalInfo> listener) {
        super(listener);
    }

    @Override
    protected WithdrawalInfo parse(Object data) {
        return WithdrawalInfo.fromJson((JSONObject) data);
    }
}
