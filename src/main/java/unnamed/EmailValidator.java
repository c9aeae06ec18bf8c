/*
 * Matches an address against Android's built-in email pattern, and treats null as invalid.
 */
package unnamed;

import android.util.Patterns;

public final class EmailValidator {

    private EmailValidator() {
    }

    public static boolean validate(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
