/*
 * Pair of static exact inverses, so decrypt(encrypt(s)) gives s back for any string; NO_WRAP keeps
 * the stored text on one line.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Turns the stored password into the text kept in the settings table and back. It is a plain
 * reversible encoding (Base64 of the UTF-8 bytes) that keeps any password a valid column value;
 * it hides nothing from a reader of the database. null stays null.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String encrypt(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decrypt(String stored) {
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException.
        return stored == null ? null : new String(Base64.decode(stored, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
