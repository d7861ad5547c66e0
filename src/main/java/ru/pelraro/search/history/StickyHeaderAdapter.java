/*
 * Binds history rows to list views and supplies the sticky date headers of the history list. Rows
 * share a header when their date strings match: getHeaderId hashes that string and getHeaderView
 * shows it. Each row's delete button reports its row view and position to
 * OnListItemActionListener, which HistoryActivity implements. The list passed in is kept by
 * reference, so the owner edits it and then calls notifyDataSetChanged.
 */
package ru.pelraro.search.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.search.R;
import ru.pelraro.search.customviews.FaviconImageView;
import ru.pelraro.search.db.webinfo.HistoryTable;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyHeaderAdapter extends ArrayAdapter<HistoryTable.HistoryItem> implements StickyListHeadersAdapter{

	Context mContext;
	/**
	 * This is the same list given to ArrayAdapter, so reads here see the owner's edits.
	 */
	ArrayList<HistoryTable.HistoryItem> mItems;
	OnListItemActionListener mListener;
	public StickyHeaderAdapter(Context context, ArrayList<HistoryTable.HistoryItem> items, OnListItemActionListener listener) {
		super(context, 0, items);
		mContext = context;
		mItems = items;
		mListener = listener;
	}
	
	
	/**
	 * Caches the date TextView of a recycled header view.
	 */
	class HeaderViewHolder {
        public TextView date;        
    }

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_listview_header, parent, false);
            holder.date = (TextView) convertView.findViewById(R.id.date);            
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        
        holder.date.setText(mItems.get(position).getDateString());
        
        return convertView;
	}

	@Override
	public long getHeaderId(int position) {		
		// Equal date strings give equal ids, so neighbouring rows of one day sit under one header.
		return mItems.get(position).getDateString().hashCode();
	}
	
	/**
	 * Caches the child views of a recycled row.
	 */
	class ViewHolder {
        public FaviconImageView favicon;
        public ImageButton delete;
        public TextView time;
        public TextView title;
        public TextView url;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_listview_content, parent, false);
            holder.favicon = (FaviconImageView) convertView.findViewById(R.id.favicon);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.url = (TextView) convertView.findViewById(R.id.url);
            holder.delete = (ImageButton) convertView.findViewById(R.id.delete_button);            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		// A focusable button inside a row would stop the row itself from taking item clicks, so
		// its focus is turned off.
		holder.delete.setFocusable(false);
		
		HistoryTable.HistoryItem item = mItems.get(position);
		holder.time.setText(item.getTimeString());
		holder.title.setText(item.getTitle());
		holder.url.setText(item.getDomainOrVertical());
		if(item.getFavicon() != null){
			holder.favicon.setImageBitmap(item.getFavicon());
		} else {
			// Cleared so a recycled view does not keep the previous row's favicon.
			holder.favicon.setImageDrawable(null);
		}
		// The position is stored on the button and read at click time; the listener is set again
		// on every bind, so it matches the current row.
		holder.delete.setTag(position);
		// Captured so the listener receives the whole row view, not just the button.
		final View finalConvertView = convertView;
		holder.delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mListener.onClickDeleteButton(finalConvertView, (Integer)view.getTag());
			}
		});
		return convertView;
	}
	/**
	 * Callback for the per-row delete button; position is the row's adapter index.
	 */
	public interface OnListItemActionListener{
		public void onClickDeleteButton(View view, int position);
	}
}
