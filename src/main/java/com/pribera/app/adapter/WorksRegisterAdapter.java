/*
 * Shows each Works as an editable row with an image, a name field and a progress bar, and writes
 * typed names back into the shared list. Each inflated row gets one TextSwitcher bound to its
 * holder. getView stores the current position in the field's tag, and the watcher reads that tag
 * on every edit, so a recycled row updates whichever item it currently shows.
 */
package com.pribera.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pribera.app.R;
import com.pribera.app.bean.Works;
import com.pribera.app.util.TLog;

import java.util.LinkedList;

public class WorksRegisterAdapter extends BaseAdapter {

	private LinkedList<Works> mData;
	private Context mContext;
	private Integer index = -1;

	public WorksRegisterAdapter(LinkedList<Works> data, Context context) {
		mData = data;
		mContext = context;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyViewHolder holder = null;
		View view = null;
		if (convertView == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.list_works_register, parent, false);
			holder = new MyViewHolder();
			holder.imageView = (ImageView) view.findViewById(R.id.img_icon);
			holder.textView = (EditText) view.findViewById(R.id.txt_aName);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			view.setTag(holder);

			// The watcher is added once per inflated view, not on each bind, so recycled rows
			// never collect duplicate listeners.
			holder.textView.addTextChangedListener(new TextSwitcher(holder, mData));
		} else {
			view = convertView;
			holder = (MyViewHolder) view.getTag();
		}
		Works curtWorks = mData.get(position);
		// Items flagged as bitmaps show their stored Bitmap; the others show a drawable resource
		// id.
		if (curtWorks.isISBitmapType() == true) {
			holder.imageView.setImageBitmap(mData.get(position).getWorksIconBitMap());// 照片
		} else {
			holder.imageView.setImageResource(mData.get(position).getWorksIcon());// 图片资源
		}
		holder.progressBar.setTag(position);
		// The tag must be set before the setText or clear below, because both fire
		// afterTextChanged and the watcher uses this tag to choose which item to update.
		holder.textView.setTag(position);

		//EditText同步显示
		if (!TextUtils.isEmpty(curtWorks.getWorksName())) {
			holder.textView.setText(mData.get(position).getWorksName());
		}else {
			// Clearing stops a recycled field from showing the previous item's name; the watcher
			// then stores an empty string for this item.
			holder.textView.getEditableText().clear();
		}

		return view;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int item) {
		return mData.get(item);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	/**
	 *
	 * 功能描述: 自定义控件集合
	 */
	class MyViewHolder {
		ImageView imageView;// 照片
		ProgressBar progressBar;// 进度条
		EditText textView;// 名称
	}

	/**
	 *
	 * 功能描述: 监听作品名称的改变
	 */
	class TextSwitcher implements TextWatcher {
		public MyViewHolder holder;
		LinkedList<Works> mData;

		public TextSwitcher(MyViewHolder holder, LinkedList<Works> mData) {
			this.holder = holder;
			this.mData = mData;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (holder != null && mData != null) {
				// Reads the position at edit time rather than capturing it, since the holder and
				// its view are reused for different positions.
				int position = (Integer) holder.textView.getTag();
				mData.get(position).setWorksName(s.toString());
				TLog.i("worksRegister", position + "," + s.toString());
			}
		}

	}

}
