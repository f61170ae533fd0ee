/*
 * Fills the navigation drawer list from a list of NavigationDrawerItem objects and turns each
 * item's level into a left indent, text size and color. The constructor keeps the caller's list
 * reference, so the count and rows follow that list as it stands. getView reuses recycled rows
 * through a holder kept in the view's tag, so the title lookup runs only when a row is first
 * inflated.
 */
package com.quavidor.dl2000;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {
	private Context mContext = null;
	private List<NavigationDrawerItem> mNavDrawerItems;

	/**
	 * Caches a row's title view so a recycled row skips findViewById.
	 */
	class NavDrawerListItemHolder {
		TextView title;
	}

	public NavigationDrawerAdapter(Context context, List<NavigationDrawerItem> navDrawerItems) {
		super();
		mContext = context;
		mNavDrawerItems = navDrawerItems;
	}
	
	@Override
	public int getCount() {
		return mNavDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
        return mNavDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, and the click handler indexes its own list by position as
		// well.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavDrawerListItemHolder holder = null;
				
		// With no recycled row, one is inflated and its holder is attached with setTag for later
		// reuse.
		if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        holder = new NavDrawerListItemHolder();
	        convertView = inflater.inflate(R.layout.drawer_list_item, null);
	        holder.title = (TextView)convertView.findViewById(R.id.drawer_list_item_title);
	        convertView.setTag(holder);
		} else {
			holder = (NavDrawerListItemHolder)convertView.getTag();
		}

		NavigationDrawerItem navItem = mNavDrawerItems.get(position);
		// Converts dp to pixels; for example, a level 2 row at density 2.0 gets 12 * 2 = 24 px of
		// left padding.
		final float scale = mContext.getResources().getDisplayMetrics().density;
		
		// Format title based on level,
		holder.title.setTextColor(Color.parseColor("#8b8b8b"));
		// Levels 0 and 1 are purple at 20 and 18 sp with a 4 dp indent; levels 2 to 5 are gray at
		// 16 sp, indented in 12 dp steps. A level outside 0 to 5 matches no case, so a recycled
		// row keeps the padding and size of its earlier item, while the color is reset to gray
		// above.
		switch(navItem.mLevel) {
		case 0:
			holder.title.setPadding((int) (4 * scale), 0, 0, 0);
			holder.title.setTextSize(20);
			holder.title.setTextColor(mContext.getResources().getColor(R.color.light_purple));
			break;
		case 1:
			holder.title.setTextColor(mContext.getResources().getColor(R.color.light_purple));
			holder.title.setPadding((int) (4 * scale), 0, 0, 0);
			holder.title.setTextSize(18);
			break;
		case 2:
			holder.title.setPadding((int) (12 * scale), 0, 0, 0);
			holder.title.setTextSize(16);
			break;
		case 3:
			holder.title.setPadding((int) (24 * scale), 0, 0, 0);
			holder.title.setTextSize(16);
			break;
		case 4:
			holder.title.setPadding((int) (36 * scale), 0, 0, 0);
			holder.title.setTextSize(16);
			break;
		case 5:
			holder.title.setPadding((int) (48 * scale), 0, 0, 0);
			holder.title.setTextSize(16);
			break;
		}
		
		holder.title.setText(navItem.mTitle);
		
		return convertView;
	}
}
