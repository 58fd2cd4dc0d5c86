package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map renderer's camera move factory.
 */
public final class CameraUpdateFactory
{
	public static CameraUpdate newLatLng(LatLng latLng)
	{
		return new CameraUpdate(latLng);
	}

	/**
	 * Zoom level is ignored here.
	 */
	public static CameraUpdate zoomTo(float zoom)
	{
		return new CameraUpdate(null);
	}
}
