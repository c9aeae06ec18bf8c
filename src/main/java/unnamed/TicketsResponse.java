/*
 * Parses a ticket-report reply with Gson and exposes its return code and ticket list, reading the
 * list through the nested page so that a reply with no "response" object gives a null list rather
 * than an exception.
 */
package unnamed;

import com.google.gson.Gson;

import java.util.List;

/**
 * A page of "listTicketsReport": {"returnCode": 200, "response": {"ticket": [...]}}, 405 when
 * there are none.
 */
public class TicketsResponse {

    private int returnCode;
    private Page response;

    static class Page {
        private List<ReportDetailItem> ticket;
    }

    public static TicketsResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), TicketsResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public List<ReportDetailItem> getTicket() {
        return response == null ? null : response.ticket;
    }
}
