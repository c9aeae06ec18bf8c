/*
 * Reads a Directions JSON reply into a small response object through a Gson deserializer
 * registered for this type. Status is copied first, then the first route's polyline, the summed
 * leg distance and duration, and the optional bounds. Any parse failure stops the reading there
 * and leaves the fields not yet reached at 0 or null.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * The first route of a Directions reply: its encoded overview polyline, its bounds, and the
 * distance (metres) and duration (seconds) summed over its legs.
 */
public class DirectionResponse extends BaseResponse {

    public static class DirectionResponseDeserializer implements JsonDeserializer<DirectionResponse> {

        @Override
        public DirectionResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final DirectionResponse response = new DirectionResponse();
            try {
                final JsonObject rootObject = json.getAsJsonObject();
                if (rootObject.has("status")) {
                    // Read before anything that can throw, so an error reply with no routes still
                    // reports its status.
                    response.setStatus(rootObject.get("status").getAsString());
                }
                // No route throws here; the catch keeps the status.
                final JsonObject route = rootObject.getAsJsonArray("routes").get(0).getAsJsonObject();
                // The points string is stored still encoded.
                response.overview_polyline = route.getAsJsonObject("overview_polyline").get("points").getAsString();
                for (JsonElement leg : route.getAsJsonArray("legs")) {
                    JsonObject legObject = leg.getAsJsonObject();
                    // The legs add up, so two legs of 1200 and 800 metres give 2000.0.
                    response.distance += legObject.getAsJsonObject("distance").get("value").getAsDouble();
                    response.duration += legObject.getAsJsonObject("duration").get("value").getAsLong();
                }
                if (route.has("bounds")) {
                    JsonObject bounds = route.getAsJsonObject("bounds");
                    // LatLngBounds takes the southwest corner first, then the northeast.
                    response.bounds = new LatLngBounds(toLatLng(bounds.getAsJsonObject("southwest")),
                            toLatLng(bounds.getAsJsonObject("northeast")));
                }
            } catch (Exception e) {
                // don't override error code of response
            }
            return response;
        }

        /**
         * Expects "lat" and "lng" numbers in the object; a missing one throws, and deserialize
         * catches it.
         */
        private static LatLng toLatLng(JsonObject point) {
            return new LatLng(point.get("lat").getAsDouble(), point.get("lng").getAsDouble());
        }
    }

    private String overview_polyline;
    private LatLngBounds bounds;
    /**
     * Sum of the leg distances in metres; it stays 0 when no route was read.
     */
    private double distance;
    private long duration;

    public String getOverview_polyline() {
        return overview_polyline;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
