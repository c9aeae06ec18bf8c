/*
 * Shows a map with the driver's marker on the home layout so the driver can pick a car, and books
 * the driver off when started with from set to 1. Map setup is deferred through runDelayed. Once
 * the map reports it has loaded, the camera is centred on the current location and the marker is
 * created. After that, location events from the event bus and "location" socket responses move the
 * camera and animate the marker; driverMarker, mapLoaded and animatorSet are shared across these
 * paths.
 */
package com.mivitra.taxidriver.client.feature.home;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.animation.LinearInterpolator;

import butterknife.OnClick;

import com.avisbudget.driverplus.generic.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mivitra.mapprovider.map.QUpMap;
import com.mivitra.taxidriver.client.feature.profile.PlateNumberActivity;
import com.squareup.otto.Subscribe;

import unnamed.DialogUtils;
import unnamed.MarkerSpec;
import unnamed.AppState;
import unnamed.SocketRequest;
import unnamed.AppSettings;
import unnamed.SocketResponse;

public class SelectCarActivity extends AppState {
  private QUpMap map;
  private boolean mapLoaded;
  /**
   * Created on the first location fix by either updateMarkerPosition or updateCurrentLocation, and
   * only moved after that. Its object is the map's own marker.
   */
  private MarkerSpec<Object> driverMarker;
  private AnimatorSet animatorSet;

  /**
   * from travels as an int extra, and onCreate acts only on 1. CLEAR_TOP reuses an instance
   * already in the task by closing the activities above it.
   */
  public static Intent getIntent(Context context, int from) {
    final Intent intent = new Intent(context, SelectCarActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("from", from);
    return intent;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.home_fragment;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    if (intent != null) {
      int from = intent.getIntExtra("from", -1);
      // When from is 1, the driver is set to status 2 and out of the queue locally, the
      // car_type_do_not_setup message is shown, and bookOff is sent. The same status update runs
      // again when the bookOff reply succeeds.
      if (from == 1) {
        AppSettings settings = AppSettings.getInstance(SelectCarActivity.this);
        settings.updateStatusDriver(2);
        settings.setJoinQueue(false);
        DialogUtils.showMessage(SelectCarActivity.this, R.string.car_type_do_not_setup);
        callSocket(new SocketRequest("bookOff", SelectCarActivity.this));
      }
    }
    map = findById(R.id.map);

    runDelayed(this::initMap);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (map != null) {
      map.onResume();
    }
  }

  @Override
  public void onPause() {
    // The map is paused before super.onPause, mirroring onResume, where it resumes after super.
    if (map != null) {
      map.onPause();
    }
    super.onPause();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private void initMap() {
    mapLoaded = false;
    // location may be null, in which case the map initialises without a start position.
    forwardLocation(location -> {
      LatLng currentLatLng = null;
      if (location != null) {
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
      }
      map.initialize(getSupportFragmentManager(), AppSettings.getInstance(this).isSwitchMap(), currentLatLng, new QUpMap.MapListener() {
        @Override
        public void onMapLoaded() {
          // This is the only place the flag is set. centerOnLocation skips all marker work until
          // it is true.
          mapLoaded = true;
          map.setMyLocationEnabled(false);
          map.setRotateGesturesEnabled(false);
          map.setOnMarkerClickListener();
          centerOnLocation();
        }

        @Override
        public void onRequest() {

        }

        @Override
        public void onEnableClick(boolean isStart) {

        }
      });
    });
  }

  /**
   * Does nothing when no location is available or the map has not loaded yet.
   */
  void centerOnLocation() {
    forwardLocation(location -> {
      if (location != null) {
        LatLng currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (mapLoaded) {
          updateMarkerPosition(currentLatLng);
        }
      }
    });
  }

  /**
   * Moves the camera without animation, then either creates the marker once or moves the existing
   * one. The icon is ic_driver when the driver's status is 1 and ic_driver_un for any other
   * status.
   */
  private void updateMarkerPosition(LatLng latLng) {
    map.newLatLngZoom(latLng, false);
    if (driverMarker != null) {
      driverMarker.setPosition(latLng.latitude, latLng.longitude);
    } else {
      int statusDriver = AppSettings.getInstance(this).getStatusDriver();
      int resIconDriver = R.drawable.ic_driver;
      if (statusDriver != 1) {
        resIconDriver = R.drawable.ic_driver_un;
      }
      driverMarker = new MarkerSpec.Builder<>().resId(resIconDriver).lat(latLng.latitude).lon(latLng.longitude).build();
      Object marker = map.addMarker(driverMarker);
      driverMarker.setObject(marker);
    }
  }



  @OnClick(R.id.btnLocation) void onLocationClick() {
    centerOnLocation();
  }

  @OnClick(R.id.btnSelectCar) void onSelectCarClick() {
    startActivity(PlateNumberActivity.getIntent(this, 1));
  }

  /**
   * Receives Location posts from the Otto bus. Any exception, such as a null location, is printed
   * and that update is dropped.
   */
  @Subscribe
  public void updateCurrentLocation(Location location) {
    try {
      LatLng driver = new LatLng(location.getLatitude(), location.getLongitude());
      if (driverMarker == null) {
        int statusDriver = AppSettings.getInstance(SelectCarActivity.this).getStatusDriver();
        int resIconDriver = R.drawable.ic_driver;
        if (statusDriver != 1) {
          resIconDriver = R.drawable.ic_driver_un;
        }
        driverMarker = new MarkerSpec.Builder<>().resId(resIconDriver).lat(driver.latitude).lon(driver.longitude).build();
        Object marker = map.addMarker(driverMarker);
        driverMarker.setObject(marker);
      }

      LatLng cameraPosition = map.target();
      // The camera follows only while it is within 0.002 degrees of the driver on both axes. For
      // example, a camera latitude of 10.000 and a driver latitude of 10.0015 differ by 0.0015, so
      // the camera animates to the driver. If the camera has been panned 0.01 away, it stays put.
      if (Math.abs(cameraPosition.latitude - driver.latitude) < 0.002 && Math.abs(cameraPosition.longitude - driver.longitude) < 0.002) {
        map.newLatLngZoom(driver, true);
      }
      animateMarker(driverMarker.getObject(), location.getLatitude(), location.getLongitude());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  /**
   * Interpolates in a straight line on each axis. For example, fraction 0.25 from latitude 10 to
   * latitude 14 gives 10 + 4 × 0.25 = 11.
   */
  private LatLng interpolate(float fraction, LatLng a, LatLng b) {
    double lat = (b.latitude-a.latitude) * fraction + a.latitude;
    double lngDelta = b.longitude-a.longitude;
    double lng = lngDelta * fraction + a.longitude;
    return new LatLng(lat,lng);
  }

  /**
   * Applies the same formula to the Tencent map's LatLng type, which is used when the marker is
   * not a Google Maps Marker.
   */
  private com.tencent.mapsdk.raster.model.LatLng interpolate(float fraction, com.tencent.mapsdk.raster.model.LatLng a, com.tencent.mapsdk.raster.model.LatLng b) {
    double lat = (b.getLatitude()-a.getLatitude()) * fraction + a.getLatitude();
    double lngDelta = b.getLongitude()-a.getLongitude();
    double lng = lngDelta * fraction + a.getLongitude();
    return new com.tencent.mapsdk.raster.model.LatLng(lat,lng);
  }

  public void animateMarker(Object marker, double latitude, double longitude) {
    // A marker the map has not drawn (null) stays where it is.
    if (marker == null) {
      return;
    }
    ObjectAnimator objectAnimator;
    // Any marker that is not a Google Maps Marker is treated as a Tencent marker. ObjectAnimator
    // moves it by calling setPosition with each interpolated value.
    if (marker instanceof Marker) {
      LatLng toLatLng = new LatLng(latitude, longitude);
      objectAnimator = ObjectAnimator.ofObject(marker, "position",
        latLngEvaluator(), toLatLng);
    } else {
      com.tencent.mapsdk.raster.model.LatLng toLatLng = new com.tencent.mapsdk.raster.model.LatLng(latitude, longitude);
      objectAnimator = ObjectAnimator.ofObject(marker, "position",
        tencentLatLngEvaluator(), toLatLng);
    }
    AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.setDuration(1000);
    animatorSet.setInterpolator(new LinearInterpolator());
    animatorSet.play(objectAnimator);
    // A previous animation that is still running is cancelled so that two animators never drive
    // the marker at once. Updates that arrive less than 1000 ms apart cut the glide short.
    if (this.animatorSet != null && this.animatorSet.isRunning()) {
      this.animatorSet.cancel();
    }
    this.animatorSet = animatorSet;
    this.animatorSet.start();
  }

  private TypeEvaluator<LatLng> latLngEvaluator() {
    return (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);
  }

  private TypeEvaluator<com.tencent.mapsdk.raster.model.LatLng> tencentLatLngEvaluator() {
    return (fraction, startValue, endValue) -> interpolate(fraction, startValue, endValue);
  }

  @Override
  public void onSocketResponse(String event, SocketResponse response) {
    // Failed responses are ignored for every event.
    if (!response.isSuccess()) {
      return;
    }
    switch (event) {
      case "location":
        centerOnLocation();
        break;
      case "bookOff": {
        AppSettings settings = AppSettings.getInstance(SelectCarActivity.this);
        settings.updateStatusDriver(2);
        settings.setJoinQueue(false);
        break;
      }
    }
  }
}
