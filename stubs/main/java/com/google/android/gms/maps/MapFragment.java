package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the map renderer's fragment (usable from a layout's fragment tag): an empty area where
 * the map would be drawn; hands out its GoogleMap, which keeps what it is given.
 */
public class MapFragment extends Fragment
{
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new View(getActivity());
	}

	/**
	 * Never null here, unlike the real one before its map is ready.
	 */
	public GoogleMap getMap()
	{
		if (map == null)
			map = new GoogleMap(getActivity().getApplicationContext());
		return map;
	}
}
