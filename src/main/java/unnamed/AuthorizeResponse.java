/*
 * Gson fills the private fields by name from the login reply text, and only the return code can be
 * changed afterwards.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * The reply to "register" / "registerUsername", flat: returnCode (1 logged in, 0 server
 * unavailable, 6 maintenance, 7 update needed, 10 message in msg, 11 password needed, 14 test
 * servers in userInfo), the driver's userInfo, operation and rvsSetting, the app revision the
 * server expects (currentRev), the image server address (imagesUrl), the map provider token and
 * whether the fleet asks drivers for a password (driver). A response made without arguments has
 * return code -1: the login got no reply.
 */
public class AuthorizeResponse {

    private int returnCode;
    private String msg;
    private UserInfo userInfo;
    private DriverStatusEvent operation;
    private RvsSetting rvsSetting;
    private String currentRev;
    private String imagesUrl;
    private String tokenMapProvider;
    private boolean driver;

    /**
     * Gson uses this constructor when it exists, so a reply lacking returnCode keeps -1 instead of
     * Java's default 0.
     */
    public AuthorizeResponse() {
        this.returnCode = -1;
    }

    /**
     * Lets the app build a reply itself from a code and revision, with every other field null or
     * false.
     */
    public AuthorizeResponse(int returnCode, String currentRev) {
        this.returnCode = returnCode;
        this.currentRev = currentRev;
    }

    public static AuthorizeResponse get(Object json) {
        // String.valueOf lets a JSONObject or a string be passed; a null argument becomes the text
        // "null", which Gson reads as a null result.
        return new Gson().fromJson(String.valueOf(json), AuthorizeResponse.class);
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getMsg() {
        return msg;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public DriverStatusEvent getOperation() {
        return operation;
    }

    public RvsSetting getRvsSetting() {
        return rvsSetting;
    }

    public String getCurrentRev() {
        return currentRev;
    }

    public String getImagesUrl() {
        return imagesUrl;
    }

    public String getTokenMapProvider() {
        return tokenMapProvider;
    }

    public boolean isDriver() {
        return driver;
    }
}
