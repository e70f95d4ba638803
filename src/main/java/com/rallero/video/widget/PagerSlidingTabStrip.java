/*
 * setViewPager builds one tab per adapter page and puts an inner listener on the pager. From then
 * on, that listener keeps the selected mark in step with the pager and forwards all three
 * callbacks to the delegate. Because the strip takes the pager's listener slot, a caller that
 * needs page events must register through the strip. Tab positions equal child indexes, and the
 * badge methods and markSelected depend on that.
 */
package com.rallero.video.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallero.video.R;

/**
 * A row of tabs, one per page title of a ViewPager. A tap selects its page, the selected tab is
 * marked, and each tab can carry a badge. Page changes are handed on to the listener set with
 * setOnPageChangeListener.
 */
public class PagerSlidingTabStrip extends LinearLayout {
	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any listener already on the pager. The delegate can be set before or after
		// this call, because PageListener reads the field when each callback fires.
		pager.setOnPageChangeListener(new PageListener());
		// Clearing the old tabs lets setViewPager run again after the page count changes without
		// leaving duplicate tabs.
		removeAllViews();
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			// The click listener needs a final copy of the index, because it cannot capture the
			// changing loop variable.
			final int position = i;
			View tab = View.inflate(getContext(), R.layout.tab_text, null);
			((TextView) tab.findViewById(R.id.tv_title)).setText(pager.getAdapter().getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					PagerSlidingTabStrip.this.pager.setCurrentItem(position);
				}
			});
			// A width of 0 with weight 1 splits the row evenly, so three tabs on a 300 px strip
			// get 100 px each.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		}
		// onPageSelected does not fire for the page that is already current, so the first mark is
		// set here.
		markSelected(pager.getCurrentItem());
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	/**
	 * position must be an existing tab index; otherwise getChildAt returns null and this call
	 * throws.
	 */
	public void showBadge(int position) {
		getChildAt(position).findViewById(R.id.new_badge).setVisibility(View.VISIBLE);
	}

	public void hideBadge(int position) {
		getChildAt(position).findViewById(R.id.new_badge).setVisibility(View.GONE);
	}

	private void markSelected(int position) {
		// Clearing every other tab leaves at most one tab selected.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		public void onPageSelected(int position) {
			markSelected(position);
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		public void onPageScrollStateChanged(int state) {
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}
}
