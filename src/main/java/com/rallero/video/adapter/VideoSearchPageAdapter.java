/*
 * Supplies the episode cells of a grid. setData swaps in the entry list and the set of downloaded
 * orders, and setShowAll chooses between the whole list and its first COLLAPSED_COUNT entries and
 * whether names follow orders; both redraw the grid. getCount limits the rows, and getView builds
 * each label from the entry at its position and shows the mark when that entry's order is in the
 * downloaded set.
 */
package com.rallero.video.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallero.video.parser.soku.SokuPlayUrlEntity;
import com.rallero.video.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The episode grid of an album card. Collapsed, it shows the first COLLAPSED_COUNT entries; a
 * multi-part list shows each entry's name after its order; downloaded entries carry a mark.
 */
public class VideoSearchPageAdapter extends BaseAdapter {

    /**
     * Collapsed grids show at most this many rows, e.g. 25 entries show 10 until showAll is set.
     */
    public static int COLLAPSED_COUNT = 10;

    private final Context context;
    private List<SokuPlayUrlEntity> data = new ArrayList<SokuPlayUrlEntity>();
    private Set downOrders = new HashSet();
    private boolean showAll;
    private boolean multiPart;

    public VideoSearchPageAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SokuPlayUrlEntity> data, Set downOrders) {
        this.data = data;
        this.downOrders = downOrders;
        notifyDataSetChanged();
    }

    /** readOnly cards show the same grid. */
    public void setShowAll(boolean showAll, boolean multiPart, boolean readOnly) {
        this.showAll = showAll;
        this.multiPart = multiPart;
        notifyDataSetChanged();
    }

    public List<SokuPlayUrlEntity> getData() {
        return data;
    }

    @Override
    public int getCount() {
        // With showAll false, 4 entries give 4 rows and 30 give 10.
        return showAll ? data.size() : Math.min(data.size(), COLLAPSED_COUNT);
    }

    @Override
    public SokuPlayUrlEntity getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled view is reused as it is, so label and mark visibility must be set on
            // every call below.
            convertView = View.inflate(context, R.layout.select_page_item_layout, null);
        }
        SokuPlayUrlEntity entity = data.get(position);
        String text = entity.getOrder();
        // With multiPart, order "3" and name "Finale" give "3 Finale", a null order gives the name
        // alone, and an empty name leaves the order unchanged.
        if (multiPart && entity.getName() != null && entity.getName().length() > 0) {
            text = text == null ? entity.getName() : text + " " + entity.getName();
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(text);
        // The mark is matched on the order text, not on the built label, and a null set hides
        // every mark.
        convertView.findViewById(R.id.mark).setVisibility(
                downOrders != null && downOrders.contains(entity.getOrder()) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
