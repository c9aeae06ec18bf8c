/*
 * Turns geocoding and place lookups into the app's Address model, either from raw JSON through the
 * nested Gson deserializer or from the Maps client's GeocodingResult and PlaceDetails objects. The
 * three getBookingLocation variants do the same mapping: coordinates as a [longitude, latitude]
 * array, the postal code, an address string with ", <country>" removed, and a city key of the form
 * zip_city_state_country. The deserialized result is stored in searchDetail and read back through
 * getSearchDetail.
 */
package unnamed;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.model.AddressComponent;
import com.google.maps.model.AddressComponentType;
import com.google.maps.model.GeocodingResult;
import com.google.maps.model.Geometry;
import com.google.maps.model.PlaceDetails;

import java.lang.reflect.Type;

public class GeocodeResponse extends BaseResponse {

    /**
     * Reads status when present, then takes the single "result" object or, if that is absent, the
     * first entry of the "results" array.
     */
    public static class GeocodeResponseDeserializer implements JsonDeserializer<GeocodeResponse> {

        @Override
        public GeocodeResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final GeocodeResponse response = new GeocodeResponse();
            try {
                // Any failure here or in getBookingLocation is caught below, for example a
                // non-object root, a missing or empty results array, or missing geometry. The
                // response then keeps only the fields set so far, so searchDetail may stay null.
                final JsonObject rootObject = json.getAsJsonObject();

                if (rootObject.has("status")) {
                    final String status = rootObject.get("status").getAsString();
                    response.setStatus(status);
                }

                // getAsJsonObject returns null when the member is absent, which selects the
                // "results" branch.
                final JsonObject jsonResult = rootObject.getAsJsonObject("result");
                if (jsonResult == null) {
                    final JsonArray jsonResults = json.getAsJsonObject().getAsJsonArray("results");
                    // Only the first result is used; the rest are ignored.
                    response.setSearchDetail(getBookingLocation(jsonResults.get(0).getAsJsonObject()));
                } else {
                    response.setSearchDetail(getBookingLocation(jsonResult));
                }

            } catch (Exception e) {
                // don't override error code of response
            }
            return response;
        }
    }

    /**
     * JSON variant: geometry.location with lat and lng, address_components and formatted_address
     * must all be present, or an exception propagates to the deserializer's catch.
     */
    static Address getBookingLocation(JsonObject searchObject) {
        Address bookLocation = new Address();
        JsonObject geometry = searchObject.getAsJsonObject("geometry");
        JsonObject location = geometry.getAsJsonObject("location");
        double longitude = location.get("lng").getAsDouble();
        double latitude = location.get("lat").getAsDouble();
        // Longitude comes first, then latitude, in all three variants.
        double[] geo = new double[]{longitude, latitude};
        bookLocation.setGeo(geo);

        JsonArray addressComponents = searchObject.getAsJsonArray("address_components");
        String country = null;
        String city = null;
        String state = null;
        // A component can carry several types and set several fields; when two components share a
        // type, the later one wins.
        for (JsonElement entry : addressComponents) {
            JsonObject jAddressComponent = entry.getAsJsonObject();
            JsonArray types = jAddressComponent.getAsJsonArray("types");
            for (JsonElement type : types) {
                String jtype = type.getAsString();
                switch (jtype) {
                    case "country":
                        country = jAddressComponent.get("long_name").getAsString();
                        break;

                    case "locality":
                        city = jAddressComponent.get("long_name").getAsString();
                        break;

                    case "postal_code":
                        // The zip code goes straight onto the Address, and the city key below
                        // reads it back through getZipCode.
                        String zipCode = jAddressComponent.get("long_name").getAsString();
                        bookLocation.setZipCode(zipCode);
                        break;

                    case "administrative_area_level_1":
                        state = jAddressComponent.get("long_name").getAsString();
                        break;

                    default:
                        break;
                }
            }
        }

        String fullAddress = searchObject.get("formatted_address").getAsString();
        if (!TextUtils.isEmpty(country)) {
            // Removes every occurrence of ", " plus the country's long name, e.g. "1 High St,
            // Leeds, United Kingdom" with country "United Kingdom" gives "1 High St, Leeds".
            // Nothing changes if the formatted address spells the country differently.
            fullAddress = fullAddress.replace(", " + country, "");
        }
        bookLocation.setAddress(fullAddress);
        // vicinity is optional and stays unset when absent.
        if (searchObject.has("vicinity")) {
            String vicinity = searchObject.get("vicinity").getAsString();
            bookLocation.setVicinity(vicinity);
        }

        // Missing parts become empty strings but keep their separators, so zip "LS1", city
        // "Leeds", no state and country "United Kingdom" give "LS1_Leeds__United Kingdom". setCity
        // stores this key, not the plain city name.
        String cityKey = (TextUtils.isEmpty(bookLocation.getZipCode()) ? "" : bookLocation.getZipCode())
                + "_" + (TextUtils.isEmpty(city) ? "" : city)
                + "_" + (TextUtils.isEmpty(state) ? "" : state)
                + "_" + (TextUtils.isEmpty(country) ? "" : country);
        bookLocation.setCity(cityKey);
        return bookLocation;
    }

    /**
     * Client-library variant: a null geometry leaves geo unset, and no vicinity is set.
     */
    public static Address getBookingLocation(GeocodingResult searchObject) {
        Address bookLocation = new Address();
        Geometry geometry = searchObject.geometry;
        if (geometry != null) {
            double longitude = geometry.location.lng;
            double latitude = geometry.location.lat;
            double[] geo = new double[]{longitude, latitude};
            bookLocation.setGeo(geo);
        }

        AddressComponent[] addressComponents = searchObject.addressComponents;
        String country = null;
        String city = null;
        String state = null;
        for (AddressComponent addressCompponent : addressComponents) {
            for (AddressComponentType type : addressCompponent.types) {
                // Matches the type's string form against the same type names the JSON variant
                // uses.
                switch (type.toString()) {
                    case "country":
                        country = addressCompponent.longName;
                        break;

                    case "locality":
                        city = addressCompponent.longName;
                        break;

                    case "administrative_area_level_1":
                        state = addressCompponent.longName;
                        break;

                    case "postal_code":
                        String zipCode = addressCompponent.longName;
                        bookLocation.setZipCode(zipCode);
                        break;

                    default:
                        break;
                }
            }
        }

        String fullAddress = searchObject.formattedAddress;
        if (!TextUtils.isEmpty(country)) {
            fullAddress = fullAddress.replace(", " + country, "");
        }
        String cityKey = (TextUtils.isEmpty(bookLocation.getZipCode()) ? "" : bookLocation.getZipCode())
                + "_" + (TextUtils.isEmpty(city) ? "" : city)
                + "_" + (TextUtils.isEmpty(state) ? "" : state)
                + "_" + (TextUtils.isEmpty(country) ? "" : country);
        bookLocation.setCity(cityKey);
        bookLocation.setAddress(fullAddress);

        return bookLocation;
    }

    /**
     * PlaceDetails variant: same mapping as above, plus the vicinity copied as given, which may be
     * null.
     */
    public static Address getBookingLocation(PlaceDetails searchObject) {
        Address bookLocation = new Address();
        Geometry geometry = searchObject.geometry;
        if (geometry != null) {
            double longitude = geometry.location.lng;
            double latitude = geometry.location.lat;
            double[] geo = new double[]{longitude, latitude};
            bookLocation.setGeo(geo);
        }

        AddressComponent[] addressComponents = searchObject.addressComponents;
        String country = null;
        String city = null;
        String state = null;
        for (AddressComponent addressCompponent : addressComponents) {
            for (AddressComponentType type : addressCompponent.types) {
                switch (type.toString()) {
                    case "country":
                        country = addressCompponent.longName;
                        break;

                    case "locality":
                        city = addressCompponent.longName;
                        break;

                    case "administrative_area_level_1":
                        state = addressCompponent.longName;
                        break;

                    case "postal_code":
                        String zipCode = addressCompponent.longName;
                        bookLocation.setZipCode(zipCode);
                        break;

                    default:
                        break;
                }
            }
        }

        String fullAddress = searchObject.formattedAddress;
        if (!TextUtils.isEmpty(country)) {
            fullAddress = fullAddress.replace(", " + country, "");
        }
        bookLocation.setAddress(fullAddress);
        bookLocation.setVicinity(searchObject.vicinity);
        String cityKey = (TextUtils.isEmpty(bookLocation.getZipCode()) ? "" : bookLocation.getZipCode())
                + "_" + (TextUtils.isEmpty(city) ? "" : city)
                + "_" + (TextUtils.isEmpty(state) ? "" : state)
                + "_" + (TextUtils.isEmpty(country) ? "" : country);
        bookLocation.setCity(cityKey);

        return bookLocation;
    }

    private Address searchDetail;

    public Address getSearchDetail() {
        return searchDetail;
    }

    public void setSearchDetail(Address searchDetail) {
        this.searchDetail = searchDetail;
    }
}
