package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK (not served): one position fix, as
 * TencentLocationManager hands it to its listeners.
 */
public interface TencentLocation {

    String getProvider();

    float getAccuracy();

    double getLatitude();

    double getLongitude();

    float getBearing();

    double getAltitude();

    /** UTC time of the fix, in milliseconds. */
    long getTime();

    /** Time of the fix since boot, in milliseconds. */
    long getElapsedRealtime();
}
