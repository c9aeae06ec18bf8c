/*
 * Carries the driver's status both as a Gson-filled part of server replies and as a bus event
 * built from a status alone. liked, disLiked and the nested Rating's stars and times travel
 * alongside it. Because one class serves both uses, any field the server omits stays at its Java
 * default: 0, false or null.
 */
package unnamed;

import java.util.List;

/**
 * The driver's "operation" as the server reports it at login and in "getDriverInfo", and the bus
 * event that tells the screens the driver's status changed. Status 1 is available, 2 booked off.
 */
public class DriverStatusEvent {

    private int status;
    // Set when the change needs no end-of-shift toast.
    private boolean ignoreJob;
    // Ids of the bookings the server still has open for the driver.
    private List<String> currentBook;
    private Rating rating;
    private int liked;
    private int disLiked;

    public static class Rating {

        private int stars;
        private int times;

        public int getStars() {
            return stars;
        }

        public void setStars(int stars) {
            this.stars = stars;
        }

        public int getTimes() {
            return times;
        }

        public void setTimes(int times) {
            this.times = times;
        }
    }

    public DriverStatusEvent() {
    }

    /**
     * An event built here has ignoreJob false and currentBook and rating null until they are set.
     */
    public DriverStatusEvent(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isIgnoreJob() {
        return ignoreJob;
    }

    public void setIsIgnoreJob(boolean ignoreJob) {
        this.ignoreJob = ignoreJob;
    }

    /**
     * This is null when the reply had no currentBook, so check it before iterating.
     */
    public List<String> getCurrentBook() {
        return currentBook;
    }

    public Rating getRating() {
        return rating;
    }

    public int getLiked() {
        return liked;
    }

    public void setLiked(int liked) {
        this.liked = liked;
    }

    public int getDisLiked() {
        return disLiked;
    }

    public void setDisLiked(int disLiked) {
        this.disLiked = disLiked;
    }
}
