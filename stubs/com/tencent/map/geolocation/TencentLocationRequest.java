package com.tencent.map.geolocation;

/**
 * Stand-in for the Tencent location SDK (not served): how often a request wants fixes.
 */
public class TencentLocationRequest {

    private long interval = 10000;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /** Every level gets the same plain positions here. */
    public TencentLocationRequest setRequestLevel(int requestLevel) {
        // Ignored here; the Tencent SDK adds address detail per level.
        return this;
    }

    long getInterval() {
        return interval;
    }
}
