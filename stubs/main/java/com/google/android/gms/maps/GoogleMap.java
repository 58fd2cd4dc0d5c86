/*
 * Renders nothing; the real map draws, and its add calls return Marker and Polyline objects.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map renderer's map: draws nothing, but keeps its lines, markers and camera target
 * so they can be read back. The my-location point is the device's last known GPS fix.
 */
public final class GoogleMap
{
	private final Context context;
	private boolean myLocationEnabled;
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng cameraTarget;

	GoogleMap(Context context)
	{
		this.context = context;
	}

	public boolean isMyLocationEnabled()
	{
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		myLocationEnabled = enabled;
	}

	/**
	 * The last known fix while my-location is enabled, else null (also null until the device has a fix).
	 */
	public Location getMyLocation()
	{
		if (!myLocationEnabled)
			return null;
		// Reads the GPS fix itself rather than a map location layer.
		return ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	public void clear()
	{
		polylines.clear();
		markers.clear();
	}

	public void addPolyline(PolylineOptions options)
	{
		polylines.add(options);
	}

	public void addMarker(MarkerOptions options)
	{
		markers.add(options);
	}

	public void moveCamera(CameraUpdate update)
	{
		if (update.target != null)
			cameraTarget = update.target;
	}

	/**
	 * Jumps at once; nothing animates.
	 */
	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public List<PolylineOptions> getPolylines()
	{
		return polylines;
	}

	public List<MarkerOptions> getMarkers()
	{
		return markers;
	}

	public LatLng getCameraTarget()
	{
		return cameraTarget;
	}
}
