/*
 * Shows bookmarked articles as swipe-to-reveal rows, reusing row views through a ViewHolder kept
 * in each view's tag. The ViewBinderHelper remembers each row's open or closed state by bookmark
 * id and allows only one open row at a time. Tapping the revealed delete view removes the bookmark
 * from this adapter and from MainActivity.bookmarkCells, then saves the list through
 * MyAsyncStorage. Tapping the front view opens RelatedArticleDetailActivity. saveStates and
 * restoreStates pass the swipe state through a Bundle.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.squareup.picasso.Picasso;
import com.uk.alarab.MainActivity;
import com.uk.alarab.R;
import com.uk.alarab.RelatedArticleDetailActivity;
import com.uk.alarab.model.BookmarkCell;
import com.uk.alarab.utils.MyAsyncStorage;

import java.util.List;

public class BookmarkListAdapter extends ArrayAdapter<BookmarkCell> {
    /**
     * The same list given to ArrayAdapter, so ArrayAdapter.remove in the delete handler also
     * shrinks what getCount reports.
     */
    private List<BookmarkCell> mList;
    private Context parentContext;
    /**
     * Keeps swipe open/closed state keyed by bookmark id, so a recycled row shows the state of the
     * item now bound to it, not of its previous item.
     */
    private final ViewBinderHelper binderHelper;
    public int current_position;

    private static class ViewHolder {
        SwipeRevealLayout swipeLayout;
        TextView titleTextView;
        ImageView imgView;
        View frontView;
        View deleteView;
    }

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
    public BookmarkListAdapter(Context context, List<BookmarkCell> list) {
        super(context, 0, list);
        mList = list;
        this.parentContext = context;
        current_position = -1;

        binderHelper = new ViewBinderHelper();
    }

    @Override
    public int getCount() {
        // A null list is allowed and gives an empty list view instead of a NullPointerException.
        if(mList == null) {
            return 0;
        } else {
            return mList.size();
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_article_item, parent, false);

            holder = new ViewHolder();
            holder.swipeLayout = (SwipeRevealLayout)view.findViewById(R.id.swipe_layout);
            holder.frontView = view.findViewById(R.id.front_layout);
            holder.deleteView = view.findViewById(R.id.item_delete);

            holder.titleTextView = (TextView)view.findViewById(R.id.title);
            holder.imgView = (ImageView)view.findViewById(R.id.img);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final BookmarkCell item = getItem(position);
        // Bind the data efficiently with the holder.
        if (item != null) {
            // Binding by item id, rather than by position, keeps a row's swipe state with its
            // bookmark after deletions shift positions.
            binderHelper.bind(holder.swipeLayout, item.id);
            binderHelper.setOpenOnlyOne(true);
            holder.titleTextView.setText(item.title);
            Picasso.get().load(item.featuredImage).into(holder.imgView);

            // Listeners are set again on every bind, so a recycled row's closures capture the item
            // it now shows.
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ArrayAdapter.remove notifies the list by default; the global list is updated
                    // next so the stored copy written right after no longer has the item.
                    BookmarkListAdapter.this.remove(item);
                    MainActivity.bookmarkCells.remove(item);
                    MyAsyncStorage.storeBookmarkList(parentContext);

                }
            });
            holder.frontView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailIntent = new Intent(parentContext, RelatedArticleDetailActivity.class);
                    detailIntent.putExtra("id", item.id);
                    detailIntent.putExtra("title", item.title);
                    parentContext.startActivity(detailIntent);
                    // Closes the row without animation after launching, so it is shut when the
                    // user comes back.
                    holder.swipeLayout.close(false);
                }
            });
        }

        return view;
    }

    public void saveStates(Bundle outState) {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState) {
        binderHelper.restoreStates(inState);
    }
}
