/*
 * Shows a trip on a map: the pickup and destination addresses as text, markers at the two
 * coordinates, and a cyan route line, with the camera fitted around them. onCreate only binds the
 * views and requests the map. Reading the intent extras and all drawing happen in onMapReady, once
 * a map exists to draw on. The shared bounds builder collects every marker and route point so the
 * final camera move frames them all.
 */
package com.lanrovo.calltaxi.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.lanrovo.calltaxi.R;

public class NaviViewActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady supplies the map.
     */
    private GoogleMap map = null;

    TextView pickupText = null;
    TextView destText = null;

    String pickupAddress = "";
    String destAddress = "";
    int distance = 0;
    /**
     * -1 marks a missing coordinate. A point is built only when both its latitude and longitude
     * differ from -1, so a value of exactly -1 counts as absent.
     */
    double startLat = -1;
    double startLng = -1;
    double endLat = -1;
    double endLng = -1;
    LatLng startPoint = null;
    LatLng endPoint = null;
    /**
     * Empty by default, so the route loop draws nothing when the NaviPoint extra is absent.
     */
    String[] naviPoints = new String[0];
    /**
     * Accumulates the start, end and route points; build() is called once at the end of
     * onMapReady.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();

    Bundle extra = null;

    Marker pickupMarker = null;
    Marker destMarker = null;

    private void bindViews() {
        pickupText = (TextView) findViewById(R.id.txtPickupAddress);
        destText = (TextView) findViewById(R.id.txtDestAddress);
        pickupText.setSingleLine(true);
        destText.setSingleLine(true);
    }

    /**
     * Each extra is read only if its key is present; otherwise the field keeps its default. With
     * no extras at all, the activity finishes, and onMapReady then finds no points and returns
     * before building bounds.
     */
    private void loadIntentData() {
        extra = getIntent().getExtras();

        if (extra != null) {
            if (extra.containsKey("PickupAddress"))
                pickupAddress = extra.getString("PickupAddress");

            if (extra.containsKey("DestAddress"))
                destAddress = extra.getString("DestAddress");

            if (extra.containsKey("Start_Lat"))
                startLat = extra.getDouble("Start_Lat");

            if (extra.containsKey("Start_Lng"))
                startLng = extra.getDouble("Start_Lng");

            if (extra.containsKey("End_Lat"))
                endLat = extra.getDouble("End_Lat");

            if (extra.containsKey("End_Lng"))
                endLng = extra.getDouble("End_Lng");

            if (extra.containsKey("Distance"))
                distance = extra.getInt("Distance");

            if (extra.containsKey("NaviPoint"))
                naviPoints = extra.getStringArray("NaviPoint");

            if (startLat != -1 && startLng != -1)
                startPoint = new LatLng(startLat, startLng);

            if (endLat != -1 && endLng != -1)
                endPoint = new LatLng(endLat, endLng);

            pickupText.setText(pickupAddress);
            destText.setText(destAddress);
        } else finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navi_view);
        initToolbar();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.white);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setTextColor(ContextCompat.getColor(context, R.color.black));
        bindViews();

        // The map loads asynchronously, and onMapReady is invoked later with this activity as the
        // callback.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

    }

    /**
     * Fixes the map's orientation by disabling rotation and tilt, while still allowing scrolling,
     * zoom gestures and the zoom buttons.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        UiSettings s = this.map.getUiSettings();
        s.setCompassEnabled(true);
        s.setRotateGesturesEnabled(false);
        s.setTiltGesturesEnabled(false);
        s.setScrollGesturesEnabled(true);
        s.setZoomGesturesEnabled(true);
        s.setMyLocationButtonEnabled(false);
        s.setZoomControlsEnabled(true);
        s.setMapToolbarEnabled(false);

        // Intent data is loaded here, after the map exists, so the points can be drawn right away.
        loadIntentData();

        if (startPoint != null) {
            MarkerOptions mi = new MarkerOptions().position(new LatLng(startPoint.latitude, startPoint.longitude));
            mi.draggable(false);
            mi.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_pickup));
            pickupMarker = this.map.addMarker(mi);
            builder.include(new LatLng(startPoint.latitude, startPoint.longitude));
        }

        if (endPoint != null) {
            // Removes any earlier destination marker before adding the new one.
            if (destMarker != null) {
                destMarker.remove();
                destMarker = null;
            }

            MarkerOptions mi = new MarkerOptions().position(new LatLng(endPoint.latitude, endPoint.longitude));
            mi.draggable(false);
            mi.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_dest));
            destMarker = this.map.addMarker(mi);
            builder.include(new LatLng(endPoint.latitude, endPoint.longitude));
        }

        // Route points are "lat,lng" strings
        PolylineOptions lineOptions = new PolylineOptions();
        for (String point : naviPoints) {
            // Each route point is a comma-separated string, split so that data[0] is the latitude
            // and data[1] the longitude. Entries with fewer than two parts are skipped, and any
            // parts after the second are ignored.
            String[] data = point.split(",");

            if (data.length >= 2) {
                double lat = Double.parseDouble(data[0]);
                double lng = Double.parseDouble(data[1]);
                lineOptions.add(new LatLng(lat, lng));
                builder.include(new LatLng(lat, lng));
            }
        }

        lineOptions.color(ContextCompat.getColor(context, R.color.CYAN));
        this.map.addPolyline(lineOptions);


        // When there is no start, end or route point, nothing has been added to the builder, so
        // the method returns before building bounds.
        if (startPoint == null && endPoint == null && naviPoints.length == 0) return; // no point to frame
        LatLngBounds bounds = builder.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Padding is 20% of the screen width; for example, a width of 1080 px gives 216 px. The
        // full screen width and height are passed as the map's size for the bounds fit.
        int paddingMap = (int) (width * 0.20);
        CameraUpdate c = CameraUpdateFactory.newLatLngBounds(bounds, width, height, paddingMap);
        this.map.moveCamera(c);

    }

}
