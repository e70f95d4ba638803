/*
 * Builds a single-choice source picker. The caller adds sources, sets the title, preselected index
 * and listener, then calls show. SourceAdapter draws each row from two parallel lists, and a tap
 * reports the row's position, which is its order of addSource calls.
 */
package com.rallero.video.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallero.video.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of an album's sources, each with its site icon; picking one tells the listener its index.
 */
public class DmListSelectSourceDialog {

	public interface OnSourceSelectedListener {
		void onSourceSelected(int index);
	}

	private final Activity activity;
	private String title;
	/**
	 * Both the preselected choice and the row with the check mark; it stays 0, the first source,
	 * unless set.
	 */
	private int selectedIndex;
	/**
	 * names and icons stay in step because addSource is their only writer, so one position indexes
	 * both.
	 */
	private final List<String> names = new ArrayList<String>();
	private final List<Integer> icons = new ArrayList<Integer>();
	private OnSourceSelectedListener listener;

	public DmListSelectSourceDialog(Activity activity) {
		this.activity = activity;
	}

	public void setDialogTitle(String title) {
		this.title = title;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	public void addSource(String name, int iconResId) {
		names.add(name);
		icons.add(iconResId);
	}

	public void setOnSourceSelectedListener(OnSourceSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Each call builds a new dialog from the current fields.
	 */
	public void show() {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setSingleChoiceItems(new SourceAdapter(), selectedIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the tapped row's position, the same index the source got from
						// addSource.
						if (listener != null) {
							listener.onSourceSelected(which);
						}
					}
				})
				.show();
	}

	private final class SourceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled row is reused as is; icon, text and check are all set below, so no
				// value from an earlier row survives.
				convertView = View.inflate(activity, R.layout.list_select_source_item, null);
			}
			((ImageView) convertView.findViewById(R.id.icon)).setImageResource(icons.get(position));
			((TextView) convertView.findViewById(R.id.text)).setText(names.get(position));
			// INVISIBLE, not GONE, keeps the check's space, so every row lays out the same.
			convertView.findViewById(R.id.check).setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
