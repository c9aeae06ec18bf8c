/*
 * Parses a settlement page with Gson. The nested Page class mirrors the "response" object, so the
 * getters reach ticket and total directly.
 */
package unnamed;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

/**
 * A page of "settlementHistory": {"returnCode": 200, "response": {"ticket": [...], "total": {...}}},
 * 405 when there are none. Serializable so the first page can open the settlement screen.
 */
public class SettlementResponse implements Serializable {

    private int returnCode;
    private Page response;

    /**
     * Page is Serializable too, because the outer object is serialized with everything it holds.
     */
    static class Page implements Serializable {
        private List<SettlementItem> ticket;
        private SettlementTotal total;
    }

    public static SettlementResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), SettlementResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public List<SettlementItem> getTicket() {
        // A reply with no response object yields null here rather than a NullPointerException.
        return response == null ? null : response.ticket;
    }

    public SettlementTotal getTotal() {
        return response == null ? null : response.total;
    }
}
