/*
 * Keeps the state of a dispatch service in memory and answers each socket event with a Reply, an
 * event name plus data, built by handle from the request and that state. The fleets, drivers,
 * vehicles, places and passengers come from fleet.json; bookings, receipts, queue membership and
 * each driver's status build up at run time. A successful register or registerUsername in
 * authorize sets the one current driver, and most later events read that driver and its fleet.
 * Before that login, those events answer with failure codes or fall back to the first fleet in the
 * data. A booking moves through numeric status values: createOffer sets 1, startTrip 2, pickup 3,
 * a drop 4, complete 7 and cancel 8. dropped stores a receipt, complete replaces it with a closed
 * one, and tickets, report, summary and settlements read those receipts, with handle and most
 * control methods synchronized on the instance so socket events and outside calls do not
 * interleave.
 */
package dispatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * Stand-in for the fleet's dispatch server: its state (fleets, drivers, vehicles, bookings,
 * queues, receipts), loaded from fleet.json and kept in memory, and the reply to each socket
 * event the driver app sends, built from the request and that state. No dispatch logic beyond
 * what the app's events need.
 */
public class Dispatcher {

    /** What goes back to the app: the event to emit and its data. */
    static class Reply {
        final String event;
        final Object data;

        Reply(String event, Object data) {
            this.event = event;
            this.data = data;
        }
    }

    private final DispatchServer server;
    private final JSONObject data;
    private final JSONObject settings;
    private final Map<String, JSONObject> bookings = new LinkedHashMap<>();
    private final List<JSONObject> receipts = new ArrayList<>();
    private final Map<String, List<String>> queueMembers = new HashMap<>();
    private final Map<String, Integer> driverStatus = new HashMap<>();
    private final Set<String> verifiedDevices = new HashSet<>();
    private final Set<String> agreements = new HashSet<>();
    private final Random random = new Random();
    private JSONObject driver;
    private double[] driverLocation;
    private int sequence = 1000;
    private int revision = 1;
    private String smsCode;
    private Integer forcedRegisterCode;
    private String forcedRegisterMessage;
    private String[] redirect;
    volatile boolean cardApproved;

    Dispatcher(DispatchServer server) {
        this.server = server;
        this.data = Json.parse(readData());
        this.settings = data.optJSONObject("settings");
        JSONArray stored = data.optJSONArray("receipts");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject r = stored.optJSONObject(i);
            JSONObject receipt = Json.merge(r, Json.obj(
                    "pickup", address(place(r.optString("pickupPlace"))),
                    "destination", address(place(r.optString("destinationPlace")))));
            receipts.add(receipt);
        }
    }

    /** fleet.json beside this class on the class path, else stubs/dispatch/fleet.json from the checkout. */
    private static String readData() {
        try (InputStream in = Dispatcher.class.getResourceAsStream("fleet.json")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return new String(Files.readAllBytes(Paths.get("stubs", "dispatch", "fleet.json")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data fleet.json not found", e);
        }
    }

    // ---- control and state access ----

    public synchronized JSONObject booking(String bookId) {
        return bookings.get(bookId);
    }

    public synchronized List<JSONObject> bookings() {
        return new ArrayList<>(bookings.values());
    }

    public synchronized List<JSONObject> receipts() {
        return new ArrayList<>(receipts);
    }

    /** Stores a receipt as it stands, e.g. a past closed trip for the history. */
    public synchronized void addReceipt(JSONObject receipt) {
        receipts.add(receipt);
    }

    /** The driver logged in on the socket, or null. */
    public synchronized JSONObject driver() {
        return driver;
    }

    /** 1 available, 2 off, as the app's status. */
    public synchronized int driverStatus() {
        return driver == null ? 2 : status(driver);
    }

    public synchronized void setDriverStatus(int status) {
        if (driver != null) {
            driverStatus.put(driver.optString("userId"), status);
        }
    }

    /** The last SMS code sent, as the driver would read it on the phone. */
    public synchronized String smsCode() {
        return smsCode;
    }

    /** The queue position of the driver (1 = first), or 0 when not queued. */
    public synchronized int queuePosition() {
        return driver == null ? 0 : position(driver.optString("userId"));
    }

    /** Next register replies answer this return code (0, 6, 7, 8, 10 ...) until cleared with null. */
    public synchronized void forceRegisterCode(Integer code, String message) {
        forcedRegisterCode = code;
        forcedRegisterMessage = message;
    }

    /** Answers the next register with code 14, pointing the app at these dispatch and map addresses. */
    public synchronized void redirectNextLogin(String dispatchUrl, String mapUrl) {
        redirect = new String[]{dispatchUrl, mapUrl};
    }

    /** The server version the app is told in each login reply. */
    public synchronized void setCurrentRev(String rev) {
        Json.put(settings, "currentRev", rev);
    }

    // ---- events ----

    synchronized Reply handle(String event, Object payload) {
        JSONObject req = Json.asObject(payload);
        switch (event) {
            case "register":
                return same(event, authorize(req, false));
            case "registerUsername":
                return same(event, authorize(req, true));
            case "getDriverInfo":
                return same(event, driverInfo());
            case "getMyTrips":
                return same(event, myTrips());
            case "buzz":
                return same(event, Json.obj("code", 1, "time", System.currentTimeMillis()));
            case "f1":
                return same(event, location(payload));
            case "hwMeterStatus":
                return same(event, Json.obj("code", 1, "status", req.optBoolean("status")));
            case "logout":
                logout();
                return same(event, Json.obj("code", 1, "returnCode", 1));
            case "agreement":
                if (driver != null) {
                    agreements.add(driver.optString("userId"));
                }
                return same(event, Json.obj("code", 1));
            case "getTokenMapProvider":
                return same(event, Json.obj("code", 1, "tokenMapProvider", settings.optString("tokenMapProvider")));
            case "bookIn":
                return same(event, bookIn());
            case "bookOff":
                setDriverStatus(2);
                leaveQueue();
                return same(event, 1);
            case "getListQueue":
                return same(event, queues());
            case "joinQueue":
                return same(event, joinQueue(req));
            case "getPosition":
                return same(event, String.valueOf(queuePosition()));
            case "leaveQueue":
                leaveQueue();
                return same(event, Json.obj("code", 1));
            case "cabHailing":
                return same(event, cabHailing(req));
            case "getBannerAds":
                return same(event, Json.obj("returnCode", 200, "response", ofFleet("banners")));
            case "checkDriverBalance":
                return same(event, balance());
            case "getCars":
                return same(event, cars());
            case "setVehicle":
                return same(event, setVehicle(payload));
            case "accept":
                return same(event, accept(bookId(payload)));
            case "decline":
                cancel(bookId(payload));
                return same(event, Json.obj("code", 1, "returnCode", 1, "bookId", bookId(payload)));
            case "busy":
                cancel(bookId(payload));
                return null;
            case "startTrip":
                return same(event, startTrip(bookId(payload)));
            case "arrive":
                return same(event, update(bookId(payload), "arrived", true));
            case "pickup":
                return same(event, pickup(bookId(payload)));
            case "noShow":
                cancel(bookId(payload));
                return same(event, cancelReply(bookId(payload), 1));
            case "cancel":
                cancel(bookId(payload));
                return new Reply("cancelResult", cancelReply(bookId(payload), 1));
            case "getMaskedPhoneNumber":
                return same(event, Json.arr(fleet().optString("maskedPhone")));
            case "getFlightInfo":
                return same(event, flightInfo(req));
            case "chat":
                return new Reply("ack", Json.obj("id", req.optString("id"), "bookId", req.optString("bookId")));
            case "drop":
                return same(event, drop(req));
            case "getFleetInfo":
                return same(event, Json.merge(fleet(), Json.obj("returnCode", 1)));
            case "getFleetFareForHW":
                return same(event, meterFare(req));
            case "updateBDestination":
                return same(event, updateDestination(req, "destination", req));
            case "updateBExtraDestination":
                return same(event, updateDestination(req, "extraDestination", req.optJSONArray("extraDestination")));
            case "getSOSPhoneNumber":
                return same(event, Json.obj("SOSPhoneNumber", fleet().optString("sosPhone")));
            case "sos":
                return same(event, Json.obj("code", 1, "bookId", req.optString("bookId")));
            case "getIconMapAndFactor":
                return same(event, Json.obj("iconOnMap", "/images/icons/" + vehicle().optString("type", "car") + ".png", "ft", 1.0));
            case "complete":
            case "payForHardWare":
                return new Reply("completeResult", complete(req));
            case "disableMeter":
                return same(event, Json.obj("code", 1, "status", req.optBoolean("status")));
            case "addSignature":
                return same(event, Json.obj("returnCode", booking(bookId(payload)) != null || receipt(bookId(payload)) != null ? 200 : 404));
            case "listTicketsByUserAndStatus":
                return same(event, tickets(req));
            case "editProfile":
                return same(event, editProfile(req));
            case "changePassword":
                return same(event, changePassword(req));
            case "listTicketsReport":
                return same(event, report(req));
            case "sendMailApp": {
                String email = req.optString("email", req.optString("emailTo"));
                return same(event, Json.obj("returnCode", email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? 200 : 406, "email", email));
            }
            case "settlementHistory":
                return same(event, settlements(req));
            case "getEarningsSummary":
                return same(event, summary(req));
            default:
                // Acks, the offer echo ("rqJob") and unknown events are only logged.
                return null;
        }
    }

    private static Reply same(String event, Object data) {
        return new Reply(event, data);
    }

    // ---- login ----

    private JSONObject authorize(JSONObject req, boolean byUsername) {
        if (forcedRegisterCode != null) {
            return Json.obj("returnCode", forcedRegisterCode, "msg", forcedRegisterMessage, "currentRev", settings.optString("currentRev"));
        }
        if (redirect != null) {
            JSONObject reply = Json.obj("returnCode", 14, "userInfo", Json.obj("dispatch", redirect[0], "map", redirect[1]));
            redirect = null;
            return reply;
        }
        JSONObject found = findDriver(req, byUsername);
        JSONObject fleet = found == null ? fleetById(req.optString("fleetId")) : fleetById(found.optString("fleetId"));
        if (fleet != null && !fleet.optBoolean("active")) {
            return Json.obj("returnCode", 10, "msg", "The fleet " + fleet.optString("name") + " is not active.");
        }
        if (found == null || !found.optBoolean("active")) {
            return Json.obj("returnCode", 10, "msg", byUsername ? "No driver account has this user name."
                    : "No driver account has this phone number.");
        }
        String password = req.optString("password", null);
        if (fleet.optBoolean("password")) {
            if (password == null || password.isEmpty()) {
                return Json.obj("returnCode", 11, "msg", "Password required.");
            }
            if (!password.equals(found.optString("password"))) {
                return Json.obj("returnCode", 10, "msg", "Incorrect password.");
            }
        }
        String device = req.optString("deviceToken");
        if (fleet.optBoolean("smsVerifyDriver") && !verifiedDevices.contains(found.optString("userId") + "/" + device)) {
            if (smsCode != null && smsCode.equals(req.optString("verifyCode"))) {
                verifiedDevices.add(found.optString("userId") + "/" + device);
                smsCode = null;
            } else {
                smsCode = String.valueOf(1000 + random.nextInt(9000));
                return Json.obj("returnCode", settings.optInt("smsReturnCode"), "msg", "A verification code was sent to " + found.optString("phone"));
            }
        }
        driver = found;
        if (!driverStatus.containsKey(found.optString("userId"))) {
            driverStatus.put(found.optString("userId"), 2);
        }
        return Json.obj("returnCode", 1,
                "currentRev", settings.optString("currentRev"),
                "imagesUrl", server.getBaseUrl(),
                "tokenMapProvider", settings.optString("tokenMapProvider"),
                "driver", true,
                "userInfo", userInfo(),
                "rvsSetting", Json.obj("fleetInfo", revision, "driverInfo", revision, "vehicleType", revision),
                "operation", operation());
    }

    /** The forgot-password request (REST, before login). */
    synchronized JSONObject resetPassword(JSONObject req) {
        JSONObject found = findDriver(req, req.has("username") || req.has("userName"));
        if (found == null) {
            return Json.obj("returnCode", 10, "msg", "No driver account matches.");
        }
        return Json.obj("returnCode", 1, "msg", "Password reset instructions were sent to " + found.optString("phone"));
    }

    private JSONObject findDriver(JSONObject req, boolean byUsername) {
        String name = req.optString("username", req.optString("userName"));
        String phone = digits(req.optString("phone", req.optString("phoneNumber", req.optString("fullPhone"))));
        String fleetId = req.optString("fleetId");
        JSONArray drivers = data.optJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject d = drivers.optJSONObject(i);
            if (!fleetId.isEmpty() && !fleetId.equals(d.optString("fleetId"))) {
                continue;
            }
            String driverPhone = digits(d.optString("phone"));
            boolean match = byUsername ? !name.isEmpty() && name.equalsIgnoreCase(d.optString("username"))
                    : phone.length() >= 6 && (driverPhone.endsWith(phone) || phone.endsWith(driverPhone));
            if (match) {
                return d;
            }
        }
        return null;
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    private JSONObject userInfo() {
        return Json.obj("userId", driver.optString("userId"), "fleetId", driver.optString("fleetId"),
                "phoneFormat", Json.obj("full", driver.optString("phone")), "userName", driver.optString("username"),
                "firstName", driver.optString("firstName"), "lastName", driver.optString("lastName"),
                "email", driver.optString("email"), "avatar", driver.optString("avatar"),
                "agreement", agreements.contains(driver.optString("userId")) || !fleet().optBoolean("agreementRequired"),
                "driverInfo", Json.obj("drvId", driver.optString("drvId"), "zoneId", driver.optString("zoneId"),
                        "shift", driver.optJSONObject("shift")));
    }

    private JSONObject operation() {
        JSONArray current = new JSONArray();
        for (JSONObject b : bookings.values()) {
            if (mine(b) && b.optInt("status") < 7) {
                current.put(b.optString("bookId"));
            }
        }
        String userId = driver.optString("userId");
        String queueId = queueOf(userId);
        return Json.obj("status", status(driver), "currentBook", current, "rating", driver.optJSONObject("rating"),
                "liked", driver.optInt("liked"), "disLiked", driver.optInt("disLiked"), "isInQueue", queueId != null,
                "queueId", queueId, "position", String.valueOf(position(userId)));
    }

    private JSONObject driverInfo() {
        if (driver == null) {
            return Json.obj("returnCode", 10, "msg", "Not logged in.");
        }
        return Json.obj("returnCode", 1, "userInfo", userInfo(), "fleetInfo", fleet(), "operation", operation(),
                "vehicleTypes", vehicleTypes(), "vehicle", vehicle().length() == 0 ? null : vehicle());
    }

    private JSONArray myTrips() {
        JSONArray trips = new JSONArray();
        for (JSONObject b : bookings.values()) {
            if (mine(b) && b.optInt("status") < 7) {
                trips.put(b);
            }
        }
        return trips;
    }

    private JSONObject location(Object payload) {
        if (payload instanceof JSONArray && ((JSONArray) payload).length() >= 2) {
            JSONArray geo = (JSONArray) payload;
            driverLocation = new double[]{geo.optDouble(0), geo.optDouble(1)};
        }
        return Json.obj("code", 1);
    }

    /** The driver's last fix as {lat, lng}, or null before the first "f1". */
    public synchronized double[] driverLocation() {
        return driverLocation;
    }

    // ---- duty, queue, hail, vehicle ----

    private int bookIn() {
        if (driver == null) {
            return 0;
        }
        if (vehicle().length() == 0) {
            return 0;
        }
        setDriverStatus(1);
        return 1;
    }

    private JSONArray queues() {
        JSONArray result = new JSONArray();
        for (Object q : list("queues")) {
            JSONObject queue = (JSONObject) q;
            if (queue.optString("fleetId").equals(fleet().optString("fleetId"))) {
                JSONObject item = Json.merge(queue, Json.obj("size", members(queue.optString("id")).size()));
                if (driverLocation != null) {
                    Json.put(item, "distance", Geo.meters(driverLocation[0], driverLocation[1], queue.optDouble("lat"), queue.optDouble("lng")));
                }
                result.put(item);
            }
        }
        return result;
    }

    private JSONObject joinQueue(JSONObject req) {
        String queueId = req.optString("queueId", req.optString("id"));
        if (driver == null || status(driver) != 1 || !queueExists(queueId)) {
            return Json.obj("code", 0);
        }
        leaveQueue();
        members(queueId).add(driver.optString("userId"));
        return Json.obj("code", 1, "queueId", queueId, "position", String.valueOf(queuePosition()));
    }

    /** Ends the driver's session: off duty, out of the queue. */
    public synchronized void logout() {
        if (driver != null) {
            leaveQueue();
            driverStatus.put(driver.optString("userId"), 2);
        }
        driver = null;
    }

    /** Takes the logged-in driver out of any queue. */
    public synchronized void leaveQueue() {
        if (driver != null) {
            for (List<String> m : queueMembers.values()) {
                m.remove(driver.optString("userId"));
            }
        }
    }

    private boolean queueExists(String queueId) {
        for (Object q : list("queues")) {
            if (((JSONObject) q).optString("id").equals(queueId)) {
                return true;
            }
        }
        return false;
    }

    private List<String> members(String queueId) {
        return queueMembers.computeIfAbsent(queueId, k -> new ArrayList<>());
    }

    private String queueOf(String userId) {
        for (Map.Entry<String, List<String>> e : queueMembers.entrySet()) {
            if (e.getValue().contains(userId)) {
                return e.getKey();
            }
        }
        return null;
    }

    private int position(String userId) {
        String queueId = queueOf(userId);
        return queueId == null ? 0 : members(queueId).indexOf(userId) + 1;
    }

    private JSONObject cabHailing(JSONObject req) {
        if (!fleet().optBoolean("carHailing")) {
            return Json.obj("code", -1);
        }
        if (driver == null || status(driver) != 1) {
            return Json.obj("code", 2);
        }
        JSONObject pickup = req.optJSONObject("pickup");
        JSONArray geo = pickup == null ? null : pickup.optJSONArray("geo");
        if (geo == null || Geo.meters(geo.optDouble(1), geo.optDouble(0), nearest(geo.optDouble(1), geo.optDouble(0))) > 50000) {
            return Json.obj("code", 3);
        }
        leaveQueue();
        String bookId = "H" + (++sequence);
        JSONObject booking = Json.merge(req, Json.obj("bookId", bookId, "fleetId", fleet().optString("fleetId"),
                "status", 3, "driverId", driver.optString("userId"), "accepted", true, "tip", 0,
                "psgName", "Street hail", "currencyISO", fleet().optString("currencyISO"),
                "services", new JSONArray(), "serviceActive", false));
        bookings.put(bookId, booking);
        return Json.obj("code", 1, "bookId", bookId, "tip", 0,
                "request", Json.obj("serviceActive", false, "services", new JSONArray()));
    }

    private JSONObject balance() {
        double balance = driver == null ? 0 : driver.optDouble("balance", 0);
        String currency = fleet().optString("currencyISO");
        return Json.obj("code", balance >= fleet().optDouble("minBalance", 0), "zoneCurrencyISO", currency,
                "driverDeposit", Json.obj("valueByCurrencies", Json.arr(Json.obj("currencyISO", currency, "value", String.valueOf(balance)))));
    }

    /** The fleet's cars as "getCars" lists them: _id, plate, number and the type by name. */
    private JSONArray cars() {
        JSONArray cars = new JSONArray();
        for (Object v : ofFleetList("vehicles")) {
            JSONObject vehicle = (JSONObject) v;
            cars.put(Json.obj("_id", vehicle.optString("vehicleId"), "plateNumber", vehicle.optString("plateNumber"),
                    "vhcId", vehicle.optString("vhcId"), "type", Json.obj("name", vehicle.optString("type"))));
        }
        return cars;
    }

    private JSONObject setVehicle(Object payload) {
        String vehicleId = payload instanceof JSONObject ? ((JSONObject) payload).optString("_id") : String.valueOf(payload);
        for (Object v : ofFleetList("vehicles")) {
            JSONObject vehicle = (JSONObject) v;
            if (vehicle.optString("vehicleId").equals(vehicleId) && driver != null) {
                Json.put(driver, "vehicleId", vehicleId);
                return Json.obj("code", 1, "vehicle", vehicle);
            }
        }
        return Json.obj("code", 0);
    }

    // ---- bookings ----

    /** A new offered booking near the driver, from the data file's places and passengers. */
    synchronized JSONObject createOffer(JSONObject overrides) {
        JSONArray places = data.optJSONArray("places");
        JSONObject from = driverLocation == null ? places.optJSONObject(0) : nearest(driverLocation[0], driverLocation[1]);
        int index = 0;
        for (int i = 0; i < places.length(); i++) {
            if (places.optJSONObject(i) == from) {
                index = i;
            }
        }
        JSONObject to = places.optJSONObject((index + 1 + sequence % (places.length() - 1)) % places.length());
        JSONArray passengers = data.optJSONArray("passengers");
        JSONObject psg = passengers.optJSONObject(sequence % passengers.length());
        // Numeric, as dispatch numbers its bookings (the pickup screen parses the id as an int).
        String bookId = String.valueOf(++sequence);
        JSONObject fleet = fleet();
        JSONObject pickup = address(from);
        JSONObject destination = address(to);
        double km = Geo.meters(from.optDouble("lat"), from.optDouble("lng"), to.optDouble("lat"), to.optDouble("lng")) / 1000;
        JSONObject tariff = fleet.optJSONObject("tariff");
        double fare = tariff == null ? 0 : Math.max(tariff.optDouble("minimum"), tariff.optDouble("base") + km * tariff.optDouble("perKm"));
        String type = vehicle().optString("type", "Sedan");
        JSONObject booking = Json.obj("bookId", bookId, "fleetId", fleet.optString("fleetId"), "status", 1,
                "pickUpTime", "", "offerInterval", String.valueOf(settings.optInt("offerInterval")),
                "pickup", pickup, "destination", destination, "extraDestination", new JSONArray(),
                "psgName", psg.optString("name"), "psgPhone", psg.optString("phone"), "psgUserId", psg.optString("userId"),
                "psgFleetId", psg.optString("fleetId"), "bookFrom", "app", "vehicleType", type,
                "currencyISO", fleet.optString("currencyISO"), "fare", Math.round(fare * 100) / 100.0, "note", "",
                "services", new JSONArray(), "serviceActive", false, "typeMode", 0, "pricingType", 0,
                "promoValue", "", "corporateId", "", "rank", 0, "canceled", 0, "dispatchRideSharing", false,
                "ident", "", "departureTime", 0, "arrivalTime", 0, "accepted", false);
        booking = Json.merge(booking, overrides);
        Json.put(booking, "request", Json.obj("pickup", booking.opt("pickup"), "destination", booking.opt("destination"),
                "extraDestination", booking.opt("extraDestination"), "pickUpTime", booking.opt("pickUpTime"),
                "vehicleTypeRequest", booking.opt("vehicleType"), "note", booking.opt("note"),
                "services", booking.opt("services"), "moreInfo", Json.obj("flightInfo", Json.obj(
                        "ident", booking.opt("ident"), "airline", booking.opt("airline"), "flightNumber", booking.opt("flightNumber"),
                        "departuretime", booking.opt("departureTime"), "arrivaltime", booking.opt("arrivalTime")))));
        Json.put(booking, "psgInfo", Json.obj("fullName", psg.optString("name"), "phone", psg.optString("phone"), "userId", psg.optString("userId")));
        bookings.put(bookId, booking);
        return booking;
    }

    /** A push with an ack id, as dispatch wraps its notices: {id, info}. */
    synchronized JSONObject wrap(JSONObject info) {
        return Json.obj("id", "ntf-" + (++sequence), "info", info);
    }

    synchronized void acceptBooking(String bookId) {
        JSONObject b = bookings.get(bookId);
        if (b != null && driver != null) {
            Json.put(b, "accepted", true);
            Json.put(b, "driverId", driver.optString("userId"));
        }
    }

    private JSONObject accept(String bookId) {
        JSONObject b = bookings.get(bookId);
        if (b == null || b.optInt("canceled") == 1 || (b.optBoolean("accepted") && !mine(b))) {
            return Json.obj("code", 0, "returnCode", 0, "bookId", bookId);
        }
        acceptBooking(bookId);
        return Json.obj("code", 1, "returnCode", 1, "bookId", bookId, "booking", b);
    }

    /** Ends a booking for this driver (declined, busy, no-show or cancelled). */
    synchronized void cancel(String bookId) {
        JSONObject b = bookings.get(bookId);
        if (b != null) {
            Json.put(b, "canceled", 1);
            Json.put(b, "status", 8);
        }
    }

    synchronized JSONObject cancelReply(String bookId, int code) {
        return Json.obj("returnCode", code, "bookId", bookId, "onShift", driverStatus() == 1);
    }

    private JSONObject startTrip(String bookId) {
        JSONObject b = bookings.get(bookId);
        if (b == null || b.optInt("canceled") == 1) {
            return Json.obj("code", 0, "bookId", bookId);
        }
        for (JSONObject other : bookings.values()) {
            if (other != b && mine(other) && (other.optInt("status") == 2 || other.optInt("status") == 3)) {
                return Json.obj("code", 2, "bookId", bookId);
            }
        }
        leaveQueue();
        return update(bookId, "status", 2);
    }

    private JSONObject pickup(String bookId) {
        JSONObject b = bookings.get(bookId);
        if (b == null || b.optInt("canceled") == 1) {
            return Json.obj("returnCode", 0, "bookId", bookId);
        }
        Json.put(b, "status", 3);
        Json.put(b, "pickupTime", now());
        return Json.obj("returnCode", 1, "bookId", bookId);
    }

    /** Sets one field of a booking; code 0 when there is no such booking. */
    synchronized JSONObject update(String bookId, String key, Object value) {
        JSONObject b = bookings.get(bookId);
        if (b == null) {
            return Json.obj("code", 0, "bookId", bookId);
        }
        Json.put(b, key, value);
        return Json.obj("code", 1, "bookId", bookId);
    }

    synchronized void applyEdit(String bookId, JSONObject request) {
        JSONObject b = bookings.get(bookId);
        if (b != null) {
            bookings.put(bookId, Json.merge(b, request));
        }
    }

    private JSONObject updateDestination(JSONObject req, String key, Object value) {
        JSONObject b = bookings.get(req.optString("bookId"));
        if (b == null) {
            for (JSONObject other : bookings.values()) {
                if (mine(other) && other.optInt("status") == 3) {
                    b = other;
                }
            }
        }
        if (b == null) {
            return Json.obj("code", 0);
        }
        if ("destination".equals(key)) {
            JSONObject address = Json.copy(req);
            address.remove("bookId");
            value = address;
        }
        Json.put(b, key, value);
        return Json.obj("code", 1, "bookId", b.optString("bookId"));
    }

    private JSONObject flightInfo(JSONObject req) {
        String ident = req.optString("ident");
        long departure = req.optLong("departuretime");
        for (Object f : list("flights")) {
            JSONObject flight = (JSONObject) f;
            if (flight.optString("ident").equalsIgnoreCase(ident)) {
                long arrival = departure + flight.optLong("durationMin") * 60;
                boolean landed = arrival * 1000 < System.currentTimeMillis();
                return Json.obj("ident", ident, "terminal_orig", flight.optString("terminal_orig"),
                        "gate_orig", flight.optString("gate_orig"), "terminal_dest", flight.optString("terminal_dest"),
                        "gate_dest", flight.optString("gate_dest"), "filed_departuretime", departure,
                        "actualdeparturetime", departure, "estimatedarrivaltime", arrival,
                        "histories", Json.arr(Json.obj("long_desc", "From " + flight.optString("from"),
                                "eventcode", landed ? "arrival" : "departure",
                                "flight", Json.obj("filed_arrivaltime", arrival))));
            }
        }
        return Json.obj("ident", ident, "histories", new JSONArray());
    }

    /** An incoming passenger message for the booking, with the id the app acks. */
    synchronized JSONObject chatFromPassenger(String bookId, String body) {
        JSONObject b = bookings.get(bookId);
        return Json.obj("id", "chat-" + bookId + "-" + (++sequence), "bookId", bookId, "body", body,
                "from", b == null ? "" : b.optString("psgName"), "time", now());
    }

    // ---- drop and payment ----

    private JSONObject drop(JSONObject req) {
        String bookId = req.optString("bookId");
        JSONObject b = bookings.get(bookId);
        if (b == null || b.optInt("canceled") == 1) {
            return Json.obj("returnCode", 404, "bookId", bookId);
        }
        JSONObject destination = Json.copy(req);
        destination.remove("bookId");
        destination.remove("distanceGG");
        Json.put(b, "destination", destination);
        double meters = req.optDouble("distanceGG", 0);
        return Json.obj("returnCode", 200, "response", dropped(b, 0, meters > 0 ? meters : distance(b), 0));
    }

    /** A trip the meter ended: its fare (hwDFare) and extras (the record hwData's "extra") price the receipt. */
    private JSONObject meterFare(JSONObject req) {
        JSONObject b = bookings.get(req.optString("bookId"));
        if (b == null || b.optInt("canceled") == 1) {
            return Json.obj("returnCode", 404);
        }
        double extras = Json.parse(req.optString("hwData", "{}")).optDouble("extra", 0);
        return Json.obj("returnCode", 1, "data", dropped(b, req.optDouble("hwDFare", 0), distance(b), extras));
    }

    /** The booking is dropped off: its receipt is kept, in place of any earlier one, until it is paid. */
    private JSONObject dropped(JSONObject b, double meterFare, double meters, double otherFees) {
        Json.put(b, "status", 4);
        Json.put(b, "dropTime", now());
        JSONObject receipt = receiptFor(b, meterFare, meters);
        Json.put(receipt, "otherFees", otherFees);
        Json.put(receipt, "total", round(receipt.optDouble("total") + otherFees));
        receipts.removeIf(r -> r.optString("bookId").equals(b.optString("bookId")));
        receipts.add(receipt);
        return receipt;
    }

    private static double distance(JSONObject b) {
        JSONArray from = b.optJSONObject("pickup") == null ? null : b.optJSONObject("pickup").optJSONArray("geo");
        JSONArray to = b.optJSONObject("destination") == null ? null : b.optJSONObject("destination").optJSONArray("geo");
        if (from == null || to == null) {
            return 0;
        }
        return Geo.meters(from.optDouble(1), from.optDouble(0), to.optDouble(1), to.optDouble(0));
    }

    /** The receipt of a booking: the meter's fare when given, else the tariff over the distance. */
    private JSONObject receiptFor(JSONObject b, double meterFare, double meters) {
        JSONObject tariff = fleet().optJSONObject("tariff");
        double fare = meterFare > 0 ? meterFare
                : Math.max(tariff.optDouble("minimum"), tariff.optDouble("base") + meters / 1000 * tariff.optDouble("perKm"));
        fare = round(fare);
        double techFee = tariff.optDouble("techFee", 0);
        double tax = round((fare + techFee) * tariff.optDouble("tax", 0) / 100);
        return Json.obj("bookId", b.optString("bookId"), "fleetId", b.optString("fleetId"),
                "userId", driver == null ? "" : driver.optString("userId"), "psgName", b.optString("psgName"),
                "currencyISO", fleet().optString("currencyISO"), "fare", fare, "minimum", tariff.optDouble("minimum"),
                "tip", 0, "otherFees", 0, "techFee", techFee, "tax", tax, "rushHour", 0, "heavyTraffic", 0,
                "surchargeFee", 0, "surchargeType", "amount", "subTotal", round(fare + techFee),
                "total", round(fare + techFee + tax), "distanceTour", Math.round(meters),
                "pickup", b.opt("pickup"), "destination", b.opt("destination"),
                "pickupTime", b.optString("pickupTime"), "dropTime", b.optString("dropTime"),
                "editBasicFare", true, "editOtherFees", true, "otherFeeActive", true, "rushHourActive", false,
                "heavyTrafficActive", false, "addNote", false, "status", 0, "paymentType", 0,
                "qrName", fleet().optString("qrName"),
                "qrImage", fleet().optString("qrImage").isEmpty() ? "" : server.getBaseUrl() + fleet().optString("qrImage"));
    }

    private JSONObject complete(JSONObject req) {
        String bookId = req.optString("bookId");
        int paymentType = req.optInt("paymentType");
        JSONObject receipt = receipt(bookId);
        if (receipt == null) {
            return Json.obj("returnCode", 404, "bookId", bookId, "paymentType", paymentType, "msg", "No receipt for " + bookId);
        }
        JSONArray cardTypes = settings.optJSONArray("cardPaymentTypes");
        for (int i = 0; i < cardTypes.length(); i++) {
            if (cardTypes.optInt(i) == paymentType && !cardApproved) {
                return Json.obj("returnCode", 402, "bookId", bookId, "paymentType", paymentType, "msg", "The card was declined.");
            }
        }
        double tip = req.optDouble("tip", receipt.optDouble("tip"));
        double total = req.has("total") ? req.optDouble("total") : round(receipt.optDouble("total") + tip);
        JSONObject closed = Json.merge(receipt, Json.merge(req, Json.obj("status", 1, "tip", tip, "total", total,
                "paymentType", paymentType, "time", now())));
        receipts.remove(receipt);
        receipts.add(closed);
        JSONObject b = bookings.get(bookId);
        if (b != null) {
            Json.put(b, "status", 7);
        }
        return Json.obj("returnCode", 200, "bookId", bookId, "paymentType", paymentType, "total", total, "response", closed);
    }

    private JSONObject receipt(String bookId) {
        for (JSONObject r : receipts) {
            if (r.optString("bookId").equals(bookId)) {
                return r;
            }
        }
        return null;
    }

    /** Closed receipts of the driver, newest first, one page from start. */
    private JSONObject tickets(JSONObject req) {
        int start = req.optInt("start", req.optInt("from", req.optInt("offset", 0)));
        int size = req.optInt("size", req.optInt("limit", req.optInt("pageSize", 20)));
        String userId = req.optString("userId", driver == null ? "" : driver.optString("userId"));
        List<JSONObject> mine = new ArrayList<>();
        for (int i = receipts.size() - 1; i >= 0; i--) {
            JSONObject r = receipts.get(i);
            if (r.optString("userId").equals(userId) && (!req.has("status") || r.optInt("status") == req.optInt("status"))) {
                mine.add(r);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < Math.min(mine.size(), start + size); i++) {
            page.put(mine.get(i));
        }
        return Json.obj("returnCode", 200, "response", page, "total", mine.size(), "start", start);
    }

    // ---- profile and reports ----

    /** Stores an avatar sent as Base64 PNG; the server then serves it at the returned path. */
    private JSONObject editProfile(JSONObject req) {
        if (driver == null) {
            return Json.obj("returnCode", 401);
        }
        for (Iterator<String> it = req.keys(); it.hasNext(); ) {
            String value = req.optString(it.next());
            if (value.length() > 64) {
                try {
                    byte[] image = Base64.getMimeDecoder().decode(value);
                    String path = "/images/avatar/" + driver.optString("userId") + "-" + (++sequence) + ".png";
                    server.storeImage(path, image);
                    Json.put(driver, "avatar", path);
                    return Json.obj("returnCode", 200, "avatar", path, "response", Json.obj("avatar", path));
                } catch (IllegalArgumentException notBase64) {
                    // another field
                }
            }
        }
        return Json.obj("returnCode", 406, "msg", "No image in the request.");
    }

    private JSONObject changePassword(JSONObject req) {
        if (driver == null) {
            return Json.obj("returnCode", 401);
        }
        String old = req.optString("oldPassword", req.optString("currentPassword", req.optString("password")));
        String fresh = req.optString("newPassword");
        if (!old.equals(driver.optString("password"))) {
            return Json.obj("returnCode", 10, "msg", "The current password is not correct.");
        }
        if (fresh.isEmpty()) {
            return Json.obj("returnCode", 11, "msg", "The new password is empty.");
        }
        Json.put(driver, "password", fresh);
        return Json.obj("returnCode", 200);
    }

    /** Closed receipts of the driver within the dates and payment type asked, one page and the totals. */
    private JSONObject report(JSONObject req) {
        Date from = date(req.optString("startDate", req.optString("fromDate")));
        Date to = date(req.optString("endDate", req.optString("toDate")));
        int type = req.optInt("paymentType", req.optInt("type", 0));
        int offset = req.optInt("offset", req.optInt("from", req.optInt("start", 0)));
        int size = req.optInt("size", req.optInt("pageSize", req.optInt("limit", 20)));
        JSONArray types = settings.optJSONObject("reportTypes").optJSONArray(String.valueOf(type));
        List<JSONObject> items = new ArrayList<>();
        double[] sums = new double[11];
        for (int i = receipts.size() - 1; i >= 0; i--) {
            JSONObject r = receipts.get(i);
            Date time = date(r.optString("time"));
            if (driver == null || !r.optString("userId").equals(driver.optString("userId")) || r.optInt("status") != 1
                    || (type > 0 && !contains(types, r.optInt("paymentType")))
                    || (from != null && time != null && time.before(from))
                    || (to != null && time != null && time.getTime() >= to.getTime() + 86400000L)) {
                continue;
            }
            double fare = r.optDouble("fare", 0);
            double tip = r.optDouble("tip", 0);
            double tax = r.optDouble("tax", 0);
            double techFee = r.optDouble("techFee", 0);
            double total = r.optDouble("total", fare + tip + tax + techFee);
            double net = round(total - tax - techFee);
            double tollFee = r.optDouble("tollFee", 0);
            double serviceFee = r.optDouble("serviceFee", 0);
            double otherFees = r.optDouble("otherFees", 0);
            double subTotal = round(r.optDouble("subTotal", fare + techFee));
            double[] values = {fare, tip, tax, techFee, total, net, r.optInt("paymentType") == 1 ? total : 0,
                    tollFee, serviceFee, otherFees, subTotal};
            for (int k = 0; k < sums.length; k++) {
                sums[k] += values[k];
            }
            items.add(Json.obj("itemId", r.optString("bookId"), "bookId", r.optString("bookId"), "completedTime", r.optString("time"),
                    "currencyISO", r.optString("currencyISO"), "paidBy", paymentName(r.optInt("paymentType")), "fare", fare, "tip", tip,
                    "tax", tax, "techFee", techFee, "techFeeActive", techFee > 0, "tollFee", tollFee, "otherFee", otherFees,
                    "rushHour", 0, "heavyTraffic", 0, "airportSurcharge", 0, "meetDriverFee", 0, "promoAmount", 0,
                    "serviceFee", serviceFee, "subTotal", subTotal, "total", total, "grossEarning", total,
                    "netEarning", net, "driveDeduction", 0, "partnerCommission", 0, "transactionFee", 0, "ridePayment", total));
        }
        if (items.isEmpty()) {
            return Json.obj("returnCode", 405, "msg", "No result found.");
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(items.size(), offset + size); i++) {
            page.put(items.get(i));
        }
        return Json.obj("returnCode", 200, "response", Json.obj("ticket", page, "total", Json.obj("totalReceipts", items.size(),
                "fare", round(sums[0]), "tip", round(sums[1]), "tax", round(sums[2]), "techFee", round(sums[3]),
                "subTotal", round(sums[10]), "total", round(sums[4]), "grossEarning", round(sums[4]),
                "netEarning", round(sums[5]), "ridePayment", round(sums[4]), "otherFees", round(sums[9]), "tollFee", round(sums[7]), "rushHour", 0,
                "heavyTraffic", 0, "airportSurcharge", 0, "meetDriverFee", 0, "promoAmount", 0, "serviceFee", round(sums[8]),
                "driveDeduction", 0, "partnerCommission", 0, "transactionFee", 0, "techFeeActive", sums[3] > 0,
                "tipActive", true, "taxActive", true, "tollFeeActive", sums[7] > 0, "otherFeeActive", true, "rushHourActive", false,
                "heavyTrafficActive", false, "airportActive", false, "meetDriverActive", false, "serviceActive", sums[8] > 0,
                "cashReceived", round(sums[6]))));
    }

    private static boolean contains(JSONArray values, int value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** The report screen's summary: the fleet's currencies and the totals of the period asked, zero when empty. */
    private JSONObject summary(JSONObject req) {
        JSONObject report = report(Json.merge(req, Json.obj("paymentType", 0, "offset", 0)));
        JSONObject total = report.optInt("returnCode") == 200 ? report.optJSONObject("response").optJSONObject("total")
                : Json.obj("totalReceipts", 0);
        return Json.obj("returnCode", 200, "response", Json.obj("currencies",
                Json.arr(Json.obj("iso", fleet().optString("currencyISO"))), "total", total));
    }

    /** One settlement per day of the driver's closed card receipts, newest first. */
    private JSONObject settlements(JSONObject req) {
        int offset = req.optInt("offset", req.optInt("from", 0));
        int size = req.optInt("size", req.optInt("pageSize", req.optInt("limit", 20)));
        Map<String, Double> byDay = new java.util.TreeMap<>(java.util.Collections.reverseOrder());
        JSONArray cardTypes = settings.optJSONArray("cardPaymentTypes");
        for (JSONObject r : receipts) {
            boolean card = false;
            for (int i = 0; i < cardTypes.length(); i++) {
                card |= cardTypes.optInt(i) == r.optInt("paymentType");
            }
            if (driver != null && r.optString("userId").equals(driver.optString("userId")) && r.optInt("status") == 1 && card) {
                byDay.merge(r.optString("time").substring(0, 10), r.optDouble("total", 0), Double::sum);
            }
        }
        if (byDay.isEmpty()) {
            return Json.obj("returnCode", 405);
        }
        JSONArray page = new JSONArray();
        double total = 0;
        int index = 0;
        for (Map.Entry<String, Double> day : byDay.entrySet()) {
            total += day.getValue();
            if (index >= offset && index < offset + size) {
                page.put(Json.obj("itemId", "S" + day.getKey(), "rangeFrom", day.getKey(), "rangeTo", day.getKey(),
                        "settledDate", day.getKey(), "paidAmount", round(day.getValue()), "paidBy", "Bank transfer",
                        "currencyISO", fleet().optString("currencyISO")));
            }
            index++;
        }
        return Json.obj("returnCode", 200, "response", Json.obj("ticket", page, "total", Json.obj("totalAmount", round(total),
                "currencyISO", fleet().optString("currencyISO"))));
    }

    private static Date date(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "MM/dd/yyyy", "dd/MM/yyyy"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                return format.parse(text);
            } catch (java.text.ParseException ignored) {
                // next pattern
            }
        }
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- config ----

    /** Applies each fleet setting given and returns the whole "changeConfigDrv" message. */
    synchronized JSONObject changeConfig(JSONObject changes) {
        JSONObject fleet = fleet();
        if (changes != null) {
            for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Json.put(fleet, key, changes.opt(key));
            }
        }
        revision++;
        return Json.obj("carHailing", fleet.optBoolean("carHailing"), "licensePlate", fleet.optBoolean("licensePlate"),
                "standInQueue", fleet.optBoolean("standInQueue"), "hardwareMeter", fleet.optBoolean("hardwareMeter"),
                "format24Hour", fleet.optBoolean("format24Hour"), "multipleOptions", fleet.optInt("multipleOptions"),
                "googleAddress", fleet.optInt("googleAddress"), "arrive", fleet.optJSONObject("arrive"),
                "showEnterCard", fleet.optBoolean("showEnterCard"));
    }

    synchronized JSONArray vehicleTypes() {
        return ofFleet("vehicleTypes");
    }

    // ---- data helpers ----

    private JSONObject fleet() {
        JSONObject fleet = driver == null ? null : fleetById(driver.optString("fleetId"));
        return fleet == null ? data.optJSONArray("fleets").optJSONObject(0) : fleet;
    }

    private JSONObject fleetById(String fleetId) {
        for (Object f : list("fleets")) {
            if (((JSONObject) f).optString("fleetId").equalsIgnoreCase(fleetId)) {
                return (JSONObject) f;
            }
        }
        return null;
    }

    private JSONObject vehicle() {
        String id = driver == null ? "" : driver.optString("vehicleId");
        for (Object v : list("vehicles")) {
            if (((JSONObject) v).optString("vehicleId").equals(id) && !id.isEmpty()) {
                return (JSONObject) v;
            }
        }
        return new JSONObject();
    }

    private int status(JSONObject d) {
        Integer s = driverStatus.get(d.optString("userId"));
        return s == null ? 2 : s;
    }

    private boolean mine(JSONObject b) {
        return driver != null && driver.optString("userId").equals(b.optString("driverId"));
    }

    private List<Object> list(String key) {
        List<Object> result = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.opt(i));
        }
        return result;
    }

    private List<Object> ofFleetList(String key) {
        List<Object> result = new ArrayList<>();
        for (Object o : list(key)) {
            if (((JSONObject) o).optString("fleetId").equals(fleet().optString("fleetId"))) {
                result.add(o);
            }
        }
        return result;
    }

    private JSONArray ofFleet(String key) {
        JSONArray result = new JSONArray();
        for (Object o : ofFleetList(key)) {
            result.put(o);
        }
        return result;
    }

    /** The fleet.json fleet check: returnCode 200 with the fleet's sign-in settings, 404 when unknown. */
    synchronized JSONObject checkFleetCode(String fleetId) {
        JSONObject fleet = fleetById(fleetId == null ? "" : fleetId.trim());
        if (fleet == null) {
            return Json.obj("returnCode", 404, "msg", "Unknown fleet code.");
        }
        return Json.obj("returnCode", 200, "fleetId", fleet.optString("fleetId"), "name", fleet.optString("name"),
                "active", fleet.optBoolean("active"), "password", fleet.optBoolean("password"),
                "smsVerifyDriver", fleet.optBoolean("smsVerifyDriver"), "regBy", fleet.optInt("regBy"),
                "logLevel", fleet.optInt("logLevel"));
    }

    // ---- places ----

    List<JSONObject> places() {
        List<JSONObject> result = new ArrayList<>();
        for (Object p : list("places")) {
            result.add((JSONObject) p);
        }
        return result;
    }

    JSONObject place(String placeId) {
        for (JSONObject p : places()) {
            if (p.optString("placeId").equals(placeId)) {
                return p;
            }
        }
        return null;
    }

    JSONObject nearest(double lat, double lng) {
        JSONObject best = null;
        for (JSONObject p : places()) {
            if (best == null || Geo.meters(lat, lng, p) < Geo.meters(lat, lng, best)) {
                best = p;
            }
        }
        return best;
    }

    /** A place as the app's Address: address, geo [lng, lat], zip_city_state_country. */
    JSONObject address(JSONObject place) {
        if (place == null) {
            return null;
        }
        return Json.obj("address", place.optString("name") + ", " + place.optString("street") + ", " + place.optString("city"),
                "geo", Json.arr(place.optDouble("lng"), place.optDouble("lat")), "zipCode", place.optString("zip"),
                "city", place.optString("zip") + "_" + place.optString("city") + "_" + place.optString("state") + "_" + place.optString("country"),
                "vicinity", place.optString("street"), "placeId", place.optString("placeId"));
    }

    synchronized String tokenMapProvider() {
        return settings.optString("tokenMapProvider");
    }

    double speedKmh() {
        return settings.optDouble("speedKmh", 36);
    }

    private String paymentName(int paymentType) {
        return settings.optJSONObject("paymentTypes").optString(String.valueOf(paymentType), String.valueOf(paymentType));
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String bookId(Object payload) {
        if (payload instanceof JSONObject) {
            return ((JSONObject) payload).optString("bookId");
        }
        return payload == null ? "" : String.valueOf(payload);
    }
}
