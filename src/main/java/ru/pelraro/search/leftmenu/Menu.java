/*
 * Builds the left navigation drawer. Items come from the menu XML resource as text and pref pairs,
 * and MenuAdapter shows them below a first row of back, favourite and forward buttons. A tap on
 * any other row sends that item's pref to OnInnerClickListener and then toggles the drawer. Owners
 * push browser state in through setBackForwardEnabled and setFavsState, each of which refreshes
 * the adapter. The activity's layout must already hold inner_drawer_layout and left_drawer when
 * this is constructed.
 */
package ru.pelraro.search.leftmenu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import ru.pelraro.search.R;
import ru.pelraro.search.util.ResourceUtil;
import ru.pelraro.search.util.ThisApplication;

public class Menu {

	public static final String ACTION_SHARE  = "share";
	public static final String ACTION_SHOWCASE  = "showcase";
	public static final String ACTION_HISTORY = "history";
	public static final String ACTION_OPENTABS= "tabs";
	public static final String ACTION_HOME    = "home";
	public static final String ACTION_FAVORITED  = "favorited";
	public static final String ACTION_VERSION = "version";
	

	/**
	 * Values for setFavsState; MenuAdapter picks the favourite button's icon, enabled state and
	 * click action from them.
	 */
	public static final int STATE_FAVORITED_DISABLED = 0;
	public static final int STATE_FAVORITED_ADDED = 1;
	public static final int STATE_FAVORITED_NOT_ADDED = 2;
	
    
	/**
	 * Each item element in the XML yields one Item, with the pref attribute as its pref.
	 */
	private static final String ITEM_XML_TAG = "item";
	private static final String PREF_XML_ATTR = "pref";

	private ArrayList<Item> menuItems = new ArrayList<Item>();
	private Context context;

	private MenuAdapter menuAdapter;
	private DrawerLayout mDrawerInnerLayout;
	private ListView mDrawerLeftList;

	/**
	 * Receives item taps and the button-row actions; item taps are skipped when it is null.
	 */
	public OnInnerClickListener onInnerClickListener;

	public interface OnInnerClickListener{
		public void onMenuItemClick(String pref);	

		public void onBackPagePressed();		
		public void onForwardPagePressed();
		public void onAddToFavsPressed();
		public void onRemoveFromFavsPressed();
	}

	/**
	 * One drawer entry: the text shown and the pref value passed to onMenuItemClick.
	 */
	public class Item {
		private String text, pref;

		public Item(String text, String pref){
			this.text = text;
			this.pref = pref;
		}

		public String getPref() {
			return pref;
		}

		public String getText() {
			return text;
		}
	}

	public Menu(Activity activity, DrawerLayout.DrawerListener listener, OnInnerClickListener onInnerClickListener) {
		this.context = activity;
		this.onInnerClickListener = onInnerClickListener;
		// Items are loaded before the adapter is made, because MenuAdapter takes this list through
		// getAsArrayList.
		menuItems = loadMenuXml();

		mDrawerInnerLayout = (DrawerLayout) activity.findViewById(R.id.inner_drawer_layout);
		mDrawerInnerLayout.setDrawerListener(listener);

		mDrawerLeftList = (ListView) activity.findViewById(R.id.left_drawer);
		menuAdapter = new MenuAdapter(context, this, onInnerClickListener);
		mDrawerInnerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerLeftList.setAdapter(menuAdapter);
		// Set the list's click listener
		mDrawerLeftList.setOnItemClickListener(new DrawerItemClickListener());

	}

	/**
	 * Returns the list itself, which the adapter shares.
	 */
	public ArrayList<Item> getAsArrayList() {
		return menuItems;
	}

	public Item getItem(int i) {
		return menuItems.get(i);
	}

	/**
	 * Walks the XML events: an item start tag sets pref, text inside sets text, and the item end
	 * tag stores the pair and resets both. Any error is printed and the items read so far are
	 * returned, possibly none.
	 */
	private ArrayList<Item> loadMenuXml() {
		ArrayList<Item> allItems = new ArrayList<Item>();

		allItems.clear();

		try {
			Resources res = ThisApplication.context.getResources();
			XmlResourceParser xml = res.getXml(R.xml.menu);
			String text = null;
			String pref = null;
			while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (xml.getEventType()) {
				case XmlPullParser.START_TAG:
					if (xml.getName().equals(ITEM_XML_TAG)) {
						// A missing attribute leaves pref null.
						pref = xml.getAttributeValue(null, PREF_XML_ATTR);
					}
					break;
				case XmlPullParser.END_TAG:
					if (xml.getName().equals(ITEM_XML_TAG)) {
						allItems.add(new Item(text, pref));
						text = null;
						pref = null;
					}
					break;
				case XmlPullParser.TEXT:					
					// The text is resolved as a string resource; the last text event before the
					// end tag wins.
					text = ResourceUtil.getStringResource(context, xml.getText());			  
					break;
				default:
					break;
				}			
				xml.next();
			}
			xml.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return allItems;
	}

	/**
	 * Closes the drawer if open, else opens it and requests focus for the drawer layout.
	 */
	public void switchMenu() {
		if (mDrawerInnerLayout.isDrawerOpen(mDrawerLeftList)) {
			hideMenu();			
		} else {
			mDrawerInnerLayout.openDrawer(mDrawerLeftList);	
			mDrawerInnerLayout.requestFocus();
		}
	}

	public void hideMenu() {
		if (mDrawerInnerLayout.isDrawerOpen(mDrawerLeftList)) {
			mDrawerInnerLayout.closeDrawer(mDrawerLeftList);	
		}
	}
	/**
	 * Sets the back and forward arrows of the button row and redraws.
	 */
	public void setBackForwardEnabled(boolean back, boolean forward){
		menuAdapter.setBackForwardEnabled(back, forward);
		menuAdapter.notifyDataSetChanged();
	}
	public void setFavsState(int state){
		menuAdapter.setAddedToFavorited(state);
		menuAdapter.notifyDataSetChanged();
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row i maps to menuItems index i, so the entry at index 0 stands behind the button
			// row.
			if(position != 0) // position 0 is always back-forward button
			{				
				String pref = getItem(position).getPref();		

				if(onInnerClickListener != null)
					onInnerClickListener.onMenuItemClick(pref);		

				// The drawer is open when a row is tapped, so this toggle closes it.
				switchMenu();
			}
		}
	}

}
