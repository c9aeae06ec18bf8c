package com.tencent.mapsdk.raster.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.tencent.mapsdk.raster.view.MapView;

/**
 * Stand-in for the Tencent map SDK's Marker (the SDK is not served): a point with an icon that
 * the stand-in MapView draws. Without an icon it is drawn as a red dot.
 */
public class Marker {
    private final MapView map;
    private LatLng position;
    private int iconRes;
    private Bitmap icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private float alpha = 1f;
    private String title;
    private boolean infoWindowShown;

    public Marker(MapView map, LatLng position) {
        this.map = map;
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Also the property that marker animations drive. */
    public void setPosition(LatLng position) {
        this.position = position;
        map.invalidate();
    }

    public void setIcon(int iconRes) {
        this.iconRes = iconRes;
        this.icon = null;
        map.invalidate();
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
        map.invalidate();
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        map.invalidate();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        map.invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        map.invalidate();
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        map.invalidate();
    }

    public void remove() {
        map.removeMarker(this);
    }

    /** Draws the icon with its anchor at (x, y), and the title above it once shown. */
    public void draw(Canvas canvas, Context context, float x, float y, Paint paint) {
        Drawable drawable = icon != null ? new BitmapDrawable(context.getResources(), icon)
                : iconRes != 0 ? ContextCompat.getDrawable(context, iconRes) : null;
        int alpha255 = Math.round(alpha * 255);
        float top = y;
        if (drawable != null) {
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 24;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 24;
            int left = Math.round(x - w * anchorU);
            top = y - h * anchorV;
            drawable.setBounds(left, Math.round(top), left + w, Math.round(top) + h);
            drawable.setAlpha(alpha255);
            drawable.draw(canvas);
        } else {
            // Without an icon, this stub draws a red dot, whereas the Tencent SDK shows its
            // default marker icon.
            paint.setColor(Color.RED);
            paint.setAlpha(alpha255);
            canvas.drawCircle(x, y, 12, paint);
            top = y - 12;
        }
        // Only the title text is drawn here, not the Tencent SDK's info window.
        if (infoWindowShown && title != null) {
            paint.setColor(Color.BLACK);
            paint.setAlpha(255);
            canvas.drawText(title, x - paint.measureText(title) / 2, top - 8, paint);
        }
    }
}
