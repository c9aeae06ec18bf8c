/*
 * The nested deserializer builds the reply by hand from the JSON tree: it copies status into the
 * base, then turns each prediction into a PlaceItem with its id and description, adding a location
 * when the prediction already carries geometry.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Place suggestions for a typed query, read from the "predictions" of a Places autocomplete reply.
 */
public class AutocompleteResponse extends BaseResponse {

    public static class AutocompleteResponseDeserializer implements JsonDeserializer<AutocompleteResponse> {

        @Override
        public AutocompleteResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final AutocompleteResponse response = new AutocompleteResponse();
            final JsonObject rootObject = json.getAsJsonObject();
            // A missing status stays null and so never counts as success.
            if (rootObject.has("status")) {
                response.setStatus(rootObject.get("status").getAsString());
            }
            final List<PlaceItem> places = new ArrayList<>();
            // getAsJsonArray gives null when the key is absent, which yields an empty list rather
            // than a null one.
            final JsonArray predictions = rootObject.getAsJsonArray("predictions");
            if (predictions != null) {
                for (JsonElement entry : predictions) {
                    // Every entry must be a JSON object; getAsJsonObject throws on anything else.
                    JsonObject prediction = entry.getAsJsonObject();
                    PlaceItem item = new PlaceItem();
                    if (prediction.has("place_id")) {
                        item.placeId = prediction.get("place_id").getAsString();
                    }
                    if (prediction.has("description")) {
                        item.description = prediction.get("description").getAsString();
                    }
                    // A suggestion that already holds its place needs no detail lookup.
                    if (prediction.has("geometry")) {
                        item.setSearchDetail(GeocodeResponse.getBookingLocation(prediction));
                    }
                    // Kept in reply order, even when both id and description are missing.
                    places.add(item);
                }
            }
            response.autocompleteList = places;
            return response;
        }
    }

    private List<PlaceItem> autocompleteList;

    public List<PlaceItem> getAutocompleteList() {
        return autocompleteList;
    }
}
