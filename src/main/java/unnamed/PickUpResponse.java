package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "pickup": return code 1 when the passenger of bookId is on board.
 */
public class PickUpResponse {

    private int returnCode;
    private String bookId;

    public static PickUpResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), PickUpResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getBookId() {
        return bookId;
    }
}
