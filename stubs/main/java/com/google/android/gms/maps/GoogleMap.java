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
 * Stand-in for the map renderer's map: draws nothing, but keeps what it is given (lines, markers,
 * camera target and zoom) so it can be read back. The my-location point is the device's last known
 * fix from the LocationManager (GPS first, then network), as the real map takes it from the device.
 */
public final class GoogleMap
{
	private final Context context;
	private boolean myLocationEnabled;
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private LatLng cameraTarget;
	private float zoom = 2;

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
		if (!myLocationEnabled || context == null)
			return null;
		LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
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
		if (update.zoom != null)
			zoom = update.zoom;
	}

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

	public float getZoom()
	{
		return zoom;
	}
}
