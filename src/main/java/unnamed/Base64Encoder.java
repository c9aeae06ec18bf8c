package unnamed;

import android.util.Base64;

public final class Base64Encoder {

    private Base64Encoder() {
    }

    /** Standard Base64 on one line, as the server takes images. */
    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
