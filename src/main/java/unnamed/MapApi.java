/*
 * Retrofit service whose five GET calls take the request path per call through @Url and send every
 * map entry as a query parameter, each emitting the decoded response as an RxJava Observable.
 */
package unnamed;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import java.util.Map;

public interface MapApi {
    @GET
    Observable<AutocompleteResponse> autocomplete(@Url String path, @QueryMap Map<String, Object> locationMap);

    /**
     * Decoded as GeocodeResponse, the same type geocoding and geocodeDetail use.
     */
    @GET
    Observable<GeocodeResponse> detail(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    Observable<GeocodeResponse> geocoding(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    Observable<GeocodeResponse> geocodeDetail(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    Observable<DirectionResponse> direction(@Url String path, @QueryMap Map<String, Object> locationMap);

}
