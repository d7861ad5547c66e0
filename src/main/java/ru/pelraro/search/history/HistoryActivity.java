/*
 * Shows the stored browsing history as a list under sticky date headers, read from HistoryTable
 * mPerPage rows at a time. onCreate opens the table and loads the first page. It adds a load-more
 * footer while fewer rows are listed than mTotalCount minus mDeleted, and LoadMoreListViewTask
 * appends later pages. Rows leave by swipe or delete button, both ending in onDismiss, or all at
 * once through the clear menu entry; mDeleted keeps the row counts right. Tapping a row returns
 * its URL to the caller and closes the screen.
 */
package ru.pelraro.search.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.pelraro.search.R;
import ru.pelraro.search.db.webinfo.HistoryTable;
import ru.pelraro.search.tabs.SwipeDismissListViewTouchListener;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryActivity extends Activity implements StickyHeaderAdapter.OnListItemActionListener, SwipeDismissListViewTouchListener.OnDismissCallback{

	/**
	 * Intent extra key under which the tapped row's URL is returned as the activity result.
	 */
	public static final String URL = "history_url";
	HistoryTable mTable;
	/**
	 * mPage only stays 0, so onCreate reads rows 0 to 99. mTotalCount is the table size at start
	 * and mDeleted counts rows removed since, so mTotalCount - mDeleted is the number still
	 * stored, e.g. 250 - 3 = 247.
	 */
	int mPage = 0, mPerPage = 100, mTotalCount, mDeleted = 0;
	/**
	 * Rows shown, in list order; the adapter holds this same list object, so edits here appear
	 * after notifyDataSetChanged.
	 */
	ArrayList<HistoryTable.HistoryItem> mItems;
	StickyListHeadersListView mListView;
	StickyHeaderAdapter mAdapter;	
	LinearLayout mActionBarButton, mActionBarSettings;	
	TextView mActionBarTitle;	

	Button mLoadMoreButton;
	View mFooterView;
	ProgressBar mLoadMoreProgressBar;	

	/**
	 * Swipe-to-dismiss listener on the inner wrapped list; it reports removed positions to
	 * onDismiss.
	 */
	SwipeDismissListViewTouchListener mTouchListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);

		mActionBarTitle = (TextView) findViewById(R.id.actionbar_title);		
		mActionBarButton = (LinearLayout) findViewById(R.id.actionbar_clickable);
		mActionBarSettings = (LinearLayout) findViewById(R.id.settings);

		mActionBarTitle.setText(getTitle());

		mActionBarButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		mActionBarSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PopupMenu menu = new PopupMenu(HistoryActivity.this, view);
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
						case R.id.clear:
							clearConfirmationDialog();
							return true;
						default:
							return false;
						}
					}
				});
				menu.getMenuInflater().inflate(R.menu.history_menu, menu.getMenu());				
				// The clear entry is enabled only while at least one row is listed.
				menu.getMenu().findItem(R.id.clear).setEnabled(mItems.size() > 0);
				menu.show();
			}
		});
		
		mListView = (StickyListHeadersListView) findViewById(R.id.listView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// The load-more footer comes after the last row and is no visit.
				if(position >= mItems.size())
					return;
				// The result carries only the URL; onBackPressed then finishes the activity so the
				// caller receives it.
				Intent intent = new Intent();
				intent.putExtra(URL, mItems.get(position).getUrl());
				setResult(Activity.RESULT_OK, intent);
				onBackPressed();
			}
		});

		// The table must be open before any query; onDestroy queues the matching close.
		mTable = new HistoryTable(this);
		mTable.open();
		// First page: limit 100, offset 0 * 100 = 0.
		mItems = mTable.getWithLimitAndOffset(mPerPage, mPage * mPerPage);
		mTotalCount = mTable.getCount();
		
		// The footer holds both the load-more button and its progress bar; the task swaps their
		// visibility while a page loads.
		mFooterView = getLayoutInflater().inflate(R.layout.history_listview_footer, null);
		mLoadMoreButton = (Button) mFooterView.findViewById(R.id.loadmore_button);
		mLoadMoreButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// The number of rows listed right now becomes the offset of the next page.
				new LoadMoreListViewTask().execute(mItems.size());				
			}
		});
		mLoadMoreProgressBar = (ProgressBar) mFooterView.findViewById(R.id.loadmore_progress);
		// The footer is added only when more rows remain than the first page shows, e.g. 250
		// stored gives 100 < 250 and a footer, while 80 stored gives none.
		if(mItems.size() < mTotalCount - mDeleted)
			mListView.addFooterView(mFooterView);
		
		if(mTotalCount - mDeleted > 0)
			mListView.setVisibility(View.VISIBLE);
		else
			mListView.setVisibility(View.GONE);
		
		// The adapter gets the same mItems list, and this activity as its delete-button listener.
		mAdapter = new StickyHeaderAdapter(this, mItems, this);
		mListView.setAdapter(mAdapter);
		
		// Swipes are tracked on the ListView wrapped inside the sticky-header view, and dismissals
		// come back to onDismiss.
		mTouchListener = new SwipeDismissListViewTouchListener(mListView.getWrappedList(), this);
		mListView.getWrappedList().setOnTouchListener(mTouchListener);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the table opened in onCreate, once the delete and load tasks started before are
		// done: they all run one at a time on the serial executor.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				mTable.close();
			}
		});
	}	

	/**
	 * Fetches the next page in the background while the footer shows a progress bar in place of
	 * the button.
	 */
	private class LoadMoreListViewTask extends AsyncTask<Integer, Void, ArrayList<HistoryTable.HistoryItem>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            mLoadMoreButton.setVisibility(View.GONE);
            mLoadMoreProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<HistoryTable.HistoryItem> doInBackground(Integer... params) {
        	// The next page starts after the rows still listed: rows deleted in this screen are
        	// gone from the table too, so a fixed page offset would skip as many rows. That count
        	// is taken at the tap; the page joins the list in onPostExecute, on the UI thread.
        	return mTable.getWithLimitAndOffset(mPerPage, params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<HistoryTable.HistoryItem> result) {
            super.onPostExecute(result);
            // The new page goes after the rows already listed, in table order.
            mItems.addAll(result);
            mAdapter.notifyDataSetChanged();
            mLoadMoreButton.setVisibility(View.VISIBLE);
            mLoadMoreProgressBar.setVisibility(View.GONE);
            // The footer goes once every remaining stored row is listed, e.g. 247 remaining and
            // 247 listed.
            if(mItems.size() >= mTotalCount - mDeleted)
				mListView.removeFooterView(mFooterView);
        }
    }

	@Override
	public void onClickDeleteButton(View view, int position) {
		// Hands the row view and its adapter position to the swipe listener's realDismiss.
		mTouchListener.realDismiss(view, position, true);
	}

	@Override
	public void onDismiss(ListView listView, int[] reverseSortedPositions) {
		// Positions come highest first, so removing one never shifts those still to come, e.g. [5,
		// 2] removes index 5 and then index 2.
		for (int position: reverseSortedPositions) {
			// The load-more footer can be swiped as well, but it is no row.
			if(position >= mItems.size())
				continue;
			HistoryTable.HistoryItem item = mItems.remove(position);
			// Each row is deleted from the table by its own background task; the list changes at
			// once without waiting for it.
			new DeleteItemTask(item.getId()).execute();
			mDeleted ++;
		}

		// Once no stored rows remain, the list is hidden.
		if(mTotalCount - mDeleted > 0)
			mListView.setVisibility(View.VISIBLE);
		else
			mListView.setVisibility(View.GONE);

		mAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Deletes one row by its id off the UI thread.
	 */
	private class DeleteItemTask extends AsyncTask<Void, Void, Void>{

		int mId;
		public DeleteItemTask(int id){
			mId = id;
		}
		@Override
		protected Void doInBackground(Void... params) {
			mTable.deleteById(mId);
			return null;
		}
		
	}
	
	/**
	 * Asks before wiping the whole table; the negative button only cancels the dialog and leaves
	 * everything as it was.
	 */
	public void clearConfirmationDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.clear_history_dialog_content))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.clear_history_dialog_positive), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The table is cleared right here on the UI thread, not through a task.
				mTable.clear();
				// Every stored row is counted as deleted, loaded or not.
				mDeleted = mTotalCount;
				mItems.clear();						
				
				// After the two lines above the remaining count is zero, so this hides the list.
				if(mTotalCount - mDeleted > 0)
					mListView.setVisibility(View.VISIBLE);
				else
					mListView.setVisibility(View.GONE);
				
				mAdapter.notifyDataSetChanged();
			}
		})
		.setNegativeButton(getResources().getString(R.string.clear_history_dialog_negative), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the backward slide animation for every way out of this screen, including row taps
		// and the action-bar button.
		overridePendingTransition(R.anim.activity_backward_in, R.anim.activity_backward_out);
	}
}
