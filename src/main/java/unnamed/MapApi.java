package unnamed;

import java.util.Map;

public interface MapApi {
    @GET
    axx<AutocompleteResponse> autocomplete(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    axx<GeocodeResponse> detail(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    axx<GeocodeResponse> geocoding(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    axx<GeocodeResponse> geocodeDetail(@Url String path, @QueryMap Map<String, Object> locationMap);

    @GET
    axx<DirectionResponse> direction(@Url String path, @QueryMap Map<String, Object> locationMap);

}
