/*
 * Turns the shared list of tab ids into drawer rows. Each row shows the tab's title, and for
 * non-system pages also its domain and a color strip taken from the favicon's dominant color. The
 * row of the checked id is highlighted, and the close button reports the row's position to a
 * listener. Tabs changes the list and map directly and then calls notifyDataSetChanged. Count
 * changes are reported while rows are being bound.
 */
package ru.pelraro.search.tabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ru.pelraro.search.R;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.ThisApplication;
import ru.pelraro.search.util.UrlUtils;

public class TabsAdapter extends ArrayAdapter<UUID>
{
    /**
     * Last count sent to the size listener. It starts at -1, so the first bound row always
     * reports.
     */
    int size = -1;
    List<UUID> mItems ;
    HashMap<UUID,TabInfo> mMap;
    Activity activity;
    Tabs.OnClickCloseButtonListener dismissListener;
    Tabs.OnSizeChangedListener sizeChangedListener;


    public TabsAdapter(Activity activity, List<UUID> items, HashMap<UUID,TabInfo> map, Tabs.OnClickCloseButtonListener dismissListener, Tabs.OnSizeChangedListener sizeChangedListener)
    {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(activity, 0, items);

        this.activity = activity;
        this.mItems = items;
        this.mMap = map;
        this.dismissListener = dismissListener;
        this.sizeChangedListener = sizeChangedListener;

    }

    /**
     * Id of the highlighted row, set by setChecked and compared with equals.
     */
    private UUID checkedUUID = null;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Recycled row views are reused, and their ViewHolder is kept under the R.id.id_holder tag
        // so views are looked up only once per row view.
        View view = convertView;
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.tab_item, null);
        }

        ViewHolder holder = (ViewHolder) view.getTag(R.id.id_holder);
        if (holder == null) {
            holder = new ViewHolder(view);
            view.setTag(R.id.id_holder, holder);
        }

        final TabInfo val = mMap.get(mItems.get(position));

        if (val != null)
        {
            holder.urlTextView.setText(val.getTitle());

            // System pages show no domain and a white strip. Other pages use the dominant color
            // after white has been excluded from it.
            if (!UrlUtils.isSystemPage(val.getUrl())) {
                holder.domainTextView.setText(val.getDomain());
                holder.dominantColorLayout.setBackgroundColor(BitmapUtils.excludeWhiteFromDominant(val.getDominantColor()));
            } else {
                holder.domainTextView.setText("");
                holder.dominantColorLayout.setBackgroundColor(Color.WHITE);
            }


            // Background colors are set on both branches, so a recycled row never keeps the
            // highlight of another tab.
            if (null != checkedUUID && checkedUUID.equals(mItems.get(position))) {
                holder.titleLayout.setBackgroundColor(ThisApplication.context.getResources().getColor(R.color.tab_background_current));
            } else {
                holder.titleLayout.setBackgroundColor(ThisApplication.context.getResources().getColor(R.color.tab_background_default));
            }

            // The listener is replaced on every bind so that it reports this row's current
            // position.
            holder.closeButtonContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissListener.onClickCloseButton(position);
                }
            });


        }

        // The count is checked on every bind, but a change is reported only once. For example, the
        // first bind with 3 tabs reports (-1,3), and later binds stay silent until the count
        // changes. Nothing is reported while no row is being drawn.
        if(getCount() != size) {
            sizeChangedListener.onQuantityChanged(size, getCount());
            size = getCount();
        }


        return view;
    }

    public void setChecked(UUID uuid) {
        checkedUUID = uuid;
    }

    /**
     * Holds the row's child views, looked up once when the holder is created.
     */
    class ViewHolder
    {
            TextView urlTextView;
            TextView domainTextView;
            LinearLayout dominantColorLayout;
            LinearLayout rootTabItemLayout;
            LinearLayout titleLayout;
            ImageView closeButton;
            LinearLayout closeButtonContainer;

            public ViewHolder(View view)
            {

                    dominantColorLayout = (LinearLayout)view.findViewById(R.id.dominantColor);
                    urlTextView = (TextView)view.findViewById(R.id.urlTextView);
                    domainTextView = (TextView)view.findViewById(R.id.domain);
                    rootTabItemLayout = (LinearLayout)view.findViewById(R.id.rootTabItemLayout);
                    titleLayout = (LinearLayout)view.findViewById(R.id.titleLayout);
                    closeButton = (ImageView)view.findViewById(R.id.closeTabButton);
                    closeButtonContainer = (LinearLayout)view.findViewById(R.id.closeTabButtonContainer);
            }
    }
}
