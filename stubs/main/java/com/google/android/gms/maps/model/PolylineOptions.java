package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map renderer's line description: keeps its points.
 */
public final class PolylineOptions
{
	private final List<LatLng> points = new ArrayList<LatLng>();

	public PolylineOptions add(LatLng point)
	{
		points.add(point);
		return this;
	}

	/**
	 * Colour is ignored here, unlike the real builder.
	 */
	public PolylineOptions color(int color)
	{
		return this;
	}

	public List<LatLng> getPoints()
	{
		return points;
	}
}
