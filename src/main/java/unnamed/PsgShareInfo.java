/*
 * Mutable holder set field by field. getGeo and setGeo pass the array itself, so a change to that
 * array changes this info. geo is null until set, and its length is not checked.
 */
package unnamed;

/**
 * The passenger's shared location for a booking; geo is [longitude, latitude]. timeOut is set
 * when no update came within 30 s.
 */
public class PsgShareInfo {
    private String bookId;
    private boolean shareLocation;
    private boolean timeOut;
    private double[] geo;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public boolean isShareLocation() {
        return shareLocation;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public double[] getGeo() {
        return geo;
    }

    public void setGeo(double[] geo) {
        this.geo = geo;
    }
}
