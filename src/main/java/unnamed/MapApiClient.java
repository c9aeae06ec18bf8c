/*
 * Sends map web requests with one fallback: each public call builds a query map, sends it through
 * getBaseUrl with an API path and hands the result to a ResponseHandler built with shouldRetry
 * false. On a non-OK status or a non-401 HTTP error that handler runs its RetryListener, which
 * sends the same map to the baseUrl field with a mapProvider path under a second handler built
 * with shouldRetry true, so a failing retry ends in onFailure instead of retrying again. Every
 * subscription goes into one CompositeDisposable that clean() empties.
 */
package unnamed;

import io.reactivex.Observable;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class MapApiClient {

    /**
     * The *ApiPath constants serve the first request and the plain paths serve the retry; since
     * each starts with a slash, Retrofit resolves it against the host root rather than any base
     * path.
     */
    private final String autocompletePath = "/api/mapProvider/place/autocomplete";
    private final String autocompleteApiPath = "/maps/api/place/autocomplete/json";
    private final String geocodingPath = "/api/mapProvider/geoCoding";
    private final String geocodingApiPath = "/maps/api/geocode/json";
    private final String detailApiPath = "/maps/api/place/details/json";
    private final String detailPath = "/api/mapProvider/place/details";
    private final String directionPath = "/api/mapProvider/directions";
    private final String directionApiPath = "/maps/api/directions/json";
    private final String distanceMatrixApiPath = "/maps/api/distancematrix/json";
    private final String distanceMatrixPath = "/api/mapProvider/distancematrix";
    private final String roundTripPath = "/api/mapProvider/roundtrip";

    /**
     * Sent as the key query parameter on every request built here.
     */
    private String apiKey;
    private String baseUrl;
    private String token;
    private String fleetId;
    private String channel;
    /**
     * When true both attempts go to baseUrl; when false the first attempt goes to webServiceUrl
     * and only the retry to baseUrl.
     */
    private boolean useTencent;

    /**
     * Holds every subscription this client starts, retries included, so clean() can stop them
     * together.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MapApiClient(boolean useTencent, String baseUrl, String fleetId, String token, String channel, String apiKey) {
        this.useTencent = useTencent;
        this.baseUrl = baseUrl;
        this.fleetId = fleetId;
        this.token = token;
        this.channel = channel;
        this.apiKey = apiKey;
    }

    /**
     * Subscribes on a fresh thread, where the synchronous Retrofit call runs, and delivers results
     * on the Android main thread, so MapCallback methods run there.
     */
    public static <T> ObservableTransformer<T, T> apply() {
        return observable -> {
            return observable.subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread());
        };
    }

    /**
     * clear() disposes current subscriptions but leaves the container usable, so later calls still
     * work; a response still in flight is then never delivered.
     */
    public void clean() {
        disposables.clear();
    }

    /**
     * The map web service. MapApiFactory compares against this to decide whether to add fleet,
     * token and channel parameters. A run without that service points it at a stand-in.
     */
    public static String webServiceUrl = "https://maps.googleapis.com";

    /**
     * Picks the host for the first attempt only; the retry observables below read the baseUrl
     * field directly.
     */
    private String getBaseUrl() {
        return useTencent ? baseUrl : webServiceUrl;
    }

    /**
     * Reverse geocodes latLng. The retry handler is created lazily inside the first handler's
     * listener, so a retry request exists only after the first attempt fails. Example: a first
     * response with status other than OK calls onReCall, which sends the same locationMap to
     * geocodingPath; if that returns status X, mapListener gets onFailure with X;1.
     */
    public void geoCoding(String latLng, final MapCallback mapListener) {
        final Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("key", apiKey);
        locationMap.put("latlng", latLng);
        final ResponseHandler handler = new ResponseHandler(() -> {
            ResponseHandler handlerRetry = new ResponseHandler(() -> {
            }, mapListener, true);
            Disposable disposable = geocodingObservable(locationMap).compose(apply())
                    .subscribe(handlerRetry.onNext, handlerRetry.onError);
            disposables.add(disposable);
        }, mapListener, false);

		// Shadows the baseUrl field, so createService here gets the host from getBaseUrl while
		// geocodingObservable still uses the field.
		String baseUrl = getBaseUrl();
        Disposable disposable = MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).geocoding(geocodingApiPath, locationMap)
                .compose(apply())
                .subscribe(handler.onNext, handler.onError);
        disposables.add(disposable);
    }

    /**
     * Retry request: same query map, mapProvider path and the configured baseUrl, which the
     * factory gives fleetId, token, channel and provider parameters unless it equals
     * webServiceUrl.
     */
    private Observable<GeocodeResponse> geocodingObservable(Map<String, Object> locationMap) {
        return MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).geocoding(geocodingPath, locationMap);
    }

    /**
     * Place details keyed by placeid and sessiontoken, with the same first attempt and single
     * retry as geoCoding.
     */
    public void detail(String placeId, String sessionToken, final MapCallback mapListener) {
        final Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("key", apiKey);
        locationMap.put("placeid", placeId);
        locationMap.put("sessiontoken", sessionToken);
        final ResponseHandler handler = new ResponseHandler(() -> {
            ResponseHandler handlerRetry = new ResponseHandler(() -> {
            }, mapListener, true);
            Disposable disposable = detailObservable(locationMap).compose(apply())
                    .subscribe(handlerRetry.onNext, handlerRetry.onError);
            disposables.add(disposable);
        }, mapListener, false);

		String baseUrl = getBaseUrl();
        Disposable disposable = MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).detail(detailApiPath, locationMap)
                .compose(apply())
                .subscribe(handler.onNext, handler.onError);
        disposables.add(disposable);

    }

    private Observable<GeocodeResponse> detailObservable(Map<String, Object> locationMap) {
        return MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).detail(detailPath, locationMap);
    }

    /**
     * Looks up by place_id; the first attempt goes through detail with the geocoding API path and
     * the retry through geocodeDetail with geocodingPath, both decoded as GeocodeResponse.
     */
    public void geocodeDetail(String placeId, String sessionToken, final MapCallback mapListener) {
        final Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("key", apiKey);
        locationMap.put("place_id", placeId);
        locationMap.put("sessiontoken", sessionToken);
        final ResponseHandler handler = new ResponseHandler(() -> {
            ResponseHandler handlerRetry = new ResponseHandler(() -> {
            }, mapListener, true);
            Disposable disposable = geocodeDetailObservable(locationMap).compose(apply())
                    .subscribe(handlerRetry.onNext, handlerRetry.onError);
            disposables.add(disposable);
        }, mapListener, false);

		String baseUrl = getBaseUrl();
        Disposable disposable = MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).detail(geocodingApiPath, locationMap)
                .compose(apply())
                .subscribe(handler.onNext, handler.onError);
        disposables.add(disposable);

    }

    private Observable<GeocodeResponse> geocodeDetailObservable(Map<String, Object> locationMap) {
        return MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).geocodeDetail(geocodingPath, locationMap);
    }

    /**
     * Autocomplete for input near location; all five parameters, radius as a fixed string, go to
     * both attempts.
     */
    public void autocomplete(String input, String sessionToken, String location, final MapCallback mapListener) {
        final Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("key", apiKey);
        locationMap.put("input", input);
        locationMap.put("radius", "10000");
        locationMap.put("sessiontoken", sessionToken);
        locationMap.put("location", location);
        final ResponseHandler handler = new ResponseHandler(() -> {
            ResponseHandler handlerRetry = new ResponseHandler(() -> {
            }, mapListener, true);
            Disposable disposable = autocompleteObservable(locationMap).compose(apply())
                    .subscribe(handlerRetry.onNext, handlerRetry.onError);
            disposables.add(disposable);
        }, mapListener, false);

		String baseUrl = getBaseUrl();
        Disposable disposable = MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).autocomplete(autocompleteApiPath, locationMap)
                .compose(apply())
                .subscribe(handler.onNext, handler.onError);
        disposables.add(disposable);
    }

    private Observable<AutocompleteResponse> autocompleteObservable(Map<String, Object> locationMap) {
        return MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).autocomplete(autocompletePath, locationMap);
    }

    /**
     * destinations[0] is the destination and later entries become waypoints, so the array needs at
     * least one element or destinations[0] throws ArrayIndexOutOfBoundsException.
     */
    public void direction(String from, String[] destinations, boolean alter, final MapCallback mapListener) {
        StringBuilder waypoints = new StringBuilder();
        // Example: [A, B, C] gives destination A and waypoints optimize:true|B|C; a single entry
        // leaves waypoints empty.
        if (destinations.length > 1) {
            for (int i = 1; i < destinations.length; i++) {
                if (i == 1) waypoints.append("optimize:true|");
                waypoints.append(destinations[i]);
                // The separator is skipped after the last stop, so the string never ends with a
                // bar.
                if (i != (destinations.length - 1)) waypoints.append("|");
            }
        }

        final Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("key", apiKey);
        locationMap.put("origin", from);
        locationMap.put("destination", destinations[0]);
        locationMap.put("alternatives", alter);
        // The waypoints parameter is sent only with more than one destination; an empty value is
        // never put in the map.
        String wp = waypoints.toString();
        if (!TextUtils.isEmpty(wp))
            locationMap.put("waypoints", wp);

        final ResponseHandler handler = new ResponseHandler(() -> {
            ResponseHandler handlerRetry = new ResponseHandler(() -> {
            }, mapListener, true);
            Disposable disposable = directionObservable(locationMap).compose(apply())
                    .subscribe(handlerRetry.onNext, handlerRetry.onError);
            disposables.add(disposable);
        }, mapListener, false);

		String baseUrl = getBaseUrl();
        Disposable disposable = MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).direction(directionApiPath, locationMap)
                .compose(apply())
                .subscribe(handler.onNext, handler.onError);
        disposables.add(disposable);
    }

    /**
     * Same as the array form with one entry: no waypoints parameter is sent.
     */
    public void direction(String from, String to, boolean alter, final MapCallback mapListener) {
        final Map<String, Object> locationMap = new HashMap<>();
        locationMap.put("key", apiKey);
        locationMap.put("origin", from);
        locationMap.put("destination", to);
        locationMap.put("alternatives", alter);
        final ResponseHandler handler = new ResponseHandler(() -> {
            ResponseHandler handlerRetry = new ResponseHandler(() -> {
            }, mapListener, true);
            Disposable disposable = directionObservable(locationMap).compose(apply())
                    .subscribe(handlerRetry.onNext, handlerRetry.onError);
            disposables.add(disposable);
        }, mapListener, false);

		String baseUrl = getBaseUrl();
        Disposable disposable = MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).direction(directionApiPath, locationMap)
                .compose(apply())
                .subscribe(handler.onNext, handler.onError);
        disposables.add(disposable);
    }

    /**
     * Shared by both direction overloads for the retry to baseUrl.
     */
    private Observable<DirectionResponse> directionObservable(Map<String, Object> locationMap) {
        return MapApiFactory.createService(useTencent, baseUrl, fleetId, token, channel).direction(directionPath, locationMap);
    }
}
