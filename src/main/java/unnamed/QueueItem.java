/*
 * Read-only: id and name have no setters and stay null unless filled from outside.
 */
package unnamed;

/**
 * A taxi-stand queue from "getListQueue".
 */
public class QueueItem {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
