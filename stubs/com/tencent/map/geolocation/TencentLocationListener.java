package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK (not served): receives the fixes and status changes of a
 * TencentLocationManager request.
 */
public interface TencentLocationListener {

    /** error is 0 for a good fix; reason describes any other value. */
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String description);
}
