/*
 * Marked Serializable, which every subclass inherits; a hand-written deserializer fills status
 * through the public setter.
 */
package unnamed;

import java.io.Serializable;

/**
 * Base of the map relay's replies. status is the relay's word for the outcome; only "OK" counts
 * as success.
 */
public class BaseResponse implements Serializable {

    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
