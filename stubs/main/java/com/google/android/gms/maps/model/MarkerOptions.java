/*
 * Drops every value, unlike the real builder.
 */
package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's marker description: the map keeps the marker, not its details.
 */
public final class MarkerOptions
{
	public MarkerOptions position(LatLng position)
	{
		return this;
	}

	public MarkerOptions title(String title)
	{
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		return this;
	}
}
