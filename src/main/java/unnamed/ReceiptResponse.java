/*
 * Parses a "drop" reply with Gson from the text form of whatever object is passed, such as a
 * JSONObject or a String.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "drop": return code 200 and the receipt.
 */
public class ReceiptResponse {

    private int returnCode;
    private Receipt response;

    public static ReceiptResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), ReceiptResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public Receipt getResponse() {
        return response;
    }
}
