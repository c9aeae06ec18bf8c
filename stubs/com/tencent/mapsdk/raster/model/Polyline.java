package com.tencent.mapsdk.raster.model;

/**
 * Stand-in for the Tencent map SDK's Polyline (the SDK is not served). No Tencent map is drawn in
 * this build, so taking a line off the map has nothing to undo.
 */
public class Polyline {

    public void remove() {
    }
}
