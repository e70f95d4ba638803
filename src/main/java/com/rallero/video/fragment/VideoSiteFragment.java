/*
 * Builds the sites tab as a grid with one cell per entry of DeviceInfo.SITES, labelled with that
 * entry's name. A tap looks the entry up by its position and passes its id to the host activity's
 * openWebPage.
 */
package com.rallero.video.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.rallero.video.R;
import com.rallero.video.parser.common.DeviceInfo;
import com.rallero.video.parser.common.SiteInfo;

/**
 * The sites tab: one cell per video site. A tap hands the site's id to the hosting activity.
 */
public class VideoSiteFragment extends Fragment implements AdapterView.OnItemClickListener {

	/** Implemented by the activity that hosts the tab. */
	public interface OnSiteClickListener {
		void openWebPage(int id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GridView grid = (GridView) inflater.inflate(R.layout.video_site, container, false);
		// Names are copied in the same order as SITES, so a cell's position indexes SITES directly
		// in onItemClick.
		String[] names = new String[DeviceInfo.SITES.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = DeviceInfo.SITES[i].name;
		}
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.video_site_item, R.id.title, names));
		grid.setOnItemClickListener(this);
		return grid;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The host activity must implement OnSiteClickListener, or the cast below throws
		// ClassCastException.
		SiteInfo site = DeviceInfo.SITES[position];
		((OnSiteClickListener) getActivity()).openWebPage(site.id);
	}
}
