/*
 * Grid adapter for a writer's articles that keeps its items in its own public list instead of
 * ArrayAdapter's storage. The super constructor gets no list, so getItem and getCount are
 * overridden to read `list`. addAll adds to both stores, while addCells adds only to `list`. Each
 * getView inflates a new cell and shows the featured image (through Picasso), the first tag and
 * the title.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.uk.alarab.R;
import com.uk.alarab.model.ArticleCell;

import java.util.Arrays;
import java.util.List;

public class ArticlesByWriterGridViewAdapter extends ArrayAdapter<ArticleCell> {
    /**
     * Holds the caller's list by reference, so the caller's edits to that list change getCount and
     * getItem directly.
     */
    public List<ArticleCell> list;
    private Context parentContext;

    public ArticlesByWriterGridViewAdapter(List<ArticleCell> list, Context context) {
        // ArrayAdapter's own storage starts empty and is used only by the inherited methods, not
        // by this class's reads.
        super(context, 0);

        this.list = list;
        this.parentContext = context;
    }

    @Override
    public ArticleCell getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public int getViewTypeCount() {
        // getView never reuses a view, so one type serves every position.
        return 1;
    }

    @Override
    public void addAll(ArticleCell... items) {
        super.addAll(items);
        list.addAll(Arrays.asList(items));
    }

    /**
     * Appends to `list` only, one by one, and does not call notifyDataSetChanged.
     */
    public void addCells(List<ArticleCell> list) {
        for (int i = 0; i < list.size(); i++) {
            this.list.add(list.get(i));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleCell cell = list.get(position);

        // The recycled view is ignored, and inflating with a null parent means the item root's
        // layout_ attributes from XML are not applied.
        convertView = LayoutInflater.from(parentContext).inflate(R.layout.article_by_writer_item, null);

        ImageView articleImg = (ImageView)convertView.findViewById(R.id.article_img);
        Picasso.get().load(cell.featuredImage).into(articleImg);
        TextView article_tag = (TextView)convertView.findViewById(R.id.article_tag);
        // With no tags, the tag view keeps its layout text rather than being hidden.
        if (cell.tags.size() > 0) {
            article_tag.setText(cell.tags.get(0).name);
        }

        TextView article_title = (TextView)convertView.findViewById(R.id.article_title);
        article_title.setText(cell.title);

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
