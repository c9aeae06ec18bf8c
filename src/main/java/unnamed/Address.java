/*
 * A place parsed from and written to JSON with Gson, either singly or as a list. The coordinate
 * getters swap geo's order into latitude and longitude.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

/**
 * A pickup, destination or searched place. geo holds longitude first, then latitude, as dispatch
 * and the geocoder give it. Serializable so it can ride in an Intent inside SearchDetailHolder.
 */
public class Address implements Serializable {

    private String bookId;
    private String address;
    private String vicinity;
    private String zipCode;
    // zip_city_state_country, see GeocodeResponse.
    private String city;
    private String timezone;
    /**
     * It needs at least two entries before getLatLng or getLatLngString is called. Index 0 is
     * longitude and index 1 is latitude.
     */
    private double[] geo;
    private double distanceTour;

    public static Address get(Object json) {
        // String.valueOf accepts a JSON object or its text alike. A null argument becomes "null",
        // which Gson parses to null.
        return new Gson().fromJson(String.valueOf(json), Address.class);
    }

    public static List<Address> getList(Object json) {
        return new Gson().fromJson(String.valueOf(json), new TypeToken<List<Address>>() {
        }.getType());
    }

    /**
     * The JSON array text of the given addresses.
     */
    public static String to(List<Address> addresses) {
        return new Gson().toJson(addresses);
    }

    public LatLng getLatLng() {
        // For example, geo of [106.7, 10.8] gives LatLng(10.8, 106.7).
        return new LatLng(geo[1], geo[0]);
    }

    /**
     * "latitude,longitude", the form the map relay takes.
     */
    public String getLatLngString() {
        // With the same geo this gives "10.8,106.7".
        return geo[1] + "," + geo[0];
    }

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String vicinity) {
        this.vicinity = vicinity;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setGeo(double[] geo) {
        this.geo = geo;
    }

    public void setDistanceTour(double distanceTour) {
        this.distanceTour = distanceTour;
    }
}
