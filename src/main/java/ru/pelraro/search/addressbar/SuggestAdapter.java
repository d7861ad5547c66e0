/*
 * Adapts the suggestion map to ListView rows, using each map key as the row position. setItems
 * swaps in a copy of the given map and redraws the list. getView reuses recycled rows through a
 * ViewHolder, colours site rows and shows their favicon. It also shows a second icon when the
 * row's third field is "true".
 */
package ru.pelraro.search.addressbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.search.R;

public class SuggestAdapter extends BaseAdapter{
  private final String TAG = "SuggestAdapter";
  private final Activity context;
  /**
   * Starts as the map passed to the constructor and is replaced by a copy on each setItems call;
   * getCount uses its size, and getItem looks rows up by position as the key.
   */
  private Map<Integer, String[]> names = new HashMap<Integer, String[]>();
  private final int resource;
  
  public SuggestAdapter(Context context, int resource, Map<Integer, String[]> names) {
    super();
    this.context = (Activity) context;
    this.resource = resource;
    this.names = names;
  }

  @Override
  public int getCount() {
    return  names.size();
  }

  @Override
  public Object getItem(int position) {
    return names.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
  
  public synchronized void setItems(Map<Integer, String[]> items) {
    
    names = new HashMap<Integer, String[]>(items);
    
    notifyDataSetChanged();
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    
    if (names.isEmpty()) return view;
    
    View rowView = view;
    ViewHolder viewHolder;
    
    if (view == null) {
      
      LayoutInflater inflater = context.getLayoutInflater();
      rowView = inflater.inflate(resource, null, true);
      viewHolder = new ViewHolder();
      viewHolder.textView = (TextView) rowView.findViewById(R.id.label);
      viewHolder.imageView = (ImageView) rowView.findViewById(R.id.icon);
      viewHolder.musView = (ImageView) rowView.findViewById(R.id.iconMus);

      rowView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) rowView.getTag();
    }
    
    
    String[] item = names.get(position);
    // A position with no entry leaves the recycled row unchanged.
    if (item == null) return rowView;

    viewHolder.textView.setText(item[1]);
    if (item[0].equals("site")) {
      // Site rows carry the favicon as Base64 at index 3; it is decoded to bytes and then to a
      // Bitmap.
      byte[] decodedString = Base64.decode(item[3], Base64.DEFAULT);
      Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
          decodedString.length);
      viewHolder.textView.setTextColor(context.getResources().getColor(
          R.color.sg_site));
      viewHolder.imageView.setImageBitmap(decodedByte);
      viewHolder.imageView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.textView.setTextColor(context.getResources().getColor(
          R.color.text_black));
      // The icon is hidden for non-site rows because a recycled row may still show a favicon from
      // an earlier site row.
      viewHolder.imageView.setVisibility(View.GONE);
    }

    // Both branches set the icon's visibility, so a recycled row never keeps the previous row's
    // state.
    if (item[2].equals("true")) {
      viewHolder.musView.setVisibility(View.VISIBLE);
    } else {
      viewHolder.musView.setVisibility(View.GONE);
    }

    return rowView;
  }
  
    
  /**
   * Caches the row's three child views in its tag, so getView can skip findViewById on recycled
   * rows.
   */
  static class ViewHolder {
    public TextView textView;
    public ImageView imageView;
    public ImageView musView;
  }
}
