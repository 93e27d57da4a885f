/* Stand-in for Google Maps v1 (no registry serves it): a plain projection of latitude/longitude to pixels
 * around the map's centre, 256 pixels for 360 degrees at zoom 0; no tiles. */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double scale = (256.0 * (1 << mapView.getZoomLevel())) / 360e6;
		GeoPoint center = mapView.getMapCenter();
		out.x = mapView.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale);
		out.y = mapView.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale);
		return out;
	}
}
