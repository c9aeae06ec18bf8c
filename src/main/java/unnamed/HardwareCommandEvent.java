/*
 * An immutable pair of a meter's reply status and the command it answers, both fixed at
 * construction; nothing here checks their format.
 */
package unnamed;

/**
 * A meter's answer (status, such as "|AK", or "|WR" once written) to the command named by its
 * first three characters.
 */
public class HardwareCommandEvent {
    private final String status;
    private final String command;

    public HardwareCommandEvent(String status, String command) {
        this.status = status;
        this.command = command;
    }

    public String getStatus() {
        return status;
    }

    public String getCommand() {
        return command;
    }
}
