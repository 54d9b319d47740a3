/*
 * Binds a list of Works to two row layouts: a section header for items flagged as tags, and a row
 * with icon, name and time for the rest. getView reuses a recycled row only when its holder's
 * isTag matches the item; otherwise it inflates the other layout. isEnabled makes header rows
 * unclickable.
 */
package com.pribera.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribera.app.R;
import com.pribera.app.bean.Works;

import java.util.LinkedList;

public class SampleReelsAdapter extends BaseAdapter {

	private LinkedList<Works> mData;
	private Context mContext;

	public SampleReelsAdapter(LinkedList<Works> mData, Context mContext) {
		this.mData = mData;
		this.mContext = mContext;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		Works curtWorks = (Works) getItem(position);
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();

			if (null != curtWorks) {
				if (!curtWorks.getIsTag()) {
					view = LayoutInflater.from(mContext).inflate(R.layout.list_sample_reels, parent, false);
					holder.worksIcon = (ImageView) view.findViewById(R.id.worksIcon);
					holder.worksName = (TextView) view.findViewById(R.id.textWorksName);
					holder.worksTime = (TextView) view.findViewById(R.id.textWorksTime);
					holder.isTag = false;
				} else {
					view = LayoutInflater.from(mContext).inflate(R.layout.list_sample_reels_tag, parent, false);
					holder.tagName = (TextView) view.findViewById(R.id.tagText);
					holder.isTag = true;
				}
			}
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();

			// 复用的视图类型与当前条目不符时重新创建
			if (null != curtWorks) {
				if (!curtWorks.getIsTag() && holder.isTag) {
					holder = new ViewHolder();
					view = LayoutInflater.from(mContext).inflate(R.layout.list_sample_reels, parent, false);
					holder.worksIcon = (ImageView) view.findViewById(R.id.worksIcon);
					holder.worksName = (TextView) view.findViewById(R.id.textWorksName);
					holder.worksTime = (TextView) view.findViewById(R.id.textWorksTime);
					holder.isTag = false;
					view.setTag(holder);
				} else if (curtWorks.getIsTag() && !holder.isTag) {
					holder = new ViewHolder();
					view = LayoutInflater.from(mContext).inflate(R.layout.list_sample_reels_tag, parent, false);
					holder.tagName = (TextView) view.findViewById(R.id.tagText);
					holder.isTag = true;
					view.setTag(holder);
				}
			}
		}
		// Header rows use the item's works time as their label; normal rows get an icon from a
		// resource id, plus the name and time.
		if (holder.isTag) {
			holder.tagName.setText(mData.get(position).getWorksTime());
		} else {
			holder.worksIcon.setImageResource(mData.get(position).getWorksIcon());
			holder.worksName.setText(mData.get(position).getWorksName());
			holder.worksTime.setText(mData.get(position).getWorksTime());
		}
		return view;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int item) {
		// Returns null when the list is empty instead of indexing into it; isEnabled treats that
		// null as an ordinary enabled row.
		if (mData.size() > 0) {
			return mData.get(item);
		} else {
			return null;
		}
	}

	@Override
	public boolean isEnabled(int item) {
		Works curtWorks = null;
		if (null != getItem(item)) {
			curtWorks = (Works) getItem(item);
		}

		// Only tag items are disabled, so the list ignores taps on section headers; a missing item
		// counts as enabled.
		if (null == curtWorks || !curtWorks.getIsTag()) {
			return true;
		}

		return false;
	}

	@Override
	public long getItemId(int id) {
		// The position itself serves as the id, so ids are not stable when items are inserted or
		// removed.
		return id;
	}

	/**
	 * Caches a row's views. isTag records which layout the row was inflated from, and only that
	 * layout's views are set.
	 */
	class ViewHolder {
		ImageView worksIcon;
		TextView tagName;
		TextView worksName;
		TextView worksTime;
		boolean isTag = false;
	}
}
