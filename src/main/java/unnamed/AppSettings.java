/*
 * Each getter parses fresh from preferences, and each setter serializes and applies.
 * Read-modify-write updates hold one static lock, so two locked writers do not lose each other's
 * change. Bookings are stored as one JSON list. Per-booking timers, tracking, chat and receipts
 * sit under prefixed keys, which deleteBook, clearBook and clearReceipt drop. Fleet flags are kept
 * both in the FleetInfo JSON and as separate keys. A missing key yields null, an empty list or a
 * fixed default.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.model.LatLng;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The driver's stored state: plain values and Gson JSON in one SharedPreferences file, so it
 * survives a restart. Every instance reads the same file and caches nothing, so getInstance can
 * hand out a new one each time. Data that belongs to one booking is kept under a key prefix plus
 * the booking id and goes with the booking.
 */
public class AppSettings {
    /**
     * One Gson instance serves all instances; Gson is thread-safe for conversion.
     */
    private static final Gson gson = new Gson();
    // Guards every read-modify-write; the service's socket thread and the UI both write.
    private static final Object lock = new Object();

    private static final String userKey = "userInfo";
    private static final String operationKey = "operation";
    private static final String statusDriverKey = "statusDriver";
    private static final String vehicleKey = "vehicle";
    private static final String fleetInfoKey = "fleetInfo";
    private static final String rvsSettingKey = "rvsSetting";
    private static final String paymentMethodsKey = "paymentMethods";
    private static final String vehicleTypesKey = "vehicleTypes";
    private static final String bannersKey = "banners";
    private static final String bookingsKey = "bookings";
    private static final String pickUpLocationKey = "pickUpLocation";
    private static final String navigationModeKey = "navigationMode";
    // Fleet config, written by addFleetInfo and by the server's config push.
    private static final String carHailingKey = "carHailing";
    private static final String licensePlateKey = "licensePlate";
    private static final String standInQueueKey = "standInQueue";
    private static final String hardwareMeterKey = "hardwareMeter";
    private static final String multipleOptionsKey = "multipleOptions";
    private static final String arriveValueKey = "arriveValue";
    private static final String arriveLimitKey = "arriveLimit";
    private static final String googleAddressKey = "googleAddress";
    private static final String format24hKey = "format24Hour";
    private static final String showEnterCardKey = "showEnterCard";
    // Queue state.
    private static final String joinedQueueKey = "joinedQueue";
    private static final String queueIdKey = "queueId";
    private static final String queuePositionKey = "queuePosition";
    private static final String queueBaseKey = "queueBase";
    // Per-booking prefixes, followed by the booking id.
    private static final String arrivedPrefix = "arrived_";
    private static final String durationPrefix = "duration_";
    private static final String trackingPrefix = "tracking_";
    /**
     * Neither tracking prefix starts with the other, so removing one prefix never removes the
     * other's keys.
     */
    private static final String trackingOTWPrefix = "trackingOTW_";
    private static final String messagesPrefix = "messages_";
    private static final String receiptPrefix = "receipt_";

    /**
     * The TypeTokens keep element types so Gson builds real objects rather than maps.
     * pointListType uses the maps-model LatLng, whose lat and lng fields wayPoints reads.
     */
    private static final Type bookingListType = new TypeToken<List<Booking>>() {}.getType();
    private static final Type pointListType = new TypeToken<List<LatLng>>() {}.getType();
    private static final Type messageListType = new TypeToken<List<ChatMessageEvent>>() {}.getType();
    private static final Type vehicleTypeListType = new TypeToken<List<VehicleType>>() {}.getType();
    private static final Type bannerListType = new TypeToken<List<AdBanner>>() {}.getType();
    private static final Type stringListType = new TypeToken<List<String>>() {}.getType();

    private final SharedPreferences prefs;

    private AppSettings(Context context) {
        // Android returns one shared SharedPreferences object per file name in a process, so a
        // write through any instance is seen by all the others.
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    /**
     * Clears everything, not only the user: a cached RvsSetting without a user would let the next
     * login skip getDriverInfo and never store one.
     */
    public void reset(Context context) {
        prefs.edit().clear().apply();
    }

    private <T> T read(String key, Type type) {
        String json = prefs.getString(key, null);
        // A missing key gives null. A stored JSON "null" also parses back to null.
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    private <T> List<T> readList(String key, Type type) {
        List<T> list = read(key, type);
        // An absent key gives a fresh mutable list, so callers can add to it and write it back.
        return list == null ? new ArrayList<>() : list;
    }

    private void write(String key, Object value) {
        // apply changes memory at once and writes to disk later, so a read right after sees the
        // new value.
        prefs.edit().putString(key, gson.toJson(value)).apply();
    }

    private void removeKeys(String... prefixes) {
        SharedPreferences.Editor editor = prefs.edit();
        // The keys come from a snapshot of getAll. The removals are collected in one editor and
        // applied together.
        for (String key : prefs.getAll().keySet()) {
            for (String prefix : prefixes) {
                if (key.startsWith(prefix)) {
                    editor.remove(key);
                }
            }
        }
        editor.apply();
    }

    // User and driver

    public void addDriverInfo(UserInfo userInfo) {
        write(userKey, userInfo);
    }

    public UserInfo getUserInfo() {
        return read(userKey, UserInfo.class);
    }

    public String getUserId() {
        UserInfo userInfo = getUserInfo();
        // Null when no user is stored.
        return userInfo == null ? null : userInfo.getUserId();
    }

    public HashMap<String, String> getUserIdAndFleetId() {
        // With no user stored, the map is empty rather than null.
        HashMap<String, String> map = new HashMap<>();
        UserInfo userInfo = getUserInfo();
        if (userInfo != null) {
            map.put("userId", userInfo.getUserId());
            map.put("fleetId", userInfo.getFleetId());
        }
        return map;
    }

    public String getFullPhone() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null || userInfo.getPhoneFormat() == null ? null : userInfo.getPhoneFormat().getFull();
    }

    public String getDriverZoneId() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null || userInfo.getDriverInfo() == null ? null : userInfo.getDriverInfo().getZoneId();
    }

    public Shift getShift() {
        UserInfo userInfo = getUserInfo();
        return userInfo == null || userInfo.getDriverInfo() == null ? null : userInfo.getDriverInfo().getShift();
    }

    public void updateAvatar(String avatar) {
        // Nothing is stored when no user exists yet, so an avatar alone never creates a user.
        synchronized (lock) {
            UserInfo userInfo = getUserInfo();
            if (userInfo != null) {
                userInfo.setAvatar(avatar);
                write(userKey, userInfo);
            }
        }
    }

    // The server's operation and the driver status (1 available, 2 off)

    public void addOperation(DriverStatusEvent operation) {
        // The status is copied to its own key in the same edit, so getStatusDriver agrees with the
        // operation just stored.
        prefs.edit().putString(operationKey, gson.toJson(operation))
                .putInt(statusDriverKey, operation.getStatus())
                .apply();
    }

    public DriverStatusEvent getOperation() {
        return read(operationKey, DriverStatusEvent.class);
    }

    public void updateStatusDriver(int status) {
        // Only the int key changes; the stored operation keeps its old status.
        prefs.edit().putInt(statusDriverKey, status).apply();
    }

    public int getStatusDriver() {
        // 2 (off) when no status has been stored.
        return prefs.getInt(statusDriverKey, 2);
    }

    /**
     * One passenger's thumb, added to the stored counts.
     */
    public void updateLike(boolean like) {
        synchronized (lock) {
            DriverStatusEvent operation = getOperation();
            if (operation == null) {
                return;
            }
            if (like) {
                // For example, a stored liked count of 7 becomes 8. With no operation stored,
                // nothing is counted.
                operation.setLiked(operation.getLiked() + 1);
            } else {
                operation.setDisLiked(operation.getDisLiked() + 1);
            }
            write(operationKey, operation);
        }
    }

    /**
     * One passenger's stars, added to the stored total with one more rating.
     */
    public void updateStar(int stars) {
        synchronized (lock) {
            DriverStatusEvent operation = getOperation();
            if (operation == null || operation.getRating() == null) {
                return;
            }
            // For example, 40 stars over 10 ratings plus 5 stars gives 45 over 11, an average of
            // about 4.09. A missing rating skips the update.
            operation.getRating().setStars(operation.getRating().getStars() + stars);
            operation.getRating().setTimes(operation.getRating().getTimes() + 1);
            write(operationKey, operation);
        }
    }

    // Vehicle

    public void addVehicle(VehicleInfo vehicle) {
        write(vehicleKey, vehicle);
    }

    /**
     * Never null: without a stored vehicle every field is empty, and callers test the plate or id.
     */
    public VehicleInfo getVehicle() {
        VehicleInfo vehicle = read(vehicleKey, VehicleInfo.class);
        return vehicle == null ? new VehicleInfo(null, null, null, null) : vehicle;
    }

    public String getPlateNumber() {
        return getVehicle().getPlateNumber();
    }

    public String getVehicleType() {
        return getVehicle().getType();
    }

    public void addVehicleType(List<VehicleType> vehicleTypes) {
        write(vehicleTypesKey, vehicleTypes);
    }

    private VehicleType findVehicleType(String name) {
        // Linear search that returns the first type with this name. TextUtils.equals treats two
        // nulls as equal.
        List<VehicleType> vehicleTypes = readList(vehicleTypesKey, vehicleTypeListType);
        for (VehicleType vehicleType : vehicleTypes) {
            if (TextUtils.equals(vehicleType.getName(), name)) {
                return vehicleType;
            }
        }
        return null;
    }

    public boolean isEa(String vehicleType) {
        VehicleType type = findVehicleType(vehicleType);
        // Unknown types count as false, here and in the two checks below.
        return type != null && type.isEa();
    }

    /**
     * Whether the destination is hidden for a reservation of this vehicle type.
     */
    public boolean isHideDesRV(String vehicleType) {
        VehicleType type = findVehicleType(vehicleType);
        return type != null && type.isHideDesRV();
    }

    /**
     * Whether the destination is hidden for an on-demand booking of this vehicle type.
     */
    public boolean isHideDesOD(String vehicleType) {
        VehicleType type = findVehicleType(vehicleType);
        return type != null && type.isHideDesOD();
    }

    // Fleet info and settings

    public void addFleetInfo(FleetInfo fleetInfo) {
        // Three separate applies in order: the fleet JSON, then the payment methods taken from its
        // clearance houses, then the flat flags read by the getters below.
        write(fleetInfoKey, fleetInfo);
        addPaymentMethods(fleetInfo.getPaymentClearanceHouses());
        updateConfigDrv(fleetInfo.isCarHailing(), fleetInfo.isLicensePlate(), fleetInfo.isStandInQueue(),
                fleetInfo.isHardwareMeter(), fleetInfo.getMultipleOptions(), fleetInfo.getArriveValue(),
                fleetInfo.isArriveLimited(), fleetInfo.getGoogleAddress(), fleetInfo.isFormat24Hour(),
                fleetInfo.isShowEnterCard());
    }

    private FleetInfo fleet() {
        FleetInfo fleetInfo = read(fleetInfoKey, FleetInfo.class);
        // With no fleet stored, a new FleetInfo is returned, so the getters below get that class's
        // defaults and never null.
        return fleetInfo == null ? new FleetInfo() : fleetInfo;
    }

    public void updateConfigDrv(boolean carHailing, boolean licensePlate, boolean standInQueue,
                                boolean hardwareMeter, int multipleOptions, int arriveValue,
                                boolean arriveLimit, int googleAddress, boolean format24h,
                                boolean showEnterCard) {
        // All ten values go in one edit, so a reader never sees half of a config push.
        prefs.edit().putBoolean(carHailingKey, carHailing)
                .putBoolean(licensePlateKey, licensePlate)
                .putBoolean(standInQueueKey, standInQueue)
                .putBoolean(hardwareMeterKey, hardwareMeter)
                .putInt(multipleOptionsKey, multipleOptions)
                .putInt(arriveValueKey, arriveValue)
                .putBoolean(arriveLimitKey, arriveLimit)
                .putInt(googleAddressKey, googleAddress)
                .putBoolean(format24hKey, format24h)
                .putBoolean(showEnterCardKey, showEnterCard)
                .apply();
    }

    public boolean getCarHailing() {
        // Each flat flag reads false, or 0 for the ints, until a config has been stored.
        return prefs.getBoolean(carHailingKey, false);
    }

    /**
     * The fleet's licensePlate setting: whether the driver may change the car.
     */
    public boolean getPlateNumberClickable() {
        return prefs.getBoolean(licensePlateKey, false);
    }

    public boolean getStandInQueue() {
        return prefs.getBoolean(standInQueueKey, false);
    }

    public boolean getHardwareMeter() {
        return prefs.getBoolean(hardwareMeterKey, false);
    }

    /**
     * 0 opens in-app navigation at once; any other value lets the driver choose the app.
     */
    public int checkMultiNavigation() {
        return prefs.getInt(multipleOptionsKey, 0);
    }

    /**
     * In seconds.
     */
    public int getArriveValue() {
        return prefs.getInt(arriveValueKey, 0);
    }

    public boolean isArriveLimit() {
        return prefs.getBoolean(arriveLimitKey, false);
    }

    public int getGoogleAddressFormat() {
        return prefs.getInt(googleAddressKey, 0);
    }

    public boolean is24h() {
        return prefs.getBoolean(format24hKey, false);
    }

    /**
     * Whether the driver may type in or swipe the passenger's card.
     */
    public boolean isShowEnterCard() {
        return prefs.getBoolean(showEnterCardKey, false);
    }

    public boolean isSwitchMap() {
        return fleet().isSwitchMap();
    }

    public boolean isForceMeter() {
        return fleet().isForceMeter();
    }

    public boolean isSOSTurnOn() {
        return fleet().isSOSTurnOn();
    }

    public String getSOSDefault() {
        return fleet().getSOSDefault();
    }

    /**
     * The fleet's phone, called instead of the passenger's where the passenger's is not used.
     */
    public String getPhone() {
        return fleet().getPhone();
    }

    public boolean isShowDriverDeduc() {
        return fleet().isShowDriverDeduc();
    }

    public boolean isShowTransactionFee() {
        return fleet().isShowTransactionFee();
    }

    public boolean isShowPromo() {
        return fleet().isShowPromo();
    }

    public boolean isAddBannersOn() {
        return fleet().isAddBannersOn();
    }

    public boolean isStarRating() {
        return fleet().isStarRating();
    }

    public boolean getAvatarEditable() {
        return fleet().isAvatarEditable();
    }

    public NoShowModel getNoShowModel() {
        return fleet().getNoShowModel();
    }

    /**
     * Seconds after which a reconnect opens the main screen; -1, also without fleet info, never.
     */
    public int getForceOpenValue() {
        FleetInfo fleetInfo = read(fleetInfoKey, FleetInfo.class);
        return fleetInfo == null ? -1 : fleetInfo.getForceOpenValue();
    }

    public void addRVSSetting(RvsSetting rvsSetting) {
        write(rvsSettingKey, rvsSetting);
    }

    public RvsSetting getRVSSetting() {
        return read(rvsSettingKey, RvsSetting.class);
    }

    public void addPaymentMethods(List<String> paymentMethods) {
        // Null is written as "null" and reads back as null.
        write(paymentMethodsKey, paymentMethods);
    }

    /**
     * Null until the fleet's payment methods have been stored.
     */
    public List<String> getListPaymentMethod() {
        return read(paymentMethodsKey, stringListType);
    }

    public void addBanners(BannerResponse response) {
        // Only the response list is kept, not the wrapper.
        write(bannersKey, response.getResponse());
    }

    public List<AdBanner> getBanners() {
        return readList(bannersKey, bannerListType);
    }

    /**
     * 0 is manual, any other value auto.
     */
    public void setNavigationMode(int mode) {
        prefs.edit().putInt(navigationModeKey, mode).apply();
    }

    public int getNavigationMode() {
        return prefs.getInt(navigationModeKey, 0);
    }

    // Bookings, in the order they were first stored

    public List<Booking> getBook() {
        // A fresh list is parsed on each call; changes to it persist only when written back.
        return readList(bookingsKey, bookingListType);
    }

    /**
     * Null when no booking has this id.
     */
    public Booking getBooking(String bookId) {
        // Linear search; TextUtils.equals lets a null id match a booking with a null id.
        for (Booking booking : getBook()) {
            if (TextUtils.equals(booking.getBookId(), bookId)) {
                return booking;
            }
        }
        return null;
    }

    public boolean hasBook(String bookId) {
        return getBooking(bookId) != null;
    }

    public boolean isNotEmpty() {
        return !getBook().isEmpty();
    }

    /**
     * True while a dropped-off booking (status 4, or 6 with a meter fare) still waits for payment.
     */
    public boolean isNotCompleteBook() {
        for (Booking booking : getBook()) {
            // Either status counts, whatever the other bookings are.
            if (booking.getStatus() == 4 || booking.getStatus() == 6) {
                return true;
            }
        }
        return false;
    }

    public void addBook(Booking booking) {
        // Uses the same replace-or-append path as a list of one.
        addListBooking(Collections.singletonList(booking));
    }

    /**
     * A booking already stored is replaced in place (Booking is equal by booking id).
     */
    public void addListBooking(List<Booking> bookings) {
        synchronized (lock) {
            List<Booking> books = getBook();
            for (Booking booking : bookings) {
                // indexOf relies on Booking's equals. For example, stored [A, B] plus incoming
                // [B', C] gives [A, B', C]. A replacement keeps its position, and a duplicate
                // within the incoming list replaces the earlier one.
                int index = books.indexOf(booking);
                if (index < 0) {
                    books.add(booking);
                } else {
                    books.set(index, booking);
                }
            }
            write(bookingsKey, books);
        }
    }

    /**
     * Only a booking still stored is updated, so a late update does not bring back a deleted one.
     */
    public void updateBook(Booking booking) {
        synchronized (lock) {
            List<Booking> books = getBook();
            // A booking not found writes nothing.
            int index = books.indexOf(booking);
            if (index >= 0) {
                books.set(index, booking);
                write(bookingsKey, books);
            }
        }
    }

    /**
     * Mutates the booking in place, before the whole list is written back.
     */
    private interface BookingChange {
        void apply(Booking booking);
    }

    private void changeBooking(String bookId, BookingChange change) {
        synchronized (lock) {
            List<Booking> books = getBook();
            // Only the first booking with the id changes. With no match, nothing is written.
            for (Booking booking : books) {
                if (TextUtils.equals(booking.getBookId(), bookId)) {
                    change.apply(booking);
                    write(bookingsKey, books);
                    return;
                }
            }
        }
    }

    public void updateStatus(int status, String bookId) {
        // This overload takes the status first, while the boolean one takes the id first.
        changeBooking(bookId, booking -> booking.setStatus(status));
    }

    public void updateStatus(String bookId, boolean arrived) {
        changeBooking(bookId, booking -> booking.setIsArrived(arrived));
    }

    public void updateStatusAndStartTrip(String bookId, int status) {
        changeBooking(bookId, booking -> {
            booking.setStatus(status);
            booking.setIsStartTrip(true);
        });
    }

    public void updateStatusAndCancel(String bookId, int updateStatus, int canceled) {
        changeBooking(bookId, booking -> {
            booking.setUpdateStatus(updateStatus);
            booking.setCanceled(canceled);
        });
    }

    public void updateShowNavigate(boolean showNavigate, String bookId) {
        changeBooking(bookId, booking -> booking.setShowNavigate(showNavigate));
    }

    public void updateNote(String bookId, String note) {
        changeBooking(bookId, booking -> booking.setNote(note));
    }

    /**
     * The address is tagged with the booking id, which updateDestinationAndDistanceHardware and
     * the booking events read.
     */
    public void updateDestination(String bookId, Address destination) {
        // The id is set on the caller's address even when no booking matches.
        destination.setBookId(bookId);
        changeBooking(bookId, booking -> booking.setDestination(destination));
    }

    /**
     * The extra destinations become this one address.
     */
    public void updateExDestination(String bookId, Address destination) {
        destination.setBookId(bookId);
        // Any earlier extra destinations are replaced by a one-element list.
        changeBooking(bookId, booking -> booking.setExtraDestination(Collections.singletonList(destination)));
    }

    /**
     * Stores the destination, with the metered distance already set on it, on the booking it names.
     */
    public void updateDestinationAndDistanceHardware(Address destination) {
        // The booking is found by the address's own id, which updateDestination or the caller must
        // have set; a null or unknown id changes nothing.
        changeBooking(destination.getBookId(), booking -> booking.setDestination(destination));
    }

    public double getTip(String bookId) {
        Booking booking = getBooking(bookId);
        // 0 when no booking has this id.
        return booking == null ? 0 : booking.getTip();
    }

    /**
     * Also drops the booking's timers, tracking, messages and receipt.
     */
    public void deleteBook(String bookId) {
        synchronized (lock) {
            List<Booking> books = getBook();
            // getBooking parses its own copy, so removing it from books works only through
            // Booking's equals.
            Booking booking = getBooking(bookId);
            if (booking != null) {
                books.remove(booking);
            }
            // One edit removes the booking and its per-booking keys together; the keys are cleared
            // even when the booking was not found.
            prefs.edit().putString(bookingsKey, gson.toJson(books))
                    .remove(arrivedPrefix + bookId)
                    .remove(durationPrefix + bookId)
                    .remove(trackingPrefix + bookId)
                    .remove(trackingOTWPrefix + bookId)
                    .remove(messagesPrefix + bookId)
                    .remove(receiptPrefix + bookId)
                    .apply();
        }
    }

    public void clearBook() {
        synchronized (lock) {
            // Receipts are kept here; clearReceipt drops them separately. These are two applies,
            // both under the lock.
            prefs.edit().remove(bookingsKey).apply();
            removeKeys(arrivedPrefix, durationPrefix, trackingPrefix, trackingOTWPrefix, messagesPrefix);
        }
    }

    // Timers: a chronometer base on the SystemClock.elapsedRealtime scale, 0 when none is stored

    /**
     * Stores the no-show countdown time already elapsed, in ms.
     */
    public void setArrived(String bookId, long elapsed) {
        prefs.edit().putLong(arrivedPrefix + bookId, elapsed).apply();
    }

    public long getArrived(String bookId) {
        // 0 when nothing is stored for this booking.
        return prefs.getLong(arrivedPrefix + bookId, 0);
    }

    /**
     * The passenger-on-board timer: stores the base that gives this duration at elapsedRealtime.
     */
    public void updateDuration(long duration, long elapsedRealtime, String bookId) {
        // For example, elapsedRealtime 500000 and duration 120000 store a base of 380000. A
        // chronometer on that base reads 2:00 at that moment and keeps counting from there.
        prefs.edit().putLong(durationPrefix + bookId, elapsedRealtime - duration).apply();
    }

    public long getLastTimeDuration(String bookId) {
        return prefs.getLong(durationPrefix + bookId, 0);
    }

    // Receipts

    public void addReceipt(Receipt receipt) {
        // One receipt per booking id; a newer one replaces the older.
        write(receiptPrefix + receipt.getBookId(), receipt);
    }

    /**
     * Null when no receipt is stored for this booking.
     */
    public Receipt getReceipt(String bookId) {
        return read(receiptPrefix + bookId, Receipt.class);
    }

    public void clearReceipt() {
        // Drops every stored receipt, for all bookings.
        removeKeys(receiptPrefix);
    }

    // Tracking points: on board (status 3) and on the way to the pickup (status 2)

    public void updatePickUpLocation(double latitude, double longitude) {
        // A single point that each call overwrites; it is not part of any booking's track.
        write(pickUpLocationKey, new LatLng(latitude, longitude));
    }

    public void addTrackingLocation(double latitude, double longitude, String bookId) {
        addPoint(trackingPrefix + bookId, latitude, longitude);
    }

    public void addTrackingLocationOTW(double latitude, double longitude, String bookId) {
        addPoint(trackingOTWPrefix + bookId, latitude, longitude);
    }

    private void addPoint(String key, double latitude, double longitude) {
        synchronized (lock) {
            // The whole list is read, extended and rewritten for each point, under the lock so two
            // points do not overwrite each other.
            List<LatLng> points = readList(key, pointListType);
            points.add(new LatLng(latitude, longitude));
            write(key, points);
        }
    }

    public WayPointsInfo getListWayPoints(String bookId) {
        return wayPoints(trackingPrefix + bookId);
    }

    public WayPointsInfo getListWayPointsOTW(String bookId) {
        return wayPoints(trackingOTWPrefix + bookId);
    }

    /**
     * The points with the length of the path through them, in metres.
     */
    private WayPointsInfo wayPoints(String key) {
        List<LatLng> points = readList(key, pointListType);
        double distance = 0;
        float[] result = new float[1];
        // n points give n-1 legs, and zero or one point gives 0. For example, legs of 120 m and 80
        // m give 200 m.
        for (int i = 1; i < points.size(); i++) {
            LatLng from = points.get(i - 1);
            LatLng to = points.get(i);
            // distanceBetween writes the leg in metres into result[0], and the one array is reused
            // for every leg.
            Location.distanceBetween(from.lat, from.lng, to.lat, to.lng, result);
            distance += result[0];
        }
        return new WayPointsInfo(points, distance);
    }

    public void cleanTrackingAndMessage(String bookId) {
        // One edit clears both tracks and the chat; the booking and its timers stay.
        prefs.edit().remove(trackingPrefix + bookId)
                .remove(trackingOTWPrefix + bookId)
                .remove(messagesPrefix + bookId)
                .apply();
    }

    // Chat messages

    public void addMessageReceiver(ChatMessageEvent message, String bookId) {
        synchronized (lock) {
            // Appends in arrival order with no duplicate check.
            List<ChatMessageEvent> messages = readList(messagesPrefix + bookId, messageListType);
            messages.add(message);
            write(messagesPrefix + bookId, messages);
        }
    }

    public List<ChatMessageEvent> getMessages(String bookId) {
        return readList(messagesPrefix + bookId, messageListType);
    }

    /**
     * The packet id reads "chat-bookId-...", as the service splits it.
     */
    public void updateMessageStatus(String packetId, int status) {
        // For example, "chat-b42-7" gives the key of booking "b42". The id must contain "-", so
        // that index 1 exists.
        String key = messagesPrefix + packetId.split("-")[1];
        synchronized (lock) {
            List<ChatMessageEvent> messages = readList(key, messageListType);
            for (int i = 0; i < messages.size(); i++) {
                ChatMessageEvent message = messages.get(i);
                // Every message with this id is replaced by a copy carrying the new status, with
                // its other fields unchanged.
                if (packetId.equals(message.getId())) {
                    messages.set(i, new ChatMessageEvent(message.getBookId(), message.getId(),
                            message.isFromDriver(), message.getMessage(), message.getTime(), status));
                }
            }
            // The list is written back even when no message matched.
            write(key, messages);
        }
    }

    // Taxi-stand queue

    public void setJoinQueue(boolean joined) {
        // Only the flag changes; the stored queue id and position stay.
        prefs.edit().putBoolean(joinedQueueKey, joined).apply();
    }

    public boolean isJoinedQueue() {
        return prefs.getBoolean(joinedQueueKey, false);
    }

    /**
     * A new join: its queue and position, with the queue timer starting again.
     */
    public void updateOperation(boolean joined, String queueId, String position) {
        // Removing the base makes getTime return 0 until updateDuration starts the new timer.
        prefs.edit().putBoolean(joinedQueueKey, joined)
                .putString(queueIdKey, queueId)
                .putString(queuePositionKey, position)
                .remove(queueBaseKey)
                .apply();
    }

    public String getQueueId() {
        // Null until a join has been stored.
        return prefs.getString(queueIdKey, null);
    }

    public String getPosition() {
        return prefs.getString(queuePositionKey, null);
    }

    /**
     * The time in the queue: stores the base that gives this elapsed time at elapsedRealtime.
     */
    public void updateDuration(long elapsed, long elapsedRealtime) {
        // For example, elapsed 60000 at elapsedRealtime 900000 stores 840000, so a chronometer on
        // it reads 1:00 at that moment.
        prefs.edit().putLong(queueBaseKey, elapsedRealtime - elapsed).apply();
    }

    /**
     * The queue timer's base.
     */
    public long getTime() {
        // 0 when no queue timer is stored.
        return prefs.getLong(queueBaseKey, 0);
    }
}
