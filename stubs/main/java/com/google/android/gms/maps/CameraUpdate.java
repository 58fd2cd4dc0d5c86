package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map renderer's camera move: a new target, a new zoom, or both (null = unchanged).
 */
public final class CameraUpdate
{
	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
