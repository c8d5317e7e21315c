/*
 * Builds the side-menu rows, inflating a new row on each call that shows the MenuCell title. Each
 * row's height is a thirteenth of MainActivity.Measuredheight. The row whose position equals the
 * public selected_index is drawn with a white background and the title colour; -1 highlights
 * nothing.
 */
package com.uk.alarab.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.uk.alarab.MainActivity;
import com.uk.alarab.R;
import com.uk.alarab.model.MenuCell;

import java.util.List;

/**
 * Vertical menu listview data adapter
 *
 */
public class MenuListAdapter extends ArrayAdapter<MenuCell> {
    private List<MenuCell> mList;
    private Context parentContext;
    /**
     * Set by callers to mark the highlighted row; the new value appears only when the rows are
     * drawn again.
     */
    public int selected_index;

    @Override
    public int getItemViewType(int position)
    {
        return position;
    }
    @Override
    public int getViewTypeCount()
    {
        return 1;
    }
    public MenuListAdapter(Context context, List<MenuCell> list) {
        super(context, 0, list);
        mList = list;
        this.parentContext = context;
        selected_index = -1;
    }

    @Override
    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View view, ViewGroup parent) {
        final MenuCell item = mList.get(position);

        // A fresh view is inflated every time, so no highlight from another position can carry
        // over, and no else branch is needed to reset colours.
        view = LayoutInflater.from(getContext()).inflate(R.layout.menu_list_item, parent, false);

        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams)view.getLayoutParams();
        // Integer division of the stored height: for example, 1300 gives rows 100 px tall, and any
        // remainder is dropped.
        layoutParams.height = MainActivity.Measuredheight/13;
        view.setLayoutParams(layoutParams);
        TextView titleTextView = (TextView)view.findViewById(R.id.menu_item);
        titleTextView.setText(item.title);

        // Only an exact match highlights; with the default -1, no row matches.
        if(selected_index == position) {
            view.setBackgroundColor(parentContext.getColor(R.color.colorWhite));
            titleTextView.setBackgroundColor(parentContext.getColor(R.color.colorWhite));
            titleTextView.setTextColor(parentContext.getColor(R.color.colorTitle));
        }

        return view;
    }
}
