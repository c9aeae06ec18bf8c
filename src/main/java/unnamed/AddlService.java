/*
 * One service with its name, fee and active flag. Booking JSON is parsed into a list of these, and
 * setActive is the only way the code changes one.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * An additional service on a booking (child seat, extra luggage...). Only active ones are shown
 * and charged.
 */
public class AddlService {

    private String name;
    private double fee;
    private boolean active;

    /**
     * Reads the JSON array text of a booking's "services".
     */
    public static List<AddlService> get(String json) {
        // The anonymous TypeToken keeps the element type, so Gson builds AddlService objects
        // rather than maps. Gson returns null for null input.
        return new Gson().fromJson(json, new TypeToken<List<AddlService>>() {
        }.getType());
    }

    public String getName() {
        return name;
    }

    public double getFee() {
        return fee;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
