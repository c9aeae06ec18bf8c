/*
 * Gson fills both fields by name from the reply text; without a returnCode key it reads as 0,
 * never 200.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "editProfile": return code 200 and the stored avatar's path below the image server
 * address.
 */
public class AvatarResponse {

    private int returnCode;
    private String avatar;

    public static AvatarResponse get(Object json) {
        return new Gson().fromJson(String.valueOf(json), AvatarResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public String getAvatar() {
        return avatar;
    }
}
