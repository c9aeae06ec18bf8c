/*
 * Parsed with Gson from the reply's text. Because get passes the reply through String.valueOf,
 * both a JSONObject and a String work, and fields missing from the reply keep their defaults (0,
 * null, false).
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "noShow" and the "cancelResult" push: the booking, the outcome and whether the
 * driver is still on shift.
 */
public class NoShowResponse {

    private int returnCode;
    private String bookId;
    private boolean onShift;

    public static NoShowResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), NoShowResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getBookId() {
        return bookId;
    }

    public boolean isOnShift() {
        return onShift;
    }
}
