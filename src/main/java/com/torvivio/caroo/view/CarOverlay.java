/*
 * Draws a single car icon on a map, centred on a geographic position that callers set. The
 * constructor loads 18 drawables from the same resource and gives each the size of the one at
 * iconIndex. setPosition stores a GeoPoint. Each non-shadow draw pass converts that point to
 * screen pixels and paints the icon there, and nothing is drawn until a position is set.
 */
package com.torvivio.caroo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.torvivio.skids.R;

public class CarOverlay extends Overlay {
	
	/**
	 * Holds 18 slots, each filled in the constructor, and draw picks one by iconIndex.
	 */
	private final Drawable[] carIcons = new Drawable[18];
	private GeoPoint position = null;
	private int iconIndex = 0;
	private final int iconWidth;
	private final int iconHeight;
	
	public CarOverlay(Context context) {
		super();
		
		carIcons[0] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[1] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[2] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[3] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[4] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[5] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[6] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[7] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[8] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[9] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[10] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[11] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[12] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[13] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[14] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[15] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[16] = context.getResources().getDrawable(R.drawable.car_icon);
		carIcons[17] = context.getResources().getDrawable(R.drawable.car_icon);
		
				
		// The size comes from the drawable at iconIndex, which starts at 0, and is kept so draw
		// can centre the icon without asking again.
		iconWidth = carIcons[iconIndex].getIntrinsicWidth();
		iconHeight = carIcons[iconIndex].getIntrinsicHeight();
		
		// Every slot gets bounds starting at 0,0, so the canvas translation in draw alone decides
		// where the icon lands.
		for (int i = 0; i < 18; i++)
			carIcons[i].setBounds(0, 0, iconWidth, iconHeight);
	}
	
	public void setPosition(GeoPoint position) {
		this.position = position;
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass and the time before any position is set both skip the icon but still
		// reach super.draw.
		if (!shadow && position != null) {
			Point screenPt = new Point();

			Projection projection = mapView.getProjection();
			projection.toPixels(position, screenPt);
			
			// draw the car icon centred on the position
			canvas.save();
			// Moves the origin to the icon's top-left corner, for example a point at (200,300)
			// with a 32x40 icon draws from (184,280); integer division truncates odd sizes.
			canvas.translate(screenPt.x - iconWidth / 2, screenPt.y - iconHeight / 2);
			carIcons[iconIndex].draw(canvas);
			// Restoring undoes the translation so later drawing on the same canvas is not shifted.
			canvas.restore();
		}
		super.draw(canvas, mapView, shadow);
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		return super.onTap(p, mapView);
	}
	
}
