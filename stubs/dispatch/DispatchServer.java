package dispatch;

import io.socket.engineio.server.EngineIoServer;
import io.socket.engineio.server.EngineIoSocket;
import io.socket.engineio.server.JettyWebSocketHandler;
import io.socket.socketio.server.SocketIoServer;
import io.socket.socketio.server.SocketIoSocket;

import org.eclipse.jetty.http.pathmap.ServletPathSpec;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeFilter;
import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the fleet's dispatch server: one Jetty process on 127.0.0.1 serving the REST
 * fleet check, images, the socket.io events of the driver app and the map relay. Replies are
 * built from the request and the small state in {@link Dispatcher}; a run or test plays the
 * dispatcher's side through the control calls below.
 */
public class DispatchServer {

    /** One event the app sent, as it arrived. */
    public static class Received {
        public final String event;
        public final Object payload;

        Received(String event, Object payload) {
            this.event = event;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return event + " " + payload;
        }
    }

    private Server server;
    private final Dispatcher dispatcher;
    private final MapRelay mapRelay;
    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<SocketIoSocket> sockets = new CopyOnWriteArrayList<>();
    private final List<EngineIoSocket> engineSockets = new CopyOnWriteArrayList<>();
    private volatile SocketIoSocket driverSocket;
    private volatile boolean dropNextLogin;

    public DispatchServer() {
        dispatcher = new Dispatcher(this);
        mapRelay = new MapRelay(dispatcher);
    }

    /** Starts listening on 127.0.0.1 at the given port (0: any free port) and returns the port. */
    public int start(int port) throws Exception {
        EngineIoServer engineIo = new EngineIoServer();
        SocketIoServer socketIo = new SocketIoServer(engineIo);
        engineIo.on("connection", args -> {
            EngineIoSocket socket = (EngineIoSocket) args[0];
            engineSockets.add(socket);
            socket.on("close", closed -> engineSockets.remove(socket));
        });
        socketIo.namespace("/").on("connection", args -> onConnection((SocketIoSocket) args[0]));

        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        handler.setContextPath("/");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                engineIo.handleRequest(new HttpServletRequestWrapper(request) {
                    @Override
                    public boolean isAsyncSupported() {
                        return false;
                    }
                }, response);
            }
        }), "/socket.io/*");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                serveHttp(request, response);
            }
        }), "/*");
        WebSocketUpgradeFilter webSockets = WebSocketUpgradeFilter.configureContext(handler);
        // A signature image is far larger than Jetty's 64 KB default message.
        webSockets.getFactory().getPolicy().setMaxTextMessageSize(8 << 20);
        webSockets.addMapping(new ServletPathSpec("/socket.io/*"),
                (upgradeRequest, upgradeResponse) -> new JettyWebSocketHandler(engineIo));
        server.setHandler(handler);
        server.start();
        return getPort();
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        sockets.clear();
        driverSocket = null;
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** The address the app is pointed at for dispatch, images and the map relay. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The stand-in's state: drivers, vehicles, bookings, queues, receipts and the switches. */
    public Dispatcher dispatcher() {
        return dispatcher;
    }

    // ---- control: what the app sent ----

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    public List<Received> received(String event) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.event.equals(event)) {
                result.add(r);
            }
        }
        return result;
    }

    /** The last payload received for the event, or null. */
    public Object lastPayload(String event) {
        List<Received> list = received(event);
        return list.isEmpty() ? null : list.get(list.size() - 1).payload;
    }

    /** Waits up to timeoutMs for a new event of that name after the count seen so far. */
    public Received awaitEvent(String event, int countBefore, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            List<Received> list = received(event);
            if (list.size() > countBefore) {
                return list.get(countBefore);
            }
            Thread.sleep(20);
        }
        return null;
    }

    public void clearReceived() {
        received.clear();
    }

    public boolean isDriverConnected() {
        return driverSocket != null;
    }

    // ---- control: what the dispatcher pushes ----

    /** Emits the event to the connected driver; false when no driver is connected. */
    public boolean push(String event, Object data) {
        SocketIoSocket socket = driverSocket;
        if (socket == null) {
            return false;
        }
        socket.send(event, data);
        return true;
    }

    /** Offers a new booking from the data file's places and passengers; returns its id. */
    public String offerBooking() {
        return offerBooking(null);
    }

    /** Offers a booking whose fields are overridden by the given ones (e.g. pickUpTime). */
    public String offerBooking(JSONObject overrides) {
        JSONObject booking = dispatcher.createOffer(overrides);
        push("rqJob", booking);
        return booking.optString("bookId");
    }

    /** A booking assigned by dispatch, pushed as "assignedJob". */
    public String assignBooking(JSONObject overrides) {
        JSONObject booking = dispatcher.createOffer(overrides);
        dispatcher.acceptBooking(booking.optString("bookId"));
        push("assignedJob", dispatcher.wrap(booking));
        return booking.optString("bookId");
    }

    /**
     * Dispatch cancels a booking: an offer is withdrawn with "cancel"; an accepted booking is
     * cancelled for the passenger with "cancelResult" code 2.
     */
    public void cancelBooking(String bookId) {
        JSONObject booking = dispatcher.booking(bookId);
        boolean accepted = booking != null && booking.optBoolean("accepted");
        dispatcher.cancel(bookId);
        if (accepted) {
            push("cancelResult", dispatcher.cancelReply(bookId, 2));
        } else {
            push("cancel", dispatcher.wrap(booking == null ? Json.obj("bookId", bookId) : booking));
        }
    }

    public void sendChat(String bookId, String body) {
        push("chat", dispatcher.chatFromPassenger(bookId, body));
    }

    public void editNote(String bookId, String note) {
        dispatcher.update(bookId, "note", note);
        push("editNoteBooking", Json.obj("bookId", bookId, "note", note));
    }

    /** "editBooking" with the changed request fields (destination, pickUpTime, note, ...). */
    public void editBooking(String bookId, JSONObject request) {
        dispatcher.applyEdit(bookId, request);
        push("editBooking", dispatcher.wrap(Json.obj("bookId", bookId, "dt", Json.obj("request", request))));
    }

    /** The passenger (byDispatcher false) or dispatcher changes the destination to a data-file place. */
    public void changeDestination(String bookId, String placeId, boolean byDispatcher) {
        JSONObject address = dispatcher.address(dispatcher.place(placeId));
        dispatcher.update(bookId, "destination", address);
        push(byDispatcher ? "updateDestinationMD" : "updateDestinationPsg",
                Json.obj("bookId", bookId, "destination", address));
    }

    public void shareLocation(String bookId, double lat, double lng) {
        push("updateShareLocation", Json.obj("bookId", bookId,
                "psgInfo", Json.obj("shareLocation", true, "geo", Json.arr(lng, lat))));
    }

    public void rate(String bookId, boolean like, int stars) {
        push("rating", Json.obj("bookId", bookId, "like", like, "stars", stars));
    }

    public void kickOut(String code) {
        dispatcher.logout();
        push("doAnything", Json.obj("action", "kickOut", "code", code));
    }

    public void duplicatedAccount() {
        dispatcher.logout();
        push("duplicatedAccount", new JSONObject());
    }

    public void forceUpdate(String minRevSupport) {
        push("forceUpdate", Json.obj("minRevSupport", minRevSupport));
    }

    public void endShift() {
        dispatcher.setDriverStatus(2);
        push("endShift", new JSONObject());
    }

    public void unavailable() {
        dispatcher.setDriverStatus(2);
        push("unavailable", new JSONObject());
    }

    public void kickOutQueue() {
        dispatcher.leaveQueue();
        push("kickOutQueue", new JSONObject());
    }

    public void changeConfig(JSONObject changes) {
        push("changeConfigDrv", dispatcher.changeConfig(changes));
    }

    public void changeVehicleTypes() {
        push("changeSettingVT", dispatcher.vehicleTypes());
    }

    /** Card charges are answered declined unless a test's own call approves them. */
    public void setCardApproved(boolean approved) {
        dispatcher.cardApproved = approved;
    }

    /** Closes the driver's connection under the socket, as a network drop; the app reconnects. */
    public void dropConnection() {
        for (EndPoint endPoint : ((ServerConnector) server.getConnectors()[0]).getConnectedEndPoints()) {
            endPoint.close();
        }
        for (EngineIoSocket socket : engineSockets) {
            socket.close();
        }
    }

    /** The next login request is met by a network drop instead of a reply. */
    public void dropNextLogin() {
        dropNextLogin = true;
    }

    /** Makes every map relay request fail with HTTP 500 (true) or work again (false). */
    public void setMapRelayFailing(boolean failing) {
        mapRelay.failing = failing;
    }

    /** Makes only the map requests of one route ("geocode", "directions", ...) fail; null for none. */
    public void setMapRouteFailing(String route) {
        mapRelay.failingRoute = route;
    }

    // ---- socket.io ----

    private void onConnection(SocketIoSocket socket) {
        sockets.add(socket);
        driverSocket = socket;
        socket.on("disconnect", args -> {
            sockets.remove(socket);
            if (driverSocket == socket) {
                driverSocket = sockets.isEmpty() ? null : sockets.get(sockets.size() - 1);
            }
        });
        socket.registerAllEventListener((event, args) -> {
            Object payload = args.length > 0 && !(args[0] instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback)
                    ? args[0] : null;
            SocketIoSocket.ReceivedByLocalAcknowledgementCallback ack = null;
            if (args.length > 0 && args[args.length - 1] instanceof SocketIoSocket.ReceivedByLocalAcknowledgementCallback) {
                ack = (SocketIoSocket.ReceivedByLocalAcknowledgementCallback) args[args.length - 1];
            }
            received.add(new Received(event, payload));
            if ("register".equals(event) || "registerUsername".equals(event)) {
                driverSocket = socket;
                if (dropNextLogin) {
                    dropNextLogin = false;
                    dropConnection();
                    return;
                }
            }
            Dispatcher.Reply reply;
            try {
                reply = dispatcher.handle(event, payload);
            } catch (Exception e) {
                e.printStackTrace();
                reply = null;
            }
            if (ack != null) {
                if (reply != null && reply.data != null) {
                    ack.sendAcknowledgement(reply.data);
                } else {
                    ack.sendAcknowledgement();
                }
            }
            if (reply != null) {
                socket.send(reply.event, reply.data);
            }
        });
    }

    // ---- HTTP ----

    private void serveHttp(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getRequestURI();
        Map<String, String> params = new HashMap<>();
        request.getParameterMap().forEach((k, v) -> params.put(k, v.length > 0 ? v[0] : ""));
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (body.trim().startsWith("{")) {
            JSONObject json = Json.parse(body);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                params.put(key, json.optString(key));
            }
        }
        String lower = path.toLowerCase();
        byte[] stored = images.get(path);
        if (stored != null || lower.startsWith("/images/") || lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            response.setContentType("image/png");
            response.getOutputStream().write(stored != null ? stored : png(path));
            return;
        }
        Object reply;
        if (path.startsWith("/control/")) {
            reply = control(path.substring("/control/".length()), params, body);
        } else {
            reply = mapRelay.handle(path, params);
            if (reply == null && path.endsWith("/resetPassword")) {
                reply = dispatcher.resetPassword(new JSONObject(params));
            } else if (reply == null && params.containsKey("fleetId")) {
                // Any other REST call carrying a fleetId is the fleet-code check.
                reply = dispatcher.checkFleetCode(params.get("fleetId"));
            }
        }
        if (reply == null || reply instanceof Integer) {
            response.sendError(reply == null ? 404 : (Integer) reply);
            return;
        }
        response.setContentType("application/json; charset=utf-8");
        response.getOutputStream().write(reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The same control calls over HTTP, for a person driving a run by hand. */
    private Object control(String action, Map<String, String> params, String body) {
        switch (action) {
            case "log": {
                JSONArray log = new JSONArray();
                for (Received r : received) {
                    log.put(Json.obj("event", r.event, "payload", r.payload));
                }
                return log;
            }
            case "offer":
                return Json.obj("bookId", offerBooking(body.trim().startsWith("{") ? Json.parse(body) : null));
            case "cancel":
                cancelBooking(params.get("bookId"));
                return Json.obj("ok", true);
            case "chat":
                sendChat(params.get("bookId"), params.get("body"));
                return Json.obj("ok", true);
            case "card":
                setCardApproved(Boolean.parseBoolean(params.get("approved")));
                return Json.obj("ok", true);
            case "push":
                Object data = body.trim().startsWith("[") ? Json.parseArray(body)
                        : body.trim().isEmpty() ? new JSONObject() : Json.parse(body);
                return Json.obj("ok", push(params.get("event"), data));
            default:
                return null;
        }
    }

    /** An uploaded image (an avatar), served at that path from now on. */
    void storeImage(String path, byte[] image) {
        images.put(path, image);
    }

    /** A tiny solid PNG whose colour follows the path, so different images look different. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(0x404040 | (path.hashCode() & 0xBFBFBF));
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
