/* Stand-in for Google Maps v1 (no registry serves it): moves its MapView's centre and zoom. */
package com.google.android.maps;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(zoomLevel, mapView.getMaxZoomLevel()));
		mapView.invalidate();
		return mapView.zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Takes the largest zoom at which the span still fits the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int size = Math.max(1, Math.min(mapView.getWidth(), mapView.getHeight()));
		int zoom = mapView.getMaxZoomLevel();
		while (zoom > 1 && Math.max(latSpanE6, lonSpanE6) * 256.0 * (1 << zoom) / 360e6 > size) {
			zoom--;
		}
		setZoom(zoom);
	}
}
