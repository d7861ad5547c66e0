/*
 * Screen for adding a page to favourites or renaming an existing favourite, given the page URL in
 * the launching intent. onCreate looks the URL up in the web-info table for its title, colour and
 * favicon. It then checks the favourites table to choose edit or new mode, which decides the
 * button icon, the button label and the starting title. The confirm button stores the typed title
 * with put or update, returns RESULT_OK and goes back. The favourites table stays open from
 * onCreate until onDestroy.
 */
package ru.pelraro.search.favorited;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.search.R;
import ru.pelraro.search.db.webinfo.FavoritedTable;
import ru.pelraro.search.db.webinfo.WebInfoTable;
import ru.pelraro.search.util.BitmapUtils;
import ru.pelraro.search.util.UrlUtils;

public class AddToFavoritedActivity extends Activity {

    /**
     * Intent extra key under which callers, such as FavoritedActivity's edit action, pass the page
     * URL.
     */
    public static final String URL = "url";

    public static final int TYPE_EDIT = 1;
    public static final int TYPE_NEW = 2;

    TextView mActionBarTitle;
    LinearLayout mActionBarButton;

    LinearLayout mFaviconWrapper;
    TextView mDomainTextView;
    EditText mTitleEditText;
    TextView mUrlTextView;

    LinearLayout mAddOrEditButton;
    ImageView mAddOrEditImageView;
    TextView mAddOrEditTextView;
    LinearLayout mCancelButton;

    FavoritedTable mFavoritedTable;
    String mUrl = null;
    /**
     * Starts as new, and onCreate switches it to edit when the URL already has a favourites entry.
     */
    int mType = TYPE_NEW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_favorited);

        mActionBarTitle = (TextView) findViewById(R.id.actionbar_title);
        mActionBarButton = (LinearLayout) findViewById(R.id.actionbar_clickable);


        mActionBarTitle.setText(getTitle());

        mActionBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        mFavoritedTable = new FavoritedTable(this);
        // Kept open after onCreate because the confirm button writes through it later; onDestroy
        // closes it.
        mFavoritedTable.open();


        mAddOrEditButton = (LinearLayout) findViewById(R.id.add_button);


        mAddOrEditImageView = (ImageView) mAddOrEditButton.findViewById(R.id.icon);
        mAddOrEditTextView = (TextView) mAddOrEditButton.findViewById(R.id.text);


        mAddOrEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mType == TYPE_NEW) {
                    // The title is read from the edit box at click time, so whatever the user
                    // typed is what gets stored.
                    mFavoritedTable.put(mUrl, mTitleEditText.getText().toString());
                } else {
                    mFavoritedTable.update(mUrl, mTitleEditText.getText().toString());
                }
                // Set before going back so the caller's onActivityResult sees RESULT_OK;
                // FavoritedActivity reloads its list when it does.
                setResult(RESULT_OK);
                onBackPressed();

            }
        });


        mCancelButton = (LinearLayout) findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        mFaviconWrapper = (LinearLayout) findViewById(R.id.favicon_wrapper);
        mDomainTextView = (TextView) findViewById(R.id.domain);
        mTitleEditText = (EditText) findViewById(R.id.title);
        mUrlTextView = (TextView) findViewById(R.id.url);

        // With no URL extra, or no web-info record for it, the screen goes back at once without
        // showing a form.
        mUrl = getIntent().getStringExtra(URL);

        if (mUrl != null) {
            WebInfoTable infoTable = new WebInfoTable(this);
            infoTable.open();
            WebInfoTable.WebInfoItem item = infoTable.getByUrl(mUrl);
            // The web-info table is needed only for this one lookup, so it is closed straight
            // away.
            infoTable.close();

            if (item != null) {

                // The favourites lookup uses the URL stored in the web-info record rather than the
                // raw extra.
                FavoritedTable.FavoritedItem favoritedItem = mFavoritedTable.getByUrl(item.getUrl());

                if (favoritedItem != null) {
                    mType = TYPE_EDIT;
                } else {
                    mType = TYPE_NEW;
                }

                // Colour and domain letters are set only when the page has a favicon; otherwise
                // the wrapper keeps its colour from the layout.
                if (item.getFavicon() != null) {

                    mFaviconWrapper.setBackgroundColor(BitmapUtils.excludeWhiteFromDominant(item.getColor()));
                    mDomainTextView.setText(UrlUtils.getDomainFirstLetters(mUrl));

                }

                if (mType == TYPE_EDIT) {
                    mAddOrEditImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_ok));
                    mAddOrEditTextView.setText(getResources().getString(R.string.edit_button_text));
                    // In edit mode the box starts with the saved favourite title; in new mode it
                    // starts with the page's own title from web-info.
                    mTitleEditText.setText(favoritedItem.getTitle());

                } else {
                    mAddOrEditImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_plus));
                    mAddOrEditTextView.setText(getResources().getString(R.string.add_button_text));
                    mTitleEditText.setText(item.getTitle());
                }

                mUrlTextView.setText(item.getUrl());


            } else {
                onBackPressed();
            }

        } else {
            onBackPressed();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFavoritedTable.close();
    }

    /**
     * Every way of leaving, including the early exits in onCreate, plays the backward slide
     * animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_backward_in, R.anim.activity_backward_out);
    }

}
