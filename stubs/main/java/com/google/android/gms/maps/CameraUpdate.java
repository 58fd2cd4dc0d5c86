package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for the map renderer's camera move: a new target, or null for a zoom only.
 */
public final class CameraUpdate
{
	final LatLng target;

	CameraUpdate(LatLng target)
	{
		this.target = target;
	}
}
