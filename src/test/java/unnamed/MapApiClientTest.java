/*
 * Serves HTTP from a JDK HttpServer on a free local port. It answers 500 to the direct geocode
 * path and 200 with one result to paths under /api/mapProvider/. The test checks that
 * MapApiClient.geoCoding retries through that relay after the first failure, delivers the parsed
 * address to onResponse and calls no failure callback. It also checks that both requests carry the
 * same query parameters. The main looper is idled in a loop because the callbacks run there.
 */
package unnamed;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapApiClientTest {

    private HttpServer server;

    @After
    public void stop() {
        // Port 0 in the address lets the system choose; stop(0) closes the server without waiting
        // for open exchanges.
        server.stop(0);
    }

    @Test
    public void failedFirstAttemptIsSentAgainToTheRelay() throws Exception {
        // Handler threads append to this list while the test thread reads it, hence a
        // copy-on-write list.
        List<String> requests = new CopyOnWriteArrayList<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            // The path prefix alone decides the reply: relay paths get 200 with a body, every
            // other path gets 500 with "{}".
            boolean relay = exchange.getRequestURI().getPath().startsWith("/api/mapProvider/");
            byte[] body = (relay ? "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":1.5,\"lng\":2.5}},"
                    + "\"address_components\":[],\"formatted_address\":\"Here\"}]}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(relay ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        MapResponsesTest.Calls calls = new MapResponsesTest.Calls();
        // One-element array, so the anonymous callback can store the response.
        BaseResponse[] result = new BaseResponse[1];
        MapCallback callback = new MapCallback() {
            public void onResponse(BaseResponse response) { result[0] = response; }
            public void onFailure(String message) { calls.onFailure(message); }
            public void onAuthError() { calls.onAuthError(); }
            public void onNetworkError() { calls.onNetworkError(); }
        };
        new MapApiClient(true, base, "demo", "tok", "driver", "key").geoCoding("1.5,2.5", callback);
        // Polls for up to 200 × 25 ms = 5 s. Each pass idles the main looper so posted callbacks
        // run, and the loop stops as soon as a response or any failure call arrives.
        for (int i = 0; i < 200 && result[0] == null && calls.calls.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // An empty list means no failure, auth-error or network-error callback fired.
        assertEquals(List.of(), calls.calls);
        assertEquals("Here", ((GeocodeResponse) result[0]).getSearchDetail().getAddress());
        // Exactly two requests: the failing direct call first, then the relay call.
        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("/maps/api/geocode/json?"));
        assertTrue(requests.get(1).startsWith("/api/mapProvider/geoCoding?"));
        for (String request : requests) {
            // Each request must carry every one of these parameters; the comma in latlng arrives
            // encoded as %2C.
            for (String key : new String[]{"key=key", "latlng=1.5%2C2.5", "fleetId=demo", "token=tok", "channel=driver", "provider=tencent", "language="}) {
                assertTrue(request + " lacks " + key, request.contains(key));
            }
        }
    }
}
