/*
 * Wraps MainActivity's help overlay container. Each updateView empties it, inflates the help
 * layout to fill it and attaches listeners. Construction and setOrientation both rebuild the
 * content, while show and hide only switch the container between VISIBLE and GONE.
 */
package ru.pelraro.search.customviews;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.pelraro.search.MainActivity;
import ru.pelraro.search.R;

public class HelpView {
    private LinearLayout help; private MainActivity self; private Context context;
    private int orientation = Configuration.ORIENTATION_PORTRAIT;

    public HelpView(MainActivity activity) {
        help = (LinearLayout) activity.findViewById(R.id.help);
        self = activity;
        context = activity;
        updateView();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        updateView();
    }

    public void updateView() {
        help.removeAllViews();
        View view;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the match-parent params passed to addView decide its size.
        view = inflater.inflate(R.layout.help, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        help.addView(view, params);

        // Consume clicks so they don't reach the views underneath
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        help.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unhandled here, so the click listener above
                // still receives it.
                return false;
            }
        });
    }

    public int getVisibility() {
        return help.getVisibility();
    }

    public void show() {
        help.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE takes the overlay out of layout, so it uses no space while hidden.
        help.setVisibility(View.GONE);
    }
}
