/*
 * Builds the JSON payloads the driver app emits over its socket, with one static factory per
 * request. Every factory goes through the json helper, which pairs keys with values in the order
 * given. Coordinates go through geo, which takes latitude first but puts longitude first in the
 * array. Nothing is kept between calls, and each method returns a new object.
 */
package unnamed;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payloads of the socket requests. Pages are asked for by "offset" and "limit", amounts by
 * "currencyISO", and positions as "geo": [longitude, latitude]. A null value leaves its key out.
 */
public final class ReceiptRequests {

    private ReceiptRequests() {
    }

    /**
     * Takes alternating key and value arguments, so the count must be even and every even slot
     * must be a String. For ("limit", 20, "offset", 40) the loop runs with i = 0 and i = 2 and
     * yields {"limit":20,"offset":40}.
     */
    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static JSONArray geo(double latitude, double longitude) {
        JSONArray geo = new JSONArray();
        // JSONArray.put(double) throws on NaN or infinite values. A NaN longitude leaves the array
        // empty, and a NaN latitude leaves only the longitude.
        try {
            geo.put(longitude);
            geo.put(latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return geo;
    }

    /**
     * Login ("register" by the full phone number, "registerUsername" by user name) for the stored
     * fleet. The deviceToken key is always there (empty when no token is known); password only
     * when set.
     */
    public static JSONObject getJSONAuthorise(UserInfo userInfo, boolean isRegUsername, Context context) {
        String deviceToken = userInfo.getDeviceToken();
        UserInfo.PhoneFormat phone = userInfo.getPhoneFormat();
        // Username login reads the user name. Otherwise it reads the full phone number, or null
        // when no phone format is stored, and the null drops the key.
        String login = isRegUsername ? userInfo.getUserName() : phone == null ? null : phone.getFull();
        // The same flag picks the key "username" or "phone", so the payload carries at most one of
        // the two.
        return json("fleetId", DeviceDatabase.getInstance(context).getFleetId(),
                isRegUsername ? "username" : "phone", login,
                "password", userInfo.getPassword(),
                "deviceToken", deviceToken == null ? "" : deviceToken,
                "ime", AppUtils.getDeviceId(context),
                "platform", "android",
                "rv", "4.6.2600");
    }

    public static JSONObject getJSONGetListTrip(int limit, int offset) {
        // For paging with limit 20, the second page asks for offset 20.
        return json("limit", limit, "offset", offset);
    }

    public static JSONObject getJSONAddSignature(String signature, String bookId) {
        return json("bookId", bookId, "signature", signature);
    }

    /** "editProfile" with a new avatar: the PNG image in Base64. */
    public static JSONObject getJSONUpdatePassengerInfo(String avatar) {
        return json("avatar", avatar);
    }

    public static JSONObject getJSONGetFleetInfo(String fleetId, String vehicleType, String corporateId) {
        return json("fleetId", fleetId, "vehicleType", vehicleType, "corporateId", corporateId);
    }

    public static JSONObject getJSONGetIconOnMap(String fleetId, String vehicleType) {
        return json("fleetId", fleetId, "vehicleType", vehicleType);
    }

    public static JSONObject getJSONGetListQueue(String fleetId, double latitude, double longitude) {
        return json("fleetId", fleetId, "geo", geo(latitude, longitude));
    }

    public static JSONObject getJSONGetJoinQueue(String queueId, double latitude, double longitude) {
        return json("queueId", queueId, "geo", geo(latitude, longitude));
    }

    /** Also the payload of "getPosition". */
    public static JSONObject getJSONGetLeaveQueue(String queueId) {
        return json("queueId", queueId);
    }

    public static JSONObject getJSONGetListReceipt(int offset, String userId, String fleetId, int status, int limit) {
        // The argument order differs from the key order: offset is the first argument but the
        // fourth key in the payload.
        return json("userId", userId, "fleetId", fleetId, "status", status, "offset", offset, "limit", limit);
    }

    /** paymentType is the report's payment filter, 0 for all. */
    public static JSONObject getJSONGetListReport(String userId, String fleetId, String startDate, String endDate,
                                                  int paymentType, int offset, int limit, String currencyISO) {
        return json("userId", userId, "fleetId", fleetId, "startDate", startDate, "endDate", endDate,
                "paymentType", paymentType, "offset", offset, "limit", limit, "currencyISO", currencyISO);
    }

    public static JSONObject getJSONSendReport(String email, String startDate, String endDate, int paymentType,
                                               String currencyISO) {
        return json("email", email, "startDate", startDate, "endDate", endDate,
                "paymentType", paymentType, "currencyISO", currencyISO);
    }

    public static JSONObject getJSONGetListSettlement(int offset, int limit, String currencyISO) {
        return json("offset", offset, "limit", limit, "currencyISO", currencyISO);
    }

    /**
     * A chat packet to the passenger (body is the text), or with a null body the acknowledgement
     * of the passenger's packet id.
     */
    public static JSONObject getJSONSendMessage(String userId, String fleetId, String bookId, String phone,
                                                String body, String id, String bookFrom) {
        return json("userId", userId, "fleetId", fleetId, "bookId", bookId, "phone", phone,
                "body", body, "id", id, "bookFrom", bookFrom);
    }
}
