/*
 * Lets the user pick a saved favorite and hands back a home-screen shortcut for it as the activity
 * result. Items are read once from FavoritedTable into mItems, which both the grid adapter and the
 * click listener use, so a clicked position indexes the same item that was drawn. The table is
 * opened in onCreate and stays open until onDestroy closes it.
 */
package ru.pelraro.search.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;
import ru.pelraro.search.db.webinfo.FavoritedTable;

public class ShortcutActivity extends Activity {

    ShortcutFavoritedAdapter mAdapter;
    FavoritedTable mTable;
    GridView mGridView;
    ArrayList<FavoritedTable.FavoritedItem> mItems;
    TextView mActionBarTitle;
    LinearLayout mActionBarButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorited_shortcut);
        mActionBarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionBarButton = (LinearLayout) findViewById(R.id.actionbar_clickable);

        mActionBarTitle.setText(getResources().getString(R.string.add_shortcut_title_inner));
        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the action bar sets no result, so the caller receives the default
                // cancelled result.
                finish();
            }
        });

        mGridView = (GridView) findViewById(R.id.grid_view);

        mTable = new FavoritedTable(this);
        mTable.open();
        mItems = mTable.get();

        // An empty favorites list hides the grid rather than showing an empty one.
        if (mItems.size() > 0) {
            mGridView.setVisibility(View.VISIBLE);
        } else {
            mGridView.setVisibility(View.GONE);
        }
        mAdapter = new ShortcutFavoritedAdapter(this, mItems);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // The shortcut reopens MainActivity with the favorite's URL as intent data.
                Intent shortcutIntent = new Intent(ShortcutActivity.this, MainActivity.class);
                shortcutIntent.setData(Uri.parse(mItems.get(position).getUrl()));

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mItems.get(position).getTitle());

                // Items without a favicon get the default shortcut icon
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
                        && mItems.get(position).getFavicon() != null) {
                    // A bitmap composed from the favicon on its dominant colour by
                    // ShortcutIconMaker.
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, ShortcutIconMaker.getShortcutIcon(mItems.get(position).getDominantColor(),
                            mItems.get(position).getFavicon()));
                } else {
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(ShortcutActivity.this, R.drawable.shortcut_icon));
                }

                // The extras follow the platform's shortcut-creation contract: target intent,
                // name, and either a bitmap or a resource icon.
                setResult(RESULT_OK, intent);

                // The toast text is a format string filled with the item's title.
                Toast.makeText(ShortcutActivity.this, String.format(ShortcutActivity.this.getResources().getString(R.string.shortcut_added_to_homescreen),
                        mItems.get(position).getTitle()), Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTable.close();
    }
}
