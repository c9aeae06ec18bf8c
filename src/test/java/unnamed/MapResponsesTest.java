/*
 * Checks two parts of the map client. First, GeocodeResponse, read through its own Gson
 * deserializer, must give the address, position, postal code and vicinity both from a results
 * array and from a single result object, and null detail when the array is empty. Second,
 * ResponseHandler, driven directly through its onNext and onError consumers, must ask for a retry
 * on a non-final attempt and report the failure on the final one. It must also send HTTP 401 and
 * IOException to their own callbacks. Calls records every callback in order, so one list
 * comparison checks the whole sequence.
 */
package unnamed;

import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MapResponsesTest {

    /**
     * Builds a fresh Gson with GeocodeResponse's own deserializer registered, so the tests go
     * through that deserializer rather than Gson's plain field mapping.
     */
    private static GeocodeResponse parse(String json) {
        return new GsonBuilder()
                .registerTypeAdapter(GeocodeResponse.class, new GeocodeResponse.GeocodeResponseDeserializer())
                .create().fromJson(json, GeocodeResponse.class);
    }

    /**
     * One place shared by both reply shapes: a geocode reply wraps it in a results array, and a
     * place-details reply gives it as result.
     */
    private static final String PLACE = "{\"geometry\":{\"location\":{\"lat\":45.5,\"lng\":-75.5}},"
            + "\"address_components\":[{\"long_name\":\"K1A 0A6\",\"types\":[\"postal_code\"]},"
            + "{\"long_name\":\"Canada\",\"types\":[\"country\",\"political\"]}],"
            + "\"formatted_address\":\"1 Main St, Ottawa, Canada\",\"vicinity\":\"Ottawa\"}";

    @Test
    public void geocodeAndPlaceDetailsRepliesGiveTheAddress() {
        GeocodeResponse geocode = parse("{\"status\":\"OK\",\"results\":[" + PLACE + "]}");
        assertEquals("OK", geocode.getStatus());
        // The expected address is formatted_address without its trailing ", Canada".
        assertEquals("1 Main St, Ottawa", geocode.getSearchDetail().getAddress());
        // Latitude and longitude are joined by a comma with no space.
        assertEquals("45.5,-75.5", geocode.getSearchDetail().getLatLngString());
        // Taken from the component whose types include postal_code.
        assertEquals("K1A 0A6", geocode.getSearchDetail().getZipCode());

        // A place-details reply has a single result object instead of a results array, and the
        // vicinity is still read from it.
        GeocodeResponse details = parse("{\"status\":\"OK\",\"result\":" + PLACE + "}");
        assertEquals("Ottawa", details.getSearchDetail().getVicinity());

        GeocodeResponse empty = parse("{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
        assertEquals("ZERO_RESULTS", empty.getStatus());
        // An empty results array gives null detail rather than an error, while the status still
        // comes through.
        assertNull(empty.getSearchDetail());
    }

    /** Records what reaches the caller. */
    static class Calls implements MapCallback, RetryListener {
        /**
         * Each callback appends one tag, so both the order and the count of calls are checked.
         */
        final List<String> calls = new ArrayList<>();
        public void onResponse(BaseResponse response) { calls.add("response"); }
        public void onFailure(String message) { calls.add("failure " + message); }
        public void onAuthError() { calls.add("auth"); }
        public void onNetworkError() { calls.add("network"); }
        public void onReCall() { calls.add("retry"); }
    }

    /**
     * An HttpException that carries only the status code, with an empty text/plain body.
     */
    private static HttpException http(int code) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("text/plain"), "")));
    }

    @Test
    public void handlerRetriesOnceThenReportsAndSends401ToAuth() throws Exception {
        Calls calls = new Calls();
        BaseResponse denied = new BaseResponse();
        denied.setStatus("REQUEST_DENIED");
        // The third argument marks the last attempt: handlers built with false ask for a retry,
        // and handlers built with true report the failure.
        ResponseHandler<BaseResponse> first = new ResponseHandler<>(calls, calls, false);
        ResponseHandler<BaseResponse> last = new ResponseHandler<>(calls, calls, true);

        first.onNext.accept(denied);
        first.onError.accept(http(500));
        last.onNext.accept(denied);
        last.onError.accept(http(500));
        first.onError.accept(http(401));
        first.onError.accept(new IOException("offline"));

        // A denied status and a 500 from the first handler each become a retry. From the last
        // handler, both become failure messages carrying the status or code. A 401 goes to
        // onAuthError even before the last attempt, and an IOException goes to onNetworkError.
        assertEquals(List.of("retry", "retry", "failure REQUEST_DENIED;1", "failure 5001", "auth", "network"), calls.calls);
    }
}
