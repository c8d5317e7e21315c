/*
 * Feeds a sticky-header list of one issue's articles, grouped into sections whose start positions,
 * labels and ids are copied from the indicator array at construction. getView picks each row's
 * layout from those start positions. getHeaderId and getHeaderView map a row to its section
 * through getSectionForPosition, and getPositionForSection lets a fast-scroller jump to a
 * section's first row. Each row opens the article detail screen with the cell's id and title. The
 * section lookups scan the starts in order, so the indicators are expected in ascending start
 * position.
 */
package com.uk.alarab.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.uk.alarab.R;
import com.uk.alarab.RelatedArticleDetailActivity;
import com.uk.alarab.model.ArticleCell;
import com.uk.alarab.model.IndicatorCell;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PdfIssueDetailListViewAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private List<ArticleCell> articleCellList;
    /**
     * Parallel arrays indexed by section: the first row position, header label and header id at
     * each index all come from the same indicator.
     */
    private int[] mSectionIndices;
    private String[] mSectionLabels;
    private Long[] mSectionIds;
    private Context parentContext;
    private LayoutInflater inflater;

    public PdfIssueDetailListViewAdapter(Context context, List<ArticleCell> articles, IndicatorCell[] indicators) {
        inflater = LayoutInflater.from(context);
        this.parentContext = context;

        articleCellList = articles;

        mSectionIndices = new int[indicators.length];
        mSectionLabels= new String[indicators.length];
        mSectionIds= new Long[indicators.length];
        for(int i = 0; i < indicators.length; i++){
            mSectionIndices[i] = indicators[i].start_position;
            mSectionLabels[i] = indicators[i].indicator;
            mSectionIds[i] = indicators[i].id;
        }
    }

    @Override
    public int getCount() {
        return articleCellList.size();
    }

    @Override
    public Object getItem(int position) {
        return articleCellList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // A list view needs at least one type, even for an issue without articles.
        return Math.max(getCount(), 1);
    }

    /**
     * Every row gets its own view type, so a recycled convertView always comes from the same
     * position and its holder matches the layout that isArticleNews picks there.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    class ViewHolder {
        ImageView img;
        TextView textTitle;
        TextView textTag;
        TextView textWriter;
    }
    class HeaderViewHolder {
        TextView textSectionHeader;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        boolean isArticleNews = false;

        // The first two items of each section are shown with an image
        for(int i = 0; i < mSectionIndices.length; i++) {
            // Example with section starts {0, 5}: row 6 gives offsets 6 and 1, so it is the second
            // row of section 1 and uses the image layout. Row 4 gives offsets 4 and -1 and falls
            // back to the text layout.
            if((position - mSectionIndices[i] < 2) && (position - mSectionIndices[i] >= 0)) {
                isArticleNews = true;
                break;
            }
        }

        if (convertView == null) {
            holder = new ViewHolder();

            if(isArticleNews){
                convertView = inflater.inflate(R.layout.article_news_item, parent, false);
                holder.img = (ImageView) convertView.findViewById(R.id.article_news_item_img);
                holder.textTitle = (TextView) convertView.findViewById(R.id.article_news_item_title);
                holder.textTag = (TextView) convertView.findViewById(R.id.article_news_item_tag);
                holder.textWriter = (TextView) convertView.findViewById(R.id.article_news_item_writer);
            } else{
                convertView = inflater.inflate(R.layout.article_news_text_item, parent, false);
                holder.textTitle = (TextView) convertView.findViewById(R.id.article_news_text);
                holder.textWriter = (TextView) convertView.findViewById(R.id.article_news_text_writer);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ArticleCell cell = (ArticleCell) getItem(position);

        if(isArticleNews){
            Glide.with(parentContext).load(cell.featuredImage).placeholder(R.drawable.img_placeholder).into(holder.img);
            holder.textTitle.setText( cell.title);
            holder.textWriter.setText( cell.writer);
            // Only the first tag is shown; with no tags the tag view is left untouched.
            if(cell.tags.size() > 0)
                holder.textTag.setText(cell.tags.get(0).name);
        }else{
            if(cell.tags.size() > 0){
                // The first tag and a separator are put in front of the title and coloured red up
                // to the separator's end; for tag "Sport" the prefix is 8 characters, so
                // characters 0 to 7 are red.
                String temp = cell.tags.get(0).name + " / ";
                Spannable spannable = new SpannableString(temp + cell.title);

                spannable.setSpan(
                        new ForegroundColorSpan(parentContext.getColor(R.color.colorRed)),
                        0,
                        temp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                holder.textTitle.setText(spannable);
            }else{
                String temp = "";
                temp += cell.title;
                holder.textTitle.setText(temp);
            }
            holder.textWriter.setText( cell.writer);
        }

        // The listener is replaced on every bind so a recycled row opens the article it now shows,
        // passing that cell's id and title as extras.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(parentContext, RelatedArticleDetailActivity.class);

                intent.putExtra("id", cell.id);
                intent.putExtra("title", cell.title);

                parentContext.startActivity(intent);
            }
        });
        return convertView;
    }


    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();

            convertView = inflater.inflate(R.layout.pdf_list_section_header, parent, false);
            holder.textSectionHeader= (TextView) convertView.findViewById(R.id.section_header_text);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header text is the label of the section containing this row, as found by
        // getSectionForPosition.
        holder.textSectionHeader.setText(mSectionLabels[getSectionForPosition(position)]);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return mSectionIds[getSectionForPosition(position)];
    }


    @Override
    public Object[] getSections() {
        return mSectionLabels;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // With no sections every jump goes to the top; otherwise the index is clamped into range,
        // so with three sections index 5 maps to section 2 and -1 maps to section 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }
        if (sectionIndex >= mSectionIndices.length) {
            sectionIndex = mSectionIndices.length - 1;
        } else if (sectionIndex < 0) {
            sectionIndex = 0;
        }
        return mSectionIndices[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns the section just before the first start that lies beyond the position, or the
        // last section if none does. With starts {0, 3, 7}, position 5 stops at i = 2 and returns
        // 1, and position 9 passes every start and returns 2.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i-1;
            }
        }
        return mSectionIndices.length - 1;
    }
}
