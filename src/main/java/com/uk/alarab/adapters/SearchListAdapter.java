/*
 * Binds search results to list rows, inflating a fresh view on every call rather than reusing
 * convertView. A first item whose id is "author_info" is drawn as an author header with picture
 * and name. Every other item is an image-and-title row sized from the screen height stored on
 * MainActivity, and it opens the article detail screen when tapped.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.uk.alarab.MainActivity;
import com.uk.alarab.R;
import com.uk.alarab.RelatedArticleDetailActivity;
import com.uk.alarab.model.BookmarkCell;

import java.util.List;

public class SearchListAdapter extends ArrayAdapter<BookmarkCell> {

    private Context parentContext;

    /**
     * Read directly by getView, getItem and getCount, so callers that change this list must call
     * notifyDataSetChanged for the rows to update.
     */
    public List<BookmarkCell> mList;

    public SearchListAdapter(Context context, List<BookmarkCell> list) {
        super(context, 0, list);

        mList = list;
        this.parentContext = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        final BookmarkCell cell = mList.get(position);
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The author header is recognised only at position 0; an author_info item anywhere else is
        // drawn as a normal result.
        if(position == 0 && cell.id.equals("author_info")){
            view = inflater.inflate(R.layout.search_author, parent, false);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.writer_img);

            // An empty image address skips the Glide load and leaves the layout's own image in
            // place.
            if(!cell.featuredImage.equals("")){
                Glide.with(parentContext).load(cell.featuredImage).placeholder(R.drawable.img_placeholder).into(viewHolder.imageView);
            }

            viewHolder.text_title = (TextView) view.findViewById(R.id.writer_name);
            viewHolder.text_title.setText(cell.title);

        } else {
            view = inflater.inflate(R.layout.search_item, parent, false);
            viewHolder.imageView = (ImageView) view.findViewById(R.id.search_item_img);
            RelativeLayout title_back_layout = (RelativeLayout) view.findViewById(R.id.search_item_title_container);

            if(!cell.featuredImage.equals("")){
                Glide.with(parentContext).load(cell.featuredImage).placeholder(R.drawable.img_placeholder).into(viewHolder.imageView);
            }

            viewHolder.text_title = (TextView) view.findViewById(R.id.search_item_title);
            viewHolder.text_title.setText(cell.title);

            ConstraintLayout.LayoutParams imgParam = (ConstraintLayout.LayoutParams)viewHolder.imageView.getLayoutParams();


            LinearLayout.LayoutParams backParam = (LinearLayout.LayoutParams)title_back_layout.getLayoutParams();
            // Both the title backing and the image take one sixth of the measured screen height,
            // so with a height of 1920 pixels each is 320 pixels tall.
            backParam.height = (MainActivity.Measuredheight / 6);

            imgParam.height = (MainActivity.Measuredheight / 6);


            title_back_layout.setLayoutParams( backParam );
            viewHolder.imageView.setLayoutParams( imgParam );


            // Only result rows are tappable; the author header gets no listener.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(parentContext, RelatedArticleDetailActivity.class);

                    intent.putExtra("id", cell.id);
                    intent.putExtra("title", cell.title);

                    parentContext.startActivity(intent);
                }
            });
        }

        return view;
    }


    @Override
    public BookmarkCell getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getCount() {
        return mList == null?0:mList.size();
    }

    @Override
    public int getViewTypeCount() {
        // Each position is its own view type, with a floor of one so an empty list still reports a
        // valid type count.
        return (getCount() < 1) ? 1 : getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private class ViewHolder {
        public ImageView imageView;
        public TextView text_title;
    }
}
