package com.tencent.mapsdk.raster.model;

/**
 * Stand-in for the Tencent map SDK's Polyline (the SDK is not served). The stand-in MapView hands
 * out a subclass that takes its line off the view; this base has nothing to undo.
 */
public class Polyline {

    public void remove() {
    }
}
