/*
 * Raw request callback. The tests' Result sets done in both methods, so either one ends a wait.
 */
package network;

import androidx.annotation.NonNull;

public interface ResponseListener {

    /**
     * The reply's data: a JSONObject, a JSONArray or a plain value.
     */
    void onSuccess(@NonNull Object data);

    void onError(ApiError error);
}
