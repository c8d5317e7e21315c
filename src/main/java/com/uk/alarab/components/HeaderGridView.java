/*
 * Lets a GridView show full-width rows above its items. addHeaderView wraps each header in a
 * FullWidthLayout and keeps it in headerViews. setAdapter then puts a HeaderAdapter in front of
 * the caller's adapter, mapping grid positions either to header cells or to shifted item
 * positions. Both inner classes read headerViews and the column count live. Positions the grid
 * reports, as in click callbacks, include the header cells, so callers subtract
 * getHeaderViewCount() times the column count.
 */
package com.uk.alarab.components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView whose header views each take a whole row. The adapter given to setAdapter is
 * wrapped, so that each header fills the first cell of its row and empty cells fill the rest:
 * with two columns and one header, positions 0 and 1 are the header's row and the adapter's
 * first item is at position 2.
 */
public class HeaderGridView extends GridView {
    private final List<View> headerViews = new ArrayList<>();

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a header row above the items; call it before setAdapter. */
    public void addHeaderView(View view) {
        // Refused once an adapter is set, because setAdapter decides whether to wrap from
        // headerViews as it is at that moment.
        if (getAdapter() != null) {
            throw new IllegalStateException("Cannot add header view to grid -- setAdapter has already been called.");
        }
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        headerViews.add(container);
    }

    public int getHeaderViewCount() {
        return headerViews.size();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Without headers, or with a null adapter, the adapter is passed through unwrapped.
        super.setAdapter(headerViews.isEmpty() || adapter == null ? adapter : new HeaderAdapter(adapter));
    }

    /**
     * getNumColumns can be negative, as with auto-fit before layout; falling back to 1 keeps the
     * division and modulo in getView working.
     */
    private int columns() {
        int columns = getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /** A header's container: as wide as the grid's content, whatever its cell's width. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            // Before the grid itself is measured its width is 0, and the cell's own spec is kept.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** Puts the header rows in front of the wrapped adapter's items. */
    private class HeaderAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        HeaderAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * With 2 headers and 3 columns this is 6: positions 0 to 5 form the header rows and item 0
         * sits at position 6.
         */
        private int headerCells() {
            return headerViews.size() * columns();
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public int getCount() {
            return headerCells() + adapter.getCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header cells are disabled, so this can never be true.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header cells and their fillers cannot be clicked or selected.
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= headerCells()) {
                return adapter.getView(position - headerCells(), convertView, parent);
            }
            // Position 4 with 3 columns falls in row 1 at cell 1, so it gets a filler beside the
            // second header.
            View header = headerViews.get(position / columns());
            if (position % columns() == 0) {
                return header;
            }
            // the rest of the header's row: an empty cell as tall as the header
            View filler = new View(parent.getContext());
            filler.setVisibility(View.INVISIBLE);
            // Takes the header's height from its last layout; before that layout it is 0.
            filler.setMinimumHeight(header.getHeight());
            return filler;
        }

        @Override
        public int getItemViewType(int position) {
            // header rows are never recycled
            return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER
                    : adapter.getItemViewType(position - headerCells());
        }

        @Override
        public int getViewTypeCount() {
            // At least one type is reported even if the wrapped adapter reports none.
            return Math.max(1, adapter.getViewTypeCount());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go straight to the wrapped adapter, so its notifyDataSetChanged reaches
            // the grid.
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
