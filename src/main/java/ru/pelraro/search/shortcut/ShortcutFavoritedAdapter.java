/*
 * Binds favorite items to grid cells showing the title, a shortened URL and the favicon, reusing
 * recycled cells through a ViewHolder stored as the view's tag.
 */
package ru.pelraro.search.shortcut;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.search.R;
import ru.pelraro.search.customviews.FaviconImageView;
import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.util.UrlUtils;

public class ShortcutFavoritedAdapter extends ArrayAdapter<FavoritedTable.FavoritedItem> {

    Context context;
    ArrayList<FavoritedTable.FavoritedItem> mItems;

    public ShortcutFavoritedAdapter(Context context, ArrayList<FavoritedTable.FavoritedItem> itemArrayList) {
        // The layout resource passed to the superclass is 0 because getView inflates its own
        // layout and never calls the superclass version.
        super(context, 0, itemArrayList);
        this.context = context;
        this.mItems = itemArrayList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new cell is inflated and given a holder only when no recycled view is offered; a
        // recycled view already carries its holder in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.shortcut_favorited_gridview_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Reads from the same list the superclass was given, so positions match its count.
        FavoritedTable.FavoritedItem item = mItems.get(position);
        holder.titleTextView.setText(item.getTitle());
        // The URL line shows the UrlUtils short form, not the full stored URL.
        holder.urlTextView.setText(UrlUtils.getShortUrl(item.getUrl()));

        // The favicon and the dominant-colour background are set together, and only when the item
        // has a favicon; otherwise a recycled row goes back to no icon on the default colour.
        if (item.getFavicon() != null) {
            holder.faviconImageView.setImageBitmap(item.getFavicon());
            holder.faviconWrapper.setBackgroundColor(item.getDominantColor());
        } else {
            holder.faviconImageView.setImageDrawable(null);
            holder.faviconWrapper.setBackgroundResource(R.color.favicon_default);
        }

        return convertView;
    }

    /**
     * Caches the four child views found once per inflated cell, so binding skips findViewById.
     */
    class ViewHolder {
        LinearLayout faviconWrapper;
        FaviconImageView faviconImageView;
        TextView urlTextView;
        TextView titleTextView;

        public ViewHolder(View v) {
            faviconWrapper = (LinearLayout) v.findViewById(R.id.favicon_wrapper);
            faviconImageView = (FaviconImageView) v.findViewById(R.id.favicon);
            urlTextView = (TextView) v.findViewById(R.id.url);
            titleTextView = (TextView) v.findViewById(R.id.title);
        }
    }
}
