package dispatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the fleet's dispatch server: its map relay, also under the map web service's
 * paths, answering geocoding, autocomplete, place details and directions from the data file's
 * places and straight-line geometry computed from each request, in the web service's shapes.
 */
class MapRelay {

    private final Dispatcher dispatcher;
    /** When set, every map request fails with HTTP 500, as a relay that is down. */
    volatile boolean failing;
    /** When set, only the requests of this route fail so. */
    volatile String failingRoute;

    MapRelay(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** The reply for a map path: a JSON object, an Integer HTTP error code, or null for another path. */
    Object handle(String path, Map<String, String> params) {
        String route;
        switch (path) {
            case "/maps/api/geocode/json":
            case "/api/mapProvider/geoCoding":
                route = "geocode";
                break;
            case "/maps/api/place/autocomplete/json":
            case "/api/mapProvider/place/autocomplete":
                route = "autocomplete";
                break;
            case "/maps/api/place/details/json":
            case "/api/mapProvider/place/details":
                route = "details";
                break;
            case "/maps/api/directions/json":
            case "/api/mapProvider/directions":
                route = "directions";
                break;
            default:
                return null;
        }
        if (failing || route.equals(failingRoute)) {
            return 500;
        }
        String token = params.get("token");
        if (token != null && !token.isEmpty() && !token.equals(dispatcher.tokenMapProvider())) {
            return 401;
        }
        switch (route) {
            case "geocode":
                return geocode(params);
            case "autocomplete":
                return autocomplete(params.get("input"), Geo.parse(params.get("location")));
            case "details": {
                JSONObject place = dispatcher.place(placeId(params));
                return place == null ? Json.obj("status", "NOT_FOUND") : Json.obj("status", "OK", "result", result(place, null));
            }
            default:
                return directions(params);
        }
    }

    private static String placeId(Map<String, String> params) {
        for (String key : new String[]{"placeid", "placeId", "place_id"}) {
            if (params.containsKey(key)) {
                return params.get(key);
            }
        }
        return null;
    }

    private JSONObject geocode(Map<String, String> params) {
        double[] latLng = Geo.parse(params.get("latlng"));
        JSONObject result = null;
        if (latLng != null) {
            result = result(dispatcher.nearest(latLng[0], latLng[1]), latLng);
        } else if (placeId(params) != null) {
            JSONObject place = dispatcher.place(placeId(params));
            result = place == null ? null : result(place, null);
        } else if (params.get("address") != null) {
            List<JSONObject> found = find(params.get("address"));
            result = found.isEmpty() ? null : result(found.get(0), null);
        }
        return result == null ? Json.obj("status", "ZERO_RESULTS", "results", new JSONArray())
                : Json.obj("status", "OK", "results", Json.arr(result));
    }

    /**
     * A geocoding result for the place. For a reverse lookup the point itself is the location,
     * named by its distance from the nearest place when it is not at that place.
     */
    private static JSONObject result(JSONObject place, double[] at) {
        String address = place.optString("street") + ", " + place.optString("city") + ", "
                + place.optString("state") + " " + place.optString("zip") + ", " + place.optString("country");
        double lat = place.optDouble("lat");
        double lng = place.optDouble("lng");
        String name = place.optString("name");
        if (at != null) {
            long meters = Math.round(Geo.meters(at[0], at[1], lat, lng));
            lat = at[0];
            lng = at[1];
            if (meters > 30) {
                name = meters + " m from " + name;
            }
        }
        return Json.obj("place_id", place.optString("placeId"), "name", name,
                "formatted_address", name + ", " + address, "vicinity", place.optString("street"),
                "geometry", Json.obj("location", Json.obj("lat", lat, "lng", lng)),
                "address_components", Json.arr(
                        component(place.optString("street"), "route"),
                        component(place.optString("city"), "locality"),
                        component(place.optString("state"), "administrative_area_level_1"),
                        component(place.optString("country"), "country"),
                        component(place.optString("zip"), "postal_code")));
    }

    private static JSONObject component(String name, String type) {
        return Json.obj("long_name", name, "short_name", name, "types", Json.arr(type));
    }

    /** Places whose name or street holds every word of the text. */
    private List<JSONObject> find(String text) {
        List<JSONObject> found = new ArrayList<>();
        String[] words = text == null ? new String[0] : text.toLowerCase(Locale.US).trim().split("[\\s,]+");
        for (JSONObject place : dispatcher.places()) {
            String hay = (place.optString("name") + " " + place.optString("street") + " " + place.optString("city")).toLowerCase(Locale.US);
            boolean all = words.length > 0 && !words[0].isEmpty();
            for (String w : words) {
                all &= hay.contains(w);
            }
            if (all) {
                found.add(place);
            }
        }
        return found;
    }

    private JSONObject autocomplete(String input, double[] near) {
        List<JSONObject> found = find(input);
        if (near != null) {
            found.sort((a, b) -> Double.compare(Geo.meters(near[0], near[1], a), Geo.meters(near[0], near[1], b)));
        }
        JSONArray predictions = new JSONArray();
        for (JSONObject place : found) {
            String secondary = place.optString("street") + ", " + place.optString("city") + ", " + place.optString("country");
            predictions.put(Json.obj("place_id", place.optString("placeId"),
                    "description", place.optString("name") + ", " + secondary,
                    "structured_formatting", Json.obj("main_text", place.optString("name"), "secondary_text", secondary)));
        }
        return Json.obj("status", found.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
    }

    /** A point from "lat,lng", "place_id:ID" or a place's name. */
    private double[] point(String text) {
        double[] latLng = Geo.parse(text);
        if (latLng != null || text == null) {
            return latLng;
        }
        JSONObject place = text.startsWith("place_id:") ? dispatcher.place(text.substring(9)) : null;
        if (place == null) {
            List<JSONObject> found = find(text);
            place = found.isEmpty() ? null : found.get(0);
        }
        return place == null ? null : new double[]{place.optDouble("lat"), place.optDouble("lng")};
    }

    /** One straight leg per stop (waypoints in the given order), timed at the data file's speed. */
    private JSONObject directions(Map<String, String> params) {
        List<double[]> stops = new ArrayList<>();
        stops.add(point(params.get("origin")));
        String waypoints = params.get("waypoints");
        if (waypoints != null) {
            for (String w : waypoints.split("\\|")) {
                if (!w.startsWith("optimize:")) {
                    stops.add(point(w));
                }
            }
        }
        stops.add(point(params.get("destination")));
        if (stops.contains(null)) {
            return Json.obj("status", "NOT_FOUND", "routes", new JSONArray());
        }
        JSONArray legs = new JSONArray();
        List<double[]> all = new ArrayList<>();
        long totalMeters = 0;
        long totalSeconds = 0;
        for (int i = 0; i + 1 < stops.size(); i++) {
            double[] a = stops.get(i);
            double[] b = stops.get(i + 1);
            long meters = Math.round(Geo.meters(a[0], a[1], b[0], b[1]));
            long seconds = Math.round(meters / (dispatcher.speedKmh() / 3.6));
            double[][] line = Geo.line(a, b, 10);
            for (double[] p : line) {
                if (all.isEmpty() || all.get(all.size() - 1)[0] != p[0] || all.get(all.size() - 1)[1] != p[1]) {
                    all.add(p);
                }
            }
            JSONObject distance = Json.obj("text", String.format(Locale.US, "%.1f km", meters / 1000.0), "value", meters);
            JSONObject duration = Json.obj("text", Math.max(1, Math.round(seconds / 60.0)) + " mins", "value", seconds);
            JSONObject start = Json.obj("lat", a[0], "lng", a[1]);
            JSONObject end = Json.obj("lat", b[0], "lng", b[1]);
            legs.put(Json.obj("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                    "start_address", a[0] + "," + a[1], "end_address", b[0] + "," + b[1],
                    "steps", Json.arr(Json.obj("distance", distance, "duration", duration, "start_location", start,
                            "end_location", end, "travel_mode", "DRIVING", "html_instructions", "Head straight",
                            "polyline", Json.obj("points", Geo.encode(line))))));
            totalMeters += meters;
            totalSeconds += seconds;
        }
        double minLat = Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (double[] p : all) {
            minLat = Math.min(minLat, p[0]);
            maxLat = Math.max(maxLat, p[0]);
            minLng = Math.min(minLng, p[1]);
            maxLng = Math.max(maxLng, p[1]);
        }
        JSONObject route = Json.obj("summary", "Straight line", "legs", legs,
                "overview_polyline", Json.obj("points", Geo.encode(all.toArray(new double[0][]))),
                "bounds", Json.obj("northeast", Json.obj("lat", maxLat, "lng", maxLng), "southwest", Json.obj("lat", minLat, "lng", minLng)),
                "distance", Json.obj("value", totalMeters), "duration", Json.obj("value", totalSeconds),
                "waypoint_order", new JSONArray());
        return Json.obj("status", "OK", "routes", Json.arr(route));
    }
}
