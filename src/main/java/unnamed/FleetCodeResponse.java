/*
 * Holds the reply to DriverApi.checkFleetCode, which is filled from the JSON, since the class has
 * getters only. A key the server omits reads as 0 or false, so a missing "active" reads as
 * inactive and a missing "password" as no password.
 */
package unnamed;

/**
 * The REST reply to the fleet check: return code 200 for a known fleet, whether it is active,
 * whether its drivers sign in with a password and an SMS code, how they register (regBy 1 by
 * user name) and the log level the app should use.
 */
public class FleetCodeResponse {

    private int returnCode;
    private boolean active;
    private boolean password;
    private boolean smsVerifyDriver;
    private int regBy;
    private int logLevel;

    public int getReturnCode() {
        return returnCode;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPassword() {
        return password;
    }

    public boolean isSmsVerifyDriver() {
        return smsVerifyDriver;
    }

    public int getRegBy() {
        return regBy;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
