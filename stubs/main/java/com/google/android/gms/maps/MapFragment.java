package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the map renderer's fragment (usable from a layout's fragment tag): shows a plain grey
 * area where the map would be drawn and hands out its GoogleMap, which keeps what it is given.
 */
public class MapFragment extends Fragment
{
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = new View(getActivity());
		v.setBackgroundColor(Color.LTGRAY);
		return v;
	}

	public GoogleMap getMap()
	{
		if (map == null && getActivity() != null)
			map = new GoogleMap(getActivity().getApplicationContext());
		return map;
	}
}
