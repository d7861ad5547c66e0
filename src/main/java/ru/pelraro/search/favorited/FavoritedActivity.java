/*
 * Grid screen listing saved favourites, where each one can be opened, edited, removed with undo,
 * cleared with the rest, or pinned to the home screen. onCreate loads the favourites into mItems,
 * and the adapter shares that same list. So every change edits mItems in place, shows or hides the
 * grid depending on whether it is empty, and calls notifyDataSetChanged. Tapping an item returns
 * its URL to the caller. The per-item menu saves the tapped position in mPosition for the edit,
 * remove and shortcut actions. Edits go through AddToFavoritedActivity with request code 45, and
 * onActivityResult reloads the list from the table when that returns RESULT_OK.
 */
package ru.pelraro.search.favorited;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocosw.undobar.UndoBarController;
import com.cocosw.undobar.UndoBarStyle;

import java.util.ArrayList;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.shortcut.ShortcutIconMaker;

public class FavoritedActivity extends Activity implements FavoritedAdapter.OnContextMenuListener {

    /**
     * Result extra key that carries the chosen favourite's URL back to the calling screen.
     */
    public static final String URL = "favorited_url";
    TextView mActionBarTitle;
    LinearLayout mActionBarButton;
    LinearLayout mActionBarSettings;
    GridView mGridView;

    FavoritedAdapter mAdapter;
    ArrayList<FavoritedTable.FavoritedItem> mItems;
    /**
     * Opened in onCreate and closed in onDestroy; every remove, undo, reload and clear goes
     * through it.
     */
    FavoritedTable mTable;


    /**
     * Position of the item whose menu was opened last; the menu handlers and addShortcut read it
     * after the menu has closed.
     */
    int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorited);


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
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(FavoritedActivity.this, v);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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

                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.favorited_menu, popupMenu.getMenu());

                MenuItem item = popupMenu.getMenu().findItem(R.id.clear);
                // Clear is disabled when the list is empty, so the confirmation dialog can only be
                // reached when there is something to delete.
                item.setEnabled(mItems.size() > 0);


                popupMenu.show();
            }
        });


        mGridView = (GridView) findViewById(R.id.grid_view);

        mTable = new FavoritedTable(this);
        mTable.open();


        mItems = mTable.get();

        // An empty list hides the grid entirely, and the same check is repeated after every change
        // to mItems.
        if (mItems.size() > 0) {
            mGridView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.GONE);
        }

        // The adapter holds this exact list, which is why later code clears and refills mItems
        // instead of assigning a new list.
        mAdapter = new FavoritedAdapter(this, mItems);
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The URL is handed back through setResult and the screen closes; the caller
                // decides what to open.
                intent.putExtra(URL, mItems.get(position).getUrl());
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });

        mAdapter.setOnContextMenuListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTable.close();
    }


    @Override
    public void onClickContextMenuShow(View v, final int position) {


        mPosition = position;

        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.add_shortcut:
                        addShortcut();
                        return true;
                    case R.id.edit:

                        Intent intent = new Intent(FavoritedActivity.this, AddToFavoritedActivity.class);
                        intent.putExtra(AddToFavoritedActivity.URL, mItems.get(mPosition).getUrl());
                        // The request code 45 must match the check in onActivityResult so the list
                        // reloads after a saved edit.
                        startActivityForResult(intent, 45);
                        overridePendingTransition(R.anim.activity_forward_in, R.anim.activity_forward_out);

                        return true;
                    case R.id.remove:

                        // The row is deleted from the table first, then removed from mItems at the
                        // same position, so both stay in step.
                        mTable.delete(mItems.get(mPosition).getUrl());
                        final FavoritedTable.FavoritedItem removed = mItems.remove(mPosition);

                        // The title and URL are kept in the bundle so undo can rebuild the
                        // favourite after it has left both the table and the list.
                        Bundle bundle = new Bundle();
                        bundle.putString("title", removed.getTitle());
                        bundle.putString("url", removed.getUrl());

                        UndoBarController.show(
                                FavoritedActivity.this,
                                getResources().getString(R.string.removed_from_favorited),
                                new UndoBarController.UndoListener() {

                                    @Override
                                    public void onUndo(Parcelable parcelable) {
                                        Bundle token = (Bundle) parcelable;
                                        String title = token.getString("title");
                                        String url = token.getString("url");
                                        // Undo puts the row back and reloads the whole list from
                                        // the table, so the restored item's place comes from the
                                        // table's order, not its old position.
                                        mTable.put(url, title);
                                        mItems.clear();
                                        mItems.addAll(mTable.get());

                                        if (mItems.size() > 0) {
                                            mGridView.setVisibility(View.VISIBLE);
                                        } else {
                                            mGridView.setVisibility(View.GONE);
                                        }

                                        mAdapter.notifyDataSetChanged();
                                    }
                                },
                                bundle,
                                false,
                                new UndoBarStyle(R.drawable.ic_undobar_undo, R.string.undo)
                        );

                        // For example, removing the only favourite leaves mItems empty, so the
                        // grid is hidden until undo restores it.
                        if (mItems.size() > 0) {
                            mGridView.setVisibility(View.VISIBLE);
                        } else {
                            mGridView.setVisibility(View.GONE);
                        }
                        mAdapter.notifyDataSetChanged();
                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.favorited_griditem_menu, popupMenu.getMenu());

        popupMenu.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 45 && resultCode == RESULT_OK) {
            // The list is refilled in place so the adapter, which holds this list, shows the
            // renamed title.
            mItems.clear();
            mItems.addAll(mTable.get());

            mAdapter.notifyDataSetChanged();
            // Shown only after a saved edit; a cancelled edit comes back without RESULT_OK and
            // leaves the list unchanged.
            UndoBarController.show(this, getResources().getString(R.string.saved_favorited));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    public void clearConfirmationDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or an outside tap, so it closes only through one
        // of its two buttons.
        builder.setMessage(getResources().getString(R.string.clear_favorited_dialog_content))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.clear_favorited_dialog_positive), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The table is cleared first, then the shared list, after which the check
                        // below always hides the grid because the list is empty.
                        mTable.clear();
                        mItems.clear();


                        if (mItems.size() > 0) {
                            mGridView.setVisibility(View.VISIBLE);
                        } else {
                            mGridView.setVisibility(View.GONE);
                        }

                        mAdapter.notifyDataSetChanged();


                    }
                })
                .setNegativeButton(getResources().getString(R.string.clear_favorited_dialog_negative), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();

    }


    /**
     * Builds a home-screen shortcut broadcast whose launch intent opens MainActivity for the
     * favourite at mPosition.
     */
    private void addShortcut() {
        //Adding shortcut for MainActivity on Home screen
        Intent shortcutIntent = new Intent(this,
                MainActivity.class);
        // The favourite's URL becomes the intent's data URI, so MainActivity receives it when the
        // shortcut is tapped.
        shortcutIntent.setData(Uri.parse(mItems.get(mPosition).getUrl()));

        Intent addIntent = new Intent();
        addIntent
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mItems.get(mPosition).getTitle());
        // From Gingerbread on, the icon is a bitmap built from the item's colour and favicon;
        // older versions use a fixed drawable resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ShortcutIconMaker.getShortcutIcon(mItems.get(mPosition).getDominantColor(), mItems.get(mPosition).getFavicon()));
        } else {
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(this, R.drawable.shortcut_icon));
        }

        addIntent
                .setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        // The confirmation text is formatted with the favourite's title and shown before the
        // broadcast is sent.
        UndoBarController.show(this, String.format(getResources().getString(R.string.shortcut_added_to_homescreen), mItems.get(mPosition).getTitle()));

        sendBroadcast(addIntent);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_backward_in, R.anim.activity_backward_out);
    }

}
