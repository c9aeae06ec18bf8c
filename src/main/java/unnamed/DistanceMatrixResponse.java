/*
 * Builds a DistanceMatrixResponse from reply JSON by copying only the "status" string and ignoring
 * every other key. The nested deserializer takes effect only on a Gson instance it has been
 * registered with.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * A Distance Matrix reply. The app reads only its status.
 */
public class DistanceMatrixResponse extends BaseResponse {

    public static class DistanceMatrixResponseDeserializer implements JsonDeserializer<DistanceMatrixResponse> {

        @Override
        public DistanceMatrixResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final DistanceMatrixResponse response = new DistanceMatrixResponse();
            final JsonObject rootObject = json.getAsJsonObject();
            // A reply without "status" leaves the status unset. Note that getAsJsonObject above
            // throws if the root is not a JSON object.
            if (rootObject.has("status")) {
                response.setStatus(rootObject.get("status").getAsString());
            }
            return response;
        }
    }
}
