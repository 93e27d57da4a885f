package com.torvivio.caroo.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.torvivio.skids.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a track overlay for <code>PlayerActivity</code>
 */
class TrackOverlay extends Overlay {
  /**
   * Draws the recorded track and a heading arrow on the map. It also keeps the track's lat/lon
   * bounds for centring and zoom. State is guarded by this object's monitor.
   */
  final PlayerActivity activity;

  /** Recorded track points */
  private final List trackPoints;
  /** Current location */
  private final Location currentLocation;
  /** Paint for tracking lines */
  private final Paint trackPaint;
  /** Indicator arrow rotational frames */
  private final Drawable arrows[];
  /** Current index in arrow frames */
  private int arrowIndex = 0;

  private final int arrowWidth;
  private final int arrowHeight;

  /*
   * Track bounds
   */
  private int minLatE6;
  private int maxLatE6;
  private int minLonE6;
  private int maxLonE6;

  /**
   * Constructor
   * 
   * @param context the context
   */
  public TrackOverlay(PlayerActivity owner, Context context) {
    super();
    this.activity = owner;
    Resources res = context.getResources();
    // There are 24 arrow frames, one per 15 degrees of bearing; the index times 15 gives the
    // angle.
    arrows = new Drawable[24];
    arrows[0] = res.getDrawable(R.drawable.arrow_0);
    arrows[1] = res.getDrawable(R.drawable.arrow_15);
    arrows[2] = res.getDrawable(R.drawable.arrow_30);
    arrows[3] = res.getDrawable(R.drawable.arrow_45);
    arrows[4] = res.getDrawable(R.drawable.arrow_60);
    arrows[5] = res.getDrawable(R.drawable.arrow_75);
    arrows[6] = res.getDrawable(R.drawable.arrow_90);
    arrows[7] = res.getDrawable(R.drawable.arrow_105);
    arrows[8] = res.getDrawable(R.drawable.arrow_120);
    arrows[9] = res.getDrawable(R.drawable.arrow_135);
    arrows[10] = res.getDrawable(R.drawable.arrow_150);
    arrows[11] = res.getDrawable(R.drawable.arrow_165);
    arrows[12] = res.getDrawable(R.drawable.arrow_180);
    arrows[13] = res.getDrawable(R.drawable.arrow_195);
    arrows[14] = res.getDrawable(R.drawable.arrow_210);
    arrows[15] = res.getDrawable(R.drawable.arrow_225);
    arrows[16] = res.getDrawable(R.drawable.arrow_240);
    arrows[17] = res.getDrawable(R.drawable.arrow_255);
    arrows[18] = res.getDrawable(R.drawable.arrow_270);
    arrows[19] = res.getDrawable(R.drawable.arrow_285);
    arrows[20] = res.getDrawable(R.drawable.arrow_300);
    arrows[21] = res.getDrawable(R.drawable.arrow_315);
    arrows[22] = res.getDrawable(R.drawable.arrow_330);
    arrows[23] = res.getDrawable(R.drawable.arrow_345);
    // All frames take the size of the first frame, so centring uses a single width and height.
    arrowWidth = arrows[0].getIntrinsicWidth();
    arrowHeight = arrows[0].getIntrinsicHeight();
    for (int index = 0; index < 24; ++index) {
      arrows[index].setBounds(0, 0, arrowWidth, arrowHeight);
    }
    // A reusable Location whose values are copied in by setCurrentLocation.
    currentLocation = new Location("");
    trackPaint = new Paint();
    trackPaint.setStrokeWidth(5);
    trackPaint.setARGB(255, 255, 0, 0);
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPoints = new ArrayList();
  }

  /**
   * Draws the track onto the canvas
   * 
   * @param canvas the canvas to draw
   */
  private void drawTrack(Canvas canvas, MapView mapView) {
    synchronized (this) {
      // An empty track draws nothing.
      if (!trackPoints.isEmpty()) {
        Point screenPoint = new Point();
        Projection proj = mapView.getProjection();
        // The path starts at the first point. The loop visits that point again, which adds a
        // zero-length segment.
        proj.toPixels((GeoPoint) trackPoints.get(0), screenPoint);
        Path path = new Path();
        path.moveTo(screenPoint.x, screenPoint.y);
        for (Iterator it = trackPoints.iterator(); it.hasNext();) {
          proj.toPixels((GeoPoint) it.next(), screenPoint);
          path.lineTo(screenPoint.x, screenPoint.y);
        }
        canvas.drawPath(path, trackPaint);
      }
    }
  }

  /**
   * Expand the track bounds with the point
   * 
   * @param point the point to expand bounds for
   */
  private void expandBounds(GeoPoint point) {
    // All-zero bounds mean no points yet, so the first point sets both min and max.
    if (minLatE6 == 0 && maxLatE6 == 0 && minLonE6 == 0 && maxLonE6 == 0) {
      maxLatE6 = minLatE6 = point.getLatitudeE6();
      maxLonE6 = minLonE6 = point.getLongitudeE6();
    } else {
      if (point.getLatitudeE6() < minLatE6) {
        minLatE6 = point.getLatitudeE6();
      }
      if (point.getLatitudeE6() > maxLatE6) {
        maxLatE6 = point.getLatitudeE6();
      }
      if (point.getLongitudeE6() < minLonE6) {
        minLonE6 = point.getLongitudeE6();
      }
      if (point.getLongitudeE6() > maxLonE6) {
        maxLonE6 = point.getLongitudeE6();
      }
    }
  }

  /**
   * Draw the current arrow onto the canvas
   * 
   * @param c the canvas to draw
   */
  private void drawCurrentArrow(Canvas c, MapView mv) {
    synchronized (this) {
      // Degrees become E6 integers; for example, 37.5 becomes 37500000.
      GeoPoint currentPoint = new GeoPoint((int) (currentLocation.getLatitude() * 1e6),
          (int) (currentLocation.getLongitude() * 1e6));
      Point screenPoint = new Point();
      mv.getProjection().toPixels(currentPoint, screenPoint);
      c.save();
      // The arrow image is shifted by half its size so it is centred on the location.
      c.translate(screenPoint.x - (arrowWidth / 2), screenPoint.y - (arrowHeight / 2));
      arrows[arrowIndex].draw(c);
      c.restore();
    }
  }

  /**
   * Gets the current <code>GeoPoint</code>
   * 
   * @return the current <code>GeoPoint</code>
   */
  public GeoPoint getCurrentGeoPoint() {
    synchronized (this) {
      return new GeoPoint((int) (currentLocation.getLatitude() * 1e6), (int) (currentLocation
          .getLongitude() * 1e6));
    }
  }

  /**
   * Sets a new location
   * 
   * @param newLocation the new location to set
   */
  public void setCurrentLocation(Location newLocation) {
    if (newLocation != null) {
      synchronized (this) {
        currentLocation.set(newLocation);
        // Rounding can give 360. For example, 359.6 gives 360, then 24, which is clamped to frame
        // 23.
        int bearing = Math.round(currentLocation.getBearing());
        // Negative bearings are wrapped, so -10 becomes 350 and then frame 23.
        bearing = bearing < 0 ? bearing + 360 : bearing;
        // 360/24 gives 15 degrees per frame; 95 degrees gives 6, the 90-degree arrow.
        int newIndex = bearing / (360 / 24); // 0~23
        newIndex = newIndex < 0 ? 0 : (newIndex >= 24 ? 23 : newIndex);
        arrowIndex = newIndex;
      }
    }
  }

  /**
   * Clears the track
   */
  public void clearTrack() {
    // Resetting to all-zero bounds lets expandBounds treat the next point as the first one.
    synchronized (this) {
      arrowIndex = 0;
      minLatE6 = maxLatE6 = 0;
      minLonE6 = maxLonE6 = 0;
      trackPoints.clear();
    }
  }

  /**
   * Adds new track point
   * 
   * @param location the location to add as a track point
   */
  public void addTrackPoint(Location location) {
    // Null locations are ignored. Each point is also added to the bounds used for the span and the
    // centre.
    if (location != null) {
      synchronized (this) {
        GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location
            .getLongitude() * 1e6));
        trackPoints.add(point);
        expandBounds(point);
      }
    }
  }

  /**
   * Gets the latitude span for all trackpoints
   * 
   * @return the latitude span in E6
   */
  public int getLatitudeSpan() {
    // Spans are in E6 units; 37.5 to 37.6 degrees gives 100000.
    return Math.abs(maxLatE6 - minLatE6);
  }

  /**
   * Gets the longitude span for all trackpoints
   * 
   * @return the longitude span in E6
   */
  public int getLongitudeSpan() {
    return Math.abs(maxLonE6 - minLonE6);
  }

  @Override
  public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    // Drawing happens only in the non-shadow pass, so it runs once per frame.
    if (!shadow) {
      drawTrack(canvas, mapView);
      drawCurrentArrow(canvas, mapView);
    }
  }

  /**
   * @return The center <code>GeoPoint</code> of all trackpoints
   */
  public GeoPoint getCenterGeoPoint() {
    // The midpoint of the bounds; latitudes 37500000 and 37600000 give 37550000. With no points
    // this gives 0,0.
    return new GeoPoint((maxLatE6 + minLatE6) / 2, (maxLonE6 + minLonE6) / 2);
  }
}
