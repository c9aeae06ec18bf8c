/*
 * Carries the signed-in driver's profile and login credentials as one mutable object. Fields that
 * have no setter (names, email, driver record, agreement, dispatch, map) can only be filled by
 * reflection-based parsing such as Gson's, as the tests do from JSON, so on an object built by
 * hand they stay null or false. The nested PhoneFormat and DriverInfo mirror nested JSON objects
 * and are read-only for the same reason.
 */
package unnamed;

/**
 * The signed-in driver. The login reply and "getDriverInfo" fill the profile; the app adds the
 * credentials it logged in with (device token, password, user name) and keeps the whole as the
 * saved login. dispatch and map are the test server addresses a return code 14 hands over.
 */
public class UserInfo {

    private String userId;
    private String fleetId;
    private String userName;
    private String password;
    private String deviceToken;
    /**
     * Null until it is set or parsed; the tests fill it only with the full number, through
     * {"phoneFormat":{"full":...}}.
     */
    private PhoneFormat phoneFormat;
    private String firstName;
    private String lastName;
    private String email;
    // Path below the image server address.
    private String avatar;
    /**
     * Null unless the parsed reply carried the nested record, so callers must check it before
     * reading drvId, zoneId or the shift.
     */
    private DriverInfo driverInfo;
    /**
     * Has no setter, so it stays false unless the parsed JSON sets it to true.
     */
    private boolean agreement;
    private String dispatch;
    private String map;

    /**
     * Maps the nested phone object, of which only the "full" field is read; other keys in that
     * object are ignored by the parse.
     */
    public static class PhoneFormat {

        // The number with its country code, e.g. "+12025550123".
        private String full;

        public String getFull() {
            return full;
        }
    }

    /**
     * Read-only record with no constructor or setters, so each of its fields is null unless
     * parsing filled it.
     */
    public static class DriverInfo {

        // National id.
        private String drvId;
        private String zoneId;
        private Shift shift;

        public String getDrvId() {
            return drvId;
        }

        public String getZoneId() {
            return zoneId;
        }

        public Shift getShift() {
            return shift;
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFleetId() {
        return fleetId;
    }

    public void setFleetId(String fleetId) {
        this.fleetId = fleetId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public PhoneFormat getPhoneFormat() {
        return phoneFormat;
    }

    public void setPhoneFormat(PhoneFormat phoneFormat) {
        this.phoneFormat = phoneFormat;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public DriverInfo getDriverInfo() {
        return driverInfo;
    }

    public boolean isAgreement() {
        return agreement;
    }

    public String getDispatch() {
        return dispatch;
    }

    public String getMap() {
        return map;
    }
}
