package com.google.android.gms.maps.model;

/**
 * Stand-in for the map renderer's marker description: keeps its position, title and draggability.
 */
public final class MarkerOptions
{
	private LatLng position;
	private String title;
	private boolean draggable;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		this.draggable = draggable;
		return this;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public String getTitle()
	{
		return title;
	}
}
