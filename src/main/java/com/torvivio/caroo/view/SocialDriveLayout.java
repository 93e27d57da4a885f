/*
 * Hosts a MapView with a route overlay below a car overlay. Each updateLocation call moves the
 * car, adds the point to the route and centres the map on it, at a fixed zoom of 16.
 */
package com.torvivio.caroo.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/**
 * The map view: the car at the current position and the route driven, centred on each new fix.
 */
public class SocialDriveLayout extends FrameLayout {
	private MapView mapView;
	private CarOverlay carOverlay;
	private RoutePathOverlay routeOverlay;

	public SocialDriveLayout(Context context) {
		super(context);
		initLayout(context);
	}

	public SocialDriveLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	void initLayout(Context context) {
		mapView = new MapView(context, null);
		carOverlay = new CarOverlay(context);
		routeOverlay = new RoutePathOverlay(mapView);
		// Overlays are drawn in list order, so the route is added first and the car draws on top
		// of it.
		mapView.getOverlays().add(routeOverlay);
		mapView.getOverlays().add(carOverlay);
		mapView.getController().setZoom(16);
		addView(mapView);
	}

	public void updateLocation(Location location) {
		// GeoPoint takes microdegrees: a latitude of 37.5 becomes 37500000, and the cast cuts
		// toward zero.
		GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		carOverlay.setPosition(point);
		routeOverlay.addPoint(point);
		mapView.getController().setCenter(point);
	}
}
