/*
 * Carries a failed reply's code and data. Tests compare code as text such as "401" or "402", and
 * data is read through getData.
 */
package network;

/**
 * A reply whose code is not "0" ("-1" when the request itself failed), with its data as text.
 */
public class ApiError {

    public final String code;

    private final String data;

    public ApiError(String code, String data) {
        this.code = code;
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
