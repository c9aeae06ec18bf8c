package unnamed;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import java.util.Map;

/**
 * The dispatch server's REST calls.
 */
public interface DriverApi {
    /** Checks a fleet code ("fleetId"). */
    @GET("api/driver/checkFleetCode")
    Observable<FleetCodeResponse> checkFleetCode(@QueryMap Map<String, String> params);

    /**
     * Asks for a password reset before login ("fleetId" with "phone" or "username"); answered in
     * the login reply's shape, returnCode 1 when sent, else a message.
     */
    @GET("api/driver/resetPassword")
    Observable<AuthorizeResponse> resetPassword(@QueryMap Map<String, String> params);
}
