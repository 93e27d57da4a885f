/*
 * Draws a route as one stroked line through GeoPoints added in order. Points are only ever
 * appended. Each draw projects them all to screen pixels afresh, so the line follows panning and
 * zooming.
 */
package com.torvivio.caroo.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Iterator;

public class RoutePathOverlay extends Overlay {
	/**
	 * The list is raw and holds only GeoPoints through addPoint, which draw depends on when it
	 * casts.
	 */
	private ArrayList points;
	private int color;
	private int strokeWidth;
	private MapView mapView;
	
	public RoutePathOverlay(MapView mapView) {
		points = new ArrayList();
		this.mapView = mapView;
		strokeWidth = 3;
		// The ARGB getters split this into alpha 255, red 255, green 0, blue 0.
		color = 0xFFFF0000;
	}
	
	public void addPoint(GeoPoint point) {
		points.add(point);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
		
		// With no points there is nothing to start the path from, so drawing stops after the base
		// overlay.
		if (points.isEmpty())
			return;

        Point p = new Point();
        Projection projection = mapView.getProjection();
        projection.toPixels((GeoPoint)points.get(0), p);
        Path path = new Path();
        // The path starts at the first point, and the loop below then draws a zero-length segment
        // to that same point before moving on.
        path.moveTo(p.x, p.y);
        
        Iterator it = points.iterator();
        while(it.hasNext()) {
        	GeoPoint point = (GeoPoint)it.next();
        	// The same Point object is reused, because toPixels overwrites it on every call.
        	projection.toPixels(point, p);
        	path.lineTo(p.x, p.y);
        }
        
        Paint paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
		paint.setARGB(getAlpha(), getRed(), getGreen(), getBlue());
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
	}
	
	private int getAlpha() {
		// The shift brings the top byte down and the mask drops the sign bits that the arithmetic
		// shift adds for colors with alpha above 127.
		return (color >> 24) & 0xFF;
	}
	
	private int getRed() {
		return (color >> 16) & 0xFF;
	}
	
	private int getGreen() {
		return (color >> 8) & 0xFF;
	}
	
	private int getBlue() {
		return color & 0xFF;
	}

}
