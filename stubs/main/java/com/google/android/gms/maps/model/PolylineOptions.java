package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map renderer's line description: keeps its points and colour.
 */
public final class PolylineOptions
{
	private final List<LatLng> points = new ArrayList<LatLng>();
	private int color = 0xff000000;

	public PolylineOptions add(LatLng point)
	{
		points.add(point);
		return this;
	}

	public PolylineOptions color(int color)
	{
		this.color = color;
		return this;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}

	public int getColor()
	{
		return color;
	}
}
