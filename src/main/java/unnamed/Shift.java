/*
 * A plain holder for a shift's name and seven per-day strings. Nothing here parses the hours, and
 * a day the server leaves out reads as null.
 */
package unnamed;

/**
 * The driver's shift: its name and the working hours of each weekday as the server words them.
 */
public class Shift {

    private String name;
    /**
     * Three-letter weekday fields, Monday first, each holding a free-form string.
     */
    private String mon;
    private String tue;
    private String wed;
    private String thu;
    private String fri;
    private String sat;
    private String sun;

    public String getName() {
        return name;
    }

    public String getMon() {
        return mon;
    }

    public String getTue() {
        return tue;
    }

    public String getWed() {
        return wed;
    }

    public String getThu() {
        return thu;
    }

    public String getFri() {
        return fri;
    }

    public String getSat() {
        return sat;
    }

    public String getSun() {
        return sun;
    }
}
