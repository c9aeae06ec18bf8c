/*
 * Holds a marker's settings as plain fields and mirrors every later change onto whichever provider
 * marker is stored as the object. Screens build a spec with Builder, add it to a map, store the
 * returned marker with setObject, and from then on change it only through the spec. Until an
 * object is stored, the setters change just the fields, and showInfoWindow and the marker step of
 * remove do nothing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Collection;

/**
 * A marker as the screens ask for it. The map that shows it keeps the spec and hands back its own
 * marker, which the screens store with setObject; the setters below change both, so the spec
 * always tells what the marker shows, drawn or not.
 */
public class MarkerSpec<T> {
    /**
     * Package-private, so code in this package reads and writes these fields directly, as Builder
     * does.
     */
    double lat;
    double lon;
    @DrawableRes int resId;
    Bitmap icon;
    /**
     * The anchor defaults put the icon's bottom centre on the point: 0.5 across, 1 down.
     */
    float u = 0.5f;
    float v = 1f;
    float alpha = 1f;
    String title;
    /**
     * Stays null until setObject. The setters below test it with instanceof, so they skip any
     * object that is neither provider's marker.
     */
    private T object;
    /** The markers of the map this one was added to; it leaves them on remove. */
    Collection<MarkerSpec<?>> shownOn;

    private MarkerSpec() {
    }

    public T getObject() {
        return object;
    }

    public void setObject(T object) {
        this.object = object;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    /**
     * Moves the drawn marker at once, without the sliding motion that MarkerAnimator gives.
     */
    public void setPosition(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        if (object instanceof Marker) {
            ((Marker) object).setPosition(new LatLng(lat, lon));
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object)
                    .setPosition(new com.tencent.mapsdk.raster.model.LatLng(lat, lon));
        }
    }

    public void setIcon(@DrawableRes int resId) {
        // Clearing the bitmap leaves the resource as the only icon the spec holds.
        this.resId = resId;
        this.icon = null;
        if (object instanceof Marker) {
            ((Marker) object).setIcon(BitmapDescriptorFactory.fromResource(resId));
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object).setIcon(resId);
        }
    }

    public void setIcon(Bitmap icon) {
        // The resource id keeps its old value; only the bitmap changes.
        this.icon = icon;
        if (object instanceof Marker) {
            ((Marker) object).setIcon(BitmapDescriptorFactory.fromBitmap(icon));
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object).setIcon(icon);
        }
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        if (object instanceof Marker) {
            ((Marker) object).setAlpha(alpha);
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object).setAlpha(alpha);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        if (object instanceof Marker) {
            ((Marker) object).setTitle(title);
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object).setTitle(title);
        }
    }

    public void showInfoWindow() {
        if (object instanceof Marker) {
            ((Marker) object).showInfoWindow();
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object).showInfoWindow();
        }
    }

    /**
     * Leaves the map's collection first and nulls shownOn, so a second call skips that step. The
     * drawn marker is removed after that, and the object stays set.
     */
    public void remove() {
        if (shownOn != null) {
            shownOn.remove(this);
            shownOn = null;
        }
        if (object instanceof Marker) {
            ((Marker) object).remove();
        } else if (object instanceof com.tencent.mapsdk.raster.model.Marker) {
            ((com.tencent.mapsdk.raster.model.Marker) object).remove();
        }
    }

    /**
     * Covers position, icon resource, anchor and alpha; a bitmap icon or a title is set on the
     * built spec with setIcon or setTitle.
     */
    public static class Builder<T> {
        /**
         * One spec per builder, and build returns that same instance, so calls on the builder
         * after build change a spec already handed out.
         */
        private final MarkerSpec<T> spec = new MarkerSpec<>();

        public Builder<T> resId(@DrawableRes int resId) {
            spec.resId = resId;
            return this;
        }

        public Builder<T> lat(double lat) {
            spec.lat = lat;
            return this;
        }

        public Builder<T> lon(double lon) {
            spec.lon = lon;
            return this;
        }

        /** Horizontal anchor, 0 (left) to 1 (right) of the icon. */
        public Builder<T> u(float u) {
            spec.u = u;
            return this;
        }

        /** Vertical anchor, 0 (top) to 1 (bottom) of the icon. */
        public Builder<T> v(float v) {
            spec.v = v;
            return this;
        }

        public Builder<T> alpha(float alpha) {
            spec.alpha = alpha;
            return this;
        }

        public MarkerSpec<T> build() {
            return spec;
        }
    }
}
