package com.tencent.mapsdk.raster.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Tencent raster map (the SDK is not served; its tiles are not drawn): a plain
 * view that draws its markers and lines on a light background around the camera's centre, with
 * 256 px for the whole world's longitude at zoom 0, doubling with each zoom level.
 */
public class MapView extends android.view.View {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LatLng center = new LatLng(0, 0);
    private float zoom = 16f;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(238, 234, 224));
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public Marker addMarker(LatLng position) {
        Marker marker = new Marker(this, position);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
        invalidate();
    }

    public Polyline addPolyline(List<LatLng> points, int color, float width) {
        Line line = new Line(points, color, width);
        lines.add(line);
        invalidate();
        return line;
    }

    public LatLng getMapCenter() {
        return center;
    }

    public void moveCamera(LatLng center, float zoom) {
        this.center = center;
        this.zoom = zoom;
        invalidate();
    }

    /**
     * Centres on the box and zooms so that it fits inside padding pixels from each edge. Throws
     * IllegalStateException while the view has no size.
     */
    public void moveCamera(LatLng southwest, LatLng northeast, int padding) {
        int width = getWidth() - 2 * padding;
        int height = getHeight() - 2 * padding;
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0");
        }
        double lonSpan = Math.max(northeast.getLongitude() - southwest.getLongitude(), 1e-6);
        double latSpan = Math.max(northeast.getLatitude() - southwest.getLatitude(), 1e-6);
        double degreesPerPixel = Math.max(lonSpan / width, latSpan / height);
        moveCamera(new LatLng((southwest.getLatitude() + northeast.getLatitude()) / 2,
                        (southwest.getLongitude() + northeast.getLongitude()) / 2),
                (float) (Math.log(360 / 256.0 / degreesPerPixel) / Math.log(2)));
    }

    private float x(LatLng point) {
        return (float) (getWidth() / 2.0 + (point.getLongitude() - center.getLongitude()) * scale());
    }

    private float y(LatLng point) {
        return (float) (getHeight() / 2.0 - (point.getLatitude() - center.getLatitude()) * scale());
    }

    private double scale() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only lines and markers are drawn here; the Tencent SDK also draws map tiles.
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.STROKE);
        for (Line line : lines) {
            paint.setColor(line.color);
            paint.setStrokeWidth(line.width);
            for (int i = 1; i < line.points.size(); i++) {
                LatLng a = line.points.get(i - 1);
                LatLng b = line.points.get(i);
                canvas.drawLine(x(a), y(a), x(b), y(b), paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : markers) {
            marker.draw(canvas, getContext(), x(marker.getPosition()), y(marker.getPosition()), paint);
        }
    }

    private class Line extends Polyline {
        final List<LatLng> points;
        final int color;
        final float width;

        Line(List<LatLng> points, int color, float width) {
            this.points = new ArrayList<>(points);
            this.color = color;
            this.width = width;
        }

        @Override
        public void remove() {
            lines.remove(this);
            invalidate();
        }
    }
}
