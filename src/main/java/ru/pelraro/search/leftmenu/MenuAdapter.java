/*
 * Renders the drawer rows for Menu: position 0 is a button row with back, add-or-remove favourite
 * and forward, and every later position shows its item's text. Button states come from
 * setBackForwardEnabled and setAddedToFavorited; Menu calls notifyDataSetChanged after each so the
 * row is bound again. Every button click first toggles the drawer through Menu.switchMenu and then
 * calls the matching OnInnerClickListener method.
 */
package ru.pelraro.search.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.pelraro.search.R;

public class MenuAdapter extends ArrayAdapter<Menu.Item> {

	private Menu menu;

	private final Activity context;
	private Menu.OnInnerClickListener onInnerClickListener;

	/**
	 * Two view types keep recycling from handing a button row to a text row or the reverse;
	 * TYPE_MAX_COUNT is 2.
	 */
	private static final int TYPE_BACKFORWARDSHARE = 0, TYPE_ITEM = 1, TYPE_MAX_COUNT = TYPE_ITEM + 1;

	/**
	 * Both arrows and the favourite button start disabled until Menu pushes state.
	 */
	private boolean isBackEnabled = false, isForwardEnabled = false;
	private int favoritedState = Menu.STATE_FAVORITED_DISABLED;
	
	public MenuAdapter(Context context, Menu menu, Menu.OnInnerClickListener onInnerClickListener) {
		super(context, 0, menu.getAsArrayList());
		this.context = (Activity) context;
		this.menu = menu;
		this.onInnerClickListener = onInnerClickListener;
	}

	public void setBackForwardEnabled(boolean isBackEnabled, boolean isForwardEnabled){
		this.isBackEnabled = isBackEnabled;
		this.isForwardEnabled = isForwardEnabled;
	}
	public void setAddedToFavorited(int favoritedState){
		this.favoritedState = favoritedState;		
	}
	/**
	 * Holds the label of a text row; the button row stores an empty holder.
	 */
	static class ViewHolder {
	    public TextView textView;

	    public void init(View view){
	    	textView = (TextView) view.findViewById(R.id.label);
	    }
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View root = convertView;
		int type = getItemViewType(index);

		ViewHolder viewHolder;

		if (root == null) {
			viewHolder = new ViewHolder();
			switch (type) {
			case TYPE_BACKFORWARDSHARE:
				root = context.getLayoutInflater().inflate(R.layout.menu_item2, null, true);
				break;
			case TYPE_ITEM:
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				root = inflater.inflate(R.layout.menu_item, null);				
				// Only text rows have their label looked up.
				viewHolder.init(root);
				break;				
			}			
			root.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)root.getTag();			
		}
		

		// Buttons are found and their listeners set again on each bind, so they follow the current
		// flags.
		if (type == TYPE_BACKFORWARDSHARE) {
			ImageButton back = (ImageButton)root.findViewById(R.id.back);
			back.setEnabled(isBackEnabled);
			back.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					menu.switchMenu();
					onInnerClickListener.onBackPagePressed();
				}
			});
			ImageButton addFavs = (ImageButton)root.findViewById(R.id.add_favs);
			// Picks icon and enabled state, e.g. state 1, added, shows the added icon, and a click
			// then removes the page from favourites.
			switch(favoritedState){
				case Menu.STATE_FAVORITED_NOT_ADDED: 	addFavs.setEnabled(true); 
														addFavs.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favs)); 
														break;
				case Menu.STATE_FAVORITED_ADDED: 		addFavs.setEnabled(true); 
														addFavs.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favs_added)); 
														break;
				case Menu.STATE_FAVORITED_DISABLED: 	addFavs.setEnabled(false); 
														addFavs.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favs_dis)); 
														break;
			}			
			addFavs.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					menu.switchMenu();		
					// favoritedState is read at click time, so the state last pushed decides the
					// action; the disabled state does nothing.
					switch(favoritedState){										
						case Menu.STATE_FAVORITED_DISABLED:												break;
						case Menu.STATE_FAVORITED_ADDED: 		onInnerClickListener.onRemoveFromFavsPressed();	break;
						case Menu.STATE_FAVORITED_NOT_ADDED:	onInnerClickListener.onAddToFavsPressed();		break;
					}
				}
			});
			ImageButton forward = (ImageButton)root.findViewById(R.id.forward);
			forward.setEnabled(isForwardEnabled);
			forward.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					menu.switchMenu();
					onInnerClickListener.onForwardPagePressed();
				}
			});		
		}else if (type == TYPE_ITEM){
			// index is also the menuItems index, since the adapter wraps the same list.
			Menu.Item item = menu.getItem(index);
			viewHolder.textView.setText(item.getText());
			// Clears any background left on the recycled row view.
			root.setBackgroundResource(0);
		}

		return root;
	}	


	@Override
	public int getItemViewType(int position) {
		// Only position 0 is the button row.
		return position == 0 ? TYPE_BACKFORWARDSHARE : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}	
}
