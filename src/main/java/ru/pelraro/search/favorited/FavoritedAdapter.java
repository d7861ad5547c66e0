/*
 * Grid adapter that shows each favourite as a tile with its title, a short URL and a coloured
 * square with domain letters. It reuses tile views through a ViewHolder stored in each view's tag.
 * The adapter shares the caller's list, so changes FavoritedActivity makes to that list appear
 * after notifyDataSetChanged. Each tile's menu button reports its position to the registered
 * OnContextMenuListener, which opens that item's menu.
 */
package ru.pelraro.search.favorited;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.search.R;
import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.UrlUtils;

public class FavoritedAdapter extends ArrayAdapter<FavoritedTable.FavoritedItem> {

    Context context;
    OnContextMenuListener mListener;


    /**
     * This is the same list object passed to the superclass, and getView reads items from it by
     * position.
     */
    ArrayList<FavoritedTable.FavoritedItem> mItems;

    public FavoritedAdapter(Context context, ArrayList<FavoritedTable.FavoritedItem> items) {
        // Resource id 0 is passed because getView inflates its own layout and never uses the
        // superclass's default view.
        super(context, 0, items);

        this.context = context;
        this.mItems = items;
    }


    public void setOnContextMenuListener(OnContextMenuListener listener) {
        this.mListener = listener;
    }

    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {
        final ViewHolder holder;
        // A null row means a new view is inflated and its holder saved in the tag. A reused row
        // gets its holder back from the tag, which avoids repeated findViewById calls.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.favorited_gridview_item, parent, false);
            holder = new ViewHolder(rowView);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        FavoritedTable.FavoritedItem item = mItems.get(position);

        holder.titleTextView.setText(item.getTitle());
        holder.urlTextView.setText(UrlUtils.getShortUrl(item.getUrl()));

        // Colour and domain letters are set only when the item has a favicon; otherwise a recycled
        // row goes back to the layout's default colour and no letters.
        if (item.getFavicon() != null) {
            holder.faviconWrapper.setBackgroundColor(BitmapUtils.excludeWhiteFromDominant(item.getDominantColor()));
            holder.domainTextView.setText(UrlUtils.getDomainFirstLetters(item.getUrl()));
        } else {
            holder.faviconWrapper.setBackgroundResource(R.color.favicon_default);
            holder.domainTextView.setText("");
        }

        // Keeping the button non-focusable lets the GridView's item click still fire for taps
        // elsewhere on the tile.
        holder.contextMenuButton.setFocusable(false);
        holder.contextMenuButton.setClickable(true);
        // A new listener is set on every bind, so a recycled button always reports the position it
        // currently shows.
        holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When no listener is registered, taps on the menu button do nothing.
                if (mListener != null) {
                    mListener.onClickContextMenuShow(v, position);
                }
            }
        });


        return rowView;
    }

    /**
     * Implemented by FavoritedActivity, which shows the per-item popup for the reported position.
     */
    public interface OnContextMenuListener {
        public void onClickContextMenuShow(View v, int position);
    }

    class ViewHolder {
        LinearLayout faviconWrapper, contextMenuButton;
        TextView domainTextView, urlTextView, titleTextView;


        public ViewHolder(View v) {
            faviconWrapper = (LinearLayout) v.findViewById(R.id.favicon_wrapper);
            domainTextView = (TextView) v.findViewById(R.id.domain);
            urlTextView = (TextView) v.findViewById(R.id.url);
            titleTextView = (TextView) v.findViewById(R.id.title);
            contextMenuButton = (LinearLayout) v.findViewById(R.id.context_menu_button);
        }
    }

}
