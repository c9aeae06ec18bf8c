/*
 * Mutable holder of a card holder's first and last name, filled by setters and read back by
 * getters with no checks.
 */
package unnamed;

/**
 * The card holder's name as track 1 of a swiped card gives it.
 */
public class CardAddress {
    private String firstName;
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
}
